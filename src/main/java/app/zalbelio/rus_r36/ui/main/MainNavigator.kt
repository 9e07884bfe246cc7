package app.zalbelio.rus_r36.ui.main

/**
 * What the entries list and the details ask of the screen that hosts them.
 */
interface MainNavigator {

    enum class State {
        TWO_COLUMNS_EMPTY, TWO_COLUMNS_WITH_DETAILS
    }

    fun goToEntryDetails(entryId: String, allEntryIds: List<String>)

    fun setSelectedEntryId(selectedEntryId: String)

    fun goToAboutMe()

    fun goToPrivacy()

    fun goToSettings()

    fun goToSources()
}
