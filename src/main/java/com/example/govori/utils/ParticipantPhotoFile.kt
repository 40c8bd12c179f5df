package com.example.govori.utils

import android.content.Context
import android.graphics.Bitmap
import java.io.File

/**
 * Уменьшает фото участника и сохраняет во временный файл кэша.
 */
object ParticipantPhotoFile {
    const val MAX_SIDE = 1024
    const val JPEG_QUALITY = 90

    /** Возвращает файл с масштабированным изображением в cacheDir. */
    fun write(context: Context, bitmap: Bitmap): File {
        // Example: 4000x3000 becomes 1024x768; a 800x600 image keeps its size and the original
        // bitmap is written as is.
        val (w, h) = scaledSize(bitmap.width, bitmap.height)
        val scaled = if (w == bitmap.width && h == bitmap.height)
            bitmap else Bitmap.createScaledBitmap(bitmap, w, h, true)
        val file = File(context.cacheDir, "participant-photo-${System.currentTimeMillis()}.jpg")
        file.outputStream().use { scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
        // Only the scaled copy is recycled; the caller's bitmap stays usable.
        if (scaled !== bitmap) scaled.recycle()
        return file
    }

    /** Целевые размеры с сохранением пропорций: длинная сторона не больше maxSide. */
    fun scaledSize(width: Int, height: Int, maxSide: Int = MAX_SIDE): Pair<Int, Int> {
        val longest = maxOf(width, height)
        // The longest <= 0 check also covers zero or negative sizes, which are returned unchanged
        // instead of dividing by zero.
        if (longest <= maxSide || longest <= 0) return width to height
        val ratio = maxSide.toDouble() / longest
        // Each side is clamped to at least 1, so 5000x2 gives 1024x1 rather than a zero height.
        return maxOf(1, Math.round(width * ratio).toInt()) to maxOf(1, Math.round(height * ratio).toInt())
    }
}
