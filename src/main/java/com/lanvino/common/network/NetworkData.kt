package com.lanvino.common.network

/**
 * One network interface of the device and its addresses (null when it has none of that kind).
 */
data class NetworkData(val name: String, val ip: String?, val ipv6: String?)
