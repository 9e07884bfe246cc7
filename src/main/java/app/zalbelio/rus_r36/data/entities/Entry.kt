package app.zalbelio.rus_r36.data.entities

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * An item of a feed. Deleting the feed deletes its entries.
 */
@Entity(tableName = "entries", indices = [Index("feedId")],
        foreignKeys = [ForeignKey(entity = Feed::class, parentColumns = ["id"], childColumns = ["feedId"], onDelete = ForeignKey.CASCADE)])
data class Entry(
        @PrimaryKey var id: String = "",
        var feedId: Long = 0L,
        var link: String? = null,
        var title: String? = null,
        var content: String? = null,
        var publicationDate: Long = 0L,
        var read: Boolean = false,
        var favorite: Boolean = false)
