/*
 * Payment contract in which each operation reports its outcome through a callback taking a sealed
 * result type.
 */
package cn.valviren.formatworkshop.payment

interface IPaymentManager {
    fun queryProducts(callback: (ProductResult) -> Unit)
    fun buyProduct(productId: String, callback: (PurchaseResult) -> Unit)
    fun restorePurchase(callback: (RestoreResult) -> Unit)
}
