/*
 * Chooses whether the user's position comes from the phone or from the handheld receiver.
 */
package com.example.gpstracker.data.model

enum class UserLocationSource { PHONE_GPS, HANDHELD_RECEIVER }
