/*
 * Keeps the display mode and export folder URI in the "fw_settings" shared preferences and mirrors
 * each in a StateFlow that the UI can collect. init loads the saved values into the flows; until
 * it runs they hold MODE_SYSTEM and null. Each setter writes with apply, which saves to disk in
 * the background, and then updates the flow at once.
 */
package cn.valviren.formatworkshop.platform

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** 应用级偏好（持久化）。目前包含显示模式与导出目录 URI，并以 StateFlow 提供。 */
object AppPrefs {
    private const val PREFS = "fw_settings"
    /** 0 = 跟随系统；1 = 浅色；2 = 深色 */
    const val MODE_SYSTEM = 0
    const val MODE_LIGHT = 1
    const val MODE_DARK = 2

    private const val KEY_DISPLAY_MODE = "display_mode"
    private const val KEY_EXPORT_TREE_URI = "export_tree_uri"

    private val _displayMode = MutableStateFlow(MODE_SYSTEM)
    val displayMode: StateFlow<Int> = _displayMode.asStateFlow()

    private val _exportTreeUri =
        MutableStateFlow<String?>(null)
    val exportTreeUri: StateFlow<String?> = _exportTreeUri.asStateFlow()

    fun init(context: Context) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing key falls back to MODE_SYSTEM, so a fresh install follows the system.
        _displayMode.value = prefs.getInt(KEY_DISPLAY_MODE, MODE_SYSTEM)
        _exportTreeUri.value = prefs.getString(KEY_EXPORT_TREE_URI, null)
    }

    /**
     * The mode is not range-checked: any Int is stored and published as given.
     */
    fun setDisplayMode(context: Context, mode: Int) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit().putInt(KEY_DISPLAY_MODE, mode).apply()
        _displayMode.value = mode
    }

    /** 导出目录 URI，传 null 时移除已保存的值。 */
    fun setExportTreeUri(context: Context, uri: String?) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        if (uri == null) editor.remove(KEY_EXPORT_TREE_URI) else editor.putString(KEY_EXPORT_TREE_URI, uri)
        editor.apply()
        // Null clears the flow as well, matching the removed key that init later reads back as
        // null.
        _exportTreeUri.value = uri
    }
}
