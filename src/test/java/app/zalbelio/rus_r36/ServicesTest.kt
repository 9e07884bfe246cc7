/*
 * Tests how the main activity handles the consent dialog, location, the banner ad and window
 * insets. Library state is read back through fields such as MobileAds.userConsent,
 * YandexMetrica.location and the banner's request. Private fields of the activity are reached by
 * reflection where no accessor exists.
 */
package app.zalbelio.rus_r36

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import androidx.appcompat.app.AlertDialog
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.preference.PreferenceManager
import app.zalbelio.rus_r36.ui.main.MainActivity
import com.michaelflisar.gdprdialog.GDPR
import com.yandex.metrica.YandexMetrica
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.MobileAds
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Locale

/** Consent, location, banner and insets: MainActivity with the replacements and stand-ins of stubs/. */
@RunWith(RobolectricTestRunner::class)
class ServicesTest {

    private val application = RuntimeEnvironment.getApplication()

    @Test
    fun consentIsAskedAtFirstStartAndKept() {
        startMain()
        // At first start the consent question is an AlertDialog. Accepting it gives consent to the
        // ad library.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { GDPR.getInstance().canCollectPersonalInformation() }
        assertTrue(MobileAds.userConsent)
        startMain()
        // A second start shows no new dialog, because the answer is kept.
        assertSame(dialog, ShadowDialog.getLatestDialog())
        assertTrue(MobileAds.userConsent)
    }

    @Test
    fun grantedLocationFillsTheAddress() {
        // With the permission granted and the GPS provider enabled, the activity receives the
        // simulated location without asking.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val location = Location(LocationManager.GPS_PROVIDER).apply { latitude = 55.75; longitude = 37.62 }
        val manager = shadowOf(application.getSystemService(LocationManager::class.java))
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val controller = startMain()
        val activity = controller.get()
        // The Geocoder sits inside the activity's private addressUtility. It is pulled out by
        // reflection so it can be given a fixed reverse-geocoding result.
        val utility = MainActivity::class.java.getDeclaredField("addressUtility").apply { isAccessible = true }.get(activity)
        val geocoder = utility.javaClass.getDeclaredField("geocoder").apply { isAccessible = true }.get(utility) as Geocoder
        shadowOf(geocoder).setFromLocation(listOf(Address(Locale.US).apply {
            countryName = "Country"; postalCode = "101000"; adminArea = "Admin"; subAdminArea = "Sub"
            locality = "City"; thoroughfare = "Street"; subThoroughfare = "7"
        }))
        manager.simulateLocation(location)
        idleUntil { activity.addresstext.isNotEmpty() }
        // The full address is country with postal code in brackets, then admin area, sub-admin
        // area, locality, street and house number. addresskeys keeps only the four parts from
        // admin area to street.
        assertEquals("Country (101000), Admin, Sub, City, Street, 7", activity.addresstext)
        assertEquals("Admin, Sub, City, Street", activity.addresskeys)
        // The same latitude reaches the analytics library and, after pause and resume, the
        // banner's ad request.
        assertEquals(55.75, YandexMetrica.location!!.latitude, 0.0)
        controller.pause().resume()
        assertEquals(55.75, activity.findViewById<BannerAdView>(R.id.YadView).request!!.location!!.latitude, 0.0)
    }

    @Test
    fun missingPermissionIsAskedOnceAndPermanentDenialOpensAppSettings() {
        // The first start only writes the defaults, with location DISABLED. The second asks for
        // fine location and records ASKED, and a third start does not ask again.
        startMain()
        val activity = startMain().get()
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        assertEquals("ASKED", PreferenceManager.getDefaultSharedPreferences(activity).getString("gps_enabled", null))
        assertNull(shadowOf(startMain().get()).lastRequestedPermission)

        // With no rationale to show, the denial counts as permanent, and the permissions library's
        // app-settings activity is started.
        activity.onRequestPermissionsResult(3, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("pub.devrel.easypermissions.AppSettingsDialogHolderActivity", shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun bannerUnitFollowsScreenHeightAndIsReleasedOnDestroy() {
        val controller = startMain()
        val banner = controller.get().findViewById<BannerAdView>(R.id.YadView)
        // At the default screen height the _050 unit id is used. The banner spans the screen width
        // in dp and stays hidden.
        assertEquals(application.getString(R.string.Yandex_Mediation_BlockID_MAIN_050), banner.unitId)
        assertEquals(application.resources.configuration.screenWidthDp, banner.size!!.width)
        assertEquals(android.view.View.GONE, banner.visibility)
        controller.destroy()
        // Destroying the activity clears the banner's listener.
        assertNull(banner.listener)
        // At a screen height of 720 dp the _100 unit id is used instead.
        RuntimeEnvironment.setQualifiers("h720dp")
        val tall = startMain().get().findViewById<BannerAdView>(R.id.YadView)
        assertEquals(application.getString(R.string.Yandex_Mediation_BlockID_MAIN_100), tall.unitId)
    }

    @Test
    fun drawingUnderSystemBarsWidensTheDrawerByTheLeftInset() {
        // This preference makes the layout draw under the system bars, so the left inset reaches
        // the drawer.
        PreferenceManager.getDefaultSharedPreferences(application).edit().putBoolean("hide_navigation_on_scroll", true).commit()
        val activity = startMain().get()
        val insets = WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(48, 24, 0, 0)).build()
        // Insets of 48 left and 24 top are dispatched to the nav list. The drawer content width
        // becomes nav_drawer_width plus the 48 px left inset, and the top inset does not change
        // the width.
        ViewCompat.dispatchApplyWindowInsets(activity.findViewById(R.id.nav), insets)
        val width = activity.resources.getDimensionPixelSize(R.dimen.nav_drawer_width) + 48
        assertEquals(width, activity.findViewById<android.view.View>(R.id.drawer_content).layoutParams.width)
    }
}
