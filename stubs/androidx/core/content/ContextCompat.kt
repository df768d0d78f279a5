// Stand-in for androidx.core.content.ContextCompat: the called member, handing on to Context.
package androidx.core.content

import android.content.Context
import java.util.concurrent.Executor

object ContextCompat {
    /**
     * Context.getMainExecutor needs API 28; ContextCompat also works below it.
     */
    fun getMainExecutor(context: Context): Executor = context.mainExecutor
}
