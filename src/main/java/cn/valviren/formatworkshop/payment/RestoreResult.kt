/*
 * Restore outcome: success with a credential string, not purchased, or an error message.
 */
package cn.valviren.formatworkshop.payment

sealed class RestoreResult {
    data class Success(val credential: String) : RestoreResult()
    data object NotPurchased : RestoreResult()
    data class Error(val message: String) : RestoreResult()
}
