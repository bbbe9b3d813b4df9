/*
 * Stores each XMPP buddy as one row in the buddies table, plus one row per vCard phone and per
 * email, all linked by the buddy row's id. Writes run in a transaction, and deletes run in one
 * too. Reads rebuild the XmppBuddy from its row and child rows and decode the avatar. A buddy is
 * identified by its account identifier together with its bare jid string.
 */
package com.lanvino.common.controller.contacts.buddy.repository

import android.arch.persistence.room.Room
import android.content.Context
import com.lanvino.common.controller.contacts.buddy.BuddyController
import com.lanvino.common.controller.contacts.buddy.VCard
import com.lanvino.common.controller.contacts.buddy.VCardEmail
import com.lanvino.common.controller.contacts.buddy.VCardPhoneNumber
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.xmpp.BareJid
import java.net.URLEncoder

/**
 * XmppBuddyRepository over the XmppBuddyLocalDb Room database; each settings owner has a database
 * of its own. Calls block on disk, so callers run them off the main thread.
 */
class XmppBuddyLocalDbRepository(context: Context, owner: String?) : XmppBuddyRepository {

    /**
     * The owner is URL-encoded so that any name makes a valid file name; for example, owner "a b"
     * gives "xmpp_buddies.a+b.db". A null owner uses the shared file.
     */
    private val db = Room.databaseBuilder(context.applicationContext, XmppBuddyLocalDb::class.java,
            if (owner == null) "xmpp_buddies.db" else "xmpp_buddies.${URLEncoder.encode(owner, "UTF-8")}.db").build()

    override fun getBuddy(key: XmppChatParticipantKey): XmppBuddy? =
            db.buddyDao().getBuddy(key.accountIdentifier, key.jid.rawValue)?.let { toBuddy(it) }

    /**
     * The stored row's id is reused so that REPLACE overwrites that same row and the children keep
     * pointing at it. A new buddy passes 0 and gets a fresh id. A buddy without a vCard is stored
     * with VCard.empty's fields.
     */
    override fun putBuddy(buddy: XmppBuddy) = db.runInTransaction(Runnable {
        val key = buddy.key
        val vCard = buddy.vCard ?: VCard.empty
        val stored = db.buddyDao().getBuddy(key.accountIdentifier, key.jid.rawValue)
        val id = db.buddyDao().insert(XmppBuddyEntity(stored?.id ?: 0, key.accountIdentifier, key.jid.rawValue,
                buddy.displayName, vCard.givenName, vCard.middleName, vCard.familyName, vCard.formattedName,
                vCard.organization, vCard.softphone, vCard.url, vCard.collab, vCard.rawAvatar))
        // Child rows are rebuilt from scratch under the returned id. Their id 0 lets Room generate
        // one for each.
        db.phoneDao().deleteForBuddy(id)
        db.phoneDao().insertAll(vCard.phoneList.map { p ->
            val t = p.phoneTypes
            // Each type becomes its own column; for example, types {Cell, Work} set typeCell and
            // typeWork and leave the other nine false.
            VCardPhoneEntity(0, id, p.number, p.isPreferred, VCardPhoneNumber.Type.Cell in t, VCardPhoneNumber.Type.Home in t,
                    VCardPhoneNumber.Type.Work in t, VCardPhoneNumber.Type.Voice in t, VCardPhoneNumber.Type.Fax in t,
                    VCardPhoneNumber.Type.PagerVCard in t, VCardPhoneNumber.Type.Video in t, VCardPhoneNumber.Type.Bbs in t,
                    VCardPhoneNumber.Type.Modem in t, VCardPhoneNumber.Type.Isdn in t, VCardPhoneNumber.Type.Pcs in t)
        })
        db.emailDao().deleteForBuddy(id)
        db.emailDao().insertAll(vCard.emails.map { e ->
            VCardEmailEntity(0, id, e.emailAddress, e.isPreferred, VCardEmail.Type.Home in e.types,
                    VCardEmail.Type.Work in e.types, VCardEmail.Type.Internet in e.types, VCardEmail.Type.X400 in e.types)
        })
    })

