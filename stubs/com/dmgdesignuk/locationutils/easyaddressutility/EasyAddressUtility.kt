// A small working replacement, on the platform's Geocoder, for the address utility library that no
// registry serves.
package com.dmgdesignuk.locationutils.easyaddressutility

import android.content.Context
import android.location.Geocoder
import android.location.Location

class EasyAddressUtility(context: Context) {

    private val geocoder = Geocoder(context)

    /**
     * The part of the location's address at the index: 0 admin area, 1 city, 3 country, 4 house
     * number, 5 first address line, 7 postal code, 9 street, 10 sub-admin area; null when the
     * geocoder knows none.
     */
    fun getAddressElement(index: Int, location: Location): String? {
        val address = try {
            geocoder.getFromLocation(location.latitude, location.longitude, 1)?.firstOrNull()
        } catch (e: Exception) {
            null
        } ?: return null
        return when (index) {
            0 -> address.adminArea
            1 -> address.locality
            3 -> address.countryName
            4 -> address.subThoroughfare
            5 -> address.getAddressLine(0)
            7 -> address.postalCode
            9 -> address.thoroughfare
            10 -> address.subAdminArea
            else -> null
        }
    }
}
