/*
 * Serves the call log from one of two sources, the local database or a BroadWorks-backed DAO,
 * chosen by settings and scoped to the current settings owner. One-shot reads and writes go
 * straight to the current DAO on the io scheduler. The full list and the unread missed-call count
 * are mirrored into behavior processors fed by subscriptions to that DAO. When the source settings
 * or the owner change, those subscriptions are rebuilt, so callers keep the same streams across
 * the switch.
 */
package com.lanvino.common.controller.calllog

import android.content.Context
import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.controller.calllog.db.BwCallLogDao
import com.lanvino.common.controller.calllog.db.CallLogDao
import com.lanvino.common.controller.calllog.db.CallLogDatabase
import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.lanvino.common.controller.calllog.db.CallType
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.Log
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.EnumSet

internal class CallLogApiImpl(
    private val context: Context,
    private val settings: Settings,
    private val broadWorksModule: BroadworksModule
) : CallLogApi {

    companion object {
        private const val TAG = "CallLogApiImpl"
    }

    private var mGetAllDisposable: Disposable? = null
    private var mGetCountOfUnreadMissedCallsDisposable: Disposable? = null

    /**
     * Chosen at construction and replaced only when the BroadWorks settings change; an owner
     * change keeps the current DAO.
     */
    private var mCallLogDao: CallLogDao = getDao()

    /**
     * A missing owner becomes the empty string, so the queries and the comparison in
     * onOwnerChanged never see null.
     */
    private var mOwner = settings.owner ?: ""

    /**
     * The processors outlive each resubscription, which only changes what feeds them, and they
     * replay the latest value to late subscribers.
     */
    private val mGetAllBehaviorProcessor = BehaviorProcessor.create<List<CallLogEntity>>()
    private val mGetCountOfUnreadMissedCallsBehaviorProcessor = BehaviorProcessor.create<Int>()

    private val mSettingsObserver = object : ISettingsObserver {
        override fun onSettingsChanged(keys: Set<ESetting>?) {
            // Null keys count as no change; this check repeats the key filter the observer is
            // attached with.
            if (keys?.contains(ESetting.BroadWorksEnabled) == true
                || keys?.contains(ESetting.BroadWorksEnterpriseCallLog) == true
            ) {
                Log.d(TAG, "ISettingsObserver::onSettingsChanged: BroadWorksEnabled and/or BroadWorksEnterpriseCallLog setting changed")
                // Swapping the source rebinds the live getAll and unread-count streams so they
                // follow the new source.
                mCallLogDao = getDao()
                resubscribe()
            }
        }
    }

    private val mSettingsOwnerObserver = object : ISettingsOwnerObserver {
        override fun onOwnerChanged() {
            val newOwner = settings.owner ?: ""
            Log.d(TAG, "ISettingsOwnerObserver::onOwnerChanged: old owner [$mOwner] -> new owner [$newOwner]")
            // A repeated notification for the same owner causes no resubscription.
            if (mOwner != newOwner) {
                mOwner = newOwner
                resubscribe()
            }
        }
    }

    /**
     * Kotlin runs initializers in declaration order, so this block must stay below the fields that
     * subscribe uses, the processors above all.
     */
    init {
        Log.d(TAG, "init")
        subscribe()
    }

    //region CallLogApi

    override fun put(vararg entities: CallLogEntity): Single<List<Long>> =
        Single.fromCallable { mCallLogDao.put(*entities) }.subscribeOn(Schedulers.io())

    /**
     * The fromCallable wrappers read the DAO and owner when the Single runs, but get, getLast and
     * getCount capture them when the method is called.
     */
    override fun get(id: Long): Maybe<CallLogEntity> =
        mCallLogDao.get(id, mOwner).subscribeOn(Schedulers.io())

    override fun getLast(callType: CallType): Maybe<CallLogEntity> =
        mCallLogDao.getLast(callType, mOwner)
            .subscribeOn(Schedulers.io())

    /**
     * subscribeOn only moves the subscribe call; values arrive on the thread the DAO stream emits
     * on, and a slow consumer gets only the newest list.
     */
    override fun getAll(): Flowable<List<CallLogEntity>> =
        mGetAllBehaviorProcessor.subscribeOn(Schedulers.io()).onBackpressureLatest()

    override fun delete(vararg entities: CallLogEntity): Single<Unit> =
        Single.fromCallable { mCallLogDao.delete(*entities) }.subscribeOn(Schedulers.io())

    override fun delete(callType: CallType): Single<Unit> =
        Single.fromCallable { mCallLogDao.delete(callType, mOwner) }.subscribeOn(Schedulers.io())

    override fun deleteAll(): Single<Unit> =
        Single.fromCallable { mCallLogDao.deleteAll(mOwner) }.subscribeOn(Schedulers.io())

    override fun markAllRead(): Single<Unit> =
        Single.fromCallable { mCallLogDao.markAllRead(mOwner) }.subscribeOn(Schedulers.io())

    override fun getCountOfUnreadMissedCalls(): Flowable<Int> =
        mGetCountOfUnreadMissedCallsBehaviorProcessor.subscribeOn(Schedulers.io()).onBackpressureLatest()

    override fun getCount(): Single<Int> =
        mCallLogDao.getCount(mOwner).subscribeOn(Schedulers.io())

    /**
     * The DAO subscriptions are disposed before CallLogDatabase.destroy runs, and the database is
     * destroyed whichever DAO is current.
     */
    override fun destroy() {
        Log.d(TAG, "destroy")
        unsubscribe()
        CallLogDatabase.destroy()
    }

    //endregion

    // Call logs come from the BroadWorks backend when its enterprise call log is active,
    // otherwise from the local database.
    private fun getDao() =
        if (!isBroadworksActive()) {
            CallLogDatabase[context].callLogDao()
        } else {
            BwCallLogDao(settings, broadWorksModule) // TODO static instance?
        }

    /**
     * Both must hold: with BroadWorks fully enabled but BroadWorksEnterpriseCallLog off, the local
     * database is used.
     */
    private fun isBroadworksActive(): Boolean =
        broadWorksModule.isBroadworksFullEnabled && settings.getBool(ESetting.BroadWorksEnterpriseCallLog)

    private fun subscribe() {
        // The positional arguments follow subscribeBy's order of onError, onComplete, onNext, so
        // each DAO signal goes to the matching processor method.
        mGetAllDisposable = mCallLogDao.getAll(mOwner).subscribeBy(
            mGetAllBehaviorProcessor::onError,
            mGetAllBehaviorProcessor::onComplete,
            mGetAllBehaviorProcessor::onNext
        )
        mGetCountOfUnreadMissedCallsDisposable = mCallLogDao.getCountOfUnreadMissedCalls(mOwner).subscribeBy(
            mGetCountOfUnreadMissedCallsBehaviorProcessor::onError,
            mGetCountOfUnreadMissedCallsBehaviorProcessor::onComplete,
            mGetCountOfUnreadMissedCallsBehaviorProcessor::onNext
        )
        // Because the observers are attached here, each resubscribe detaches and reattaches both,
        // even when it runs inside one of their own callbacks.
        settings.attachWeakObserver(mSettingsObserver, EnumSet.of(ESetting.BroadWorksEnabled, ESetting.BroadWorksEnterpriseCallLog))
        settings.attachWeakOwnerObserver(mSettingsOwnerObserver)
    }

    private fun unsubscribe() {
        settings.detachObserver(mSettingsObserver)
        settings.detachOwnerObserver(mSettingsOwnerObserver)
        mGetCountOfUnreadMissedCallsDisposable?.dispose()
        mGetAllDisposable?.dispose()
    }

    private fun resubscribe() {
        unsubscribe()
        subscribe()
    }
}
