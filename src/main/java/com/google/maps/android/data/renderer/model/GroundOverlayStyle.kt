package com.google.maps.android.data.renderer.model

/** Style properties for a GroundOverlay. */
data class GroundOverlayStyle(
        val iconUrl: String?,
        val zIndex: Float = 0f,
        val transparency: Float = 0.0f,
        val visibility: Boolean = true
) : Style
