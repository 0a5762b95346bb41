/*
 * Derives a device identifier by joining the Android ID, manufacturer and model with '|' and
 * hashing the result with SHA-256.
 */
package cn.valviren.formatworkshop.official

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import cn.valviren.formatworkshop.platform.ApiSigner

/** 设备指纹：ANDROID_ID 与机型的 SHA-256，同一设备上稳定。 */
object DeviceFingerprint {
    @SuppressLint("HardwareIds")
    fun obtain(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        val raw = "$androidId|${Build.MANUFACTURER}|${Build.MODEL}"
        // Keeps the first 32 hex characters, which are 128 of the 256 hash bits. A null Android ID
        // becomes an empty first segment.
        return ApiSigner.sha256Hex(raw.toByteArray(Charsets.UTF_8)).take(32)
    }
}
