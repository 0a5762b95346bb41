@file:JvmName("ConvertEngineKt")

package cn.valviren.formatworkshop.convert

/** Sentinel progress value while an engine prepares. */
const val PROGRESS_PREPARING = -1
