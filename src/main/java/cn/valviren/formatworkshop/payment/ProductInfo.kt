/*
 * Product record; the price is kept as a display string, not a number.
 */
package cn.valviren.formatworkshop.payment

data class ProductInfo(
    val productId: String,
    val title: String,
    val description: String,
    val price: String,
)
