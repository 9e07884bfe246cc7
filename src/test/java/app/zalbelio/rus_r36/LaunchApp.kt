/*
 * Starts the app's launcher activity under Robolectric with native graphics on a fixed phone
 * screen. It prints the drawer titles and entry texts, then writes a PNG of the whole window. The
 * activity class comes from the package's launch intent, so it follows whatever the manifest
 * declares as launcher.
 */
package app.zalbelio.rus_r36

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Starts the app as its launcher does and prints the main screen (see README); not a test. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LaunchApp {

    @Test
    fun launch() {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        val nav = activity.findViewById<RecyclerView>(R.id.nav)
        // More than one row means feeds beyond the first drawer row have loaded.
        idleUntil { nav.adapter!!.itemCount > 1 }
        println("Drawer: " + nav.texts(R.id.feed_title))
        println("Entries: " + activity.findViewById<RecyclerView>(R.id.list).texts(android.R.id.text1))
        val root = activity.window.decorView
        // Drawing needs the decor view's laid-out size. At 360x640 dp and xhdpi this is 720 by
        // 1280 pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target directory must already
        // exist for the stream to open.
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/main-screen.png")
    }
}
