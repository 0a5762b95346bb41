/*
 * Purchase outcome: a Success marker that carries no data, or an error message.
 */
package cn.valviren.formatworkshop.payment

sealed class PurchaseResult {
    data object Success : PurchaseResult()
    data class Error(val message: String) : PurchaseResult()
}
