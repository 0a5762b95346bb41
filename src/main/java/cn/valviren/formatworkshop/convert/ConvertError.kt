package cn.valviren.formatworkshop.convert

/** Conversion error enumeration. */
enum class ConvertError {
    /** File corruption / unparseable header. */
    FILE_CORRUPT,

    /** Unsupported container/codec. */
    UNSUPPORTED_FORMAT,

    /** DRM-protected streams are never converted. */
    DRM_PROTECTED,

    /** Not enough free space. */
    INSUFFICIENT_STORAGE,

    /** Runtime permission revoked after task start. */
    PERMISSION_LOST,

    /** Job killed by low memory. */
    OUT_OF_MEMORY,

    /** System/process interrupted the job. */
    SYSTEM_INTERRUPTED,

    /** Free-tier duration limit exceeded. */
    FREE_DURATION_LIMIT,

    /** Engine present but not functional. */
    ENGINE_NOT_READY,

    /**
     * Catch-all for failures that match none of the specific cases above.
     */
    GENERIC_ERROR,
}
