/*
 * Turns an image from an http(s) address or a content/file URI into a file in app-private storage.
 * Each path reads all bytes once, so the EXIF orientation and the decode both run from memory. It
 * then rotates by 90, 180 or 270 degrees as the EXIF tag says, and picks PNG when the URI text or
 * sampled alpha suggests transparency, otherwise JPEG at quality 85. The save functions run on the
 * IO dispatcher and return the absolute path, or null when anything throws. loadOrientedBitmap and
 * saveBitmapToInternalStorage split that flow so a caller can crop in between, and
 * createUriFromPath turns a stored path back into a URI.
 */
package com.example.govori.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Saves only the centered square of the oriented image, whose side is the shorter dimension; a
 * null stream or an undecodable image returns null instead of throwing.
 */
suspend fun saveCenterSquareImageToInternalStorage(context: Context, uri: Uri): String? = withContext(Dispatchers.IO) {
    try {
        val inputStream = when {
            uri.scheme?.startsWith("http") == true -> {
                java.net.URL(uri.toString()).openStream()
            }
            else -> context.contentResolver.openInputStream(uri)
        } ?: return@withContext null

        // A network or content stream can be read only once, so the bytes are kept and wrapped in
        // fresh ByteArrayInputStreams for the EXIF read and the decode.
        val bytes = inputStream.use { it.readBytes() }
        // Unreadable EXIF is not fatal; the orientation then falls back to normal.
        val exif = try { ExifInterface(ByteArrayInputStream(bytes)) } catch (_: Throwable) { null }
        val orientation = exif?.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) ?: ExifInterface.ORIENTATION_NORMAL

        val original = BitmapFactory.decodeStream(ByteArrayInputStream(bytes)) ?: return@withContext null

        // Only the three pure rotations are handled; mirrored or other orientations keep the
        // decoded pixels unchanged.
        val rotated = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> rotateImage(original, 90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> rotateImage(original, 180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> rotateImage(original, 270f)
            else -> original
        }

        val dim = minOf(rotated.width, rotated.height)
        // Example: a 4000x3000 oriented image gives dim 3000, x offset (4000-3000)/2 = 500 and y
        // offset 0, keeping columns 500 to 3499.
        val cropped = android.graphics.Bitmap.createBitmap(rotated, (rotated.width - dim) / 2, (rotated.height - dim) / 2, dim, dim)

        // The URI text check runs first; the pixel sampling runs on the square, not on the full
        // image.
        val isLikelyTransparent = isLikelyTransparentImage(uri) || hasTransparency(cropped)
        val extension = if (isLikelyTransparent) "png" else "jpg"
        // The millisecond time plus a random UUID keeps names distinct even when two saves land in
        // the same millisecond.
        val fileName = "CENTER_${System.currentTimeMillis()}_${java.util.UUID.randomUUID()}.$extension"
        val file = File(context.filesDir, fileName)

        FileOutputStream(file).use { out ->
            val format = if (isLikelyTransparent) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
            val quality = if (isLikelyTransparent) 100 else 85
            cropped.compress(format, quality, out)
        }

        // The identity checks recycle a bitmap only when it is a separate object from the one
        // derived from it.
        if (cropped !== rotated) cropped.recycle()
        if (rotated !== original) original.recycle()

        file.absolutePath
    } catch (e: Exception) {
        android.util.Log.e("ImageUtils", "Failed to save center-square image: $uri", e)
        null
    }
}
/**
 * Same read, orient and format choice as the square variant, but keeps the whole image, logs the
 * decision and names the file with a local-time timestamp.
 */
