package com.alrovik.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream

/** Re-saves an image file scaled down to at most 1024 px a side (JPEG, in place); null if it is no image. */
fun saveBitmapToFile(file: File): File? {
    // This first pass reads only the size, without decoding pixels.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.path, bounds)
    // If the file is not a decodable image, the width is not positive and null is returned.
    if (bounds.outWidth <= 0) return null
    var sample = 1
    // Doubles the sample until the long side fits in 1024 px. For 4000 px: 4000, then 2000, then
    // 1000, so the sample is 4.
    while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 1024) sample *= 2
    val bitmap = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
    // Overwrites the original file as JPEG at quality 85, whatever its earlier format.
    FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }
    return file
}
