package app.zalbelio.rus_r36.ui.main

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import app.zalbelio.rus_r36.R

/**
 * Holds the entries list and the details side by side from 600 dp of screen width. In one column
 * the details, while shown, cover the list.
 */
class ContainersLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private var current = MainNavigator.State.TWO_COLUMNS_EMPTY

    val state: MainNavigator.State
        get() = current

    fun hasTwoColumns(): Boolean = resources.configuration.screenWidthDp >= 600

    fun setState(state: MainNavigator.State) {
        current = state
        val withDetails = state == MainNavigator.State.TWO_COLUMNS_WITH_DETAILS
        findViewById<View>(R.id.entries_list_container).visibility = if (withDetails && !hasTwoColumns()) GONE else VISIBLE
        findViewById<View>(R.id.entry_details_container).visibility = if (withDetails) VISIBLE else GONE
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        setState(current)
    }

    override fun onSaveInstanceState(): Parcelable = Bundle().apply {
        putParcelable("super", super.onSaveInstanceState())
        putString("state", current.name)
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        val bundle = state as Bundle
        super.onRestoreInstanceState(bundle.getParcelable("super"))
        setState(MainNavigator.State.valueOf(bundle.getString("state")!!))
    }
}
