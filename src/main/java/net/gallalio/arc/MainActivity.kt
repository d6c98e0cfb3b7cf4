package net.gallalio.arc

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import net.gallalio.arc.console.ConsoleHost
import net.gallalio.arc.ui.ArcTheme

class MainActivity : ComponentActivity() {
    private var host: ConsoleHost? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host is built from the application context, not the activity, so it does not hold on
        // to this activity once it has been destroyed.
        val h = ConsoleHost(applicationContext)
        host = h
        setContent {
            ArcTheme {
                ArcApp(h)
            }
        }
    }

    /**
     * The host is torn down before super.onDestroy(), and the field is cleared so a second destroy
     * cannot reach it.
     */
    override fun onDestroy() {
        host?.destroy()
        host = null
        super.onDestroy()
    }
}
