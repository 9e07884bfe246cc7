/*
 * Shared helpers: boolean and string access to the default shared preferences, theme choice,
 * keyboard hiding, and a generic RecyclerView adapter driven by two lambdas. The adapter wraps
 * each view that create returns in an anonymous holder. bind then reapplies an item to that view
 * each time the row is shown.
 */
package app.zalbelio.rus_r36.utils

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import app.zalbelio.rus_r36.R

fun getPrefBoolean(context: Context, key: String, defValue: Boolean): Boolean =
        PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue)

fun putPrefBoolean(context: Context, key: String, value: Boolean) =
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply()

/**
 * Returns defValue only when the key is absent.
 */
fun getPrefString(context: Context, key: String, defValue: String): String? =
        PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue)

fun putPrefString(context: Context, key: String, value: String) =
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply()

/**
 * Picks the light or the dark theme without action bar from the theme preference (LIGHT or DARK).
 * Must be called before the activity's views are inflated.
 */
fun setupNoActionBarTheme(activity: Activity) {
    // Any value other than DARK gives the light theme, including a missing one, which is read as
    // LIGHT.
    activity.setTheme(if (getPrefString(activity, "theme", "LIGHT") == "DARK") R.style.AppTheme_NoActionBar_Dark
    else R.style.AppTheme_NoActionBar_Light)
}

fun closeKeyboard(activity: Activity) {
    // Does nothing when no view has focus, because hiding the keyboard needs a window token.
    activity.currentFocus?.let {
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(it.windowToken, 0)
    }
}

/**
 * A RecyclerView adapter over a list: create makes a row's view, bind fills it with an item.
 */
class ListAdapter<T>(private val create: (ViewGroup) -> View, private val bind: (View, T) -> Unit) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var items: List<T> = emptyList()
        set(value) {
            field = value
            // Every assignment rebinds all rows with no diffing, so even an equal list redraws
            // everything.
            notifyDataSetChanged()
        }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(create(parent)) {}

    /**
     * bind must set every property it relies on, because a recycled view still carries the state
     * of its earlier item.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = bind(holder.itemView, items[position])
}
