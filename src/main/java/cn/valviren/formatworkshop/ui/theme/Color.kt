/*
 * Defines the fixed ARGB palette for the light and dark themes. Each role comes in pairs, where an
 * On color is the content color drawn over its partner. Success, warning and VIP gold shades are
 * added beyond the standard roles, and every value uses full 0xFF alpha.
 */
package cn.valviren.formatworkshop.ui.theme

import androidx.compose.ui.graphics.Color

// ====== 品牌色 ======
val BrandPrimary        = Color(0xFF2D5BF6)   // 品牌蓝

// ====== Light Scheme ======
val PrimaryLight            = BrandPrimary
/**
 * White content sits on the saturated brand blue, and the primary container is a pale tint paired
 * with near-black blue content.
 */
val OnPrimaryLight          = Color(0xFFFFFFFF)
val PrimaryContainerLight   = Color(0xFFDEE7FF)
val OnPrimaryContainerLight = Color(0xFF001A47)

val SecondaryLight          = Color(0xFF565E71)
val OnSecondaryLight        = Color(0xFFFFFFFF)
val SecondaryContainerLight = Color(0xFFDAE2F9)
val OnSecondaryContainerLight = Color(0xFF131C2B)

val TertiaryLight           = Color(0xFF006B5D)
val OnTertiaryLight         = Color(0xFFFFFFFF)
val TertiaryContainerLight  = Color(0xFF9CF2E0)
val OnTertiaryContainerLight= Color(0xFF00201B)

val ErrorLight              = Color(0xFFBA1A1A)
val OnErrorLight            = Color(0xFFFFFFFF)
val ErrorContainerLight     = Color(0xFFFFDAD6)
val OnErrorContainerLight   = Color(0xFF410002)

// Surface ramp
val BackgroundLight         = Color(0xFFF8F9FC)
val OnBackgroundLight       = Color(0xFF1A1C22)
/**
 * Surface equals Background exactly, so surfaces and the page look the same unless something else
 * separates them.
 */
val SurfaceLight            = Color(0xFFF8F9FC)
val OnSurfaceLight          = Color(0xFF1A1C22)
val SurfaceVariantLight     = Color(0xFFE1E2EC)
val OnSurfaceVariantLight   = Color(0xFF45464F)

// Outline
val OutlineLight            = Color(0xFF757680)
val OutlineVariantLight     = Color(0xFFC5C6D0)

// ====== Dark Scheme ======
val PrimaryDark             = Color(0xFFA9C7FF)
/**
 * Dark tones are inverted: PrimaryDark is a light blue rather than BrandPrimary, with a deep blue
 * drawn on it.
 */
val OnPrimaryDark           = Color(0xFF002E6E)
val PrimaryContainerDark    = Color(0xFF0F4496)
val OnPrimaryContainerDark  = Color(0xFFD8E2FF)

val SecondaryDark           = Color(0xFFBEC6DC)
val OnSecondaryDark         = Color(0xFF283141)
val SecondaryContainerDark  = Color(0xFF3E4759)
/**
 * Dark on-container colors reuse the light container values, here and likewise for tertiary and
 * error.
 */
val OnSecondaryContainerDark= Color(0xFFDAE2F9)

val TertiaryDark            = Color(0xFF80D5C4)
val OnTertiaryDark          = Color(0xFF003731)
val TertiaryContainerDark   = Color(0xFF005047)
val OnTertiaryContainerDark = Color(0xFF9CF2E0)

val ErrorDark               = Color(0xFFFFB4AB)
val OnErrorDark             = Color(0xFF690005)
val ErrorContainerDark      = Color(0xFF93000A)
val OnErrorContainerDark    = Color(0xFFFFDAD6)

// Dark surface ramp
val BackgroundDark          = Color(0xFF111318)
val OnBackgroundDark        = Color(0xFFE3E2E9)
val SurfaceDark             = Color(0xFF111318)
val OnSurfaceDark           = Color(0xFFE3E2E9)
/**
 * Same value as OutlineVariantDark and OnSurfaceVariantLight, while OnSurfaceVariantDark reuses
 * OutlineVariantLight.
 */
val SurfaceVariantDark      = Color(0xFF45464F)
val OnSurfaceVariantDark    = Color(0xFFC5C6D0)

// Dark outline
val OutlineDark             = Color(0xFF8F909A)
val OutlineVariantDark      = Color(0xFF45464F)

// ====== 扩展语义色：成功 ======
val SuccessLight            = Color(0xFF2E7D46)
val SuccessContainerLight   = Color(0xFFD7F2E0)
val OnSuccessContainerLight = Color(0xFF0B3A1F)

/**
 * Dark success and warning follow the core dark roles, with a light main tone and a dark
 * container.
 */
val SuccessDark             = Color(0xFF7FD79B)
val OnSuccessDark           = Color(0xFF00391B)
val SuccessContainerDark    = Color(0xFF14522C)
val OnSuccessContainerDark  = Color(0xFFB8F2CB)

// ====== 扩展语义色：警告 ======
val WarningLight            = Color(0xFF9A6100)
val WarningContainerLight   = Color(0xFFFFEECF)
val OnWarningContainerLight = Color(0xFF3A2A00)

val WarningDark             = Color(0xFFFFC46B)
val WarningContainerDark    = Color(0xFF5C4200)
val OnWarningContainerDark  = Color(0xFFFFE9C2)

// ====== VIP 金色 ======
val VipGoldLight            = Color(0xFFA9700E)
/**
 * Gold lightens in dark mode so it stays visible on the dark background.
 */
val VipGoldDark             = Color(0xFFF5C24B)
