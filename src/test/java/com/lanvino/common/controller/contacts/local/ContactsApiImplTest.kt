/*
 * Tests ContactsApiImpl and FavoritesApiImpl against a FakeContactsProvider registered under the
 * contacts authority, so the Android contacts calls reach a provider the test fills. saveAnn
 * creates one local contact with a mobile number and optionally a softphone, blocking for the new
 * id. The first test finds the contact by number and softphone and then removes it; the second
 * makes it a favorite and reads back its numbers and call choice. tearDown destroys the API and
 * the Settings instance so no state carries into the next test.
 */
package com.lanvino.common.controller.contacts.local

import android.app.Application
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.contacts.local.favorites.FavoriteDataItem
import com.lanvino.common.controller.contacts.local.favorites.FavoritesApiImpl
import com.lanvino.common.controller.settings.core.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The contacts API over a contacts provider the test fills, with the softphones ContactsDB keeps. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ContactsApiImplTest {
    private lateinit var app: Application
    private lateinit var api: ContactsApiImpl

    @Before
    fun setUp() {
        // Registered before the API is created, so its queries go to the fake provider.
        Robolectric.setupContentProvider(FakeContactsProvider::class.java, ContactsContract.AUTHORITY)
        app = RuntimeEnvironment.getApplication()
        api = ContactsApiImpl(app, Settings.get(app))
    }

    @After
    fun tearDown() {
        api.destroy()
        Settings.get(app).destroy()
    }

    /**
     * Blocks on createContact's single result, the new contact's id as a string; the favorites
     * test converts it to an int.
     */
    private fun saveAnn(softphone: String?): String = api.createContact(Contact(Contact.Type.LOCAL, "").apply {
        displayName = "Ann Lee"
        phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, Phone.TYPE_MOBILE, "5551234"))
        // A softphone is stored as a phone-number entry with the softphone subtype; passing null
        // leaves it out.
        softphone?.let { softphones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, PhoneNumber.SUB_TYPE_SOFTPHONE, it)) }
    }).blockingGet()

    /** A saved contact is found by its phone and by its softphone; once removed, by neither, and removing again fails. */
    @Test
    fun savedContactIsFoundByNumberUntilRemoved() {
        val id = saveAnn("ann@sip.example.com")

        val byPhone = api.contact.byNumber("5551234").withPhones().asMaybe().blockingGet()!!
        assertEquals(id, byPhone.id)
        assertEquals("Ann Lee", byPhone.displayName)
        assertEquals(listOf("5551234"), byPhone.phones.map { it.number })
        // A query with a sip: prefix still finds the softphone stored without it.
        assertEquals(listOf("ann@sip.example.com"),
                api.contact.byNumber("sip:ann@sip.example.com").withSoftPhones().asMaybe().blockingGet()!!.softphones.map { it.number })

        api.removeContact(id).blockingAwait()
        // After removal even the bare softphone address finds nothing.
        assertNull(api.contact.byNumber("ann@sip.example.com").asMaybe().blockingGet())
        assertNull(api.contact.byId(id).asMaybe().blockingGet())
        // Removing again completes with a NoSuchElementException, which blockingGet on the
        // Completable returns rather than throws.
        assertTrue(api.removeContact(id).blockingGet() is NoSuchElementException)
    }

    /** A contact made a favorite offers its numbers to call; adding it twice is refused, and a kept choice is stored. */
    @Test
    fun favoriteOffersTheContactsNumbers() {
        val favorites = FavoritesApiImpl(app, api)
        val favorite = FavoriteDataItem.builder(saveAnn(null).toInt(), "Ann Lee").build()

        assertTrue(favorites.addFavorite(favorite))
        // The second add of the same item returns false.
        assertFalse(favorites.addFavorite(favorite))
        assertEquals(listOf("5551234"), favorites.loadPhoneNumbersBlocking(favorite).map { it.secondaryText })
        favorites.updateFavoriteCallChoice(favorite, "5551234", true)
        // Storing a call choice with the flag true makes call the favorite's preferred action.
        assertEquals(FavoriteDataItem.ACTION_TYPE_CALL, favorites.getFavorite(favorite.id)!!.preferredAction)
        // The lowercase query lee finds Ann Lee, so the favorites search matches part of the name
        // without regard to case.
        assertEquals(listOf(favorite.id), favorites.getListOfAllFavorite("lee").map { it.id })
    }
}
