package app.zalbelio.rus_r36.data.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.zalbelio.rus_r36.data.entities.Entry

@Dao
abstract class EntryDao {

    companion object {
        enum class StringField { LINK }
    }

    /**
     * Newest first. A feedId of -1 lists every entry, any other the feed's own entries and those
     * of the feeds grouped under it.
     */
    @Query("""SELECT * FROM entries
        WHERE (:feedId = -1 OR feedId IN (SELECT id FROM feeds WHERE id = :feedId OR groupId = :feedId))
        AND (:favoritesOnly = 0 OR favorite = 1) AND (:unreadsOnly = 0 OR read = 0)
        AND IFNULL(title, '') LIKE '%' || :search || '%'
        ORDER BY publicationDate DESC""")
    abstract fun getObserveList(feedId: Long, favoritesOnly: Boolean, unreadsOnly: Boolean, search: String): LiveData<List<Entry>>

    @Query("SELECT * FROM entries WHERE id IN (:ids)")
    abstract fun getObserveByIds(ids: List<String>): LiveData<List<Entry>>

    @Query("SELECT * FROM entries WHERE id = :id")
    abstract fun findById(id: String): Entry?

    /** Returns -1 for each entry that was already stored. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun insert(entries: List<Entry>): List<Long>

    @Query("UPDATE entries SET read = 1 WHERE id = :id")
    abstract fun markAsRead(id: String)

    @Query("UPDATE entries SET favorite = :favorite WHERE id = :id")
    abstract fun setFavorite(id: String, favorite: Boolean)

    fun getStringField(id: String, field: StringField): String? = when (field) {
        StringField.LINK -> findById(id)?.link
    }
}
