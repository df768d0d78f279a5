// Stand-in for androidx.activity.compose.setContent: composes into a Compose-desktop ImageComposeScene
// (headless, drawn by Skia through Skiko) instead of an Android ComposeView.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers

fun ComponentActivity.setContent(
    @Suppress("UNUSED_PARAMETER") parent: CompositionContext? = null,
    content: @Composable () -> Unit,
) {
    // Each call closes the previous scene and composes anew, while the library reuses the
    // ComposeView already set on the activity.
    composeHost?.close()
    val activity = this
    val wrapped: @Composable () -> Unit = {
        CompositionLocalProvider(LocalContext provides activity, LocalLifecycleOwner provides activity) { content() }
    }
    composeHost = ComposeHost(activity, wrapped)
}

/** Owns the ImageComposeScene; created at setContent, scene built lazily on first use. */
@OptIn(ExperimentalComposeUiApi::class)
class ComposeHost(activity: ComponentActivity, val content: @Composable () -> Unit) {
    private val metrics = activity.resources.displayMetrics
    val width: Int = metrics.widthPixels
    val height: Int = metrics.heightPixels
    val density = Density(metrics.density, activity.resources.configuration.fontScale)
    var coroutineContext: CoroutineContext = defaultCoroutineContext
    private var time = 0L

    private var sceneOrNull: ImageComposeScene? = null
    val scene: ImageComposeScene
        get() = sceneOrNull ?: ImageComposeScene(width, height, density, coroutineContext, content).also { sceneOrNull = it }

    /** Advance the frame clock by 16ms per frame, rendering each frame; returns the last image. */
    fun render(frames: Int = 1): Image {
        var img: Image? = null
        repeat(frames) { img = scene.render(time); time += 16_000_000L }
        return img!!
    }

    fun savePng(file: File, frames: Int = 1): File {
        val data = render(frames).encodeToData(EncodedImageFormat.PNG) ?: error("PNG encoding failed")
        file.parentFile?.mkdirs()
        file.writeBytes(data.bytes)
        return file
    }

    /** Every semantics node; [merged] gives the merged tree, where a button's text sits on the clickable node. */
    fun allNodes(merged: Boolean = false): List<SemanticsNode> = scene.semanticsOwners.flatMap { owner ->
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        walk(if (merged) owner.rootSemanticsNode else owner.unmergedRootSemanticsNode)
        out
    }

    fun texts(): List<String> = allNodes().flatMap { n ->
        n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()
    }

    fun click(pos: Offset) {
        scene.sendPointerEvent(PointerEventType.Move, pos, timeMillis = time / 1_000_000)
        scene.sendPointerEvent(PointerEventType.Press, pos, timeMillis = time / 1_000_000)
        scene.sendPointerEvent(PointerEventType.Release, pos, timeMillis = time / 1_000_000 + 50)
        render(2)
    }

    fun close() { sceneOrNull?.close(); sceneOrNull = null }
}

/** Scene's effect/recomposition dispatcher for hosts created afterwards (tests may switch it to Dispatchers.Main). */
var defaultCoroutineContext: CoroutineContext = Dispatchers.Unconfined
