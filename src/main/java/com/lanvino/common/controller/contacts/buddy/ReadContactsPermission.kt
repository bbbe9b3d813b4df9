/*
 * Rx predicate that passes a permission whose second component equals the READ_CONTACTS permission
 * name; TextUtils.equals also accepts a null name without throwing.
 */
package com.lanvino.common.controller.contacts.buddy

import android.Manifest
import android.text.TextUtils
import com.lanvino.common.permission.PermissionsObservable
import io.reactivex.functions.Predicate

internal object ReadContactsPermission : Predicate<PermissionsObservable.Permission> {
    override fun test(permission: PermissionsObservable.Permission): Boolean =
            TextUtils.equals(permission.component2(), Manifest.permission.READ_CONTACTS)
}
