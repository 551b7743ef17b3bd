package com.google.maps.android.data.renderer.model

/** Style properties for LineStrings. */
data class LineStyle(
        val color: Int = 0xFF000000.toInt(),
        val width: Float = 1.0f,
        val geodesic: Boolean = false,
        val zIndex: Float = 0f,
        val clickable: Boolean = true,
        val visible: Boolean = true
) : Style
