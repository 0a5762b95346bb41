/*
 * Describes how far a price lookup has progressed for the UI.
 */
package cn.valviren.formatworkshop.ui

internal sealed interface PriceState {
    data object Loading : PriceState
    data class Loaded(val price: String) : PriceState
    data object Failed : PriceState
}