suspend fun saveImageToInternalStorage(context: Context, uri: Uri): String? {
    return withContext(Dispatchers.IO) {
        try {
            // Podrška za HTTP/HTTPS URL-ove
            val inputStream = when {
                uri.scheme?.startsWith("http") == true -> {
                    // Za HTTP/HTTPS URL-ove koristimo URL connection
                    val url = java.net.URL(uri.toString())
                    url.openStream()
                }
                else -> {
                    // Za content URI-je i file URI-je koristimo content resolver
                    context.contentResolver.openInputStream(uri)
                }
            } ?: return@withContext null

            // Čitamo bytes za ExifInterface
            val bytes = inputStream.readBytes()
            inputStream.close()
            
            // Čitamo orientaciju iz ExifInterface
            val exif = try {
                ExifInterface(ByteArrayInputStream(bytes))
            } catch (e: Exception) {
                null
            }
            
            val orientation = exif?.getAttributeInt(
                ExifInterface.TAG_ORIENTATION, 
                ExifInterface.ORIENTATION_NORMAL
            ) ?: ExifInterface.ORIENTATION_NORMAL

            // Čitamo originalni bitmap
            val originalBitmap = BitmapFactory.decodeStream(ByteArrayInputStream(bytes))
            
            // Rotiramo sliku na osnovu orientacije
            val bitmap = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> {
                    rotateImage(originalBitmap, 90f)
                }
                ExifInterface.ORIENTATION_ROTATE_180 -> {
                    rotateImage(originalBitmap, 180f)
                }
                ExifInterface.ORIENTATION_ROTATE_270 -> {
                    rotateImage(originalBitmap, 270f)
                }
                else -> originalBitmap
            }

            // The timestamp has one-second resolution, so the UUID appended below is what
            // separates saves made in the same second.
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())

            // Pametna detekcija PNG formata za transparentne slike
            val isLikelyPNG = isLikelyTransparentImage(uri)
            val hasAlphaChannel = hasTransparency(bitmap)
            val shouldUsePNG = isLikelyPNG || hasAlphaChannel
            
            android.util.Log.d("ImageUtils", "Saving image - URI: $uri, isLikelyTransparent: $isLikelyPNG, hasAlpha: $hasAlphaChannel, willSaveAsPNG: $shouldUsePNG")

            // Destructuring keeps name prefix, extension, format and quality chosen together from
            // one condition.
            val (fileName, format, quality) = if (shouldUsePNG) {
                // Čuvamo PNG za transparentne slike
                Triple(
                    "PNG_${timeStamp}_${java.util.UUID.randomUUID()}.png",
                    Bitmap.CompressFormat.PNG,
                    100 // PNG ne koristi kvalitet, ali moramo proslediti vrednost
                )
            } else {
                // Čuvamo JPEG za neprozirne slike
                Triple(
                    "JPEG_${timeStamp}_${java.util.UUID.randomUUID()}.jpg",
                    Bitmap.CompressFormat.JPEG,
                    85
                )
            }

            val file = File(context.filesDir, fileName)

            FileOutputStream(file).use { out ->
                bitmap?.compress(format, quality, out)
                out.flush()
            }

            // Oslobađamo memoriju
            if (bitmap != originalBitmap) {
                // The unrotated decode is freed only when rotation produced a new bitmap, because
                // otherwise it is the bitmap just written.
                originalBitmap.recycle()
            }
            
            file.absolutePath
        } catch (e: Exception) {
            // Any failure, including a network error, ends with a printed stack trace and a null
            // result.
            e.printStackTrace()
            null
        }
    }
}

/**
 * Reads the image at [uri] (http(s), content or file) with its EXIF rotation applied, halving it
 * until its longer side is under 4096 px; null on any failure. The cropper shows and cuts this.
 */
