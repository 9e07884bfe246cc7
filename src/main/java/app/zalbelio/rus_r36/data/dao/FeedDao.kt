package app.zalbelio.rus_r36.data.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import app.zalbelio.rus_r36.data.entities.Feed
import app.zalbelio.rus_r36.data.entities.FeedWithCount

@Dao
interface FeedDao {

    @Query("SELECT feeds.*, (SELECT COUNT(*) FROM entries WHERE entries.feedId = feeds.id AND entries.read = 0) AS entryCount FROM feeds WHERE onoff = 1 ORDER BY displayPriority")
    fun getObserveAllWithCount(): LiveData<List<FeedWithCount>>

    @Query("SELECT * FROM feeds ORDER BY displayPriority")
    fun getObserveAll(): LiveData<List<Feed>>

    @Query("SELECT * FROM feeds WHERE onoff = 1")
    fun getAllEnabled(): List<Feed>

    @Query("SELECT * FROM feeds WHERE id = :id")
    fun findById(id: Long): Feed?

    /** Returns -1 when a feed with the same link is already stored. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(feed: Feed): Long

    @Update
    fun update(feed: Feed)

    @Query("UPDATE feeds SET fetchError = :fetchError WHERE id = :id")
    fun setFetchError(id: Long, fetchError: Boolean)

    @Query("DELETE FROM feeds WHERE link = :link")
    fun deleteByLink(link: String)
}
