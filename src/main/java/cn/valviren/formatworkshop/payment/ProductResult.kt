/*
 * Outcome of a product query: either the product list or an error message.
 */
package cn.valviren.formatworkshop.payment

sealed class ProductResult {
    data class Success(val products: List<ProductInfo>) : ProductResult()
    data class Error(val message: String) : ProductResult()
}
