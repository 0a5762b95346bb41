/*
 * Urgency of an available update, carried by prompts and states.
 */
package cn.valviren.formatworkshop.platform

enum class UpdateLevel { FORCE, SUGGEST, SILENT }
