/*
 * Lets the user choose a square region of an image, saves it as a new image file and returns its
 * URI. The bitmap is loaded once per URI through produceState. Three float states (left, top,
 * side) hold the crop square in bitmap pixels and are reset whenever a new bitmap arrives. Drag
 * handling turns screen deltas into bitmap pixels by dividing by the fit scale, and the canvas
 * multiplies by the same scale to draw the frame. The Done button reads the same three states when
 * it cuts, saves and reports the result.
 */
package com.example.govori.ui.screens

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.govori.ui.composables.GovoriTopBar
import com.example.govori.utils.Strings
import com.example.govori.utils.createUriFromPath
import com.example.govori.utils.loadOrientedBitmap
import com.example.govori.utils.saveBitmapToInternalStorage
import kotlinx.coroutines.launch

/**
 * Square crop: the image fitted to the screen under a square frame; drag inside the frame to move
 * it, drag its lower-right corner to resize it. "Done" cuts that square from the image, saves it to
 * app storage and hands back its URI.
 */
@Composable
fun CropperScreen(
    imageUri: Uri,
    onBack: () -> Unit,
    onCropComplete: (Uri) -> Unit,
) {
    val context = LocalContext.current
    // This scope belongs to the screen's composition and is cancelled when the screen leaves it,
    // so a save launched from Done is tied to this screen.
    val scope = rememberCoroutineScope()
    // null while loading; a failed load is kept apart so it shows a message, not a spinner.
    val loaded by produceState<Result<Bitmap>?>(null, imageUri) {
        // The producer is keyed on imageUri, so a new URI restarts loading. A null from
        // loadOrientedBitmap becomes a failure, so loaded is non-null once loading ends either
        // way.
        value = loadOrientedBitmap(context, imageUri)?.let { Result.success(it) }
            ?: Result.failure(IllegalStateException("image not readable"))
    }
    // This is null both while loading and after a failure; the when below tells the two apart by
    // looking at loaded.
    val bitmap = loaded?.getOrNull()
    // The crop square in the bitmap's pixels: the largest centred square to start with.
    var left by remember(bitmap) { mutableFloatStateOf(bitmap?.let { (it.width - minOf(it.width, it.height)) / 2f } ?: 0f) }
    // For example, a 400×300 bitmap starts with side 300, left (400 − 300) / 2 = 50 and top 0. The
    // square then touches the top and bottom edges and is centred horizontally.
    var top by remember(bitmap) { mutableFloatStateOf(bitmap?.let { (it.height - minOf(it.width, it.height)) / 2f } ?: 0f) }
    // Each of the three values is keyed on bitmap, so a new image resets the square instead of
    // keeping coordinates from the previous one.
    var side by remember(bitmap) { mutableFloatStateOf(bitmap?.let { minOf(it.width, it.height).toFloat() } ?: 0f) }
    // This is true from the tap on Done until the save returns, and it keeps the button disabled
    // so a second crop cannot start meanwhile.
    var saving by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            GovoriTopBar(title = stringResource(Strings.CardForm.croppingTitle), onBack = onBack, backTestTag = "cropperBackButton")
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding), horizontalAlignment = Alignment.CenterHorizontally) {
            // The weight gives the image area all the height the Done button leaves, and the
            // constraints are the space the image must fit into.
            BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                // A null loaded means loading is still running. A non-null loaded with a null
                // bitmap means the load failed.
                when {
                    loaded == null -> CircularProgressIndicator()
                    bitmap == null -> Text("Не удалось открыть изображение")
                    else -> {
                        val density = LocalDensity.current
                        // The available area is converted to pixels so it can be compared directly
                        // with the bitmap's pixel size in the scale below.
                        val maxW = with(density) { maxWidth.toPx() }
                        val maxH = with(density) { maxHeight.toPx() }
                        // Screen pixels per bitmap pixel, fitting the whole image.
                        val scale = minOf(maxW / bitmap.width, maxH / bitmap.height)
                        // The square cannot shrink below a tenth of the shorter edge, for example
                        // 30 px on a 400×300 bitmap.
                        val minSide = minOf(bitmap.width, bitmap.height) / 10f
                        // The box is sized to the scaled bitmap, so canvas coordinates line up
                        // with the image: canvas x equals bitmap x times scale, and the same holds
                        // for y.
                        Box(
                            modifier = Modifier
                                .size(with(density) { (bitmap.width * scale).toDp() }, with(density) { (bitmap.height * scale).toDp() })
                                .testTag("cropperImage")
                        ) {
                            // Remembering on bitmap avoids converting the bitmap again on every
                            // recomposition.
                            Image(
                                bitmap = remember(bitmap) { bitmap.asImageBitmap() },
                                contentDescription = stringResource(Strings.CardForm.cropDesc),
                                modifier = Modifier.fillMaxSize()
                            )
                            Canvas(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .pointerInput(bitmap, scale) {
                                        // The gesture mode is decided once, at drag start, and
                                        // kept for all moves of that drag. The pointerInput key on
                                        // bitmap and scale restarts this handler with fresh values
                                        // when either changes.
                                        var resizing = false
                                        // A drag that starts within 32 dp of the frame's
                                        // lower-right corner resizes the square. A drag starting
                                        // anywhere else moves it, including one that starts
                                        // outside the frame.
                                        detectDragGestures(
                                            onDragStart = { start ->
                                                val corner = Offset((left + side) * scale, (top + side) * scale)
                                                resizing = (start - corner).getDistance() < 32.dp.toPx()
                                            }
                                        ) { change, drag ->
                                            change.consume()
                                            // The larger drag component drives the side, so the
                                            // shape stays square. Dividing by scale turns screen
                                            // pixels into bitmap pixels; for example, with scale
                                            // 0.5 a drag of (10, 4) adds 20 bitmap px.
                                            if (resizing) {
                                                // The side is capped by the room to the right and
                                                // below the current top-left corner, so resizing
                                                // never pushes the square past the bitmap's right or
                                                // bottom edge.
                                                val maxSide = minOf(bitmap.width - left, bitmap.height - top)
                                                side = (side + maxOf(drag.x, drag.y) / scale).coerceIn(minSide, maxSide)
                                            } else {
                                                // Moving clamps the top-left corner so that the
                                                // whole square, at its unchanged side, stays inside
                                                // the bitmap.
                                                left = (left + drag.x / scale).coerceIn(0f, bitmap.width - side)
                                                top = (top + drag.y / scale).coerceIn(0f, bitmap.height - side)
                                            }
                                        }
                                    }
                            ) {
                                // The square is stored in bitmap pixels, so it is converted back
                                // to canvas pixels with the same scale the drag handler divides
                                // by.
                                val frameTopLeft = Offset(left * scale, top * scale)
                                val frameSize = Size(side * scale, side * scale)
                                val shade = Color.Black.copy(alpha = 0.5f)
                                // Shade outside the frame: above, below, left, right.
                                drawRect(shade, Offset.Zero, Size(size.width, frameTopLeft.y))
                                drawRect(shade, Offset(0f, frameTopLeft.y + frameSize.height), Size(size.width, size.height - frameTopLeft.y - frameSize.height))
                                // The four rectangles tile the area around the frame without
                                // overlap. The bands above and below span the full width, while
                                // the side bands are only as tall as the frame.
                                drawRect(shade, Offset(0f, frameTopLeft.y), Size(frameTopLeft.x, frameSize.height))
                                drawRect(shade, Offset(frameTopLeft.x + frameSize.width, frameTopLeft.y), Size(size.width - frameTopLeft.x - frameSize.width, frameSize.height))
                                drawRect(Color.White, frameTopLeft, frameSize, style = Stroke(width = 2.dp.toPx()))
                                // The white dot marks the lower-right corner, the same point the
                                // drag-start test measures its 32 dp radius from.
                                drawCircle(Color.White, 8.dp.toPx(), frameTopLeft + Offset(frameSize.width, frameSize.height))
                            }
                        }
                    }
                }
            }
            Button(
                onClick = {
                    val source = bitmap ?: return@Button
                    saving = true
                    scope.launch {
                        // Left, top and side are truncated to whole pixels. Truncation only pulls
                        // the square's edges inward, so the clamped float square still maps to a
                        // region within the bitmap.
                        val cropped = Bitmap.createBitmap(source, left.toInt(), top.toInt(), side.toInt(), side.toInt())
                        // A null path means saving produced no file. In that case the button is
                        // re-enabled and onCropComplete is not called.
                        val path = saveBitmapToInternalStorage(context, cropped)
                        saving = false
                        // onCropComplete receives a URI built from the saved file's path, not the
                        // original imageUri.
                        path?.let { onCropComplete(createUriFromPath(context, it)) }
                    }
                },
                enabled = bitmap != null && !saving,
                modifier = Modifier.fillMaxWidth().padding(16.dp).testTag("cropperDoneButton")
            ) { Text(stringResource(Strings.Actions.done)) }
        }
    }
}
