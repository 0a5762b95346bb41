/*
 * User choices passed to UpdateChecker.onPromptAction for an update prompt.
 */
package cn.valviren.formatworkshop.platform

enum class UpdateAction {
    INSTALL,
    UPDATE,
    LATER,
    SKIP,
}
