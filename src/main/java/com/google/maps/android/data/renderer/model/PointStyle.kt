package com.google.maps.android.data.renderer.model

/** Style properties for MarkerOptions. */
data class PointStyle(
        val color: Int = 0xFF000000.toInt(),
        val iconUrl: String? = null,
        val heading: Float? = null,
        val anchorU: Float = 0.5f,
        val anchorV: Float = 1.0f,
        val scale: Float = 1.0f,
        val zIndex: Float = 0f,
        val title: String? = null,
        val snippet: String? = null,
        val draggable: Boolean = false,
        val flat: Boolean = false,
        val visible: Boolean = true,
        val infoWindowAnchorU: Float = 0.5f,
        val infoWindowAnchorV: Float = 0.0f
) : Style
