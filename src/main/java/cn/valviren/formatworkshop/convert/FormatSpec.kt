/*
 * Maps a file name to its lowercase extension and checks it against three private sets, for video,
 * audio and image. The same sets drive both the combined supported list and the category lookup,
 * so adding an extension to one set makes it both supported and categorized.
 */
package cn.valviren.formatworkshop.convert

/** 支持的输入扩展名（小写，不带点）。 */
object FormatSpec {
    private val VIDEO_INPUT = setOf("mp4", "mov", "mkv", "avi", "flv", "webm")
    private val AUDIO_INPUT = setOf("mp3", "wav", "flac", "aac", "ogg")
    private val IMAGE_INPUT = setOf("jpg", "jpeg", "png", "webp", "bmp")

    val INPUT_EXTENSIONS = VIDEO_INPUT + AUDIO_INPUT + IMAGE_INPUT

    fun isSupported(fileName: String): Boolean =
        extensionOf(fileName) in INPUT_EXTENSIONS

    /**
     * Only the text after the last dot counts: "clip.MKV" gives "mkv" and so VIDEO, while
     * "a.tar.gz" gives "gz" and so null.
     */
    fun categoryOf(fileName: String): MediaCategory? = when (extensionOf(fileName)) {
        in VIDEO_INPUT -> MediaCategory.VIDEO
        in AUDIO_INPUT -> MediaCategory.AUDIO
        in IMAGE_INPUT -> MediaCategory.IMAGE
        else -> null
    }

    /** 取最后一个「.」之后的小写扩展名；无点返回空串。 */
    private fun extensionOf(fileName: String): String =
        fileName.substringAfterLast('.', "").lowercase()
}
