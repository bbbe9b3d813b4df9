/*
 * Rx predicate that passes a permission only when its third data-class component is true.
 */
package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.permission.PermissionsObservable
import io.reactivex.functions.Predicate

internal object PermissionGrantedPredicate : Predicate<PermissionsObservable.Permission> {
    override fun test(permission: PermissionsObservable.Permission): Boolean = permission.component3()
}
