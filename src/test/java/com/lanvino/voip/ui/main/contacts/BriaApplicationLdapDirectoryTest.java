package com.lanvino.voip.ui.main.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.util.GlobalConstants.EContactsFilterType;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The LDAP directory tab of the started app (own JVM, see pom) against a directory server on this
 * machine: a search from the tab, and a found entry opened in the contact details.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationLdapDirectoryTest {

	private final List<PresenterEvent> mEvents = new ArrayList<>();
	private InMemoryDirectoryServer mServer;

	@After
	public void stopServer() {
		if (mServer != null) {
			mServer.shutDown(true);
		}
	}

	@Test
	public void directoryIsSearchedFromItsTabAndAnEntryOpened() throws Exception {
		mServer = new InMemoryDirectoryServer(new InMemoryDirectoryServerConfig("dc=example,dc=com"));
		mServer.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		mServer.add("dn: uid=asmith,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: asmith", "cn: Anna Smith",
				"givenName: Anna", "sn: Smith", "telephoneNumber: 555 0100", "mail: anna@example.com");
		mServer.add("dn: uid=bjones,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: bjones", "cn: Bob Jones",
				"givenName: Bob", "sn: Jones", "telephoneNumber: 555 0200");
		mServer.startListening();
		AppStartSupport.startedApp();
		ISettingsCtrlActions settings = Controllers.get().settings;
		settings.set(ESetting.FeatureLdap, true);
		settings.set(ESetting.LdapEnabled, true);
		settings.set(ESetting.LdapServer, "ldap://127.0.0.1:" + mServer.getListenPort());
		settings.set(ESetting.LdapBaseDn, "dc=example,dc=com");

		ContactListPresenter list = AppStartSupport.subscribed(new ContactListPresenter(), mEvents);
		list.changedFilterTab(EContactsFilterType.LDAP);
		list.startDirectoryProcess();
		list.initSearch("smi");
		AppStartSupport.await("Anna found", () -> list.getDataProvider().getItemsCount() == 1);
		list.setActiveItemPosition(0);
		list.viewDetailsScreen();
		Bundle details = (Bundle) mEvents.get(mEvents.size() - 1).getData();

		ContactDisplayPresenter display = AppStartSupport.subscribed(new ContactDisplayPresenter(), mEvents);
		display.start(details);
		AppStartSupport.await("the entry", () -> !display.isLoading());
		assertEquals("Anna Smith", display.getDisplayName());
		assertTrue(display.isRemoteContact());
	}
}
