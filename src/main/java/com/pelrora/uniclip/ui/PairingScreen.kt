/*
 * Shows a full-screen camera scanner that reads pairing QR codes, with a paste fallback, and hands
 * a decoded address, port and secret to the caller. CameraX feeds preview frames to the ML Kit
 * barcode scanner. Each barcode's raw text, the clipboard text and the text typed into the manual
 * dialog all go through tryParsePayload. One remembered scanning flag is shared by these three
 * paths, so whichever succeeds first calls onPairingResult, and later successes only return true.
 * A Canvas draws a dimmed overlay with a clear rounded window, pulsing corners and a sweeping scan
 * line, and a text and button column sits on top.
 */
package com.pelrora.uniclip.ui

import android.content.ClipboardManager
import android.content.Context
import android.util.Base64
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.camera.core.CameraSelector
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import com.pelrora.uniclip.data.PairingPayload
import com.pelrora.uniclip.ui.theme.LocalUniColors
import com.pelrora.uniclip.ui.theme.DarkUniPalette
import com.pelrora.uniclip.ui.theme.UniBg
import com.pelrora.uniclip.ui.theme.UniError
import com.pelrora.uniclip.ui.theme.UniOnPrimaryContainer
import com.pelrora.uniclip.ui.theme.UniPrimary
import com.pelrora.uniclip.ui.theme.UniPrimaryContainer
import com.pelrora.uniclip.ui.theme.UniSurface
import com.pelrora.uniclip.ui.theme.UniSurfaceBorder
import com.pelrora.uniclip.ui.theme.UniSurfaceContainer
import com.pelrora.uniclip.ui.theme.UniTextPrimary
import com.pelrora.uniclip.ui.theme.UniTextSecondary
import kotlinx.serialization.json.Json

/**
 * onPairingResult receives ip and port exactly as the payload holds them, possibly null, and the
 * secret as decoded bytes. When onCancel is non-null, it is wired to both the system back gesture
 * and the close button. When it is null, neither the back handler nor the close button exists.
 */
