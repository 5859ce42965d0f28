// Stand-in for androidx.activity's enableEdgeToEdge (androidx is served on Google's Maven only):
// lays the window out behind transparent system bars.
package androidx.activity

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.View

@Suppress("DEPRECATION")
fun Activity.enableEdgeToEdge() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        window.setDecorFitsSystemWindows(false)
    } else {
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
    }
    window.statusBarColor = Color.TRANSPARENT
    window.navigationBarColor = Color.TRANSPARENT
}
