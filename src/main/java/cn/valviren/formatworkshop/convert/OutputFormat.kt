/*
 * Each output format carries its category, the extension used in output file names, and its MIME
 * type. ImageConvertEngine accepts only the IMAGE ones.
 */
package cn.valviren.formatworkshop.convert

/** 输出格式，按类别分组。 */
enum class OutputFormat(val category: MediaCategory, val ext: String, val mime: String) {
    MP4(MediaCategory.VIDEO, "mp4", "video/mp4"),
    MP3(MediaCategory.AUDIO, "mp3", "audio/mpeg"),
    AAC(MediaCategory.AUDIO, "aac", "audio/aac"),
    JPG(MediaCategory.IMAGE, "jpg", "image/jpeg"),
    PNG(MediaCategory.IMAGE, "png", "image/png"),
    WEBP(MediaCategory.IMAGE, "webp", "image/webp"),
}
