package app.zalbelio.rus_r36

import android.app.Application
import android.content.Context
import androidx.room.Room
import app.zalbelio.rus_r36.data.AppDatabase
import com.michaelflisar.gdprdialog.GDPR
import com.michaelflisar.gdprdialog.GDPRSetup

/**
 * The consent setup that MainActivity hands to the GDPR dialog.
 */
val GDPRset = GDPRSetup()

class App : Application() {

    companion object {
        lateinit var context: Context
        lateinit var db: AppDatabase
    }

    override fun onCreate() {
        super.onCreate()
        context = this
        db = Room.databaseBuilder(this, AppDatabase::class.java, "news.db").build()
        GDPR.getInstance().init(this)
    }
}
