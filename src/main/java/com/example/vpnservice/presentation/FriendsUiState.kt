package com.example.vpnservice.presentation

import com.example.vpnservice.data.mobile.GiftCode
import com.example.vpnservice.data.mobile.Plan
import com.example.vpnservice.data.mobile.Referrals

/** UI-состояние экрана «Друзья». */
data class FriendsUiState(
    val referrals: Referrals? = null,
    val giftPlans: List<Plan> = emptyList(),
    val gifts: List<GiftCode> = emptyList(),
    val isLoading: Boolean = false,
    val error: UiError? = null,
    val isExchanging: Boolean = false,
    val payingGiftMonths: Int? = null
)
