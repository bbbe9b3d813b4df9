/*
 * Reports the device's connectivity. connectionType and mobileType read the active network on each
 * access. init records both as a baseline and then registers a connectivity broadcast receiver.
 * Each broadcast re-reads the pair and notifies observers only when it differs from the last
 * recorded pair: a disconnect for NONE, a connect otherwise. Separately, the interface lookups
 * list the device's network interfaces and turn the first match into a NetworkData holding its
 * first IPv4 address and its first IPv6 address that is neither link-local nor loopback.
 */
package com.lanvino.common.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.telephony.TelephonyManager

import com.lanvino.common.network.INetworkObserver.EMobileType
import com.lanvino.common.network.INetworkObserver.ENetworkType
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.NetworkInterface

/**
 * The device's network: the type of the active connection, its interfaces, and observers told when
 * the connection comes up, changes type or goes down (after [init]).
 */
@Suppress("DEPRECATION")
class NetworkModule(private val context: Context) : IObservable<INetworkObserver> {

    private val observers = SyncObservableDelegate<INetworkObserver>()
    /**
     * Both stay null until init sets them, which happens before the receiver is registered, so
     * every broadcast is compared against a recorded state.
     */
    private var lastType: ENetworkType? = null
    private var lastSubtype: EMobileType? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            onConnectivityChanged()
        }
    }

    fun init() {
        lastType = connectionType
        lastSubtype = mobileType
        Log.d(TAG, "init: $lastType $lastSubtype")
        // Registered last, so any broadcast is compared with the baseline just recorded.
        context.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    val connectionType: ENetworkType
        get() {
            val info = connectivityManager.activeNetworkInfo
            // A missing active network, or one that is not connected, counts as NONE, as do types
            // other than wifi, ethernet and mobile; onConnectivityChanged reports NONE as a
            // disconnect.
            if (info == null || !info.isConnected) return ENetworkType.NONE
            return when (info.type) {
                ConnectivityManager.TYPE_WIFI -> ENetworkType.WIFI
                ConnectivityManager.TYPE_ETHERNET -> ENetworkType.ETHERNET
                ConnectivityManager.TYPE_MOBILE -> ENetworkType.MOBILE
                else -> ENetworkType.NONE
            }
        }

    private val mobileType: EMobileType
        get() {
            val info = connectivityManager.activeNetworkInfo
            // Only a mobile network has a subtype here; wifi, ethernet, no network and unlisted
            // subtypes all give eNone. For example, LTE gives e4G and HSPAP gives e3_75G.
            if (info == null || info.type != ConnectivityManager.TYPE_MOBILE) return EMobileType.eNone
            return when (info.subtype) {
                TelephonyManager.NETWORK_TYPE_UMTS -> EMobileType.e3G
                TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSUPA -> EMobileType.e3_5G
                TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_HSPAP -> EMobileType.e3_75G
                TelephonyManager.NETWORK_TYPE_LTE -> EMobileType.e4G
                TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT -> EMobileType.eCdma
                TelephonyManager.NETWORK_TYPE_EVDO_0 -> EMobileType.eEvDo0
                TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_EVDO_B -> EMobileType.eEvDoA
                else -> EMobileType.eNone
            }
        }

    /**
     * Looked up again on each access rather than kept.
     */
    private val connectivityManager: ConnectivityManager
        get() = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /** The first interface that is up and has an IPv6 address other than link-local. */
    fun getIpv6NetworkInterface(): NetworkData? =
            interfaces().firstOrNull { it.isUp && !it.isLoopback && it.toData().ipv6 != null }?.toData()

    /** The first VPN interface (tun, ppp, ipsec) whose up state is [isUp]. */
    fun getVpnNetworkInterface(isUp: Boolean): NetworkData? =
            interfaces().firstOrNull { it.isUp == isUp && VPN_PREFIXES.any { p -> it.name.startsWith(p) } }?.toData()

    private fun interfaces(): List<NetworkInterface> =
            try {
                // getNetworkInterfaces may return null when the device has no interfaces, and may
                // throw; both cases end as an empty list, so the lookups return null instead of
                // failing.
                NetworkInterface.getNetworkInterfaces()?.toList() ?: emptyList()
            } catch (e: Exception) {
                Log.w(TAG, "cannot list network interfaces", e)
                emptyList()
            }

    private fun NetworkInterface.toData(): NetworkData {
        val addresses = inetAddresses.toList()
        // Null when the interface has no IPv4 address; only the first one found is kept.
        val ip = addresses.firstOrNull { it is Inet4Address }?.hostAddress
        val ipv6 = addresses.firstOrNull { it is Inet6Address && !it.isLinkLocalAddress && !it.isLoopbackAddress }
                ?.hostAddress?.substringBefore('%')
        return NetworkData(name, ip, ipv6)
    }

    private fun onConnectivityChanged() {
        val type = connectionType
        val subtype = mobileType
        // An unchanged pair means no notification, so a repeated wifi broadcast is ignored, while
        // a mobile switch from UMTS (e3G) to LTE (e4G) counts as a change.
        if (type == lastType && subtype == lastSubtype) return
        Log.d(TAG, "network changed: $lastType $lastSubtype -> $type $subtype")
        lastType = type
        lastSubtype = subtype
        // NONE goes to onNetworkDisconnected; any other type, including a change of mobile subtype
        // alone, goes to onNetworkConnected with the new type and subtype.
        if (type == ENetworkType.NONE) {
            observers.notifyObservers { it.onNetworkDisconnected() }
        } else {
            observers.notifyObservers { it.onNetworkConnected(type, subtype) }
        }
    }

    override fun attachWeakObserver(observer: INetworkObserver) = observers.attachWeakObserver(observer)

    override fun detachObserver(observer: INetworkObserver) = observers.detachObserver(observer)

    private companion object {
        const val TAG = "NetworkModule"
        // Interface names are matched with startsWith, so "tun0" and "ppp1" count as VPN
        // interfaces.
        val VPN_PREFIXES = listOf("tun", "ppp", "ipsec")
    }
}
