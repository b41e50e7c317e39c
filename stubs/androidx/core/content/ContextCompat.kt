// Stand-in for androidx.core's ContextCompat, which no reachable registry serves: hands on to the
// platform's own call.
package androidx.core.content

import android.content.Context
import java.util.concurrent.Executor

object ContextCompat {
    fun getMainExecutor(context: Context): Executor = context.mainExecutor
}
