/*
 * Coordinates the wizard by turning the numeric page codes returned by WizardManager into the
 * ordered EWizardScreenList screens to show. It also listens for coordinated events while
 * subscribed. The codes read in onCreate are kept as the initial list, and getWizardList returns
 * either that snapshot or a fresh read. A subscription state change that leaves licensing enabled
 * but unlicensed fires RESTART_ACTIVITY.
 */
package com.lanvino.voip.ui.wizard.presenters;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;

import com.lanvino.common.BriaApplication;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventListener;
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uireusable.wizard.WizardManager;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList;

import java.util.LinkedList;
import java.util.List;

public class WizardCoordinatorPresenter extends AbstractPresenter {
    private static final String TAG = "WizardCoordinatorPresenter";

    public enum Events implements IPresenterEventTypeEnum {
        CLOSE_ACTIVITY,
        RESTART_ACTIVITY
    }

    ;

    /**
     * Snapshot taken in onCreate and null before it, so getWizardList(true) depends on onCreate
     * having run.
     */
    private List<Integer> mInitListVisibilities;

    @Override
    @MainThread
    public void onCreate() {
        super.onCreate();
        mInitListVisibilities = WizardManager.get(getContext(), mControllers.settings);
    }

    @Override
    @MainThread
    protected void onSubscribe() {
        super.onSubscribe();
        // The listener is set on subscribe and removed on unsubscribe, so coordinated events reach
        // this presenter only while it is subscribed.
        BriaGraph.INSTANCE.getCoordinatedEventAggregatorListenerSide().setCoordinatedEventListener(mCoordinatedEventListener);
    }

    @Override
    @MainThread
    protected void onUnsubscribe() {
        super.onUnsubscribe();
        BriaGraph.INSTANCE.getCoordinatedEventAggregatorListenerSide().removeCoordinatedEventListener(mCoordinatedEventListener);
    }

    public EWizardScreenList[] getWizardList(boolean initList) {
        // Keeps the stored order, so codes [1, 11, 5] give EULA, PHONE_STATE, WHATS_NEW.
        List<Integer> list = initList ? mInitListVisibilities : WizardManager.get(getContext(), mControllers.settings);
        List<EWizardScreenList> wizardScreens = new LinkedList<>();
        for (int wizardLetter : list) {
            // A code outside 1 to 12 maps to null and lands in the array as a null element.
            wizardScreens.add(findPageEnum(wizardLetter));
        }
        return wizardScreens.toArray(new EWizardScreenList[wizardScreens.size()]);
    }

    private EWizardScreenList findPageEnum(int enumLetter) {
        // Only codes 1 to 12 have cases, so this method never returns the LUCKY_MOBILE_,
        // WIZARD_COORDINATOR or PAGE_ constants.
        switch (enumLetter) {
            case 1:
                return EWizardScreenList.EULA;
            case 2:
                return EWizardScreenList.SUBSCRIPTION_PHONE_STATE;
            case 3:
                return EWizardScreenList.DOZE_MODE;
            case 4:
                return EWizardScreenList.CALL_HEAD;
            case 5:
                return EWizardScreenList.WHATS_NEW;
            case 6:
                return EWizardScreenList.IMPORT;
            case 7:
                return EWizardScreenList.SUBSCRIPTION_INTRO;
            case 8:
                return EWizardScreenList.SUBSCRIPTION;
            case 9:
                return EWizardScreenList.LOCATION_SERVICES;
            case 10:
                return EWizardScreenList.DATA_COLLECTION;
            case 11:
                return EWizardScreenList.PHONE_STATE;
            case 12:
                return EWizardScreenList.MICROPHONE_PERMISSION;
            default:
                return null;
        }

    }

    public void killApplication() {
        // The die call is deferred through post instead of running inline.
        post(() -> ((BriaApplication) getContext().getApplicationContext()).die());
    }

    private CoordinatedEventListener mCoordinatedEventListener = new CoordinatedEventListener() {
        @Override
        public void onCoordinatedEvent(CoordinatedEventType type, @Nullable Bundle data) {
            Log.d(TAG, "Received event " + type + ". Data: " + data);
            switch (type) {
                case COORDINATED_SUBSCRIPTION_STATE_CHANGED:
                    // Only a change that leaves subscription licensing on without a license
                    // restarts the activity; every other event type is just logged.
                    if (mControllers.billing.isSubscriptionLicensingEnabled() && !mControllers.license.isLicensed()) {
                        firePresenterEvent(Events.RESTART_ACTIVITY);
                    }
                    break;
            }
        }
    };

    public void storeWhatsNewComplete() {
        WizardManager.setWhatsNewComplete(getContext(), Controllers.get().settings);
    }
}
