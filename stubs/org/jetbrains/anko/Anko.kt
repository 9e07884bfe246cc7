// A small working replacement for the parts of the Anko library that this app calls; no registry
// serves Anko.
package org.jetbrains.anko

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import java.io.Serializable
import java.util.concurrent.Executors
import java.util.concurrent.Future

interface AnkoLogger

private val executor = Executors.newCachedThreadPool()

/** Runs the task on a background thread. */
fun <T> T.doAsync(task: T.() -> Unit): Future<Unit> = executor.submit<Unit> { task() }

val Context.notificationManager: NotificationManager
    get() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

/** Starts the activity T with the pairs as its extras. */
inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) {
    val intent = Intent(this, T::class.java)
    // Values are cast to Serializable, so a non-Serializable Parcelable throws here; Anko also
    // accepts Parcelables.
    params.forEach { intent.putExtra(it.first, it.second as Serializable?) }
    startActivity(intent)
}
