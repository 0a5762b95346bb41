package cn.valviren.formatworkshop.convert

/**
 * 魔数（Magic Number）嗅探。
 *
 * 用于两件事：
 *   1. 识别输入的**真实文件类型**；
 *   2. 探测 **DRM 受保护**文件。
 *
 * 仅读首部字节做签名匹配，不做完整容器解析。
 */
object MediaSniffer {

    /**
     * A null category is used for containers that may hold either audio or video.
     * conflictsWithCategory never flags those.
     */
    enum class Container(val category: MediaCategory?) {
        /** ISO-BMFF：mp4 / m4a / m4v / 3gp / mov。 */
        ISO_BMFF(null),
        /** Matroska / WebM。 */
        MATROSKA(null),
        /** AVI。 */
        AVI(MediaCategory.VIDEO),
        /** FLV。 */
        FLV(MediaCategory.VIDEO),
        /** RIFF/WAVE。 */
        WAV(MediaCategory.AUDIO),
        /** MPEG 音频（同步帧或 ID3 头）。 */
        MPEG_AUDIO(MediaCategory.AUDIO),
        /** Ogg。 */
        OGG(MediaCategory.AUDIO),
        /** FLAC。 */
        FLAC(MediaCategory.AUDIO),
        /** JPEG。 */
        JPEG(MediaCategory.IMAGE),
        /** PNG。 */
        PNG(MediaCategory.IMAGE),
        /** WebP。 */
        WEBP(MediaCategory.IMAGE),
        /** BMP。 */
        BMP(MediaCategory.IMAGE),
        /** GIF。 */
        GIF(MediaCategory.IMAGE),
        /** TIFF（小端 II*\0 / 大端 MM\0*）。 */
        TIFF(MediaCategory.IMAGE),
    }

    /** ISO-BMFF 常见顶层 box 类型，位于偏移 4。 */
    private val ISO_BOX_TYPES = setOf(
        "ftyp", "styp", "moov", "mdat", "free", "skip", "wide", "uuid", "pnot",
    )

    /** DRM 标记（`pssh` / `encv` / `enca`），任一命中即判为 DRM。 */
    val DRM_MARKERS = listOf("pssh", "encv", "enca")

    /**
     * 判断 [bytes] 大致属于哪个容器。返回 null 表示无法识别。
     */
    fun sniff(bytes: ByteArray): Container? {
        // Twelve bytes cover the furthest fixed check, the RIFF form type at offsets 8 to 11.
        if (bytes.size < 12) return null
        // Masking turns signed bytes into 0 to 255, so hex comparisons such as 0xFF can match.
        val b0 = bytes[0].toInt() and 0xFF
        val b1 = bytes[1].toInt() and 0xFF

        // ISO-BMFF：常见 box 在偏移 4（覆盖 ftyp/styp 及无 ftyp 的 moov 起头文件）。
        val box4 = ascii(bytes, 4, 4)
        // Checked first. The box type follows a 4-byte size field, so the type sits at offset 4.
        if (box4 in ISO_BOX_TYPES) return Container.ISO_BMFF

        // Matroska / WebM：EBML 横幅 1A 45 DF A3
        if (b0 == 0x1A && b1 == 0x45 && (bytes[2].toInt() and 0xFF) == 0xDF &&
            (bytes[3].toInt() and 0xFF) == 0xA3
        ) return Container.MATROSKA

        // RIFF/WAVE/AVI
        if (ascii(bytes, 0, 4) == "RIFF") {
            // Any other RIFF form type returns null instead of trying the later signatures.
            return when (ascii(bytes, 8, 4)) {
                "WAVE" -> Container.WAV
                "AVI " -> Container.AVI
                "WEBP" -> Container.WEBP
                else -> null
            }
        }

        // FLV
        if (ascii(bytes, 0, 3) == "FLV") return Container.FLV

        // MPEG 音频：同步帧 0xFF Ex
        if (b0 == 0xFF && (b1 and 0xE0) == 0xE0) return Container.MPEG_AUDIO
        // MP3 / 任意 MPEG 音频：ID3 v2 标签
        if (ascii(bytes, 0, 3) == "ID3") return Container.MPEG_AUDIO

        // Ogg
        if (ascii(bytes, 0, 4) == "OggS") return Container.OGG
        // FLAC
        if (ascii(bytes, 0, 4) == "fLaC") return Container.FLAC

        // JPEG
        if (b0 == 0xFF && b1 == 0xD8 && (bytes[2].toInt() and 0xFF) == 0xFF) return Container.JPEG
        // PNG
        if (b0 == 0x89 && ascii(bytes, 1, 3) == "PNG") return Container.PNG
        // BMP
        if (ascii(bytes, 0, 2) == "BM") return Container.BMP
        // GIF
        if (ascii(bytes, 0, 4) == "GIF8") return Container.GIF
        // TIFF
        val tiff = ascii(bytes, 0, 4)
        // These are the little-endian and big-endian byte-order marks.
        if (tiff == "II*\u0000" || tiff == "MM\u0000*") return Container.TIFF

        return null
    }

    /** 该容器所属类别是否与 [category] 冲突；容器类别未知时不算冲突。 */
    fun conflictsWithCategory(container: Container, category: MediaCategory): Boolean {
        val cat = container.category ?: return false
        return cat != category
    }

    /** 是否命中已知 DRM 受保护标记。 */
    fun hasDrmMarkers(bytes: ByteArray): Boolean =
        DRM_MARKERS.any { containsAscii(bytes, it) }

    /** 朴素双重循环子串搜索（ASCII）。 */
    fun containsAscii(haystack: ByteArray, needle: String): Boolean {
        // An empty needle on non-empty input matches at index 0.
        if (haystack.isEmpty() || haystack.size < needle.length) return false
        val n = needle.toByteArray(Charsets.US_ASCII)
        // This is the last start index where the needle still fits. For example, 10 bytes and a
        // 4-byte needle scan 0..6.
        val last = haystack.size - n.size
        for (i in 0..last) {
            var match = true
            for (j in n.indices) {
                if (haystack[i + j] != n[j]) {
                    match = false
                    break
                }
            }
            if (match) return true
        }
        return false
    }

    private fun ascii(bytes: ByteArray, offset: Int, len: Int): String {
        // Returns empty instead of throwing when the range runs past the end.
        if (offset + len > bytes.size) return ""
        return String(bytes, offset, len, Charsets.US_ASCII)
    }
}
