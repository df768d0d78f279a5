// Stand-in for Compose Android's AndroidView: the headless scene can't draw an Android View, so the
// view is made once by factory (its side effects, such as binding the camera, run) and an empty box
// holds its place.
package androidx.compose.ui.viewinterop

import android.content.Context
import android.view.View
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

@Composable
fun <T : View> AndroidView(factory: (Context) -> T, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    remember(context) { factory(context) }
    Box(modifier)
}
