package cn.valviren.formatworkshop.member

/**
 * 会员（VIP）状态 —— 单一数据源。
 *
 * 安全约定：
 *  - [isVip] 仅当「本地凭证存在 && 用内置公钥验签通过」时为 true。
 *  - 因为公钥只能验签、无法签名，攻破者即便弹窗或反编译也无法伪造凭证。
 *  - 凭证本身 AES-GCM 加密落盘，密钥由 Android Keystore 保护。
 */
data class MemberState(
    val isVip: Boolean = false,
    val credentialVersion: Int = 0,
    val issuedAt: Long = 0L,
)
