// Part of the replacement for the GDPR consent dialog library (see GDPR.kt).
package com.michaelflisar.gdprdialog.helper

enum class GDPRLocation { UNDEFINED }

/** What is known before the dialog shows; where the user is stays undefined here. */
class GDPRPreperationData {
    val location = GDPRLocation.UNDEFINED
}
