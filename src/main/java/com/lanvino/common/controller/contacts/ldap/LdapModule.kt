package com.lanvino.common.controller.contacts.ldap

import android.app.Application
import android.text.TextUtils

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.ELdapSearchScope
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.network.NetworkModule
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate

import com.unboundid.ldap.sdk.Filter
import com.unboundid.ldap.sdk.LDAPConnection
import com.unboundid.ldap.sdk.LDAPConnectionOptions
import com.unboundid.ldap.sdk.LDAPException
import com.unboundid.ldap.sdk.LDAPSearchException
import com.unboundid.ldap.sdk.LDAPURL
import com.unboundid.ldap.sdk.ResultCode
import com.unboundid.ldap.sdk.SearchRequest
import com.unboundid.ldap.sdk.SearchResultEntry
import com.unboundid.ldap.sdk.SearchScope
import com.unboundid.util.ssl.SSLUtil

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Searches the LDAP directory that the Ldap settings name (server, base DN, bind user and
 * password, scope). Connecting, searching and disconnecting run one after another on the module's
 * own thread; a search connects first when needed. The result of the latest query replaces
 * [ldapList], then the observers are told on that thread.
 */
class LdapModule(
    application: Application,
    private val networkModule: NetworkModule
) : IObservable<ILdapModuleObserver>, INetworkObserver {

    private val settings = Settings.get(application)
    private val observers = SyncObservableDelegate<ILdapModuleObserver>()
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, TAG) }
    private var connection: LDAPConnection? = null

    @Volatile
    private var lastQuery: String? = null

    @Volatile
    private var dataLoading = false

    /** The entries found by the last finished search, sorted by display name. */
    @Volatile
    var ldapList: List<LdapContactDataObject> = emptyList()
        private set

    val isDataLoading: Boolean
        get() = dataLoading

    init {
        networkModule.attachWeakObserver(this)
    }

    override fun attachWeakObserver(observer: ILdapModuleObserver) = observers.attachWeakObserver(observer)

    override fun detachObserver(observer: ILdapModuleObserver) = observers.detachObserver(observer)

    fun lastSearchedQuery(): String? = lastQuery

    fun setDataLoading(loading: Boolean) {
        dataLoading = loading
    }

    /** The entry at a position of [ldapList], null when there is none. */
    fun getDirectoryContactItem(position: Int): LdapContactDataObject? = ldapList.getOrNull(position)

    /**
     * Searches the directory for people whose names, e-mail or numbers hold the query. An empty
     * query clears the list without asking the server. A query replaced before its turn is dropped.
     */
    fun setDirectorySearchString(query: String) {
        lastQuery = query
        dataLoading = true
        worker.execute {
            if (query != lastQuery) return@execute
            val found = if (query.isEmpty()) emptyList() else search(query)
            if (query == lastQuery) {
                ldapList = found
                dataLoading = false
                observers.notifyObservers { it.onDirectoryListUpdated() }
            }
        }
    }

    fun connect() {
        worker.execute { openConnection() }
    }

    fun disconnect() {
        worker.execute { closeConnection() }
    }

    fun destroy() {
        networkModule.detachObserver(this)
        worker.execute { closeConnection() }
        worker.shutdown()
    }

    override fun onNetworkConnected(type: INetworkObserver.ENetworkType, subtype: INetworkObserver.EMobileType) {
    }

    /** A connection that lived on the lost network is dropped; the next search opens a new one. */
    override fun onNetworkDisconnected() {
        worker.execute { closeConnection() }
    }

    private fun openConnection(): LDAPConnection? {
        connection?.takeIf { it.isConnected }?.let { return it }
        closeConnection()
        val server = settings.getStr(ESetting.LdapServer).trim()
        if (server.isEmpty()) {
            Log.w(TAG, "no LDAP server set")
            return null
        }
        return try {
            val url = LDAPURL(if (server.contains("://")) server else "ldap://$server")
            val socketFactory = if (url.scheme == "ldaps") SSLUtil().createSSLSocketFactory() else null
            val options = LDAPConnectionOptions().apply {
                connectTimeoutMillis = TIMEOUT_MS
                responseTimeoutMillis = TIMEOUT_MS.toLong()
            }
            val newConnection = LDAPConnection(socketFactory, options, url.host, url.port)
            val user = settings.getStr(ESetting.LdapUsername)
            if (!TextUtils.isEmpty(user)) {
                try {
                    newConnection.bind(user, settings.getStr(ESetting.LdapPassword))
                } catch (e: LDAPException) {
                    newConnection.close()
                    throw e
                }
            }
            connection = newConnection
            newConnection
        } catch (e: Exception) {
            Log.w(TAG, "cannot connect to $server", e)
            null
        }
    }

    private fun closeConnection() {
        connection?.close()
        connection = null
    }

    private fun search(query: String): List<LdapContactDataObject> {
        val ldap = openConnection() ?: return emptyList()
        val any = arrayOf(query)
        val components = mutableListOf(
            Filter.createSubstringFilter(ATTR_CN, null, any, null),
            Filter.createSubstringFilter(ATTR_DISPLAY_NAME, null, any, null),
            Filter.createSubstringFilter(ATTR_GIVEN_NAME, query, null, null),
            Filter.createSubstringFilter(ATTR_SN, query, null, null),
            Filter.createSubstringFilter(ATTR_MAIL, query, null, null))
        // Numbers are matched without their spaces and letters, so only a query with digits looks
        // at them (a plain name would match every number).
        if (query.any { it.isDigit() }) {
            components.add(Filter.createSubstringFilter(ATTR_TELEPHONE, null, any, null))
            components.add(Filter.createSubstringFilter(ATTR_MOBILE, null, any, null))
        }
        val filter = Filter.createORFilter(components)
        val scope = when (settings.getEnum<ELdapSearchScope>(ESetting.LdapSearchScope, ELdapSearchScope::class.java)) {
            ELdapSearchScope.Base -> SearchScope.BASE
            ELdapSearchScope.OneLevel -> SearchScope.ONE
            else -> SearchScope.SUB
        }
        val request = SearchRequest(settings.getStr(ESetting.LdapBaseDn), scope, filter, *ATTRIBUTES).apply {
            sizeLimit = SIZE_LIMIT
        }
        val entries: List<SearchResultEntry> = try {
            ldap.search(request).searchEntries
        } catch (e: LDAPSearchException) {
            // Over the size limit the server still sends the first entries: those are shown.
            if (e.resultCode != ResultCode.SIZE_LIMIT_EXCEEDED) {
                Log.w(TAG, "search failed: ${e.resultCode}", e)
                if (!ldap.isConnected) closeConnection()
            }
            e.searchEntries
        }
        return entries.map { it.toDataObject() }.sortedBy { it.displayName.toLowerCase() }
    }

    private fun SearchResultEntry.toDataObject(): LdapContactDataObject {
        fun attr(name: String) = getAttributeValue(name) ?: ""
        val first = attr(ATTR_GIVEN_NAME)
        val last = attr(ATTR_SN)
        val display = listOf(attr(ATTR_DISPLAY_NAME), attr(ATTR_CN), "$first $last".trim())
            .firstOrNull { it.isNotEmpty() } ?: dn
        return LdapContactDataObject(dn, first, last, display,
            attr(ATTR_TELEPHONE), attr(ATTR_MOBILE), attr(ATTR_HOME_PHONE), attr(ATTR_MAIL))
    }

    private companion object {
        const val TAG = "LdapModule"
        const val TIMEOUT_MS = 15000
        const val SIZE_LIMIT = 100
        const val ATTR_CN = "cn"
        const val ATTR_DISPLAY_NAME = "displayName"
        const val ATTR_GIVEN_NAME = "givenName"
        const val ATTR_SN = "sn"
        const val ATTR_MAIL = "mail"
        const val ATTR_TELEPHONE = "telephoneNumber"
        const val ATTR_MOBILE = "mobile"
        const val ATTR_HOME_PHONE = "homePhone"
        val ATTRIBUTES = arrayOf(ATTR_CN, ATTR_DISPLAY_NAME, ATTR_GIVEN_NAME, ATTR_SN, ATTR_MAIL,
            ATTR_TELEPHONE, ATTR_MOBILE, ATTR_HOME_PHONE)
    }
}
