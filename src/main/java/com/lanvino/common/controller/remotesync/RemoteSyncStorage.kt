/*
 * Keeps lists of pending Long ids in a private SharedPreferences file, with one JSON array stored
 * under each prefName key. Every change reads the current list through
 * retrieveRemoteSyncPendingList, edits it in the success callback and writes the whole list back
 * with storeToPref. Failures are only logged, so callers get no result or error back.
 */
package com.lanvino.common.controller.remotesync

import android.content.Context
import com.lanvino.common.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

class RemoteSyncStorage {

    companion object {
        private var TAG = "RemoteSyncStorage"
        /**
         * Names the preferences file that every read and write here uses, so changing it leaves
         * lists stored under the old name unread.
         */
        var fileName = "RemoteSyncStorage"
        var SYNC_LIST_PREF = "SYNC_LIST_PREF"
        var UPDATE_ITEM_PREF = "UPDATE_ITEM_PREF"
        var UPDATE_CONVERSATION_PREF = "UPDATE_CONVERSATION_PREF"

        /**
         * Captures the full generic type through an anonymous TypeToken, so Gson builds an
         * ArrayList<Long> instead of losing the element type to erasure.
         */
        private inline fun <reified T> Gson.fromJson(json: String?) =
                fromJson<T>(json, object : TypeToken<T>() {}.type)

        fun saveRemoteSyncPendingList(context: Context, prefName: String, value: ArrayList<Long>) {
            // Merges rather than replaces: stored [1, 2] plus value [2, 3] gives [1, 2, 2, 3],
            // which is stored as [1, 2, 3].
            RemoteSyncStorage.retrieveRemoteSyncPendingList(context, prefName).subscribe(
                    { list ->
                        list.addAll(value)
                        //value is already in list remove and update storage
                        storeToPref(context, prefName, ArrayList(list.distinct()))
                    },
                    { e ->
                        Log.e(TAG, "Throwable " + e.message)
                    })
        }

        private fun storeToPref(context: Context, prefName: String, list: ArrayList<Long>) {
            val prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
            // apply updates the in-memory preferences at once and writes to disk later, so the
            // next read on the single thread already sees this list.
            prefs?.edit()?.apply {
                putString(prefName, Gson().toJson(list))
                apply()
            }
        }

        fun retrieveRemoteSyncPendingList(context: Context, prefName: String): Single<ArrayList<Long>> {
            // The read, the parsing and the subscriber all run on the one single scheduler thread,
            // so a save or removal reads the list only after the one before it has stored its own.
            return Single.fromCallable {
                val prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
                prefs?.getString(prefName, "")
            }.subscribeOn(Schedulers.single()).map { jsonArray ->
                if (jsonArray.isEmpty()) {
                    ArrayList<Long>()
                } else {
                    // Any duplicates in the stored JSON are dropped on every read.
                    ArrayList((Gson().fromJson<ArrayList<Long>>(jsonArray)).distinct())
                }
            }
        }

        fun removeRemoteSyncItem(context: Context, prefName: String, value: ArrayList<Long>) {
            // minus drops every occurrence of each id in value, so stored [1, 3, 3] minus [3]
            // leaves [1].
            retrieveRemoteSyncPendingList(context, prefName).subscribe(
                    { list ->

                        //value is already in list remove and update storage
                        storeToPref(context, prefName, list.minus(value) as ArrayList<Long>)
                    },
                    { e ->
                        Log.e(TAG, "Throwable " + e.message)
                    })
        }

        fun removeRemoteSyncItem(context: Context, prefName: String) {
            // The list that is read is ignored, but going through the read keeps this clear in
            // order with other changes on the single scheduler.
            retrieveRemoteSyncPendingList(context, prefName).subscribe(
                    {
                        // clear the stored list
                        storeToPref(context, prefName, ArrayList())
                    },
                    { e ->
                        Log.e(TAG, "Throwable " + e.message)
                    })
        }
    }
}