@Composable
fun PairingScreen(
    onPairingResult: (ip: String?, port: Int?, secret: ByteArray) -> Unit,
    onCancel: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // getInstance returns a future, and remember keeps that same future across recompositions. The
    // listener in the AndroidView factory therefore waits on one provider request.
    val cameraProviderFuture = remember { ProcessCameraProvider.getInstance(context) }
    // Whether we are still actively scanning: prevents double-triggering
    // and stops the analyzer once a result has been delivered.
    var scanning by remember { mutableStateOf(true) }
    // Controls whether the manual dialog is composed at all. The paste button sets it, and
    // success, dismissal or Cancel clears it.
    var showManualDialog by remember { mutableStateOf(false) }
    // Holds the dialog's text field contents. It survives a dismissal, but the paste button
    // overwrites it before each opening.
    var manualPayload by remember { mutableStateOf("") }
    // A non-null value both marks the field as in error and supplies the message shown under it.
    // Any edit or dismissal clears it.
    var manualError by remember { mutableStateOf<String?>(null) }

    // The back gesture is intercepted only when a cancel callback exists; otherwise back falls
    // through to the default handling.
    if (onCancel != null) {
        BackHandler {
            onCancel()
        }
    }

    val infiniteTransition = rememberInfiniteTransition(label = "qrScannerTransition")
    // The scan line moves from 0.08 to 0.92 of the frame height in 2000 ms, then reverses. With
    // the 264 dp frame, it travels between about 21 dp and 243 dp below the frame's top edge, so
    // it never touches the rounded corners.
    val scanLineProgress by infiniteTransition.animateFloat(
        initialValue = 0.08f,
        targetValue = 0.92f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 2000, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "scanLineProgress",
    )
    // The corner brackets' alpha pulses between 0.65 and 1.0, taking 1200 ms each way with easing.
    val cornerGlowAlpha by infiniteTransition.animateFloat(
        initialValue = 0.65f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "cornerGlowAlpha",
    )

    // The dialog exists only while the flag is set, so closing it drops it from composition.
    // manualPayload stays in state after closing.
    if (showManualDialog) {
        AlertDialog(
            onDismissRequest = { showManualDialog = false; manualError = null },
            confirmButton = {
                Button(
                    onClick = {
                        // Try parse; if valid, dismiss + trigger handoff.
                        val ok = tryParsePayload(onPairingResult, { scanning }, { scanning = it }, manualPayload)
                        if (ok) {
                            // The dialog closes on any successful parse. If the camera already
                            // paired first, tryParsePayload still returns true without calling
                            // onPairingResult a second time.
                            showManualDialog = false
                        } else {
                            // This message stays until the text is edited or the dialog is
                            // dismissed.
                            manualError = "Invalid pairing payload format."
                        }
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = UniPrimaryContainer,
                        contentColor = UniOnPrimaryContainer,
                    ),
                    content = ComposableSingletonsPairingScreenKt.pairMacLabel,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { showManualDialog = false; manualError = null },
                    content = ComposableSingletonsPairingScreenKt.cancelLabel,
                )
            },
            title = ComposableSingletonsPairingScreenKt.manualDialogTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        "In the UniClip menu bar on your Mac, click 'Pair new device' → " +
                            "'Copy pairing payload' and paste it below.",
                        color = UniTextSecondary,
                        fontSize = 12.5.sp,
                        lineHeight = 17.sp,
                    )
                    // Copying the ambient LocalTextStyle keeps the theme's other text attributes
                    // and changes only color, size and font family.
                    val monoStyle = LocalTextStyle.current.copy(
                        color = UniTextPrimary,
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                    // The field wraps up to four visible lines. Clearing manualError on each
                    // change removes the red state on the first keystroke after a failed attempt.
                    OutlinedTextField(
                        value = manualPayload,
                        onValueChange = { manualPayload = it; manualError = null },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = monoStyle,
                        placeholder = ComposableSingletonsPairingScreenKt.payloadPlaceholder,
                        isError = manualError != null,
                        shape = RoundedCornerShape(10.dp),
                        singleLine = false,
                        maxLines = 4,
                    )
                    // The message and the field's isError are both keyed on manualError, so they
                    // appear and clear together.
                    if (manualError != null) {
                        Text(
                            text = manualError!!,
                            color = UniError,
                            fontSize = 11.5.sp,
                        )
                    }
                }
            },
            containerColor = UniSurface,
            titleContentColor = UniTextPrimary,
            textContentColor = UniTextSecondary,
        )
    }

    // Children draw in order: camera preview at the bottom, then the Canvas overlay, then text and
    // buttons. Reordering them would hide the preview or the controls.
    Box(modifier = Modifier.fillMaxSize().background(UniBg)) {
        // Camera preview
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                val previewView = PreviewView(ctx)
                val executor = ContextCompat.getMainExecutor(ctx)
                cameraProviderFuture.addListener({
                    // The listener runs only after the future completes, so get returns the
                    // provider without blocking the main executor.
                    val cameraProvider = cameraProviderFuture.get()
                    val preview = Preview.Builder().build()
                    preview.setSurfaceProvider(previewView.surfaceProvider)

                    // One scanner client is created per factory run and reused for every analysed
                    // frame.
                    val barcodeScanner = BarcodeScanning.getClient()
                    // KEEP_ONLY_LATEST replaces waiting frames with the newest one rather than
                    // queueing them. No new frame is analysed while the current ImageProxy is
                    // open.
                    val imageAnalysis = ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build()

                    // The analyzer uses the main executor, the same thread that writes scanning
                    // from the UI. The check below therefore reads the current value.
                    imageAnalysis.setAnalyzer(executor) { imageProxy: ImageProxy ->
                        @OptIn(ExperimentalGetImage::class)
                        val mediaImage = imageProxy.image
                        // When scanning has ended or the proxy holds no image, the frame is closed
                        // at once. The analyzer stays bound and keeps receiving frames.
                        if (mediaImage != null && scanning) {
                            val image =
                                InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
                            // process runs asynchronously. Closing in the complete listener
                            // releases the frame after either success or failure, so analysis of
                            // the next frame waits until the scanner finishes.
                            barcodeScanner.process(image)
                                .addOnSuccessListener { barcodes ->
                                    for (barcode in barcodes) {
                                        // Every barcode with raw text is tried. If a frame holds
                                        // two valid codes, the first clears scanning, and the
                                        // second returns true without a second callback.
                                        barcode.rawValue?.let { rawValue ->
                                            tryParsePayload(onPairingResult, { scanning }, { scanning = it }, rawValue)
                                        }
                                    }
                                }
                                .addOnCompleteListener { imageProxy.close() }
                        } else {
                            imageProxy.close()
                        }
                    }

                    // The try/catch reports binding failures through the log only. The overlay
                    // still draws and the paste button still works over an empty preview.
                    try {
                        // unbindAll removes any use cases bound earlier from this provider. The
                        // bind below can then attach preview and analysis without conflicting with
                        // them.
                        cameraProvider.unbindAll()
                        // DEFAULT_BACK_CAMERA is the only camera this screen binds.
                        val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
                        // Binding to the lifecycle owner starts the camera when that lifecycle is
                        // started and stops it when the lifecycle stops.
                        cameraProvider.bindToLifecycle(lifecycleOwner, cameraSelector, preview, imageAnalysis)
                    } catch (e: Exception) {
                        // The exception is logged with a stack trace and the screen stays open.
                        Log.e("PairingScreen", "Use case binding failed", e)
                    }
                }, executor)
                previewView
            },
        )

        // Styled scanner overlays
        val scannerPalette = DarkUniPalette
        // The overlay uses the dark palette whatever the app theme is, because it is drawn over a
        // live camera feed.
        val bg = scannerPalette.bg
        val surfaceBorder = scannerPalette.surfaceBorder
        val accent = scannerPalette.primary
        Canvas(modifier = Modifier.fillMaxSize()) {
            // The window is a 264 dp square centred on the canvas. For example, on a 1080×2340 px
            // canvas at density 3, frameSize is 792 px, left is 144 px and top is 774 px.
            val frameSize = 264.dp.toPx()
            val cornerRadius = 24.dp.toPx()
            val left = (size.width - frameSize) / 2f
            val top = (size.height - frameSize) / 2f
            val right = left + frameSize
            val bottom = top + frameSize

            // This path is the same rounded square that the border below traces.
            val framePath = Path().apply {
                addRoundRect(
                    RoundRect(
                        rect = Rect(left, top, right, bottom),
                        cornerRadius = CornerRadius(cornerRadius),
                    ),
                )
            }
            // ClipOp.Difference excludes the rounded window from the clip. The 80% dim then covers
            // everything except the window, where the camera shows undimmed.
            withTransform({ clipPath(path = framePath, clipOp = ClipOp.Difference) }) {
                drawRect(color = bg.copy(alpha = 0.80f))
            }

            // A faint 1 dp outline marks the window's edge on top of the dimmed area.
            drawRoundRect(
                color = surfaceBorder.copy(alpha = 0.6f),
                topLeft = Offset(left, top),
                size = Size(frameSize, frameSize),
                cornerRadius = CornerRadius(cornerRadius),
                style = Stroke(width = 1.dp.toPx()),
            )

            // The 34 dp corner length exceeds the 24 dp corner radius. Each bracket arm therefore
            // has a 10 dp straight run beyond the curve.
            val cornerLength = 34.dp.toPx()
            val cornerStroke = 3.5.dp.toPx()
            val glowColor = accent.copy(alpha = cornerGlowAlpha)
            // Each moveTo starts a separate subpath, so four L-shaped brackets are drawn rather
            // than one connected line. Each quadraticTo uses the frame's true corner as its
            // control point, which bends the bracket along the window's rounding.
            val cornerPath = Path().apply {
                moveTo(left, top + cornerLength)
                lineTo(left, top + cornerRadius)
                quadraticTo(left, top, left + cornerRadius, top)
                lineTo(left + cornerLength, top)

                moveTo(right - cornerLength, top)
                lineTo(right - cornerRadius, top)
                quadraticTo(right, top, right, top + cornerRadius)
                lineTo(right, top + cornerLength)

                moveTo(left, bottom - cornerLength)
                lineTo(left, bottom - cornerRadius)
                quadraticTo(left, bottom, left + cornerRadius, bottom)
                lineTo(left + cornerLength, bottom)

                moveTo(right - cornerLength, bottom)
                lineTo(right - cornerRadius, bottom)
                quadraticTo(right, bottom, right, bottom - cornerRadius)
                lineTo(right, bottom - cornerLength)
            }
            // Round caps soften the open ends of each bracket. The pulsing alpha comes from
            // glowColor.
            drawPath(
                path = cornerPath,
                color = glowColor,
                style = Stroke(width = cornerStroke, cap = StrokeCap.Round),
            )

            val scanY = top + (frameSize * scanLineProgress)
            // The 18 dp inset on each side keeps the line inside the rounded corners, leaving a
            // 228 dp span.
            val scanPadding = 18.dp.toPx()
            val lineLeft = left + scanPadding
            val lineRight = right - scanPadding
            // The line is drawn twice on the same path: first a wide 8 dp translucent band as a
            // glow, then a 2 dp solid core over it. Both gradients fade to transparent at the
            // ends.
            drawLine(
                brush = Brush.horizontalGradient(
                    colors = listOf(
                        Color.Transparent,
                        accent.copy(alpha = 0.35f),
                        accent.copy(alpha = 0.35f),
                        Color.Transparent,
                    ),
                    startX = lineLeft,
                    endX = lineRight,
                ),
                start = Offset(lineLeft, scanY),
                end = Offset(lineRight, scanY),
                strokeWidth = 8.dp.toPx(),
                cap = StrokeCap.Round,
            )
            // This is the solid core line, drawn after the glow so that it stays on top.
            drawLine(
                brush = Brush.horizontalGradient(
                    colors = listOf(
                        Color.Transparent,
                        accent,
                        accent,
                        Color.Transparent,
                    ),
                    startX = lineLeft,
                    endX = lineRight,
                ),
                start = Offset(lineLeft, scanY),
                end = Offset(lineRight, scanY),
                strokeWidth = 2.dp.toPx(),
                cap = StrokeCap.Round,
            )
        }

        // Overlay UI text
        CompositionLocalProvider(LocalUniColors provides DarkUniPalette) {
            // SpaceBetween pushes the header to the top and the paste button to the bottom, with
            // the spacer in between.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 20.dp, vertical = 24.dp),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The Box lets the close button sit at the start while the title stays centred
                    // across the full width, whether or not the button exists.
                    Box(modifier = Modifier.fillMaxWidth()) {
                        if (onCancel != null) {
                            IconButton(
                                onClick = onCancel,
                                modifier = Modifier
                                    .align(Alignment.CenterStart)
                                    .size(40.dp)
                                    .background(UniSurfaceContainer.copy(alpha = 0.85f), CircleShape)
                                    .border(1.dp, UniSurfaceBorder, CircleShape),
                                content = ComposableSingletonsPairingScreenKt.closeScannerIcon,
                            )
                        }
                        // The title colour comes directly from UniPrimary, not from the provided
                        // palette.
                        Text(
                            text = "Pair Device",
                            modifier = Modifier.align(Alignment.Center),
                            style = MaterialTheme.typography.headlineMedium,
                            color = UniPrimary,
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                    Text(
                        text = "Point camera at the QR code in UniClip on your Mac menu bar",
                        modifier = Modifier.widthIn(max = 280.dp),
                        style = MaterialTheme.typography.bodyMedium,
                        color = UniTextSecondary,
                        textAlign = TextAlign.Center,
                    )
                }

                // The spacer is the same 264 dp as the scan window. It reserves at least that much
                // height between the header and the button.
                Spacer(Modifier.size(264.dp))

                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Fallback to the camera: pairs from the clipboard or opens
                    // a dialog where the user can paste the pairing payload.
                    OutlinedButton(
                        onClick = {
                            // A valid payload on the clipboard pairs right away.
                            // Otherwise the dialog opens, pre-filled with the
                            // clipboard contents when they look like JSON.
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                            val clipData = clipboard?.primaryClip
                            val clipItem = clipData?.takeIf { it.itemCount > 0 }?.getItemAt(0)
                            val clipText = clipItem?.coerceToText(context)?.toString().orEmpty()

                            val looksLikePairing = clipText.contains("{")
                            val pairedFromClipboard = clipText.contains("\"secret\"") &&
                                tryParsePayload(onPairingResult, { scanning }, { scanning = it }, clipText)
                            if (pairedFromClipboard) {
                                // The toast appears whenever tryParsePayload returns true. This
                                // includes the case where scanning had already ended and no second
                                // callback was made.
                                Toast.makeText(context, "Paired from clipboard!", Toast.LENGTH_SHORT).show()
                            } else {
                                // Only the first clipboard item is read. Any missing step leaves
                                // clipText empty, which opens an empty dialog. A clipboard
                                // containing "hello" also opens an empty dialog. JSON-like text
                                // without a quoted "secret" key skips parsing thanks to the
                                // short-circuit, and it pre-fills the dialog.
                                manualPayload = if (looksLikePairing) clipText else ""
                                // Opening the dialog here discards any text typed in an earlier
                                // session, since manualPayload was just overwritten.
                                showManualDialog = true
                            }
                        },
                        colors = ButtonDefaults.outlinedButtonColors(
                            containerColor = UniSurfaceContainer.copy(alpha = 0.9f),
                            contentColor = UniTextSecondary,
                        ),
                        border = BorderStroke(1.dp, UniSurfaceBorder),
                        shape = CircleShape,
                        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 10.dp),
                        content = ComposableSingletonsPairingScreenKt.pasteManuallyLabel,
                    )
                }
            }
        }
    }
}

