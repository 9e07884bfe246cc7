package app.zalbelio.rus_r36.data

import androidx.room.Database
import androidx.room.RoomDatabase
import app.zalbelio.rus_r36.data.dao.EntryDao
import app.zalbelio.rus_r36.data.dao.FeedDao
import app.zalbelio.rus_r36.data.entities.Entry
import app.zalbelio.rus_r36.data.entities.Feed

@Database(entities = [Feed::class, Entry::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun feedDao(): FeedDao
    abstract fun entryDao(): EntryDao
}
