package cn.valviren.formatworkshop.convert

/**
 * Free 用户质量策略：输出 ≤720P、码率压制。
 */
object QualityPolicy {
    /** Free 输出视频最大高度（720P）。 */
    const val FREE_MAX_HEIGHT_P = 720

    /** Free 输出视频码率上限（约 2 Mbps）。 */
    const val FREE_MAX_VIDEO_BITRATE_KBPS = 2_000

    /** Free 输出音频码率上限（约 128 kbps）。 */
    const val FREE_MAX_AUDIO_BITRATE_KBPS = 128

    /** Free 图片输出最大边长（px）。 */
    const val FREE_MAX_IMAGE_DIMENSION = 1920

    /** 图片压缩质量。 */
    const val IMAGE_QUALITY = 90 // 0-100
}
