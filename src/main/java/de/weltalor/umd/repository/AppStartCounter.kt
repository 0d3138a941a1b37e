package de.weltalor.umd.repository

import android.annotation.SuppressLint
import android.content.SharedPreferences

/**
 * Number of app starts, kept under [key] in the given preferences.
 */
@SuppressLint("ApplySharedPref")
class AppStartCounter(private val preferences: SharedPreferences, private val key: String) {

    val value: Long
        get() = preferences.getLong(key, 0)

    /**
     * Stores [initialValue] only if no count is stored yet.
     */
    fun setInitialValue(initialValue: Long) {
        if (!preferences.contains(key)) {
            preferences.edit().putLong(key, initialValue).commit()
        }
    }

    fun add(count: Long) {
        preferences.edit().putLong(key, value + count).commit()
    }
}
