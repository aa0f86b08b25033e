/*
 * Export outcome: a produced file with its base name, or Empty.
 */
package com.daltator.tracker

import java.io.File

sealed class ExportResult {
    data class Success(val file: File, val baseName: String) : ExportResult()
    object Empty : ExportResult()
}
