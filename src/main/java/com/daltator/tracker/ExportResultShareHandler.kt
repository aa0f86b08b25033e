/*
 * Callback that passes a successful export's file and base name to shareGpx; any other result does
 * nothing.
 */
package com.daltator.tracker

import android.content.Context

internal class ExportResultShareHandler(
    private val context: Context,
) : (ExportResult) -> Unit {
    override fun invoke(result: ExportResult) {
        if (result is ExportResult.Success) {
            shareGpx(context, result.file, result.baseName)
        } else if (result == ExportResult.Empty) {
            // Nothing to share
        }
    }
}
