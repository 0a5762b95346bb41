/*
 * The screens the UI can navigate between. Only Agreement carries data, so Agreement values with
 * different privacy flags are distinct, unequal destinations.
 */
package cn.valviren.formatworkshop.ui

sealed interface Screen {
    data object Home : Screen
    data object History : Screen
    data object Settings : Screen
    data object MemberDetail : Screen
    data object RestorePurchase : Screen
    data class Agreement(val privacy: Boolean) : Screen
    data object ServiceHelp : Screen
    data object OpenSource : Screen
    data object CheckUpdate : Screen
}
