package net.gallalio.arc.auth

import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import net.gallalio.arc.net.ArcApi

/**
 * The hub's own sign-in page in a WebView. The page sets the `session-token` cookie in the shared
 * [CookieManager], which [ArcApi] then sends; once a finished page leaves [ArcApi.hasSession] true
 * for [arcBaseUrl], [onSignedIn] runs.
 */
@Composable
fun SignInScreen(arcBaseUrl: String, onSignedIn: () -> Unit) {
    val signedIn by rememberUpdatedState(onSignedIn)
    Column(Modifier.fillMaxSize()) {
        Text(
            "Sign in to ARC",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.titleLarge,
        )
        Box(Modifier.weight(1f)) {
            AndroidView(
                factory = { context ->
                    WebView(context).apply {
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        CookieManager.getInstance().setAcceptCookie(true)
                        webViewClient = object : WebViewClient() {
                            override fun onPageFinished(view: WebView?, url: String?) {
                                if (ArcApi(arcBaseUrl).hasSession()) signedIn()
                            }
                        }
                        loadUrl(arcBaseUrl.trimEnd('/') + "/login")
                    }
                },
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}
