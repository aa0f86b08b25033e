/*
 * Pairs a file with its base name as one data value.
 */
package com.daltator.tracker

import java.io.File

data class ExportedGpx(
    val file: File,
    val baseName: String
)
