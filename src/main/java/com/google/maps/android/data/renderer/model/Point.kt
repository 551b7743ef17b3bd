package com.google.maps.android.data.renderer.model

/** Render model for a Point. */
data class Point(
    val lat: Double,
    val lng: Double,
    val alt: Double? = null
)
