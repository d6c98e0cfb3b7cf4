// Stand-in for androidx.compose.ui.viewinterop.AndroidView (Android-only, not served here). It makes
// the view once, hosts it in the activity's content frame as the real one does inside its compose
// view, and lays out an empty Box in its place: no View is drawn on this host. The window is only
// touched on the main thread, which need not be the thread this host composes on.
package androidx.compose.ui.viewinterop

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

@Composable
fun <T : View> AndroidView(factory: (Context) -> T, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val view = remember { factory(context) }
    DisposableEffect(view) {
        val main = Handler(Looper.getMainLooper())
        main.post { if (view.parent == null) (context as? Activity)?.addContentView(view, ViewGroup.LayoutParams(-1, -1)) }
        onDispose { main.post { (view.parent as? ViewGroup)?.removeView(view) } }
    }
    Box(modifier)
}
