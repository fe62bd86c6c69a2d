package com.alrovik.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/** Copies picked or captured images into the app's cache, where they can be uploaded. */
object FileUtil {

    /** A cache copy of the content at [uri], named like it. */
    @JvmStatic
    @Throws(IOException::class)
    fun from(context: Context, uri: Uri): File {
        // This name is used when the provider gives no display name.
        var name = "image_${System.currentTimeMillis()}.jpg"
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            // The display name is used as it is, so a later copy with the same name overwrites the
            // earlier file in the cache.
            if (it.moveToFirst() && !it.isNull(0)) name = it.getString(0)
        }
        val file = File(context.cacheDir, name)
        // A null stream becomes an IOException, so callers handle one kind of failure.
        val input = context.contentResolver.openInputStream(uri) ?: throw IOException("Cannot open $uri")
        // Both streams close even when the copy fails, which can leave a partial file behind.
        input.use { inp -> FileOutputStream(file).use { inp.copyTo(it) } }
        return file
    }

    /** Tells the media scanner about a new photo. */
    @JvmStatic
    fun refreshGallery(context: Context, path: String?) {
        // A null path does nothing.
        if (path == null) return
        context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(File(path))))
    }

    /** Writes [bitmap] scaled to at most 1024 px a side into [path]; null when there is nothing to write. */
    @JvmStatic
    fun saveScaledPhotoToFile(activity: Activity?, bitmap: Bitmap?, path: String?): File? {
        if (activity == null || bitmap == null || path == null) return null
        // For example, 4000×3000 gives a scale of 0.256 and a 1024×768 result. The scale is capped
        // at 1, so smaller images keep their size.
        val scale = minOf(1f, 1024f / maxOf(bitmap.width, bitmap.height))
        // A very thin image could round a side down to 0, which createScaledBitmap rejects.
        val scaled = Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1),
            (bitmap.height * scale).toInt().coerceAtLeast(1), true)
        val file = File(path)
        // JPEG at quality 85. Any existing file at [path] is overwritten.
        FileOutputStream(file).use { scaled.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        return file
    }
}
