// A stand-in for the privacy switch of the second ad service, which is not rebuilt here: it keeps
// the consent it is given.
package com.my.target.common

object MyTargetPrivacy {
    var userConsent = false
        private set

    fun setUserConsent(consent: Boolean) {
        userConsent = consent
    }
}
