package app.zalbelio.rus_r36.data.entities

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A news source. Its link is unique, so the bundled feeds are stored once. A feed whose groupId is
 * set shows in the drawer under the feed with that id.
 */
@Entity(tableName = "feeds", indices = [Index(value = ["link"], unique = true)])
data class Feed(
        @PrimaryKey(autoGenerate = true) var id: Long = 0L,
        var link: String = "",
        var title: String? = null,
        var imageLink: String? = null,
        var fetchError: Boolean = false,
        var retrieveFullText: Boolean = false,
        var displayPriority: Int = 0,
        var onoff: Boolean = true,
        var groupId: Long? = null)

/**
 * A feed with its count of unread entries.
 */
data class FeedWithCount(@Embedded var feed: Feed, var entryCount: Int = 0)
