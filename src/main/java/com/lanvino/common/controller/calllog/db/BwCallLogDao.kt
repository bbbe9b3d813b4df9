package com.lanvino.common.controller.calllog.db

import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.Log
import com.lanvino.common.util.broadworks.BroadWorksConnectionManager
import com.lanvino.common.util.broadworks.BroadWorksException
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.processors.BehaviorProcessor

/**
 * The BroadWorks enterprise call log: the server (XSI) keeps the entries of the BroadWorks account,
 * so put does not store anything but reloads them (BWServiceMgtController puts an empty entity once
 * the services are known). Entries carry their server id as externalId; whether an entry was seen
 * is kept here only. The owner is the BroadWorks account's and is not looked at.
 */
class BwCallLogDao(private val settings: Settings, private val broadWorksModule: BroadworksModule) : CallLogDao {

    private val entries = BehaviorProcessor.createDefault(emptyList<CallLogEntity>())

    override fun put(vararg entities: CallLogEntity): List<Long> {
        reload()
        return emptyList()
    }

    override fun get(id: Long, owner: String): Maybe<CallLogEntity> =
        Maybe.fromCallable { entries.value!!.firstOrNull { it.id == id } }

    override fun getLast(callType: CallType, owner: String): Maybe<CallLogEntity> =
        Maybe.fromCallable { entries.value!!.firstOrNull { it.callType == callType } }

    override fun getAll(owner: String): Flowable<List<CallLogEntity>> = entries

    override fun delete(vararg entities: CallLogEntity) {
        entities.forEach { entity ->
            server { account ->
                BroadWorksConnectionManager.deleteCallLog(account.user, account.domain, account.password, account.server, entity.callType, entity.externalId)
                entries.onNext(entries.value!!.filter { it.externalId != entity.externalId })
            }
        }
    }

    override fun delete(callType: CallType, owner: String) {
        server { account ->
            BroadWorksConnectionManager.deleteCallLogs(account.user, account.domain, account.password, account.server, callType)
            entries.onNext(entries.value!!.filter { it.callType != callType })
        }
    }

    override fun deleteAll(owner: String) {
        CallType.values().forEach { delete(it, owner) }
    }

    override fun markAllRead(owner: String) = entries.onNext(entries.value!!.map { it.copy(isNew = false) })

    override fun getCountOfUnreadMissedCalls(owner: String): Flowable<Int> =
        entries.map { list -> list.count { it.callType == CallType.MISSED && it.isNew } }

    override fun getCount(owner: String): Single<Int> = Single.fromCallable { entries.value!!.size }

    /** Newest first; ids are positions, since the server's ids are not numbers. */
    private fun reload() = server { account ->
        val seen = entries.value!!.filter { !it.isNew }.map { it.externalId }.toSet()
        entries.onNext(BroadWorksConnectionManager.loadCallLogs(account.user, account.domain, account.password, account.server)
            .sortedByDescending { it.date }
            .mapIndexed { i, it -> it.copy(id = i + 1L, isNew = it.callType == CallType.MISSED && it.externalId !in seen) })
    }

    private class XsiAccount(val user: String, val domain: String, val password: String, val server: String)

    /** Runs the request with the BroadWorks account's XSI credentials; failures are logged. */
    private fun server(request: (XsiAccount) -> Unit) {
        try {
            val account = broadWorksModule.getBroadWorksAccount() ?: return
            request(XsiAccount(account.getStr(EAccountSetting.BwUserName), account.getStr(EAccountSetting.Domain),
                account.getStr(EAccountSetting.BwPassword), settings.getStr(ESetting.BroadWorksXsiServer)))
        } catch (e: BroadWorksException) {
            Log.w(TAG, e.message)
        }
    }

    companion object {
        private const val TAG = "BwCallLogDao"
    }
}
