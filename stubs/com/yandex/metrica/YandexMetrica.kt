// A stand-in for the analytics service, which is not rebuilt here: it keeps the session state and
// the last location it is given, and sends nothing.
package com.yandex.metrica

import android.app.Activity
import android.location.Location

object YandexMetrica {
    var sessionActive = false
        private set
    var location: Location? = null
        private set

    fun resumeSession(activity: Activity) {
        sessionActive = true
    }

    fun pauseSession(activity: Activity) {
        sessionActive = false
    }

    fun setLocation(location: Location?) {
        this.location = location
    }
}
