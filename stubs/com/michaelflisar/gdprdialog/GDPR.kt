// A small working replacement for the GDPR consent dialog library, which no registry serves: it
// asks for consent with accept and decline and keeps the answer in the app's preferences.
package com.michaelflisar.gdprdialog

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.appcompat.app.AlertDialog
import app.zalbelio.rus_r36.R
import com.michaelflisar.gdprdialog.helper.GDPRLocation
import com.michaelflisar.gdprdialog.helper.GDPRPreperationData

/** What the dialog shows. */
class GDPRSetup

/** The stored answer. */
class GDPRConsentState(val personalConsent: Boolean)

class GDPR private constructor() {

    interface IGDPRCallback {
        fun onConsentInfoUpdate(consentState: GDPRConsentState, userInput: Boolean)
        fun onConsentNeedsToBeRequested(data: GDPRPreperationData)
    }

    companion object {
        private const val KEY = "gdpr_personal_consent"
        private val instance = GDPR()

        @JvmStatic
        fun getInstance() = instance
    }

    private lateinit var preferences: SharedPreferences

    fun init(context: Context) {
        preferences = context.getSharedPreferences("gdpr", Context.MODE_PRIVATE)
    }

    fun canCollectPersonalInformation(): Boolean = preferences.getBoolean(KEY, false)

    /** Reports the stored answer, or asks for one when none is stored. */
    fun <T> checkIfNeedsToBeShown(activity: T, setup: GDPRSetup) where T : Activity, T : IGDPRCallback {
        if (preferences.contains(KEY)) {
            activity.onConsentInfoUpdate(GDPRConsentState(canCollectPersonalInformation()), false)
        } else {
            activity.onConsentNeedsToBeRequested(GDPRPreperationData())
        }
    }

    /**
     * Here setup and location are ignored and a plain dialog offers only accept and decline,
     * whereas the library builds its dialog from the setup.
     */
    fun <T> showDialog(activity: T, setup: GDPRSetup, location: GDPRLocation) where T : Activity, T : IGDPRCallback {
        val answer = { accepted: Boolean ->
            preferences.edit().putBoolean(KEY, accepted).apply()
            activity.onConsentInfoUpdate(GDPRConsentState(accepted), true)
        }
        AlertDialog.Builder(activity)
                .setTitle(R.string.privacy)
                .setMessage(R.string.consent_message)
                .setCancelable(false)
                .setPositiveButton(R.string.accept) { _, _ -> answer(true) }
                .setNegativeButton(R.string.decline) { _, _ -> answer(false) }
                .show()
    }
}
