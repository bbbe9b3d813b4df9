package com.lanvino.common.controller.collaboration.account

/**
 * The login to the conference bridge: provisioningTokenUrl carries the provisioning user name
 * for the default group and is empty for another group.
 */
data class SimpleVccsAccount(val groupName: String,
                             val provisioningTokenUrl: String,
                             val password: String,
                             val displayName: String,
                             val xmppUsername: String,
                             val url: String)
