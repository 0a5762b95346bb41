/*
 * Stores the crash-report opt-in in its own "fw_privacy" preferences file and reads it fresh on
 * each call, with no cached copy.
 */
package cn.valviren.formatworkshop.platform

import android.content.Context

/** 崩溃反馈开关（用户可选）。默认关闭。 */
object CrashReportPrefs {
    private const val PREFS = "fw_privacy"
    private const val KEY_CRASH_REPORT = "crash_report_enabled"

    /**
     * Returns false until setEnabled has stored a value.
     */
    fun isEnabled(context: Context): Boolean {
        return context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_CRASH_REPORT, false)
    }

    fun setEnabled(context: Context, enabled: Boolean) {
        context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_CRASH_REPORT, enabled)
            .apply()
    }
}
