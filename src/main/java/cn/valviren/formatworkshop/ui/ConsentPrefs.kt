/*
 * Stores whether the user accepted the terms in a private preferences file. The flag defaults to
 * false, and the code here can only set it, never clear it.
 */
package cn.valviren.formatworkshop.ui

import android.content.Context

/** 首次启动的用户协议与隐私政策同意状态（持久化）。 */
object ConsentPrefs {
    private const val PREFS = "fw_consent"
    private const val KEY_AGREED = "agreed"

    fun isAgreed(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_AGREED, false)

    fun setAgreed(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_AGREED, true).apply()
    }
}
