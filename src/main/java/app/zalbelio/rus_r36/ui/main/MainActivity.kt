/*
 * Hosts the main screen of a feed reader: a drawer of feeds, an entries list and, when the layout
 * has two columns, a details pane beside it, plus a banner ad, privacy consent and an optional
 * location lookup. In onCreate a LiveData observer turns feeds with counts into FeedGroup rows,
 * placing a synthetic all-entries row with id -1 first, and hands them to FeedAdapter through the
 * shared feedGroups list. Feed clicks go through goToEntriesList and entry clicks through
 * goToEntryDetails; both swap fragments and switch ContainersLayout between its states. The banner
 * view and its AdRequest are lateinit and set in onCreate, and clearDetails and onResume reuse
 * them, so onCreate must run before either. On a creation without saved state it also adds the
 * feeds listed in string resources and deletes the listed URLs; after that it starts a refresh and
 * schedules auto refresh.
 */
package app.zalbelio.rus_r36.ui.main

import android.content.Intent
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentTransaction.TRANSIT_FRAGMENT_FADE
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.zalbelio.rus_r36.App
import app.zalbelio.rus_r36.GDPRset
import app.zalbelio.rus_r36.R
import app.zalbelio.rus_r36.data.dao.EntryDao
import app.zalbelio.rus_r36.data.entities.Feed
import app.zalbelio.rus_r36.data.entities.FeedWithCount
import app.zalbelio.rus_r36.service.AutoRefreshJobService
import app.zalbelio.rus_r36.service.FetcherService
import app.zalbelio.rus_r36.ui.about.AboutActivity
import app.zalbelio.rus_r36.ui.entries.EntriesFragment
import app.zalbelio.rus_r36.ui.entrydetails.EntryDetailsActivity
import app.zalbelio.rus_r36.ui.entrydetails.EntryDetailsFragment
import app.zalbelio.rus_r36.ui.feeds.FeedAdapter
import app.zalbelio.rus_r36.ui.feeds.FeedGroup
import app.zalbelio.rus_r36.ui.feeds.FeedListEditActivity
import app.zalbelio.rus_r36.ui.settings.SettingsActivity
import app.zalbelio.rus_r36.ui.sources.SourcesActivity
import app.zalbelio.rus_r36.utils.closeKeyboard
import app.zalbelio.rus_r36.utils.getPrefBoolean
import app.zalbelio.rus_r36.utils.getPrefString
import app.zalbelio.rus_r36.utils.putPrefBoolean
import app.zalbelio.rus_r36.utils.putPrefString
import app.zalbelio.rus_r36.utils.setupNoActionBarTheme
import com.dmgdesignuk.locationutils.easyaddressutility.EasyAddressUtility
import com.dmgdesignuk.locationutils.easylocationutility.EasyLocationUtility
import com.dmgdesignuk.locationutils.easylocationutility.LocationRequestCallback
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.michaelflisar.gdprdialog.GDPR
import com.michaelflisar.gdprdialog.GDPRConsentState
import com.michaelflisar.gdprdialog.helper.GDPRPreperationData
import com.my.target.common.MyTargetPrivacy
import com.yandex.metrica.YandexMetrica
import com.yandex.mobile.ads.banner.BannerAdEventListener
import com.yandex.mobile.ads.banner.BannerAdSize
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.common.MobileAds
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.notificationManager
import org.jetbrains.anko.startActivity
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

/**
 * Main activity. It answers navigation calls from its fragments through MainNavigator, receives
 * permission results through EasyPermissions and receives consent results from the GDPR dialog
 * library.
 */
