/*
 * Runs LdapModule's directory search against an UnboundID in-memory directory server started for
 * each test on a local port read back from the server. setUp builds the directory tree, adds three
 * people, and writes the server address, base DN and bind credentials into Settings before the
 * module is created. Each search resets a latch that the module's observer counts down when the
 * list is updated, and the test waits up to ten seconds for it. tearDown destroys the module,
 * stops the server and destroys the Settings instance so the next test starts afresh.
 */
package com.lanvino.common.controller.contacts.ldap

import android.app.Application

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.network.NetworkModule

import com.unboundid.ldap.listener.InMemoryDirectoryServer
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The directory search (contacts LDAP tab) against a directory server on this machine, with the
 * server, base DN and bind credentials taken from the settings.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LdapModuleTest {

    private lateinit var app: Application
    private lateinit var server: InMemoryDirectoryServer
    private lateinit var module: LdapModule
    /**
     * A var so that search can replace it; the observer reads the field when called back, so it
     * counts down whichever latch is current.
     */
    private var updated = CountDownLatch(1)
    private val observer = object : ILdapModuleObserver {
        override fun onDirectoryListUpdated() = updated.countDown()
    }

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // The extra credentials give the module a DN and password to bind with; the second test
        // changes the password so that bind is refused.
        server = InMemoryDirectoryServer(InMemoryDirectoryServerConfig("dc=example,dc=com").apply {
            addAdditionalBindCredentials("cn=reader", "secret")
        })
        // Entries are added parent first: the base entry, then the people unit under which
        // person() adds each entry.
        server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example")
        server.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people")
        person("jsmithers", "John", "Smithers", "telephoneNumber: 555 0101")
        person("asmith", "Anna", "Smith", "telephoneNumber: 555 0100", "mobile: 555 0199", "mail: anna@example.com")
        person("bjones", "Bob", "Jones", "telephoneNumber: 555 0200")
        server.startListening()
        Settings.get(app).apply {
            set(ESetting.LdapServer, "ldap://127.0.0.1:${server.listenPort}")
            set(ESetting.LdapBaseDn, "ou=people,dc=example,dc=com")
            set(ESetting.LdapUsername, "cn=reader")
            set(ESetting.LdapPassword, "secret")
        }
        module = LdapModule(app, NetworkModule(app))
        module.attachWeakObserver(observer)
    }

    @After
    fun tearDown() {
        module.destroy()
        server.shutDown(true)
        Settings.get(app).destroy()
    }

    /**
     * Each person gets a cn of first and last name, which the module shows as the display name;
     * more appends further attribute lines such as phone, mobile or mail.
     */
    private fun person(uid: String, first: String, last: String, vararg more: String) {
        server.add("dn: uid=$uid,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: $uid",
            "cn: $first $last", "givenName: $first", "sn: $last", *more)
    }

    /**
     * The loading flag must be true right after the query is set, since the search runs
     * asynchronously, and false once the update callback has fired.
     */
    private fun search(query: String) {
        updated = CountDownLatch(1)
        module.setDirectorySearchString(query)
        assertTrue(module.isDataLoading)
        assertTrue(updated.await(10, TimeUnit.SECONDS))
        assertFalse(module.isDataLoading)
    }

    @Test
    fun searchListsMatchingPeopleSortedWithTheirNumbers() {
        module.connect()
        search("smi")

        assertEquals("smi", module.lastSearchedQuery())
        // smi matches Smith and Smithers but not Jones, and the sorted list puts Anna Smith before
        // John Smithers.
        assertEquals(listOf("Anna Smith", "John Smithers"), module.ldapList.map { it.displayName })
        val anna = module.getDirectoryContactItem(0)!!
        assertEquals("uid=asmith,ou=people,dc=example,dc=com", anna.uniqueIdentifier)
        // mobilePhone comes from Anna's mobile attribute, not her telephoneNumber.
        assertEquals("555 0199", anna.mobilePhone)
        assertEquals("anna@example.com", anna.email)

        // a number finds its owner too; a new search replaces the list
        search("0200")
        // 0200 appears only in Bob's telephoneNumber, so the search matches that attribute as well
        // as names.
        assertEquals(listOf("Bob Jones"), module.ldapList.map { it.displayName })
    }

    @Test
    fun aRefusedBindEndsTheSearchWithNothingFound() {
        // The password is changed after the module is built, so the refusal shows the module reads
        // it at search time.
        Settings.get(app).set(ESetting.LdapPassword, "wrong")
        search("smi")

        assertTrue(module.ldapList.isEmpty())
        // An index past the empty list yields null rather than throwing.
        assertEquals(null, module.getDirectoryContactItem(0))
    }
}
