package app.zalbelio.rus_r36.ui.main

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import app.zalbelio.rus_r36.utils.getPrefBoolean

/**
 * The base of the main screen, which lists the sources in its drawer. With hide_navigation_on_scroll
 * on, its content is laid out under the system bars, and the screen applies their insets itself.
 */
abstract class SourceList : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, !getPrefBoolean(this, "hide_navigation_on_scroll", false))
    }
}
