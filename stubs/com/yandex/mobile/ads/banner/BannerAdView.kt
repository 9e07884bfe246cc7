// A stand-in for the banner of the ad service, which is not rebuilt here: a real, empty View that
// keeps its unit id, size, listener and last request and answers each request with
// onAdFailedToLoad, as no ad service is reachable.
package com.yandex.mobile.ads.banner

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData

interface BannerAdEventListener {
    fun onAdLoaded()
    fun onAdFailedToLoad(error: AdRequestError)
    fun onAdClicked()
    fun onLeftApplication()
    fun onReturnedToApplication()
    fun onImpression(impressionData: ImpressionData?)
}

class BannerAdSize(val width: Int) {
    companion object {
        /** A banner as wide as the given width in dp. */
        fun stickySize(context: Context, width: Int) = BannerAdSize(width)
    }
}

class BannerAdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    var unitId: String? = null
    var size: BannerAdSize? = null
    var listener: BannerAdEventListener? = null
    var request: AdRequest? = null

    fun setAdUnitId(adUnitId: String) {
        unitId = adUnitId
    }

    fun setAdSize(adSize: BannerAdSize) {
        size = adSize
    }

    fun setBannerAdEventListener(eventListener: BannerAdEventListener?) {
        listener = eventListener
    }

    fun loadAd(request: AdRequest) {
        this.request = request
        // The failure is reported at once inside loadAd, unlike the real banner, which reports
        // load results later, after its request finishes.
        listener?.onAdFailedToLoad(AdRequestError(AdRequestError.NETWORK_ERROR, "No ad service is reachable"))
    }

    fun destroy() {
        listener = null
    }
}
