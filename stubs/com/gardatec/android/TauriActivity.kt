// Stand-in for the TauriActivity that Tauri generates into the app (the Tauri host is not rebuilt):
// it creates the WebView, hands it to onWebViewCreate and shows it. The UI is not loaded into it.
package com.gardatec.android

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView

open class TauriActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        onWebViewCreate(webView)
        setContentView(webView)
    }

    open fun onWebViewCreate(webView: WebView) {}
}
