/*
 * Passes each permission answer to the subscribers of that moment; nothing is replayed to a
 * subscriber that comes later.
 */
package com.lanvino.common.permission

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * The answers to permission requests, one event per permission.
 */
object PermissionsObservable {

    data class Permission(val requestCode: Int, val name: String, val granted: Boolean)

    /**
     * Serialized, so notifyNewValue may be called from several threads at once.
     */
    private val subject = PublishSubject.create<Permission>().toSerialized()

    fun getObservable(): Observable<Permission> = subject.hide()

    @JvmStatic
    fun notifyNewValue(permission: Permission) {
        subject.onNext(permission)
    }
}
