/*
 * Extension helpers on StoreGoldState that open the rules popup and check whether the agreements
 * for mail or non-logistics mode are loaded and accepted.
 */
package com.garderex.userapp.feature.wallet

/**
 * Blank content hides the popup instead of showing an empty one; readRequired keeps its current
 * value unless one is passed.
 */
fun StoreGoldState.withRulesPopup(
    content: String,
    readRequired: Boolean = rulesReadRequired,
): StoreGoldState = copy(
    rulesContent = content,
    showRulesPopup = content.isNotBlank(),
    rulesReadRequired = readRequired,
)

/**
 * For example, forMail=true with blank mail text gives false even when the anti-fraud text is
 * loaded.
 */
fun StoreGoldState.storeGoldAgreementsReady(forMail: Boolean): Boolean {
    val governanceReady = antiFraudAgreementContent.isNotBlank()
    val agreementReady = if (forMail) {
        mailAgreementContent.isNotBlank()
    } else {
        saveGoldAgreementContent.isNotBlank()
    }
    return governanceReady && agreementReady
}

/**
 * Each mode has its own pair of flags, so agreeing in one mode does not count for the other.
 */
fun StoreGoldState.storeGoldAgreementsAccepted(forMail: Boolean): Boolean {
    return if (forMail) {
        mailAgreed && mailAntiFraudAgreed
    } else {
        nonLogisticsAgreed && nonLogisticsAntiFraudAgreed
    }
}
