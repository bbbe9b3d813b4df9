/*
 * Builds call log records, either from a finished call's CallData or from a missed-call SIP URI,
 * filling each field from account, settings, collaboration, phone and recording state reached
 * through Controllers. generateCallLogEntity delegates each field to a private helper, and several
 * helpers first ask isVccsCall, so whether a monitored conference exists changes the number,
 * display name and call type together. Building the recording file name stops the call's active
 * recording, reads the stored call log and renames a temp file. The functions at the end build
 * 1000 entities from one call and write them to the call log API in a single put.
 */
package com.lanvino.common.controller.phone

import android.content.Context
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.AccountData
import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.lanvino.common.controller.calllog.db.CallType
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.RecordingUtils
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.Utils
import com.lanvino.common.util.sip.SipUri
import io.reactivex.rxkotlin.subscribeBy
import java.util.ArrayList
import java.util.StringTokenizer

class CallLogHelper(
    private val context: Context,
    private val controllers: Controllers) {

    companion object {
        private val TAG = "CallLogHelper"
    }

    /**
     * The account is found by the call's nickname. When no account matches, accountId is -1 and
     * the user and domain are empty strings. Every entity is created with isNew true.
     */
    fun generateCallLogEntity(callData: CallData): CallLogEntity {
        val account = getAccount(callData)
        return CallLogEntity(
            number = getNumber(callData),
            callType = getCallType(callData),
            date = callData.callStartTimestamp,
            duration = getDurationSeconds(callData),
            provisioningUser = getProvisioningUser(),
            accountId = account?.id ?: -1,
            accountUser = account?.getStr(EAccountSetting.UserName) ?: "",
            accountDomain = account?.getStr(EAccountSetting.Domain) ?: "",
            remoteDomain = getRemoteDomain(callData),
            remoteDisplayName = getRemoteDisplayName(callData),
            recordFileName = getRecordFileName(callData),
            forwardUri = callData.forwardTo ?: "",
            hostedCollab = callData.isHostedCollab,
            isNew = true)
    }

    /**
     * Everything remote comes from the parsed SIP contact. The date is the current time and the
     * duration is 0. No account lookup is needed because the caller passes the AccountData in.
     */
    fun generateMissedCallLogEntity(accountData: AccountData, missedCallFromUri : String?): CallLogEntity {
        val sipInfo = SipUri.parseSipContact(missedCallFromUri)
        return CallLogEntity(
                number = sipInfo.userName,
                callType = CallType.MISSED,
                date= System.currentTimeMillis(),
                duration = 0,
                provisioningUser = getProvisioningUser(),
                accountId = accountData.id,
                accountUser = accountData.getStr(EAccountSetting.UserName) ?: "",
                accountDomain = accountData.getStr(EAccountSetting.Domain) ?: "",
                remoteDomain = sipInfo.domain,
                remoteDisplayName = sipInfo.displayName,
                recordFileName = "",
                forwardUri = "",
                hostedCollab = false,
                isNew = true
        )
    }

    /**
     * Both conditions must hold. There must be a monitored conference, and the call must be hosted
     * collab or carry a non-empty collabUrl. A call with a collabUrl while no conference is
     * monitored is therefore not treated as a conference call.
     */
    private fun isVccsCall(callData: CallData): Boolean {
        return controllers.collaboration.monitoredConference?.let {
            callData.isHostedCollab || !callData.collabUrl.isNullOrEmpty()
        } ?: false
    }

    private fun isVoiceMail(callData: CallData): Boolean {
        return callData.isVoiceMail
    }

    /**
     * Time is measured from answer, not from start, so an unanswered call (answer timestamp 0) or
     * a disconnect at or before the answer gives 0. The division truncates: answer 1000 ms and
     * disconnect 5999 ms give 4 seconds.
     */
    private fun getDurationSeconds(callData: CallData): Int {
        val startInMs = callData.callAnswerTimestamp
        val endInMs = callData.callDisconnectTimestamp
        val durationInMs : Long = when {
            startInMs <= 0 || endInMs <= startInMs -> 0
            else -> endInMs - startInMs
        }
        return (durationInMs / 1000).toInt()
    }

    private fun getCallType(callData: CallData): CallType {
        // direction 0 is an outgoing call
        return if (callData.direction == 0) {
            // The order matters here: a conference call that is also voicemail is logged as
            // CONFERENCE.
            when {
                isVccsCall(callData) -> CallType.CONFERENCE
                isVoiceMail(callData) -> CallType.VOICE_MAIL
                else -> CallType.OUTGOING
            }
        } else {
            val durationInSec = getDurationSeconds(callData)
            var callType: CallType = when {
                // An incoming call with no answered duration counts as missed unless it was
                // redirected. A redirected zero-length call counts as INCOMING.
                durationInSec <= 0 && !callData.callRedirected -> CallType.MISSED
                else -> CallType.INCOMING
            }

            when(callData.statusCode){
                // On 486 a cancelled call becomes INCOMING even if it had zero duration. A call
                // that was not cancelled keeps the type chosen above.
                486 -> callType = if(callData.callCancelled) CallType.INCOMING else callType // 486 Busy Here
                495 -> {
                    // On 495 a zero-length call is MISSED even when it was redirected, overriding
                    // the redirect rule above.
                    if (durationInSec <= 0) callType = CallType.MISSED
                }
            }

            // Missed-call suppression wins over every status code, so suppressed calls are never
            // logged as MISSED.
            if (callData.isSuppressMissedCall) CallType.INCOMING else callType
        }
    }

    private fun getRemoteExtension(callData: CallData): String {
        return if (isVccsCall(callData)) {
            callData.collabUrl ?: ""
        } else if (controllers.settings.getBool(ESetting.FeatureGenband) && controllers.settings.getBool(ESetting.ShowUriDomain)) {
            callData.remoteUserWithDomain
        } else if (callData.direction == 0) {
            callData.remoteUserNoDialPlanApplied
        } else {
            val uriWithoutAngleBrackets = callData.remoteUri
            if (uriWithoutAngleBrackets.contains("@")) {
                val str = StringTokenizer(callData.remoteUri, "@")
                str.nextToken()
                var domain = str.nextToken()
                if (domain.endsWith(">")) {
                    domain = domain.substring(0, domain.length - 1)
                }
                val accSettings = controllers.accounts
                val account = accSettings.primaryAccount
                if (account != null && (!account.getStr(EAccountSetting.Domain).equals(SipAddressUtils.removePort(domain), ignoreCase = true) && !Utils.Brands.isPhytterBrand(context))) {
                    SipAddressUtils.getAddress(callData.remoteUser, domain)
                } else {
                    callData.remoteUser
                }
            } else {
                callData.remoteUser
            }
        }
    }

    private fun getRemoteDisplayName(callData: CallData): String {
        // For a conference call the monitored conference's title takes precedence, and an empty
        // SIP display name falls through to the contact name.
        return (if (isVccsCall(callData)) controllers.collaboration.monitoredConference?.details?.title else null)
                ?: callData.remoteSipDisplayName?.takeIf { it.isNotEmpty() } ?: callData.contactDisplayName
                ?: ""
    }

    /**
     * A conference call is logged under its collab URL. Otherwise outgoing calls use the remote
     * user before the dial plan is applied, and incoming calls use the remote user. In both cases
     * the domain is stripped and null becomes an empty string.
     */
    private fun getNumber(callData: CallData): String {
        if (isVccsCall(callData)) {
            return callData.collabUrl ?: ""
        }
        val canonicalNumber = if (callData.direction == 0) {
            callData.remoteUserNoDialPlanApplied
        } else {
            callData.remoteUser
        }
        return SipAddressUtils.removeDomain(canonicalNumber ?: "")
    }

    /**
     * An explicit remote domain is preferred. Otherwise the domain is taken from remoteUri with
     * every '>' removed, and a null URI is treated as an empty string.
     */
    private fun getRemoteDomain(callData: CallData): String {
        if(! callData.remoteDomain.isNullOrEmpty() ) return callData.remoteDomain
        return SipAddressUtils.getDomain((callData.remoteUri ?: "").replace(">", ""))
    }

    private fun getAccount(callData: CallData): Account? {
        return controllers.accounts.getAccountByNickname(callData.accountNickname)
    }

    private fun getProvisioningUser(): String {
        // The provisioning username is recorded only while the provisioning feature is on;
        // otherwise it is an empty string.
        return if(controllers.settings.getBool(ESetting.FeatureProvisioning) )
            controllers.settings.getStr(ESetting.ProvisioningUsername) else ""
    }

    private fun getRecordFileName(callData: CallData) : String {
        // A file name is returned only when recording is enabled, the call is part of an active
        // recording, stopping it succeeds and the rename succeeds. Any failure along the way gives
        // an empty string.
        if(controllers.phone.callRecordingEnabled()) {
            val callId = callData.callId
            if (controllers.base.sipStackManager.callManager.isPartOfActiveCallRecording(callId)
                    && controllers.base.sipStackManager.callManager.stopCallRecording(callId)) {

                // Rename the saved file after the next call log id
                val callLogEntries = controllers.callLog.api.all
                        .blockingFirst(mutableListOf())
                val maxid = callLogEntries.maxByOrNull { it.id }
                // The next id is the largest stored id plus one. For example, stored ids 3 and 7
                // give 8, and an empty log gives 1. The read blocks until the call log emits, and
                // the empty list is the default when it completes without emitting.
                val record_id = if(maxid == null) 1 else maxid.id.toInt() + 1
                val filename = RecordingUtils.getFileNameFromCallLogId(record_id)

                if (RecordingUtils.renameTempFile(context, callId, filename)) {
                    return filename
                }
            }
        }
        return ""
    }


    //========================= FOR TEST PURPOSE =================================================================================
    fun generateCallLogEntity_test_1group1000(callData: CallData) {
        Log.d(TAG, "Generate 1000 records with the same numbers to show it as one group with 1000 sub-items")
        val list = ArrayList<CallLogEntity>()
        for(i in 0L until 1000L) {
            val entity = generateCallLogEntity(callData)
            // Each copy is dated i seconds earlier, so the 1000 entries span about 1000 seconds
            // and keep a stable order.
            entity.date = entity.date - i * 1000
            list.add(entity)
        }
        callLogApiPut(list)
    }

    fun generateCallLogEntity_test_1000group1(callData: CallData) {
        Log.d(TAG, "Generate 1000 records with the unique numbers to show it as 1000 groups with 1 sub-item (for each second entry the number will be changed)")
        val list = ArrayList<CallLogEntity>()
        for(i in 0L until 1000L) {
            val entity = generateCallLogEntity(callData)
            entity.date = entity.date - i * 1000
            // Only even indices get a unique prefix. Odd entries keep the original number, so 500
            // of them share it.
            if (i % 2 == 0L) {
                entity.number = "${i}_${entity.number}"
            }
            list.add(entity)
        }
        callLogApiPut(list)
    }

    fun generateCallLogEntity_test_1000group1_missed(callData: CallData) {
        Log.d(TAG, "Generate 1000 records with the unique numbers to show it as 1000 groups with 1 sub-item (for each second entry the call type set as missed)")
        val list = ArrayList<CallLogEntity>()
        for(i in 0L until 1000L) {
            val entity = generateCallLogEntity(callData)
            entity.date = entity.date - i * 1000
            // Only the entries with a prefixed number become MISSED; odd entries keep the computed
            // call type.
            if (i % 2 == 0L) {
                entity.number = "${i}_${entity.number}"
                entity.callType = CallType.MISSED
            }
            list.add(entity)
        }
        callLogApiPut(list)
    }

    private fun callLogApiPut(list : List<CallLogEntity>) {
        // All entities are sent in one vararg put. An error goes to CrashInDebug and success is
        // only logged. The returned disposable is not kept, so the write cannot be cancelled from
        // here.
        BriaGraph.callLogApi.put(*list.toTypedArray())
            .subscribeBy (
                onError = { CrashInDebug.with(TAG, it) },
                onSuccess = { Log.d(TAG, "All call logs successfully added") }
            )
    }
    //============================================================================================================================
}
