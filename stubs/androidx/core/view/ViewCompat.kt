// Stand-ins for androidx.core's WindowCompat, ViewCompat and WindowInsetsCompat, which no reachable
// registry serves: each hands on to the platform's own call. getInsets gives the platform's Insets.
package androidx.core.view

import android.graphics.Insets
import android.view.View
import android.view.Window
import android.view.WindowInsets

object WindowCompat {
    fun setDecorFitsSystemWindows(window: Window, decorFitsSystemWindows: Boolean) =
        window.setDecorFitsSystemWindows(decorFitsSystemWindows)
}

object ViewCompat {
    fun setOnApplyWindowInsetsListener(
        view: View, listener: (View, WindowInsetsCompat) -> WindowInsetsCompat
    ) = view.setOnApplyWindowInsetsListener { v, insets -> listener(v, WindowInsetsCompat(insets)).insets }
}

class WindowInsetsCompat(internal val insets: WindowInsets) {
    fun getInsets(typeMask: Int): Insets = insets.getInsets(typeMask)

    object Type {
        fun systemBars(): Int = WindowInsets.Type.systemBars()
    }
}
