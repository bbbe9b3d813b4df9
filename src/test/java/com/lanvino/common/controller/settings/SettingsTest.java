/*
 * Exercises the settings store reached through Settings.get(context). Each test writes values and
 * then calls restart(), which destroys the instance and fetches a fresh one, to show what was
 * persisted. Tests cover per-setting observers and transactions reported as one change set. They
 * also cover a reset to defaults with the Default origin, per-owner settings that fall back to the
 * no-owner values, the GUI visibility map, and saved account templates. tearDown destroys the
 * store so each test starts with a new instance.
 */
package com.lanvino.common.controller.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanvino.common.controller.settings.acctemplates.AccountTemplatesProvider;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.ENatTravStrategy;
import com.lanvino.common.controller.settings.branding.EPushNagState;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.settings.core.defaults.SettingDefaults;
import com.lanvino.common.controller.settings.core.storage.ESettingDataOrigin;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.util.rx.BoolSettingRxObservable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.observers.TestObserver;

/**
 * The settings jobs through Settings.get(context), the way SettingsCtrl reaches them (SettingsCtrl
 * itself waits for RCtrlBase and AccountData).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SettingsTest {

    private Context mContext;
    private Settings mSettings;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mSettings = Settings.get(mContext);
    }

    @After
    public void tearDown() {
        Settings.get(mContext).destroy();
    }

    /**
     * Swaps a new instance into mSettings; assertNotSame shows destroy dropped the cached one, so
     * later reads come from storage and not from memory.
     */
    private Settings restart() {
        mSettings.destroy();
        Settings restarted = Settings.get(mContext);
        assertNotSame(mSettings, restarted);
        return mSettings = restarted;
    }

    @Test
    public void changesReachTheObserversOfThatSettingAndOutliveARestart() {
        // held here: Settings attaches its observer weakly
        BoolSettingRxObservable imPresenceSetting = new BoolSettingRxObservable(mSettings, ESetting.ImPresence);
        // The recorded values are true on subscribe and false after the ImPresence write; the
        // other three writes must not reach this observer.
        TestObserver<Boolean> imPresence = imPresenceSetting.getObservable().test();

        mSettings.set(ESetting.Sms, true);
        mSettings.set(ESetting.ImPresence, false);
        mSettings.set(ESetting.PushNagState, EPushNagState.ResponseLater);
        mSettings.set(ESetting.ProvisioningLoginExpiration, 0);

        imPresence.assertValues(true, false);
        // Keeps imPresenceSetting strongly reachable until its values have been checked.
        java.lang.ref.Reference.reachabilityFence(imPresenceSetting);
        Settings restarted = restart();
        assertFalse(restarted.getBool(ESetting.ImPresence));
        assertTrue(restarted.getBool(ESetting.Sms));
        assertEquals(EPushNagState.ResponseLater, restarted.getEnum(ESetting.PushNagState, EPushNagState.class));
        // EmergencyNumbers is never written, so this checks that the default list still reads back
        // after a restart.
        assertEquals(Arrays.asList("911", "112"), restarted.getList(ESetting.EmergencyNumbers, String.class));
    }

    @Test
    public void aTransactionIsReportedOnceAndResetToDefaultsRestoresTheDefaults() {
        List<Set<ESetting>> reports = new ArrayList<>();
        ISettingsObserver observer = reports::add;
        mSettings.attachWeakObserver(observer);

        // Writes go into the transaction and stay unseen until commitUpdates, as the getBool check
        // below shows.
        Settings.Transaction transaction = mSettings.startTransaction();
        transaction.set(ESetting.ForwardCalls, true);
        transaction.set(ESetting.ForwardToNumber, "5551234");
        assertFalse(mSettings.getBool(ESetting.ForwardCalls));
        transaction.commitUpdates();
        // Both keys come in a single set, reported once for the whole commit.
        assertEquals(Arrays.asList(EnumSet.of(ESetting.ForwardCalls, ESetting.ForwardToNumber)), reports);

        // as SettingsCtrl.resetToDefaults does it
        Settings.Transaction reset = mSettings.startTransaction();
        for (ESetting setting : Arrays.asList(ESetting.ForwardCalls, ESetting.ForwardToNumber))
            reset.set(setting, SettingDefaults.get(mContext).getSettingValue(setting).clone());
        reset.useOrigin(ESettingDataOrigin.Default).commitUpdates();

        // The reset adds one report, making two; after a restart ForwardToNumber reads its empty
        // default.
        assertEquals(2, reports.size());
        assertFalse(mSettings.getBool(ESetting.ForwardCalls));
        assertEquals("", restart().getStr(ESetting.ForwardToNumber));
    }

    @Test
    public void eachOwnerHasItsOwnSettings() {
        mSettings.set(ESetting.Sms, true);
        AtomicInteger ownerChanges = new AtomicInteger();
        ISettingsOwnerObserver ownerObserver = ownerChanges::incrementAndGet;
        List<Set<ESetting>> reports = new ArrayList<>();
        ISettingsObserver observer = reports::add;
        mSettings.attachWeakOwnerObserver(ownerObserver);
        mSettings.attachWeakObserver(observer, EnumSet.of(ESetting.Sms, ESetting.ImPresence));

        // Setting an owner notifies the owner observer once.
        mSettings.setOwner(mContext, "alice@example.org");
        assertEquals(1, ownerChanges.get());
        assertTrue(reports.isEmpty()); // set before any owner existed: it holds for alice until she stores her own
        mSettings.set(ESetting.Sms, false);
        mSettings.set(ESetting.ForwardToNumber, "100");

        // The owner and alice's writes return after a restart, so both are persisted.
        assertEquals("alice@example.org", restart().getOwner());
        assertFalse(mSettings.getBool(ESetting.Sms));
        assertEquals("100", mSettings.getStr(ESetting.ForwardToNumber));
        // Clearing the owner brings back the no-owner values: Sms is true as set before alice
        // existed, and ForwardToNumber is its empty default.
        mSettings.setOwner(mContext, null);
        assertNull(mSettings.getOwner());
        assertTrue(mSettings.getBool(ESetting.Sms));
        assertEquals("", mSettings.getStr(ESetting.ForwardToNumber));
    }

    @Test
    public void guiVisibilitiesStartEnabledAndChangeWhenSetBack() {
        // ProvisionLogout, never written, reads Enabled, the state every element starts in.
        Map<EGuiElement, EGuiVisibility> visibilities = mSettings.getMap(ESetting.GuiVisibilities, EGuiElement.class, EGuiVisibility.class);
        assertEquals(EGuiVisibility.Enabled, visibilities.get(EGuiElement.ProvisionLogout));

        // getValue finds the element by its key string. The put changes only this returned map, as
        // the next read shows, so a change takes effect only when the map is set back.
        visibilities.put(EGuiElement.getValue("VoiceMailMessages_GuiKey"), EGuiVisibility.Hidden);
        Map<EGuiElement, EGuiVisibility> unchanged = mSettings.getMap(ESetting.GuiVisibilities, EGuiElement.class, EGuiVisibility.class);
        assertEquals(EGuiVisibility.Enabled, unchanged.get(EGuiElement.VoiceMailMessages));
        mSettings.set(ESetting.GuiVisibilities, visibilities);

        Map<EGuiElement, EGuiVisibility> changed = restart().getMap(ESetting.GuiVisibilities, EGuiElement.class, EGuiVisibility.class);
        assertEquals(EGuiVisibility.Hidden, changed.get(EGuiElement.VoiceMailMessages));
        // Only the changed entry differs; Accounts keeps Enabled.
        assertEquals(EGuiVisibility.Enabled, changed.get(EGuiElement.Accounts));
    }

    @Test
    public void savedProvisionedTemplatesAreKeptAndGenericOnesStayDefaults() {
        // The provider comes from the settings, so templates saved here reload after a restart.
        AccountTemplatesProvider templates = mSettings.getAccountTemplatesProvider();
        AtomicInteger saves = new AtomicInteger();
        // Counts saves reported through the observer; one saveTemplates call gives one.
        templates.setAccountTemplatesObserver(saves::incrementAndGet);
        AccountTemplate provisioned = templates.getProvisionedTemplate(EAccountType.Sip);
        provisioned.set(EAccountSetting.Domain, "sip.example.org");
        provisioned.set(EAccountSetting.RegInterval, "1800");
        // Choosing Ice turns on UseIceMobile in the template, as the reloaded check shows.
        provisioned.setNatTraversalStrategy(ENatTravStrategy.Ice, mSettings);
        provisioned.setVisibility(EGuiElement.ImAndPresenceCateg, EGuiVisibility.Hidden);
        templates.saveTemplates();
        assertEquals(1, saves.get());

        AccountTemplatesProvider reloaded = restart().getAccountTemplatesProvider();
        // Looked up by the provisioned template's id, which serves as its name.
        AccountTemplate saved = reloaded.getAccountTemplateByName(provisioned.getId());
        assertEquals(EAccountType.Sip, saved.getAccountType());
        assertEquals(EAccTemplateType.Provisioned, saved.getEnum(EAccountSetting.TemplateType, EAccTemplateType.class));
        assertEquals("sip.example.org", saved.getStr(EAccountSetting.Domain));
        assertEquals(1800, saved.getInt(EAccountSetting.RegInterval));
        assertTrue(saved.getBool(EAccountSetting.UseIceMobile));
        assertEquals(EGuiVisibility.Hidden, saved.getVisibilities().get(EGuiElement.ImAndPresenceCateg));

        // A template made from the generic SIP one holds only AccountType and TemplateType as its
        // own settings, so Domain reads the empty default.
        AccountTemplate direct = new AccountTemplate("Direct", reloaded.getGenericTemplate(EAccountType.Sip));
        assertEquals(EAccountType.Sip, direct.getAccountType());
        assertEquals("", direct.getStr(EAccountSetting.Domain));
        assertEquals(EnumSet.of(EAccountSetting.AccountType, EAccountSetting.TemplateType), direct.getAccSettings());
    }
}
