package app.zalbelio.rus_r36.ui.feeds

import app.zalbelio.rus_r36.data.entities.FeedWithCount

/**
 * A drawer row and the feeds grouped under it.
 */
data class FeedGroup(val feedWithCount: FeedWithCount, val subFeeds: List<FeedWithCount>)
