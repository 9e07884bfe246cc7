// Stand-ins for the request and consent types of the ad service, which is not rebuilt here.
package com.yandex.mobile.ads.common

import android.location.Location

class AdRequest(val location: Location?) {
    class Builder {
        private var location: Location? = null

        fun setLocation(location: Location?) = apply { this.location = location }

        fun build() = AdRequest(location)
    }
}

class AdRequestError(val code: Int, val description: String) {
    companion object {
        const val NETWORK_ERROR = 3
    }
}

interface ImpressionData

object MobileAds {
    var userConsent = false
        private set

    fun setUserConsent(consent: Boolean) {
        userConsent = consent
    }
}
