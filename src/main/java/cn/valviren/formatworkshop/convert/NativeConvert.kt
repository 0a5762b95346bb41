/*
 * Bridges to the native fwconvert library. Callers read isAvailable, which loads the library once,
 * before calling nativeConvert. That call takes paths plus height and bitrate limits, reports
 * progress through ProgressCallback and returns a RESULT code.
 */
package cn.valviren.formatworkshop.convert

import android.util.Log

/**
 * libfwconvert.so 的最小 JNI 桥。
 *
 * .so 加载失败时 [isAvailable] 为 false。
 */
object NativeConvert {

    private const val TAG = "NativeConvert"

    /** 进度回调。 */
    fun interface ProgressCallback {
        fun onProgress(progress: Int)
    }

    /** 本次转换结果码。 */
    const val RESULT_OK = 0
    const val RESULT_ERROR_GENERIC = 1
    const val RESULT_ERROR_UNSUPPORTED = 2
    const val RESULT_ERROR_CORRUPT = 3
    const val RESULT_ERROR_CANCELED = 4
    const val RESULT_ERROR_OUTPUT = 5

    /** 首次读取触发 ``System.loadLibrary``，后续读缓存。 */
    val isAvailable: Boolean by lazy {
        // A load failure is logged and cached as false, so later reads never retry the load.
        runCatching { System.loadLibrary("fwconvert") }
            .onFailure { Log.w(TAG, "libfwconvert.so not available, fallback to placeholder engine: ${it.message}") }
            .map { true }
            .getOrDefault(false)
    }

    external fun nativeConvert(
        srcPath: String,
        dstPath: String,
        maxHeight: Int,
        videoBitrateKbps: Int,
        audioBitrateKbps: Int,
        onProgress: ProgressCallback,
    ): Int

    external fun nativeCancel()
}
