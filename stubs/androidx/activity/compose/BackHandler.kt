// Stand-in for androidx.activity.compose.BackHandler: while composed and enabled, the activity's back
// press calls onBack instead of finishing.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    // Outside a ComponentActivity this does nothing; the library throws with no dispatcher owner.
    val activity = LocalContext.current as? ComponentActivity ?: return
    val currentOnBack by rememberUpdatedState(onBack)
    DisposableEffect(activity, enabled) {
        val callback = { currentOnBack() }
        if (enabled) activity.backCallbacks += callback
        onDispose { activity.backCallbacks -= callback }
    }
}