suspend fun loadOrientedBitmap(context: Context, uri: Uri): Bitmap? = withContext(Dispatchers.IO) {
    try {
        val stream = if (uri.scheme?.startsWith("http") == true) java.net.URL(uri.toString()).openStream()
        else context.contentResolver.openInputStream(uri)
        val bytes = stream?.use { it.readBytes() } ?: return@withContext null
        val orientation = try {
            ExifInterface(ByteArrayInputStream(bytes)).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } catch (_: Throwable) { ExifInterface.ORIENTATION_NORMAL }
        // With inJustDecodeBounds set, this pass fills only outWidth and outHeight and allocates
        // no pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sample = 1
        // Example: a 9000x6000 image gives 9000 >= 4096 so sample 2, then 4500 >= 4096 so sample
        // 4, then 2250 stops the loop, decoding about 2250x1500.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample >= 4096) sample *= 2
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return@withContext null
        // Rotation runs after subsampling, so it copies the smaller bitmap; the when result is the
        // function's return value.
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> rotateImage(bitmap, 90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> rotateImage(bitmap, 180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> rotateImage(bitmap, 270f)
            else -> bitmap
        }
    } catch (e: Exception) {
        android.util.Log.e("ImageUtils", "Failed to load image: $uri", e)
        null
    }
}

/**
 * Writes [bitmap] (a crop) to filesDir, as PNG when it has transparent pixels, else JPEG; returns
 * the absolute path, or null on failure.
 */
suspend fun saveBitmapToInternalStorage(context: Context, bitmap: Bitmap): String? = withContext(Dispatchers.IO) {
    try {
        // With no URI to inspect, the format rests only on the sampled alpha of the given bitmap.
        val png = hasTransparency(bitmap)
        val file = File(context.filesDir, "CROP_${System.currentTimeMillis()}_${java.util.UUID.randomUUID()}.${if (png) "png" else "jpg"}")
        FileOutputStream(file).use { out ->
            bitmap.compress(if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, if (png) 100 else 85, out)
        }
        file.absolutePath
    } catch (e: Exception) {
        android.util.Log.e("ImageUtils", "Failed to save cropped image", e)
        null
    }
}

// Funkcija za rotaciju slike
private fun rotateImage(source: Bitmap, angle: Float): Bitmap {
    // postRotate pivots at the origin; createBitmap shifts the result into view, so a 90 or 270
    // degree turn of a 400x300 source yields 300x400, with filtering on.
    val matrix = Matrix()
    matrix.postRotate(angle)
    return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
}

// Funkcija za detekciju transparentnosti u bitmap-u
private fun hasTransparency(bitmap: Bitmap): Boolean {
    if (bitmap.config != Bitmap.Config.ARGB_8888) {
        return false // Ako nije ARGB_8888 format, nema alfa kanal
    }
    
    // Sampling steps by a tenth of each side, at least 1, so a 1000 px wide image checks columns
    // 0, 100 and so on up to 900; transparency between samples goes unseen.
    val width = bitmap.width
    val height = bitmap.height
    
    // Proveravamo samo mrežu od oko 10x10 uzoraka umesto svih piksela
    for (x in 0 until width step maxOf(1, width / 10)) {
        for (y in 0 until height step maxOf(1, height / 10)) {
            val pixel = bitmap.getPixel(x, y)
            // Alpha is the top byte of the ARGB int; the mask is needed because shr sign-extends.
            // For example, 0x80FFFFFF gives 0x80 = 128, which is below 255 and counts as
            // transparent.
            val alpha = (pixel shr 24) and 0xff
            if (alpha < 255) {
                return true // Našao je transparentni piksel
            }
        }
    }
    
    return false // Nije našao transparentne piksele
}

// Funkcija za detekciju transparentnih slika
private fun isLikelyTransparentImage(uri: Uri): Boolean {
    // Lowercasing lets ".PNG" match. Any URI containing "png" anywhere passes the last check, and
    // any containing "arasaac" passes the first.
    val uriString = uri.toString().lowercase()
    
    when {
        uriString.contains("arasaac") -> return true
        uriString.contains("api.arasaac.org") -> return true
        uriString.endsWith(".png") -> return true
        uriString.contains(".png") -> return true
        uriString.contains("png") -> return true
    }
    
    return false
}

fun createUriFromPath(context: Context, filePath: String): Uri {
    // Ako je već file:// URI, koristimo ga direktno
    if (filePath.startsWith("file://")) {
        return Uri.parse(filePath)
    }
    
    // Ako je lokalna putanja, kreiramo FileProvider URI
    return try {
        val file = File(filePath)
        // The authority is the package name plus ".provider"; getUriForFile throws when the path
        // lies outside the provider's configured roots, which sends control to the fallback.
        FileProvider.getUriForFile(
            context,
            "${context.packageName}.provider",
            file
        ).also { uri ->
            android.util.Log.d("ImageUtils", "Created URI for path: $filePath -> $uri")
        }
    } catch (e: Exception) {
        // Ako FileProvider ne radi, koristimo direktno file URI
        android.util.Log.e("ImageUtils", "Error creating FileProvider URI for path: $filePath, error: ${e.message}")
        // The fallback is a plain file URI built from the same path.
        Uri.fromFile(File(filePath)).also { fallbackUri ->
            android.util.Log.d("ImageUtils", "Using fallback URI: $fallbackUri")
        }
    }
}
