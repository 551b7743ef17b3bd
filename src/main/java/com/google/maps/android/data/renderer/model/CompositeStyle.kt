package com.google.maps.android.data.renderer.model

/** A composite style that can contain different styles for points, lines, and polygons. */
data class CompositeStyle(
        val pointStyle: PointStyle? = null,
        val lineStyle: LineStyle? = null,
        val polygonStyle: PolygonStyle? = null
) : Style
