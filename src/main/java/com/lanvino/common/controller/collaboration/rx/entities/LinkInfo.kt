package com.lanvino.common.controller.collaboration.rx.entities

/** A conference link read into its parts; original is the link as given. */
data class LinkInfo(val groupName: String,
                    val webSocketUrl: String,
                    val original: String,
                    val serverName: String,
                    val portNumber: Int,
                    val conferenceCode: String)