    /**
     * Rows whose jid no longer parses are left out.
     */
    override fun getAllBuddies(accountIds: List<String>): List<XmppBuddy> =
            db.buddyDao().getAllBuddies(accountIds).mapNotNull { toBuddy(it) }

    /**
     * The per-key transactions nest inside this one, so a failure partway rolls back the keys
     * already deleted.
     */
    override fun deleteBuddies(keys: List<XmppChatParticipantKey>) = db.runInTransaction(Runnable { keys.forEach { deleteBuddy(it) } })

    /**
     * Children are deleted before the row that owns them. An unknown key changes nothing.
     */
    override fun deleteBuddy(key: XmppChatParticipantKey) = db.runInTransaction(Runnable {
        db.buddyDao().getBuddy(key.accountIdentifier, key.jid.rawValue)?.let {
            db.phoneDao().deleteForBuddy(it.id)
            db.emailDao().deleteForBuddy(it.id)
            db.buddyDao().delete(it)
        }
    })

    override fun close() = db.close()

    /** Null for a row whose jid no longer parses. */
    private fun toBuddy(entity: XmppBuddyEntity): XmppBuddy? {
        val jid = BareJid.from(entity.bareJid) ?: return null
        // The reverse of putBuddy: each true column adds its type back, and toSet makes the
        // listing order irrelevant.
        val phones = db.phoneDao().getAllPhonesForBuddy(entity.id).map { p ->
            VCardPhoneNumber(p.phoneNumber, listOfNotNull(
                    VCardPhoneNumber.Type.Cell.takeIf { p.typeCell }, VCardPhoneNumber.Type.Home.takeIf { p.typeHome },
                    VCardPhoneNumber.Type.Work.takeIf { p.typeWork }, VCardPhoneNumber.Type.Voice.takeIf { p.typeVoice },
                    VCardPhoneNumber.Type.Fax.takeIf { p.typeFax }, VCardPhoneNumber.Type.PagerVCard.takeIf { p.typePager },
                    VCardPhoneNumber.Type.Video.takeIf { p.typeVideo }, VCardPhoneNumber.Type.Bbs.takeIf { p.typeBbs },
                    VCardPhoneNumber.Type.Modem.takeIf { p.typeModem }, VCardPhoneNumber.Type.Isdn.takeIf { p.typeIsdn },
                    VCardPhoneNumber.Type.Pcs.takeIf { p.typePcs }).toSet(), p.isPreferred)
        }
        val emails = db.emailDao().getAllEmailsForBuddy(entity.id).map { e ->
            VCardEmail(e.emailAddress, listOfNotNull(VCardEmail.Type.Home.takeIf { e.typeHome },
                    VCardEmail.Type.Work.takeIf { e.typeWork }, VCardEmail.Type.Internet.takeIf { e.typeInternet },
                    VCardEmail.Type.X400.takeIf { e.typeX400 }).toSet(), e.isPreferred)
        }
        // The IM address is the bare jid, so the resource is lost.
        return XmppBuddy(XmppChatParticipantKey(entity.accountIdentifier, jid)).apply {
            imAddress = jid.rawValue
            displayName = entity.displayName
            // The lists pass through VCard.sortPhones and sortEmails, so the order in which rows
            // were stored is not relied on.
            vCard = VCard(entity.vcardGivenName, entity.vcardMiddleName, entity.vcardFamilyName, entity.vcardFormattedName,
                    entity.vcardOrganization, VCard.sortPhones(phones), entity.vcardSoftphone, VCard.sortEmails(emails),
                    entity.vcardUrl, entity.vcardCollab, entity.vcardAvatar)
            // The avatar is decoded and scaled from the stored raw bytes on every read.
            setAvatar(BuddyController.decodeAndScaleAvatar(entity.vcardAvatar))
        }
    }
}
