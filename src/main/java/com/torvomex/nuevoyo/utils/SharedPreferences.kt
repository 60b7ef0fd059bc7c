package com.torvomex.nuevoyo.utils

import android.content.Context

/**
 * The user's stored state, kept in the app's own preferences file.
 */
class SharedPreferences(context: Context) {

    private val preferences = context.getSharedPreferences("nuevoyo_user", Context.MODE_PRIVATE)

    /** The push token, sent as the device's udid. Empty until the first token arrives. */
    var id: String
        get() = preferences.getString("id", "") ?: ""
        set(value) = preferences.edit().putString("id", value).apply()

    var cardCode: String
        get() = preferences.getString("cardCode", "") ?: ""
        set(value) = preferences.edit().putString("cardCode", value).apply()

    /** Stored as text; the default parses as a number. */
    var latitude: String
        get() = preferences.getString("latitude", "0.0") ?: "0.0"
        set(value) = preferences.edit().putString("latitude", value).apply()

    var longitude: String
        get() = preferences.getString("longitude", "0.0") ?: "0.0"
        set(value) = preferences.edit().putString("longitude", value).apply()

    var phoneNumber: String
        get() = preferences.getString("phoneNumber", "") ?: ""
        set(value) = preferences.edit().putString("phoneNumber", value).apply()

    var affiliation: Boolean
        get() = preferences.getBoolean("affiliation", false)
        set(value) = preferences.edit().putBoolean("affiliation", value).apply()

    var families: Boolean
        get() = preferences.getBoolean("families", false)
        set(value) = preferences.edit().putBoolean("families", value).apply()

    var pinEntered: Boolean
        get() = preferences.getBoolean("pinEntered", false)
        set(value) = preferences.edit().putBoolean("pinEntered", value).apply()

    var isPhoneEntered: Boolean
        get() = preferences.getBoolean("isPhoneEntered", false)
        set(value) = preferences.edit().putBoolean("isPhoneEntered", value).apply()

    var timerShown: Boolean
        get() = preferences.getBoolean("timerShown", false)
        set(value) = preferences.edit().putBoolean("timerShown", value).apply()

    /** Milliseconds left on the code countdown; 0 when none is pending. */
    var timer: Long
        get() = preferences.getLong("timer", 0L)
        set(value) = preferences.edit().putLong("timer", value).apply()

    /** When the countdown was saved, as convertDate2String(date, true) writes it. */
    var timeDate: String
        get() = preferences.getString("timeDate", "") ?: ""
        set(value) = preferences.edit().putString("timeDate", value).apply()

    /** Unread notifications. */
    var notificationCount: Int
        get() = preferences.getInt("notificationCount", 0)
        set(value) = preferences.edit().putInt("notificationCount", value).apply()

    val isTimerShown: Boolean
        get() = timerShown

    fun isAffiliated(): Boolean = affiliation

    fun hasFamilies(): Boolean = families

    fun isPinEntered(): Boolean = pinEntered

    /** Family notifications held at the front of the stored list. */
    fun getFixedNotifCount(): Int = preferences.getInt("fixedNotifCount", 0)

    fun setFixedNotifCount(count: Int) = preferences.edit().putInt("fixedNotifCount", count).apply()
}
