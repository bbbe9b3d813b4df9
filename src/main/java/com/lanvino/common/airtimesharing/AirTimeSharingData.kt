package com.lanvino.common.airtimesharing

/**
 * An account's balance as the balance server reports it, e.g. amount "12.50", currency "EUR".
 */
class AirTimeSharingData {
    var amount: String = ""
    var currency: String = ""
}
