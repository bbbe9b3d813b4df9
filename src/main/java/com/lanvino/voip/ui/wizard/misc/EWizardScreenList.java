/*
 * Lists the screens the wizard can show. Each constant pairs a screen class with a parent entry,
 * and three PAGE_ constants carry no class. The framework reads these through IScreenEnum:
 * getScreenClass returns the class, getParent returns the parent (null for every constant here),
 * and getScreenSet is fixed to GENERAL. WizardCoordinatorPresenter maps stored numeric codes onto
 * a subset of these constants to build the wizard order.
 */
package com.lanvino.voip.ui.wizard.misc;

import android.support.annotation.NonNull;

import com.lanvino.common.ui.util.EScreenSet;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uiframework.screens.IScreenSetEnum;
import com.lanvino.voip.ui.shared.migration.ImportScreen;
import com.lanvino.voip.ui.wizard.luckymobile.LuckyMobileCallHeadScreen;
import com.lanvino.voip.ui.wizard.luckymobile.LuckyMobileDozeModeScreen;
import com.lanvino.voip.ui.wizard.luckymobile.LuckyMobileEulaScreen;
import com.lanvino.voip.ui.wizard.luckymobile.LuckyMobileMicrophonePermissionScreen;
import com.lanvino.voip.ui.wizard.luckymobile.LuckyMobilePhoneState;
import com.lanvino.voip.ui.wizard.screens.CallHeadScreen;
import com.lanvino.voip.ui.wizard.screens.DataCollectionScreen;
import com.lanvino.voip.ui.wizard.screens.DozeModeScreen;
import com.lanvino.voip.ui.wizard.screens.EulaScreen;
import com.lanvino.voip.ui.wizard.screens.LocationServiceScreen;
import com.lanvino.voip.ui.wizard.screens.MicrophonePermissionScreen;
import com.lanvino.voip.ui.wizard.screens.PhoneStateScreen;
import com.lanvino.voip.ui.wizard.screens.SubscriptionIntroScreen;
import com.lanvino.voip.ui.wizard.screens.SubscriptionPhoneStateScreen;
import com.lanvino.voip.ui.wizard.screens.SubscriptionScreen;
import com.lanvino.voip.ui.wizard.screens.WhatsNewScreen;
import com.lanvino.voip.ui.wizard.screens.WizardCoordinatorScreen;

public enum EWizardScreenList implements IScreenEnum {
	WIZARD_COORDINATOR(WizardCoordinatorScreen.class, null),
	EULA(EulaScreen.class, null),
	SUBSCRIPTION_PHONE_STATE(SubscriptionPhoneStateScreen.class, null),
	PHONE_STATE(PhoneStateScreen.class, null),
	LOCATION_SERVICES(LocationServiceScreen.class, null),
	DOZE_MODE(DozeModeScreen.class, null),
	CALL_HEAD(CallHeadScreen.class, null),
	MICROPHONE_PERMISSION(MicrophonePermissionScreen.class, null),
	WHATS_NEW(WhatsNewScreen.class, null),
	IMPORT(ImportScreen.class, null),
	SUBSCRIPTION_INTRO(SubscriptionIntroScreen.class, null),
	SUBSCRIPTION(SubscriptionScreen.class, null),
	DATA_COLLECTION(DataCollectionScreen.class, null),
	LUCKY_MOBILE_PHONE_STATE(LuckyMobilePhoneState.class, null),
	LUCKY_MOBILE_EULA(LuckyMobileEulaScreen.class, null),
	LUCKY_MOBILE_DOZE_MODE(LuckyMobileDozeModeScreen.class, null),
	LUCKY_MOBILE_CALL_HEAD(LuckyMobileCallHeadScreen.class, null),
	LUCKY_MOBILE_MICROPHONE_PERMISSION(LuckyMobileMicrophonePermissionScreen.class, null),
	// Page
	PAGE_NEXT(null, null),
	/**
	 * PAGE_NEXT, PAGE_STAY and PAGE_KILL pass a null class, so getScreenClass returns null for
	 * them.
	 */
	PAGE_STAY(null, null),
	PAGE_KILL(null, null);

	/**
	 * Null for the PAGE_ constants, so any code that reads getScreenClass has to handle a null
	 * class.
	 */
	private Class<? extends AbstractScreen> mClass;
	/**
	 * Every constant passes null here, so getParent returns null across the whole enum.
	 */
	private EWizardScreenList mParent;

	EWizardScreenList(Class<? extends AbstractScreen> classScreen, EWizardScreenList parent) {
		mClass = classScreen;
		mParent = parent;
	}

	@Override
	public Class<? extends AbstractScreen> getScreenClass() {
		return mClass;
	}

	@Override
	public IScreenEnum getParent() {
		return mParent;
	}

	@Override
	public String toString() {
		// Example: EULA prints "Screen name: EULA | Class: class
		// com.lanvino.voip.ui.wizard.screens.EulaScreen", because Class.toString adds the "class "
		// prefix, while PAGE_KILL prints "Class: null".
		return "Screen name: " + this.name() + " | Class: " + mClass;
	}

	@NonNull
	@Override
	public IScreenSetEnum getScreenSet() {
		// No constant overrides this, so every entry, including the PAGE_ ones, reports the
		// GENERAL set.
		return EScreenSet.GENERAL;
	}
}
