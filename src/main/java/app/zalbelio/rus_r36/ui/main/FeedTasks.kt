package app.zalbelio.rus_r36.ui.main

import app.zalbelio.rus_r36.App
import app.zalbelio.rus_r36.data.entities.Feed
import java.util.concurrent.Callable

/**
 * Stores the feed unless one with the same link is stored already, which keeps what the user
 * changed on it. Returns the new id, or -1. Runs off the main thread, on the database of its creation.
 */
class AddFeedTask(private val feed: Feed) : Callable<Long> {
    private val db = App.db

    override fun call(): Long = db.feedDao().insert(feed)
}

/**
 * Deletes the feed with the same link, and its entries with it. Runs off the main thread.
 */
class DeleteFeedTask(private val feed: Feed) : Callable<Unit> {
    private val db = App.db

    override fun call() = db.feedDao().deleteByLink(feed.link)
}
