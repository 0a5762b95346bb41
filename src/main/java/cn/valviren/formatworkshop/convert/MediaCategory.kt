/*
 * Media kind used to tag both input extensions and output formats.
 */
package cn.valviren.formatworkshop.convert

/** 媒体类别。 */
enum class MediaCategory {
    VIDEO,
    AUDIO,
    IMAGE,
}
