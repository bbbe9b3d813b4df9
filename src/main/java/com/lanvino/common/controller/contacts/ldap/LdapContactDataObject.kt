package com.lanvino.common.controller.contacts.ldap

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import com.lanvino.common.controller.presence.BuddyPresence
import com.lanvino.common.uireusable.datatypes.IPersonListItem

/**
 * One person found in the LDAP directory, named by the entry's DN. Empty strings stand for
 * attributes the entry does not have.
 */
class LdapContactDataObject(
    private val dn: String,
    private val firstName: String,
    private val lastName: String,
    private val displayName: String,
    val workPhone: String,
    val mobilePhone: String,
    val homePhone: String,
    val email: String
) : IPersonListItem {

    override fun getUniqueIdentifier(): String = dn

    override fun getFirstName(): String = firstName

    override fun getLastName(): String = lastName

    override fun getDisplayName(): String = displayName

    override fun getAvatarUri(): Uri? = null

    override fun getPreloadedBitmap(context: Context): Bitmap? = null

    override fun getPresence(): BuddyPresence? = null
}
