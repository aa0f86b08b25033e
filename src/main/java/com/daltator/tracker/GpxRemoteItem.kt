package com.daltator.tracker

/** A .gpx file listed by the remote base URL: its file name and absolute URL. */
data class GpxRemoteItem(
    val name: String,
    val url: String
)
