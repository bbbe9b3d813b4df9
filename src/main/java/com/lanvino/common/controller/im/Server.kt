package com.lanvino.common.controller.im

data class Server(val address: String) {

    companion object {
        /**
         * Accept string or string with port in format: <ip:port> or <server:port> or <ipv6|[ipv6]:port>
         * or string with ipv6 without port
         */
        fun tryCreateFromString(server: String?): Server? {
            return server?.let {
                if(it.isBlank()) {
                    return null
                }
                // With two or more colons the input is treated as IPv6, and a port is stripped
                // only inside brackets. For example, "[::1]:5222" becomes "[::1]" while "fe80::1"
                // is kept whole.
                val colonCount = it.trim().filter { ch -> ch == ':' }.count()
                val address = if (colonCount >= 2) {
                    val indexOfSquareMark = it.trim().indexOf(']')
                    //ipv6 in square brackets, anything after the closing bracket is dropped
                    if (it.trim().first() == '[' && indexOfSquareMark >= 0) {
                        it.trim().substring(0, indexOfSquareMark + 1)
                    } else {
                        it.trim()
                    }
                } else if (colonCount == 1) {
                    // With one colon the part after it is dropped, so "Host.com:5060" becomes
                    // "host.com".
                    it.trim().split(':').first()
                } else {
                    it.trim()
                }
                // Lowercasing makes addresses compare equal regardless of case. Null or blank
                // input yields null.
                Server(address.toLowerCase())
            }
        }
    }
}