class MainActivity : SourceList(), MainNavigator, AnkoLogger,
        EasyPermissions.PermissionCallbacks, GDPR.IGDPRCallback {

    /**
     * Banner ad view, looked up in onCreate. Any use before that lookup throws, and this includes
     * clearDetails, because it reloads the banner.
     */
    private lateinit var yandexAdMain_View: BannerAdView
    /**
     * A single listener instance serves the whole activity. onDestroy detaches it before the view
     * is destroyed.
     */
    private val yandexAdMain_EventListener = BannerMobileMediationAdEventListener()
    /**
     * Request for every banner load. onCreate builds it without a location, and the location
     * callback may replace it with one that carries a location. Each later loadAd in clearDetails
     * or onResume uses whichever request is current.
     */
    private lateinit var yandexAdMain_Request: AdRequest

    /**
     * Acts on only one banner event: after a successful load it makes the view visible. A failed
     * load, a click, an impression or leaving the app does nothing.
     */
    inner class BannerMobileMediationAdEventListener : BannerAdEventListener {

        override fun onAdLoaded() {

            yandexAdMain_View.visibility = View.VISIBLE

        }

        override fun onAdFailedToLoad(error: AdRequestError) {
        }

        override fun onAdClicked() {
        }

        override fun onLeftApplication() {
        }

        override fun onReturnedToApplication() {
        }

        override fun onImpression(impressionData: ImpressionData?) {
        }
    }

    /**
     * The address fields stay empty until the location callback in onCreate fills them, and stay
     * empty for good if permission is missing or no provider is enabled. Example: country C,
     * postal code P, admin area R, sub-admin area S, city T, street U and house H give addresstext
     * "C (P), R, S, T, U, H" and addresskeys "R, S, T, U".
     */
    var addresstext =""
    var addresskeys =""
    var country = ""
    var adminarea = ""
    var subadminarea = ""
    var city = ""
    var street = ""
    var house = ""
    var address = ""
    var postalcode= ""
    /**
     * Provider states are read once in onCreate. If isProviderEnabled throws, the flag stays
     * false.
     */
    private var gps_enabled = false
    private var net_enabled = false

    //Here we declare a global instance of the EasyLocationUtility.
    private lateinit var locationUtility: EasyLocationUtility

    //Here we declare a global instance of the EasyAddressUtility.
    private lateinit var addressUtility: EasyAddressUtility

    /**
     * Reloads the banner, then removes the details fragment found by tag "TAG_DETAILS". It returns
     * true only when such a fragment existed, which lets goBack decide whether Back was consumed.
     * commitAllowingStateLoss lets this run even after the activity state has been saved.
     */
    private fun clearDetails(): Boolean {

        yandexAdMain_View.loadAd(yandexAdMain_Request)

        val fragment = supportFragmentManager.findFragmentByTag("TAG_DETAILS")
        if (fragment != null) {
            supportFragmentManager
                .beginTransaction()
                .setTransition(TRANSIT_FRAGMENT_FADE)
                .remove(fragment)
                .commitAllowingStateLoss()
            return true
        }
        return false
    }

    /**
     * Closes the drawer 100 ms later, and only when it is open. The null check covers layouts that
     * have no drawer.
     */
    internal fun closeDrawer() {
        if (findViewById<DrawerLayout>(R.id.drawer) != null && findViewById<DrawerLayout>(R.id.drawer).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer)?.postDelayed({ findViewById<DrawerLayout>(R.id.drawer).closeDrawer(GravityCompat.START) }, 100)
        }
    }

    /**
     * Handles Back only in the TWO_COLUMNS_WITH_DETAILS state while the layout is not showing two
     * columns. In that case the details fragment is removed and the state drops to
     * TWO_COLUMNS_EMPTY. It returns false when nothing was done, so onBackPressed falls through to
     * the default behaviour.
     */
    private fun goBack(): Boolean {
        val layout = findViewById<ContainersLayout>(R.id.containers_layout)
        if (layout.state == MainNavigator.State.TWO_COLUMNS_WITH_DETAILS && !layout.hasTwoColumns()) {
            if (clearDetails()) {
                findViewById<ContainersLayout>(R.id.containers_layout).setState(MainNavigator.State.TWO_COLUMNS_EMPTY)
                return true
            }
        }
        return false
    }

    /**
     * Runs from onCreate and onNewIntent. When the intent carries EXTRA_FROM_NOTIF, it opens the
     * first group, which is always the synthetic all-entries row built by the observer, and
     * selects the unreads tab. While feedGroups is still empty, the intent is ignored.
     */
    private fun handleImplicitIntent(intent: Intent?) {
        if (intent?.getBooleanExtra("EXTRA_FROM_NOTIF", false) == true && feedGroups.isNotEmpty()) {
            // The value -1 is also the id given to the synthetic all-entries feed in the observer.
            feedAdapter.selectedItemId = -1
            goToEntriesList(feedGroups[0].feedWithCount.feed)
            findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.unreads
        }
    }

    /**
     * Maps three custom actions to bottom navigation tabs. Calling equals on a null action yields
     * false, so a missing intent or action changes nothing. It runs on every onResume, so the
     * current intent's action is applied again each time the activity resumes.
     */
    private fun handleResumeOnlyIntents(intent: Intent?) {
        if (intent?.action.equals("app.zalbelio.rus_r36.intent.ALL")) {
            feedAdapter.selectedItemId = -1
            findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.all
        }
        if (intent?.action.equals("app.zalbelio.rus_r36.intent.FAVORITES")) {
            feedAdapter.selectedItemId = -1
            findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.favorites
        }
        if (intent?.action.equals("app.zalbelio.rus_r36.intent.UNREADS")) {
            feedAdapter.selectedItemId = -1
            findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.unreads
        }
    }

    /**
     * Returns true when the lists differ by list equality. The per-index check runs only when they
     * compare equal, so both lists have the same size and new[index] stays in range.
     */
    private fun hasFeedGroupsChanged(old: List<FeedGroup>, new: List<FeedGroup>): Boolean {
        return when {
            old != new -> true
            else -> old.withIndex().any { (index, group) ->
                group.feedWithCount != new[index].feedWithCount || group.subFeeds != new[index].subFeeds
            }
        }
    }

    /**
     * True when any top-level feed or any of its sub-feeds has fetchError set. The observer uses
     * this to switch the drawer hint and the menu icon to their error look.
     */
    private fun hasFetchingError(): Boolean = feedGroups.any { group ->
        group.feedWithCount.feed.fetchError || group.subFeeds.any { it.feed.fetchError }
    }

    /**
     * Reads the entry's link on a background thread through doAsync. A null link starts nothing.
     * FLAG_ACTIVITY_NEW_TASK is needed because the browser is launched from the application
     * context, not from an activity.
     */
    private fun openInBrowser(entryId: String) {
        doAsync {
            App.db.entryDao().getStringField(entryId, EntryDao.Companion.StringField.LINK)?.let {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(it)).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                applicationContext.startActivity(intent)
            }
        }
    }

    /**
     * Asks the GDPR library whether the consent dialog is needed for the GDPRset setup. The
     * outcome arrives through onConsentNeedsToBeRequested or onConsentInfoUpdate below.
     */
    private fun showGDPRIfNecessary() {
        GDPR.getInstance().checkIfNeedsToBeShown(this, GDPRset)
    }

    /**
     * Bound to the toolbar navigation icon in onCreate. It closes the drawer when open and opens
     * it otherwise.
     */
    private fun toggleDrawer() {
        if (findViewById<DrawerLayout>(R.id.drawer) != null && findViewById<DrawerLayout>(R.id.drawer).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer)?.closeDrawer(GravityCompat.START)
        } else {
            findViewById<DrawerLayout>(R.id.drawer)?.openDrawer(GravityCompat.START)
        }
    }

    /**
     * The same list object is handed to feedAdapter. The observer mutates it in place with clear
     * and addAll, so assigning a new list here would disconnect the adapter from later updates.
     */
    private val feedGroups = ArrayList<FeedGroup>()
    private val feedAdapter = FeedAdapter(feedGroups)
    /**
     * Theme preference read once in onCreate, defaulting to LIGHT. It keeps that value even though
     * the first_open block later writes DARK.
     */
    private var maintheme = ""

    override fun goToAboutMe() {
        startActivity<AboutActivity>()
    }

    /**
     * Clears any details, resets the layout to TWO_COLUMNS_EMPTY, then reuses the existing
     * EntriesFragment via setFeed or creates one tagged "TAG_MASTER". Passing null, as onCreate
     * does, gives EntriesFragment.newInstance a null feed.
     */
    fun goToEntriesList(feed: Feed?) {
        clearDetails()
        findViewById<ContainersLayout>(R.id.containers_layout).setState(MainNavigator.State.TWO_COLUMNS_EMPTY)

        val entriesFragment = supportFragmentManager.findFragmentById(R.id.entries_list_container)
        if (entriesFragment is EntriesFragment) {
            entriesFragment.setFeed(feed)
        } else {
            val fragment = EntriesFragment.newInstance(feed)
            supportFragmentManager
                    .beginTransaction()
                    .setTransition(TRANSIT_FRAGMENT_FADE)
                    .replace(R.id.entries_list_container, fragment, "TAG_MASTER")
                    .commitAllowingStateLoss()
        }
    }

    /**
     * With two columns, it shows the entry in the side container and highlights it in the list;
     * the list container must then hold an EntriesFragment or the cast throws. Otherwise it opens
     * either the browser (open_browser_directly) or EntryDetailsActivity. That activity receives
     * at most the first 500 ids; for example, 1200 ids pass only the first 500.
     */
    override fun goToEntryDetails(entryId: String, allEntryIds: List<String>) {
        closeKeyboard(this)
        if (findViewById<ContainersLayout>(R.id.containers_layout).hasTwoColumns()) {
            findViewById<ContainersLayout>(R.id.containers_layout).setState(MainNavigator.State.TWO_COLUMNS_WITH_DETAILS)

            val fragment = EntryDetailsFragment.newInstance(entryId, allEntryIds)
            supportFragmentManager
                    .beginTransaction()
                    .setTransition(TRANSIT_FRAGMENT_FADE)
                    .replace(R.id.entry_details_container, fragment, "TAG_DETAILS")
                    .commitAllowingStateLoss()

            (supportFragmentManager.findFragmentById(R.id.entries_list_container) as EntriesFragment)
                    .setSelectedEntryId(entryId)

        } else {
            if (getPrefBoolean(this, "open_browser_directly", false)) {
                openInBrowser(entryId)
            } else {
                startActivity<EntryDetailsActivity>("ARG_ENTRY_ID" to entryId, "ARG_ALL_ENTRIES_IDS" to allEntryIds.take(500))
            }
        }
    }

    /**
     * Opens the consent dialog with freshly created preparation data. It is called from the
     * overflow menu and through MainNavigator.
     */
    override fun goToPrivacy() {
        val data = GDPRPreperationData()
        GDPR.getInstance().showDialog(this, GDPRset, data.location)
    }

    /**
     * Same dialog as goToPrivacy. The View parameter allows it to be wired as a click handler, and
     * the parameter is not read.
     */
    fun goToPrivacyView(view: View) {
        val data = GDPRPreperationData()
        GDPR.getInstance().showDialog(this, GDPRset, data.location)
    }

    override fun goToSettings() {
        startActivity<SettingsActivity>()
    }

    override fun goToSources() {
        startActivity<SourcesActivity>()
    }

    /**
     * View-taking twin of goToSources, usable as a click handler.
     */
    fun goToSourcesView(view: View) {
        startActivity<SourcesActivity>()
    }

    /**
     * Back is consumed in this order: open drawer, expanded search action view, details pane via
     * goBack, and only then the default behaviour.
     */
    override fun onBackPressed() {
        // close drawer if it is open
        if (findViewById<DrawerLayout>(R.id.drawer) != null && findViewById<DrawerLayout>(R.id.drawer).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer)?.closeDrawer(GravityCompat.START)
            return
        }

        // collapse search view if it is expanded
        if (findViewById<Toolbar>(R.id.toolbar).hasExpandedActionView()) {
            findViewById<Toolbar>(R.id.toolbar).collapseActionView()
            return
        }
        if (!goBack()) {
            super.onBackPressed()
        }
    }

    /**
     * Whenever consent changes, the same flag from the GDPR library goes to both ad SDKs. onCreate
     * sends it once at startup as well.
     */
    override fun onConsentInfoUpdate(consentState: GDPRConsentState, userInput: Boolean) {
        MobileAds.setUserConsent(GDPR.getInstance().canCollectPersonalInformation())
        MyTargetPrivacy.setUserConsent(GDPR.getInstance().canCollectPersonalInformation())
    }

    /**
     * Opens the consent dialog when the library reports that consent must be requested.
     */
    override fun onConsentNeedsToBeRequested(data: GDPRPreperationData) {
        val data2 = GDPRPreperationData()
        GDPR.getInstance().showDialog(this, GDPRset, data2.location)
    }

    /**
     * Order matters here. The theme is applied before super.onCreate and setContentView, consent
     * goes to the ad SDKs before any ad request, and the AdRequest builder exists before the
     * location callback may use it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setupNoActionBarTheme(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        this.maintheme = getPrefString(this, "theme", "LIGHT").toString()

        //Надо менять showGDPRIfNecessary
        showGDPRIfNecessary()

        // Если пользователь выбрал пользовательское соглашение, то включить показ рекламы
        val agreement = GDPR.getInstance().canCollectPersonalInformation()
        MobileAds.setUserConsent(agreement)
        MyTargetPrivacy.setUserConsent(agreement)

        // Both sizes are in dp. The height selects the ad unit and the width sets the sticky
        // banner size.
        val screenWidth = getResources().getConfiguration().screenWidthDp
        val screenHeight = getResources().getConfiguration().screenHeightDp

        locationUtility = EasyLocationUtility(this)
        addressUtility = EasyAddressUtility(this)

        // The location callback also captures this builder, so it can rebuild the request once a
        // location is known.
        val yBuilderMain = AdRequest.Builder()

        // Permission granted: it records ENABLED and asks for a location only if GPS or network
        // location is turned on.
        if (locationUtility.permissionIsGranted()) {

            //Permission is Granted
            putPrefString(this, "gps_enabled", "ENABLED")

            // Any exception from either provider check is swallowed and leaves the matching flag
            // false.
            val lm : LocationManager = App.context.getSystemService(LOCATION_SERVICE) as LocationManager
            try {
                gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
            } catch (ex: Exception) {
            }

            try {
                net_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            } catch (ex: Exception) {
            }

            if(gps_enabled || (net_enabled)){

                // The callback fills the address fields and builds a new request carrying the
                // location, which the next clearDetails or onResume loads. It also hands the
                // location to YandexMetrica. A failed request changes nothing.
                locationUtility.getSmartLocation(object: LocationRequestCallback {
                    override fun onLocationResult(loc: Location) {

                        //Now we can attempt to access the address.
                        country = addressUtility.getAddressElement(3, loc) ?: ""
                        city = addressUtility.getAddressElement(1, loc) ?: ""
                        street = addressUtility.getAddressElement(9, loc) ?: ""
                        address = addressUtility.getAddressElement(5, loc) ?: ""
                        adminarea = addressUtility.getAddressElement(0, loc) ?: ""
                        subadminarea = addressUtility.getAddressElement(10, loc) ?: ""
                        postalcode = addressUtility.getAddressElement(7, loc) ?: ""
                        house = addressUtility.getAddressElement(4, loc) ?: ""

                        addresstext = country + " (" + postalcode + "), " + adminarea + ", " + subadminarea + ", " + city + ", " + street + ", " + house
                        addresskeys = adminarea + ", " + subadminarea + ", " + city + ", " + street

                        //Use the googleLocation to retrieve the GPS coordinates only.
                        yBuilderMain.setLocation(loc)
                        // This replaces the request built at the end of onCreate. The banner
                        // already loaded with the old request is not reloaded here.
                        yandexAdMain_Request = yBuilderMain.build()

                        YandexMetrica.setLocation(loc)

                    }

                    override fun onFailedRequest(result: String) {
                    }

                })
            }
        }
        else{
            //Permission has NOT been granted
            var gpsState = getPrefString(this, "gps_enabled", "DISABLED").toString()

            if (gpsState == "DISABLED") {
                locationUtility.requestPermission(3)
                putPrefString(this, "gps_enabled", "ASKED")
            }
        }


        yandexAdMain_View = findViewById<BannerAdView>(R.id.YadView)

        // Screens at least 710 dp tall get the _100 ad unit and shorter ones the _050 unit; both
        // use a sticky size at the full screen width. Example: a height of 800 dp selects _100,
        // and 640 dp selects _050.
        if (screenHeight >= 710) {
            yandexAdMain_View.setAdUnitId(getString(R.string.Yandex_Mediation_BlockID_MAIN_100))
            yandexAdMain_View.setAdSize(BannerAdSize.stickySize(App.context, screenWidth))
        }
        else{
            yandexAdMain_View.setAdUnitId(getString(R.string.Yandex_Mediation_BlockID_MAIN_050))
            yandexAdMain_View.setAdSize(BannerAdSize.stickySize(App.context, screenWidth))
        }

        yandexAdMain_View.setBannerAdEventListener(yandexAdMain_EventListener)

        // Built here without a location unless the callback has already run. This is the request
        // that the first load and the later reloads use.
        yandexAdMain_Request = yBuilderMain.build()
        yandexAdMain_View.loadAd(yandexAdMain_Request)

        // Overflow menu in the drawer header. Every item click returns true, so the popup treats
        // the click as handled even for unmatched ids.
        findViewById<ImageView>(R.id.more).setOnClickListener { view ->
            view?.let {
                val popup = PopupMenu(this, it)
                popup.menuInflater.inflate(R.menu.menu_drawer_header, popup.menu)
                popup.setOnMenuItemClickListener {
                    when (it.itemId) {
                        R.id.privacy -> goToPrivacy()
                        R.id.settings -> goToSettings()
                        R.id.sources -> goToSources()
                        R.id.manage_feeds -> startActivity<FeedListEditActivity>()
                        R.id.about -> goToAboutMe()
                    }
                    true
                }
                popup.show()
            }
        }

        findViewById<RecyclerView>(R.id.nav).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.nav).adapter = feedAdapter
        // Each emission from the feed table rebuilds the whole group list. The adapter is notified
        // only when hasFeedGroupsChanged reports a difference.
        App.db.feedDao().getObserveAllWithCount().observe(this) {
            it?.let {
                val new = ArrayList<FeedGroup>()

                // The synthetic all-entries row has id -1, and its count is the sum over all
                // feeds. Example: counts 3, 5 and 0 give 8.
                new.add(FeedGroup(
                        FeedWithCount(
                                feed = Feed(id = -1, title = getString(R.string.all_entries)),
                                entryCount = it.sumBy { it.entryCount }),
                        emptyList()))

                // Feeds with a null groupId become top-level groups, and each one gets the feeds
                // whose groupId equals its id as children. Example: A(id 1), B(id 2, group 1) and
                // C(id 3) give [All, A{B}, C]. A feed whose groupId matches no top-level feed
                // appears in no group.
                val grouped = it.groupBy { it.feed.groupId }
                new.addAll(grouped[null]
                        ?.map { FeedGroup(it, grouped[it.feed.id] ?: emptyList()) }
                        ?: emptyList())

                // Replaces the contents of the shared list instead of reassigning it, then
                // refreshes the drawer hint and menu icon according to hasFetchingError.
                if (hasFeedGroupsChanged(feedGroups, new)) {
                    feedGroups.clear()
                    feedGroups.addAll(new)
                    feedAdapter.notifyParentDataSetChanged(true)

                    if (hasFetchingError()) {
                        findViewById<TextView>(R.id.drawer_hint).setTextColor(Color.RED)
                        findViewById<TextView>(R.id.drawer_hint).setText(R.string.drawer_fetch_error_explanation)
                        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_menu_red_highlight_24dp)
                    } else {
                        findViewById<TextView>(R.id.drawer_hint).setTextColor(Color.WHITE)
                        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_menu_24dp)
                    }
                }
                // would be cool to find even more efficient solution to notify adapter

                feedAdapter.onFeedClick {
                    goToEntriesList(it)
                    findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = 0 // reset selected item
                }
                feedAdapter.onFeedLongClick {
                    // A long click opens FeedEditActivity with the feed id as extra.
                    startActivity<FeedEditActivity>(EXTRA_FEED_ID to it.id)
                }
            }
        }

        // The navigation icon set here is the normal one; the observer may later switch it to the
        // red icon when a fetch error exists.
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_menu_24dp)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { toggleDrawer() }



        // Runs only on a fresh creation, so a restore after rotation neither seeds feeds again nor
        // resets the entries list.
        if (savedInstanceState == null) {

            // on first launch set the defaults, then add the bundled feeds and remove the outdated ones
            val first_open = getPrefBoolean(this, "first_open", true)
            // Runs once per install because first_open is set to false immediately. The theme
            // preference becomes DARK, and gps_enabled mirrors the current permission state.
            if(first_open) {
                putPrefString(this, "theme", "DARK")
                putPrefBoolean(this, "first_open", false)
                if (locationUtility.permissionIsGranted()) {
                    putPrefString(this, "gps_enabled", "ENABLED")
                } else {
                    putPrefString(this, "gps_enabled", "DISABLED")
                }
            }

            // Five parallel arrays: index i in each of them describes the same bundled feed. Every
            // slot block appends to all five together, so their sizes always match.
            var RSS_NAME = arrayOf<String>()
            var RSS_URL = arrayOf<String>()
            var RSS_IMAGELINK = arrayOf<String>()
            var RSS_PRIORITY = arrayOf<Int>()
            var RSS_ON_OFF = arrayOf<Boolean>()

            // A slot is used only when its name string is non-empty; otherwise none of its five
            // values are added. The priority string must parse as an Int or toInt throws.
            // toBoolean yields true only for "true" in any letter case, so anything else turns the
            // feed off.
            val string1 = App.context.getString(R.string.RSS_NAME_01)
            if (string1.length > 0) {
                var RSS_NAME_01 = App.context.getString(R.string.RSS_NAME_01)
                RSS_NAME += RSS_NAME_01
                var RSS_URL_01 = App.context.getString(R.string.RSS_URL_01)
                RSS_URL += RSS_URL_01
                var RSS_IMAGELINK_01 = App.context.getString(R.string.RSS_IMAGELINK_01)
                RSS_IMAGELINK += RSS_IMAGELINK_01
                var RSS_PRIORITY_01 = App.context.getString(R.string.RSS_PRIORITY_01)
                RSS_PRIORITY += RSS_PRIORITY_01.toInt()
                var RSS_ON_OFF_01 = App.context.getString(R.string.RSS_ON_OFF_01).toBoolean()
                RSS_ON_OFF += RSS_ON_OFF_01
            }

            // Slots 02 to 20 repeat the slot 01 pattern with their own string resources. An empty
            // name in one slot does not stop the later slots from being read.
            val string2 = App.context.getString(R.string.RSS_NAME_02)
            if (string2.length > 0) {
                var RSS_NAME_02 = App.context.getString(R.string.RSS_NAME_02)
                RSS_NAME += RSS_NAME_02
                var RSS_URL_02 = App.context.getString(R.string.RSS_URL_02)
                RSS_URL += RSS_URL_02
                var RSS_IMAGELINK_02 = App.context.getString(R.string.RSS_IMAGELINK_02)
                RSS_IMAGELINK += RSS_IMAGELINK_02
                var RSS_PRIORITY_02 = App.context.getString(R.string.RSS_PRIORITY_02)
                RSS_PRIORITY += RSS_PRIORITY_02.toInt()
                var RSS_ON_OFF_02 = App.context.getString(R.string.RSS_ON_OFF_02).toBoolean()
                RSS_ON_OFF += RSS_ON_OFF_02
            }

            val string3 = App.context.getString(R.string.RSS_NAME_03)
            if (string3.length > 0) {
                var RSS_NAME_03 = App.context.getString(R.string.RSS_NAME_03)
                RSS_NAME += RSS_NAME_03
                var RSS_URL_03 = App.context.getString(R.string.RSS_URL_03)
                RSS_URL += RSS_URL_03
                var RSS_IMAGELINK_03 = App.context.getString(R.string.RSS_IMAGELINK_03)
                RSS_IMAGELINK += RSS_IMAGELINK_03
                var RSS_PRIORITY_03 = App.context.getString(R.string.RSS_PRIORITY_03)
                RSS_PRIORITY += RSS_PRIORITY_03.toInt()
                var RSS_ON_OFF_03 = App.context.getString(R.string.RSS_ON_OFF_03).toBoolean()
                RSS_ON_OFF += RSS_ON_OFF_03
            }

            val string4 = App.context.getString(R.string.RSS_NAME_04)
            if (string4.length > 0) {
                var RSS_NAME_04 = App.context.getString(R.string.RSS_NAME_04)
                RSS_NAME += RSS_NAME_04
                var RSS_URL_04 = App.context.getString(R.string.RSS_URL_04)
                RSS_URL += RSS_URL_04
                var RSS_IMAGELINK_04 = App.context.getString(R.string.RSS_IMAGELINK_04)
                RSS_IMAGELINK += RSS_IMAGELINK_04
                var RSS_PRIORITY_04 = App.context.getString(R.string.RSS_PRIORITY_04)
                RSS_PRIORITY += RSS_PRIORITY_04.toInt()
                var RSS_ON_OFF_04 = App.context.getString(R.string.RSS_ON_OFF_04).toBoolean()
                RSS_ON_OFF += RSS_ON_OFF_04
            }

            val string5 = App.context.getString(R.string.RSS_NAME_05)
            if (string5.length > 0) {
                var RSS_NAME_05 = App.context.getString(R.string.RSS_NAME_05)
                RSS_NAME += RSS_NAME_05
                var RSS_URL_05 = App.context.getString(R.string.RSS_URL_05)
                RSS_URL += RSS_URL_05
                var RSS_IMAGELINK_05 = App.context.getString(R.string.RSS_IMAGELINK_05)
                RSS_IMAGELINK += RSS_IMAGELINK_05
                var RSS_PRIORITY_05 = App.context.getString(R.string.RSS_PRIORITY_05)
                RSS_PRIORITY += RSS_PRIORITY_05.toInt()
                var RSS_ON_OFF_05 = App.context.getString(R.string.RSS_ON_OFF_05).toBoolean()
                RSS_ON_OFF += RSS_ON_OFF_05
            }

            val string6 = App.context.getString(R.string.RSS_NAME_06)
            if (string6.length > 0) {
                var RSS_NAME_06 = App.context.getString(R.string.RSS_NAME_06)
                RSS_NAME += RSS_NAME_06
                var RSS_URL_06 = App.context.getString(R.string.RSS_URL_06)
                RSS_URL += RSS_URL_06
                var RSS_IMAGELINK_06 = App.context.getString(R.string.RSS_IMAGELINK_06)
                RSS_IMAGELINK += RSS_IMAGELINK_06
                var RSS_PRIORITY_06 = App.context.getString(R.string.RSS_PRIORITY_06)
                RSS_PRIORITY += RSS_PRIORITY_06.toInt()
                var RSS_ON_OFF_06 = App.context.getString(R.string.RSS_ON_OFF_06).toBoolean()
                RSS_ON_OFF += RSS_ON_OFF_06
            }

            val string7 = App.context.getString(R.string.RSS_NAME_07)
            if (string7.length > 0) {
                var RSS_NAME_07 = App.context.getString(R.string.RSS_NAME_07)
                RSS_NAME += RSS_NAME_07
                var RSS_URL_07 = App.context.getString(R.string.RSS_URL_07)
                RSS_URL += RSS_URL_07
                var RSS_IMAGELINK_07 = App.context.getString(R.string.RSS_IMAGELINK_07)
                RSS_IMAGELINK += RSS_IMAGELINK_07
                var RSS_PRIORITY_07 = App.context.getString(R.string.RSS_PRIORITY_07)
                RSS_PRIORITY += RSS_PRIORITY_07.toInt()
                var RSS_ON_OFF_07 = App.context.getString(R.string.RSS_ON_OFF_07).toBoolean()
                RSS_ON_OFF += RSS_ON_OFF_07
            }

            val string8 = App.context.getString(R.string.RSS_NAME_08)
            if (string8.length > 0) {
                var RSS_NAME_08 = App.context.getString(R.string.RSS_NAME_08)
                RSS_NAME += RSS_NAME_08
                var RSS_URL_08 = App.context.getString(R.string.RSS_URL_08)
                RSS_URL += RSS_URL_08
                var RSS_IMAGELINK_08 = App.context.getString(R.string.RSS_IMAGELINK_08)
                RSS_IMAGELINK += RSS_IMAGELINK_08
                var RSS_PRIORITY_08 = App.context.getString(R.string.RSS_PRIORITY_08)
                RSS_PRIORITY += RSS_PRIORITY_08.toInt()
                var RSS_ON_OFF_08 = App.context.getString(R.string.RSS_ON_OFF_08).toBoolean()
                RSS_ON_OFF += RSS_ON_OFF_08
            }

            val string9 = App.context.getString(R.string.RSS_NAME_09)
            if (string9.length > 0) {
                var RSS_NAME_09 = App.context.getString(R.string.RSS_NAME_09)
                RSS_NAME += RSS_NAME_09
                var RSS_URL_09 = App.context.getString(R.string.RSS_URL_09)
                RSS_URL += RSS_URL_09
                var RSS_IMAGELINK_09 = App.context.getString(R.string.RSS_IMAGELINK_09)
                RSS_IMAGELINK += RSS_IMAGELINK_09
                var RSS_PRIORITY_09 = App.context.getString(R.string.RSS_PRIORITY_09)
                RSS_PRIORITY += RSS_PRIORITY_09.toInt()
                var RSS_ON_OFF_09 = App.context.getString(R.string.RSS_ON_OFF_09).toBoolean()
                RSS_ON_OFF += RSS_ON_OFF_09
            }
            val string10 = App.context.getString(R.string.RSS_NAME_10)
            if (string10.length > 0) {
                var RSS_NAME_10 = App.context.getString(R.string.RSS_NAME_10)
                RSS_NAME += RSS_NAME_10
                var RSS_URL_10 = App.context.getString(R.string.RSS_URL_10)
                RSS_URL += RSS_URL_10
                var RSS_IMAGELINK_10 = App.context.getString(R.string.RSS_IMAGELINK_10)
                RSS_IMAGELINK += RSS_IMAGELINK_10
                var RSS_PRIORITY_10 = App.context.getString(R.string.RSS_PRIORITY_10)
                RSS_PRIORITY += RSS_PRIORITY_10.toInt()
                var RSS_ON_OFF_10 = App.context.getString(R.string.RSS_ON_OFF_10).toBoolean()
                RSS_ON_OFF += RSS_ON_OFF_10
            }

            val string11 = App.context.getString(R.string.RSS_NAME_11)
            if (string11.length > 0) {
                var RSS_NAME_11 = App.context.getString(R.string.RSS_NAME_11)
                RSS_NAME += RSS_NAME_11
                var RSS_URL_11 = App.context.getString(R.string.RSS_URL_11)
                RSS_URL += RSS_URL_11
                var RSS_IMAGELINK_11 = App.context.getString(R.string.RSS_IMAGELINK_11)
                RSS_IMAGELINK += RSS_IMAGELINK_11
                var RSS_PRIORITY_11 = App.context.getString(R.string.RSS_PRIORITY_11)
                RSS_PRIORITY += RSS_PRIORITY_11.toInt()
                var RSS_ON_OFF_11 = App.context.getString(R.string.RSS_ON_OFF_11).toBoolean()
                RSS_ON_OFF += RSS_ON_OFF_11
            }

            val string12 = App.context.getString(R.string.RSS_NAME_12)
            if (string12.length > 0) {
                var RSS_NAME_12 = App.context.getString(R.string.RSS_NAME_12)
                RSS_NAME += RSS_NAME_12
                var RSS_URL_12 = App.context.getString(R.string.RSS_URL_12)
                RSS_URL += RSS_URL_12
                var RSS_IMAGELINK_12 = App.context.getString(R.string.RSS_IMAGELINK_12)
                RSS_IMAGELINK += RSS_IMAGELINK_12
                var RSS_PRIORITY_12 = App.context.getString(R.string.RSS_PRIORITY_12)
                RSS_PRIORITY += RSS_PRIORITY_12.toInt()
                var RSS_ON_OFF_12 = App.context.getString(R.string.RSS_ON_OFF_12).toBoolean()
                RSS_ON_OFF += RSS_ON_OFF_12
            }

            val string13 = App.context.getString(R.string.RSS_NAME_13)
            if (string13.length > 0) {
                var RSS_NAME_13 = App.context.getString(R.string.RSS_NAME_13)
                RSS_NAME += RSS_NAME_13
                var RSS_URL_13 = App.context.getString(R.string.RSS_URL_13)
                RSS_URL += RSS_URL_13
                var RSS_IMAGELINK_13 = App.context.getString(R.string.RSS_IMAGELINK_13)
                RSS_IMAGELINK += RSS_IMAGELINK_13
                var RSS_PRIORITY_13 = App.context.getString(R.string.RSS_PRIORITY_13)
                RSS_PRIORITY += RSS_PRIORITY_13.toInt()
                var RSS_ON_OFF_13 = App.context.getString(R.string.RSS_ON_OFF_13).toBoolean()
                RSS_ON_OFF += RSS_ON_OFF_13
            }

            val string14 = App.context.getString(R.string.RSS_NAME_14)
            if (string14.length > 0) {
                var RSS_NAME_14 = App.context.getString(R.string.RSS_NAME_14)
                RSS_NAME += RSS_NAME_14
                var RSS_URL_14 = App.context.getString(R.string.RSS_URL_14)
                RSS_URL += RSS_URL_14
                var RSS_IMAGELINK_14 = App.context.getString(R.string.RSS_IMAGELINK_14)
                RSS_IMAGELINK += RSS_IMAGELINK_14
                var RSS_PRIORITY_14 = App.context.getString(R.string.RSS_PRIORITY_14)
                RSS_PRIORITY += RSS_PRIORITY_14.toInt()
                var RSS_ON_OFF_14 = App.context.getString(R.string.RSS_ON_OFF_14).toBoolean()
                RSS_ON_OFF += RSS_ON_OFF_14
            }

            val string15 = App.context.getString(R.string.RSS_NAME_15)
            if (string15.length > 0) {
                var RSS_NAME_15 = App.context.getString(R.string.RSS_NAME_15)
                RSS_NAME += RSS_NAME_15
                var RSS_URL_15 = App.context.getString(R.string.RSS_URL_15)
                RSS_URL += RSS_URL_15
                var RSS_IMAGELINK_15 = App.context.getString(R.string.RSS_IMAGELINK_15)
                RSS_IMAGELINK += RSS_IMAGELINK_15
                var RSS_PRIORITY_15 = App.context.getString(R.string.RSS_PRIORITY_15)
                RSS_PRIORITY += RSS_PRIORITY_15.toInt()
                var RSS_ON_OFF_15 = App.context.getString(R.string.RSS_ON_OFF_15).toBoolean()
                RSS_ON_OFF += RSS_ON_OFF_15
            }

            val string16 = App.context.getString(R.string.RSS_NAME_16)
            if (string16.length > 0) {
                var RSS_NAME_16 = App.context.getString(R.string.RSS_NAME_16)
                RSS_NAME += RSS_NAME_16
                var RSS_URL_16 = App.context.getString(R.string.RSS_URL_16)
                RSS_URL += RSS_URL_16
                var RSS_IMAGELINK_16 = App.context.getString(R.string.RSS_IMAGELINK_16)
                RSS_IMAGELINK += RSS_IMAGELINK_16
                var RSS_PRIORITY_16 = App.context.getString(R.string.RSS_PRIORITY_16)
                RSS_PRIORITY += RSS_PRIORITY_16.toInt()
                var RSS_ON_OFF_16 = App.context.getString(R.string.RSS_ON_OFF_16).toBoolean()
                RSS_ON_OFF += RSS_ON_OFF_16
            }

            val string17 = App.context.getString(R.string.RSS_NAME_17)
            if (string17.length > 0) {
                var RSS_NAME_17 = App.context.getString(R.string.RSS_NAME_17)
                RSS_NAME += RSS_NAME_17
                var RSS_URL_17 = App.context.getString(R.string.RSS_URL_17)
                RSS_URL += RSS_URL_17
                var RSS_IMAGELINK_17 = App.context.getString(R.string.RSS_IMAGELINK_17)
                RSS_IMAGELINK += RSS_IMAGELINK_17
                var RSS_PRIORITY_17 = App.context.getString(R.string.RSS_PRIORITY_17)
                RSS_PRIORITY += RSS_PRIORITY_17.toInt()
                var RSS_ON_OFF_17 = App.context.getString(R.string.RSS_ON_OFF_17).toBoolean()
                RSS_ON_OFF += RSS_ON_OFF_17
            }

            val string18 = App.context.getString(R.string.RSS_NAME_18)
            if (string18.length > 0) {
                var RSS_NAME_18 = App.context.getString(R.string.RSS_NAME_18)
                RSS_NAME += RSS_NAME_18
                var RSS_URL_18 = App.context.getString(R.string.RSS_URL_18)
                RSS_URL += RSS_URL_18
                var RSS_IMAGELINK_18 = App.context.getString(R.string.RSS_IMAGELINK_18)
                RSS_IMAGELINK += RSS_IMAGELINK_18
                var RSS_PRIORITY_18 = App.context.getString(R.string.RSS_PRIORITY_18)
                RSS_PRIORITY += RSS_PRIORITY_18.toInt()
                var RSS_ON_OFF_18 = App.context.getString(R.string.RSS_ON_OFF_18).toBoolean()
                RSS_ON_OFF += RSS_ON_OFF_18
            }

            val string19 = App.context.getString(R.string.RSS_NAME_19)
            if (string19.length > 0) {
                var RSS_NAME_19 = App.context.getString(R.string.RSS_NAME_19)
                RSS_NAME += RSS_NAME_19
                var RSS_URL_19 = App.context.getString(R.string.RSS_URL_19)
                RSS_URL += RSS_URL_19
                var RSS_IMAGELINK_19 = App.context.getString(R.string.RSS_IMAGELINK_19)
                RSS_IMAGELINK += RSS_IMAGELINK_19
                var RSS_PRIORITY_19 = App.context.getString(R.string.RSS_PRIORITY_19)
                RSS_PRIORITY += RSS_PRIORITY_19.toInt()
                var RSS_ON_OFF_19 = App.context.getString(R.string.RSS_ON_OFF_19).toBoolean()
                RSS_ON_OFF += RSS_ON_OFF_19
            }

            // Last slot. The loop below takes its count from RSS_NAME.size, so slots added or
            // skipped need no count change there.
            val string20 = App.context.getString(R.string.RSS_NAME_20)
            if (string20.length > 0) {
                var RSS_NAME_20 = App.context.getString(R.string.RSS_NAME_20)
                RSS_NAME += RSS_NAME_20
                var RSS_URL_20 = App.context.getString(R.string.RSS_URL_20)
                RSS_URL += RSS_URL_20
                var RSS_IMAGELINK_20 = App.context.getString(R.string.RSS_IMAGELINK_20)
                RSS_IMAGELINK += RSS_IMAGELINK_20
                var RSS_PRIORITY_20 = App.context.getString(R.string.RSS_PRIORITY_20)
                RSS_PRIORITY += RSS_PRIORITY_20.toInt()
                var RSS_ON_OFF_20 = App.context.getString(R.string.RSS_ON_OFF_20).toBoolean()
                RSS_ON_OFF += RSS_ON_OFF_20
            }

            // Builds one Feed per slot with full-text retrieval off, and adds each through its own
            // doAsync task. The adds therefore run in the background with no order among them.
            // This happens on every fresh creation, not only on the first open.
            for (i in 0 until RSS_NAME.size) {

                val feed = Feed()
                feed.link = RSS_URL[i]
                feed.title = RSS_NAME[i]
                feed.imageLink = RSS_IMAGELINK[i]
                feed.retrieveFullText = false
                feed.displayPriority = RSS_PRIORITY[i]
                feed.onoff = RSS_ON_OFF[i]
                App.context.doAsync { AddFeedTask(feed).call() }
            }

            // Up to 30 URLs to remove, read from string resources. An empty string skips that
            // slot.
            var RSS_URL_TO_DEL = arrayOf<String>()
            val string21 = App.context.getString(R.string.RSS_URL_TO_DEL_01)
            if (string21.length > 0) {
                val RSS_URL_TO_DEL_01 = App.context.getString(R.string.RSS_URL_TO_DEL_01)
                RSS_URL_TO_DEL += RSS_URL_TO_DEL_01
            }
            val string22 = App.context.getString(R.string.RSS_URL_TO_DEL_02)
            if (string22.length > 0) {
                val RSS_URL_TO_DEL_02 = App.context.getString(R.string.RSS_URL_TO_DEL_02)
                RSS_URL_TO_DEL += RSS_URL_TO_DEL_02
            }
            val string23 = App.context.getString(R.string.RSS_URL_TO_DEL_03)
            if (string23.length > 0) {
                val RSS_URL_TO_DEL_03 = App.context.getString(R.string.RSS_URL_TO_DEL_03)
                RSS_URL_TO_DEL += RSS_URL_TO_DEL_03
            }
            val string24 = App.context.getString(R.string.RSS_URL_TO_DEL_04)
            if (string24.length > 0) {
                val RSS_URL_TO_DEL_04 = App.context.getString(R.string.RSS_URL_TO_DEL_04)
                RSS_URL_TO_DEL += RSS_URL_TO_DEL_04
            }
            val string25 = App.context.getString(R.string.RSS_URL_TO_DEL_05)
            if (string25.length > 0) {
                val RSS_URL_TO_DEL_05 = App.context.getString(R.string.RSS_URL_TO_DEL_05)
                RSS_URL_TO_DEL += RSS_URL_TO_DEL_05
            }
            val string26 = App.context.getString(R.string.RSS_URL_TO_DEL_06)
            if (string26.length > 0) {
                val RSS_URL_TO_DEL_06 = App.context.getString(R.string.RSS_URL_TO_DEL_06)
                RSS_URL_TO_DEL += RSS_URL_TO_DEL_06
            }
            val string27 = App.context.getString(R.string.RSS_URL_TO_DEL_07)
            if (string27.length > 0) {
                val RSS_URL_TO_DEL_07 = App.context.getString(R.string.RSS_URL_TO_DEL_07)
                RSS_URL_TO_DEL += RSS_URL_TO_DEL_07
            }
            val string28 = App.context.getString(R.string.RSS_URL_TO_DEL_08)
            if (string28.length > 0) {
                val RSS_URL_TO_DEL_08 = App.context.getString(R.string.RSS_URL_TO_DEL_08)
                RSS_URL_TO_DEL += RSS_URL_TO_DEL_08
            }
            val string29 = App.context.getString(R.string.RSS_URL_TO_DEL_09)
            if (string29.length > 0) {
                val RSS_URL_TO_DEL_09 = App.context.getString(R.string.RSS_URL_TO_DEL_09)
                RSS_URL_TO_DEL += RSS_URL_TO_DEL_09
            }
            val string30 = App.context.getString(R.string.RSS_URL_TO_DEL_10)
            if (string30.length > 0) {
                val RSS_URL_TO_DEL_10 = App.context.getString(R.string.RSS_URL_TO_DEL_10)
                RSS_URL_TO_DEL += RSS_URL_TO_DEL_10
            }
            val string31 = App.context.getString(R.string.RSS_URL_TO_DEL_11)
            if (string31.length > 0) {
                val RSS_URL_TO_DEL_11 = App.context.getString(R.string.RSS_URL_TO_DEL_11)
                RSS_URL_TO_DEL += RSS_URL_TO_DEL_11
            }
            val string32 = App.context.getString(R.string.RSS_URL_TO_DEL_12)
            if (string32.length > 0) {
                val RSS_URL_TO_DEL_12 = App.context.getString(R.string.RSS_URL_TO_DEL_12)
                RSS_URL_TO_DEL += RSS_URL_TO_DEL_12
            }
            val string33 = App.context.getString(R.string.RSS_URL_TO_DEL_13)
            if (string33.length > 0) {
                val RSS_URL_TO_DEL_13 = App.context.getString(R.string.RSS_URL_TO_DEL_13)
                RSS_URL_TO_DEL += RSS_URL_TO_DEL_13
            }
            val string34 = App.context.getString(R.string.RSS_URL_TO_DEL_14)
            if (string34.length > 0) {
                val RSS_URL_TO_DEL_14 = App.context.getString(R.string.RSS_URL_TO_DEL_14)
                RSS_URL_TO_DEL += RSS_URL_TO_DEL_14
            }
            val string35 = App.context.getString(R.string.RSS_URL_TO_DEL_15)
            if (string35.length > 0) {
                val RSS_URL_TO_DEL_15 = App.context.getString(R.string.RSS_URL_TO_DEL_15)
                RSS_URL_TO_DEL += RSS_URL_TO_DEL_15
            }
            val string36 = App.context.getString(R.string.RSS_URL_TO_DEL_16)
            if (string36.length > 0) {
                val RSS_URL_TO_DEL_16 = App.context.getString(R.string.RSS_URL_TO_DEL_16)
                RSS_URL_TO_DEL += RSS_URL_TO_DEL_16
            }
            val string37 = App.context.getString(R.string.RSS_URL_TO_DEL_17)
            if (string37.length > 0) {
                val RSS_URL_TO_DEL_17 = App.context.getString(R.string.RSS_URL_TO_DEL_17)
                RSS_URL_TO_DEL += RSS_URL_TO_DEL_17
            }
            val string38 = App.context.getString(R.string.RSS_URL_TO_DEL_18)
            if (string38.length > 0) {
                val RSS_URL_TO_DEL_18 = App.context.getString(R.string.RSS_URL_TO_DEL_18)
                RSS_URL_TO_DEL += RSS_URL_TO_DEL_18
            }
            val string39 = App.context.getString(R.string.RSS_URL_TO_DEL_19)
            if (string39.length > 0) {
                val RSS_URL_TO_DEL_19 = App.context.getString(R.string.RSS_URL_TO_DEL_19)
                RSS_URL_TO_DEL += RSS_URL_TO_DEL_19
            }
            val string40 = App.context.getString(R.string.RSS_URL_TO_DEL_20)
            if (string40.length > 0) {
                val RSS_URL_TO_DEL_20 = App.context.getString(R.string.RSS_URL_TO_DEL_20)
                RSS_URL_TO_DEL += RSS_URL_TO_DEL_20
            }
            val string41 = App.context.getString(R.string.RSS_URL_TO_DEL_21)
            if (string41.length > 0) {
                val RSS_URL_TO_DEL_21 = App.context.getString(R.string.RSS_URL_TO_DEL_21)
                RSS_URL_TO_DEL += RSS_URL_TO_DEL_21
            }
            val string42 = App.context.getString(R.string.RSS_URL_TO_DEL_22)
            if (string42.length > 0) {
                val RSS_URL_TO_DEL_22 = App.context.getString(R.string.RSS_URL_TO_DEL_22)
                RSS_URL_TO_DEL += RSS_URL_TO_DEL_22
            }
            val string43 = App.context.getString(R.string.RSS_URL_TO_DEL_23)
            if (string43.length > 0) {
                val RSS_URL_TO_DEL_23 = App.context.getString(R.string.RSS_URL_TO_DEL_23)
                RSS_URL_TO_DEL += RSS_URL_TO_DEL_23
            }
            val string44 = App.context.getString(R.string.RSS_URL_TO_DEL_24)
            if (string44.length > 0) {
                val RSS_URL_TO_DEL_24 = App.context.getString(R.string.RSS_URL_TO_DEL_24)
                RSS_URL_TO_DEL += RSS_URL_TO_DEL_24
            }
            val string45 = App.context.getString(R.string.RSS_URL_TO_DEL_25)
            if (string45.length > 0) {
                val RSS_URL_TO_DEL_25 = App.context.getString(R.string.RSS_URL_TO_DEL_25)
                RSS_URL_TO_DEL += RSS_URL_TO_DEL_25
            }
            val string46 = App.context.getString(R.string.RSS_URL_TO_DEL_26)
            if (string46.length > 0) {
                val RSS_URL_TO_DEL_26 = App.context.getString(R.string.RSS_URL_TO_DEL_26)
                RSS_URL_TO_DEL += RSS_URL_TO_DEL_26
            }
            val string47 = App.context.getString(R.string.RSS_URL_TO_DEL_27)
            if (string47.length > 0) {
                val RSS_URL_TO_DEL_27 = App.context.getString(R.string.RSS_URL_TO_DEL_27)
                RSS_URL_TO_DEL += RSS_URL_TO_DEL_27
            }
            val string48 = App.context.getString(R.string.RSS_URL_TO_DEL_28)
            if (string48.length > 0) {
                val RSS_URL_TO_DEL_28 = App.context.getString(R.string.RSS_URL_TO_DEL_28)
                RSS_URL_TO_DEL += RSS_URL_TO_DEL_28
            }
            val string49 = App.context.getString(R.string.RSS_URL_TO_DEL_29)
            if (string49.length > 0) {
                val RSS_URL_TO_DEL_29 = App.context.getString(R.string.RSS_URL_TO_DEL_29)
                RSS_URL_TO_DEL += RSS_URL_TO_DEL_29
            }
            val string50 = App.context.getString(R.string.RSS_URL_TO_DEL_30)
            if (string50.length > 0) {
                val RSS_URL_TO_DEL_30 = App.context.getString(R.string.RSS_URL_TO_DEL_30)
                RSS_URL_TO_DEL += RSS_URL_TO_DEL_30
            }

            // Each delete gets a Feed with only its link set and runs on its own background task.
            // There is no ordering between these deletes and the adds above.
            for (i in 0 until RSS_URL_TO_DEL.size) {
                val feed = Feed()
                feed.link = RSS_URL_TO_DEL[i]
                App.context.doAsync { DeleteFeedTask(feed).call() }
            }

            // After seeding, it closes the drawer and shows the entries list with a null feed.
            closeDrawer()
            goToEntriesList(null)
        }

        // refresh feeds on startup if enabled in settings
        if (getPrefBoolean(this, "refresh_on_startup", true)) {
            // Startup refresh through FetcherService, flagged as an auto refresh. Any Throwable
            // from startService is swallowed, so a refused start does not stop onCreate.
            try {
                startService(Intent(this, FetcherService::class.java)
                        .setAction("app.zalbelio.rus_r36.REFRESH")
                        .putExtra("FROM_AUTO_REFRESH", true))
            } catch (t: Throwable) {
            }
        }

        // Called on every creation, including recreations after a configuration change.
        AutoRefreshJobService.initAutoRefresh(this)

        // A notification tap that created this activity is handled here. A tap that reaches a
        // running instance goes through onNewIntent instead.
        handleImplicitIntent(intent)
    }

    /**
     * The listener is detached before the banner is destroyed, so no ad event reaches a destroyed
     * activity. Location updates are stopped again here, as in onPause.
     */
    override fun onDestroy() {
        yandexAdMain_View.setBannerAdEventListener(null)
        yandexAdMain_View.destroy()
        //This unregisters the location listener.
        locationUtility.stopLocationUpdates()
        super.onDestroy()
    }

    /**
     * setIntent makes the new intent the one that onResume passes to handleResumeOnlyIntents,
     * because onResume follows onNewIntent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleImplicitIntent(intent)
    }

    /**
     * Clears the shared foreground flag and pauses the metrics session before the superclass call.
     */
    override fun onPause() {
        //This unregisters the location listener.
        locationUtility.stopLocationUpdates()
        inForeground = false
        YandexMetrica.pauseSession(this)
        super.onPause()
    }

    /**
     * Only permanently denied permissions lead to the system settings dialog; an ordinary denial
     * does nothing.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AppSettingsDialog.Builder(this).build().show()
        }
    }

    /**
     * Nothing happens on grant. The location is read only in onCreate, so a grant takes effect on
     * the next creation.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
    }

    /**
     * Forwards the raw result to EasyPermissions, which calls onPermissionsGranted or
     * onPermissionsDenied on this activity.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        //EasyPermissions handles the request result.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * The adapter restores its own state from the same bundle that onSaveInstanceState wrote.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        feedAdapter.onRestoreInstanceState(savedInstanceState)
    }

    /**
     * Reloads the banner on every resume with the saved request, rebuilt once a location arrives.
     */
    override fun onResume() {
        // Sets the foreground flag, cancels the notification with id 0, and applies any
        // tab-selecting action before reloading the banner.
        locationUtility.resumeLocationUpdates()
        inForeground = true
        notificationManager.cancel(0)
        handleResumeOnlyIntents(intent)
        YandexMetrica.resumeSession(this)
        yandexAdMain_View.loadAd(yandexAdMain_Request)
        super.onResume()
    }

    /**
     * The adapter writes its state after the superclass, into the same bundle that
     * onRestoreInstanceState reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        feedAdapter.onSaveInstanceState(outState)
    }

    /**
     * Reapplied on every start, so a change to hide_navigation_on_scroll takes effect the next
     * time the activity becomes visible.
     */
    override fun onStart() {
        super.onStart()

        if (getPrefBoolean(this, "hide_navigation_on_scroll", false)) {
            // Pads the nav list bottom, the drawer sides and the drawer content left by the system
            // bar insets, and moves the guideline to the top inset. The drawer content grows by
            // the left inset; for example, a drawer width of 300 px plus a 48 px inset gives 348.
            ViewCompat.setOnApplyWindowInsetsListener(findViewById<RecyclerView>(R.id.nav), { _, insets ->
                val systemWindowInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                findViewById<RecyclerView>(R.id.nav).setPadding(findViewById<RecyclerView>(R.id.nav).paddingLeft,
                        findViewById<RecyclerView>(R.id.nav).paddingTop,
                        findViewById<RecyclerView>(R.id.nav).paddingRight,
                        systemWindowInsets.bottom)

                findViewById<DrawerLayout>(R.id.drawer).setPadding(systemWindowInsets.left,
                        findViewById<DrawerLayout>(R.id.drawer).paddingTop,
                        systemWindowInsets.right,
                        findViewById<DrawerLayout>(R.id.drawer).paddingBottom)


                findViewById<androidx.constraintlayout.widget.Guideline>(R.id.guideline).updateLayoutParams<androidx.constraintlayout.widget.ConstraintLayout.LayoutParams> {
                    guideBegin = systemWindowInsets.top
                }

                findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.drawer_content).setPadding(systemWindowInsets.left,
                        findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.drawer_content).paddingTop,
                        findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.drawer_content).paddingRight,
                        findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.drawer_content).paddingBottom)
                findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.drawer_content).updateLayoutParams<DrawerLayout.LayoutParams> {
                    width = resources.getDimensionPixelSize(R.dimen.nav_drawer_width) + systemWindowInsets.left
                }

                // The insets are returned unconsumed, so other views still receive them.
                insets
            })
        } else {
            // Removes the listener and resets every inset-based padding, the guideline and the
            // width. Turning the preference off therefore undoes padding applied by an earlier
            // start.
            ViewCompat.setOnApplyWindowInsetsListener(findViewById<RecyclerView>(R.id.nav), null)
            findViewById<RecyclerView>(R.id.nav).setPadding(findViewById<RecyclerView>(R.id.nav).paddingLeft,
                    findViewById<RecyclerView>(R.id.nav).paddingTop,
                    findViewById<RecyclerView>(R.id.nav).paddingRight,
                    0)
            findViewById<DrawerLayout>(R.id.drawer).setPadding(0,
                    findViewById<DrawerLayout>(R.id.drawer).paddingTop,
                    0,
                    findViewById<DrawerLayout>(R.id.drawer).paddingBottom)
            findViewById<androidx.constraintlayout.widget.Guideline>(R.id.guideline).updateLayoutParams<androidx.constraintlayout.widget.ConstraintLayout.LayoutParams> {
                guideBegin = 0
            }
            findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.drawer_content).setPadding(0,
                    findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.drawer_content).paddingTop,
                    findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.drawer_content).paddingRight,
                    findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.drawer_content).paddingBottom)
            findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.drawer_content).updateLayoutParams<DrawerLayout.LayoutParams> {
                width = resources.getDimensionPixelSize(R.dimen.nav_drawer_width)
            }
        }
    }

    /**
     * Forwards the selection to the list fragment. The entries container must hold an
     * EntriesFragment, or the cast throws.
     */
    override fun setSelectedEntryId(selectedEntryId: String) {
        (supportFragmentManager.findFragmentById(R.id.entries_list_container) as EntriesFragment)
                .setSelectedEntryId(selectedEntryId)
    }

    /**
     * The companion holds one flag for all instances, set by onResume and onPause. isInForeground
     * lets code without an activity reference read it.
     */
    companion object {
        private var inForeground = false

        fun isInForeground(): Boolean {
            return inForeground
        }
    }
}