/**
 * Parse a pairing payload. Returns true on success. On success, if still
 * scanning: clears the scanning flag and fires off the handoff, so only the
 * first successful parse triggers it. On failure: returns false and leaves
 * the scanning flag untouched.
 */
private fun tryParsePayload(
    onPairingResult: (ip: String?, port: Int?, secret: ByteArray) -> Unit,
    isScanning: () -> Boolean,
    setScanning: (Boolean) -> Unit,
    rawValue: String,
): Boolean {
    // Any exception from decoding or from Base64 lands in the single catch below, so callers see
    // only true or false.
    return try {
        // Trimming drops whitespace and newlines picked up when copying. With the default Json
        // configuration, malformed JSON, missing required fields or keys unknown to PairingPayload
        // all throw.
        val payload = Json.decodeFromString(PairingPayload.serializer(), rawValue.trim())
        // Base64.decode throws IllegalArgumentException on invalid input, so a bad secret counts
        // as an invalid payload. The check below runs only after the secret has decoded.
        val secret = Base64.decode(payload.secret, Base64.NO_WRAP)
        // scanning is cleared before the callback runs. Any parse reached while onPairingResult is
        // still running therefore sees false and does not call it again.
        if (isScanning()) {
            setScanning(false)
            onPairingResult(payload.ip, payload.port, secret)
        }
        true
    } catch (e: Exception) {
        // Only the exception type is logged: the JSON decoder's message quotes rawValue, and so
        // the secret, which must not reach the log.
        Log.e("PairingScreen", "Failed to parse pairing payload: ${e.javaClass.simpleName}")
        // On false, the dialog shows its error, the paste button opens the dialog, and the camera
        // path ignores the result and keeps scanning.
        false
    }
}
