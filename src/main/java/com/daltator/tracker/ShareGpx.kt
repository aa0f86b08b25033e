/*
 * Hands an exported GPX file to other apps: the file becomes a content URI under the
 * "<package>.fileprovider" authority, and the chooser's target gets read access to it through the
 * grant flag.
 */
package com.daltator.tracker

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/** Offers an exported GPX file to other apps through the FileProvider declared in the manifest. */
fun shareGpx(context: Context, file: File, baseName: String) {
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "application/gpx+xml"
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_SUBJECT, baseName)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    val chooser = Intent.createChooser(send, "Share $baseName")
    // Starting an activity from a context that is not an Activity requires a new task.
    if (context !is android.app.Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(chooser)
}
