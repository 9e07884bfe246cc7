package app.zalbelio.rus_r36.ui.main

import androidx.appcompat.app.AppCompatActivity

/**
 * The base of the main screen, which lists the sources in its drawer.
 */
abstract class SourceList : AppCompatActivity()
