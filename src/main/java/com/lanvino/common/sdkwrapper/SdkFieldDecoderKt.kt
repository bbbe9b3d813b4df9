/*
 * Top-level helper that decodes an account status through SdkFieldDecoder.decode, using the
 * Account class.
 */
package com.lanvino.common.sdkwrapper

import com.counterpath.sdk.pb.Account

fun decodeAccountStatus(value: Int) = SdkFieldDecoder.decode(Account::class.java, "AccountStatus_", value)
