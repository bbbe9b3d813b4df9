/*
 * Builds, starts, readies and tears down a fixed set of sub-controllers, and acts as the single
 * IController through which each one reaches the others. The constructor creates every class in
 * CONTROLLERS by reflection and then starts them in the same order; create() then marks the main
 * controller ready. onStackManagerInitialized passes the SIP stack manager to each sub-controller
 * and then readies them. shutDown detaches and destroys them in reverse order. Each phase reports
 * progress through ComponentLifecycle, and foreground/background changes are forwarded to every
 * sub-controller while the main controller is started.
 */
package com.lanvino.common.controller;

import android.content.Context;
import android.media.AudioManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.KeyEvent;

import com.lanvino.common.analytics.Analytics;
import com.lanvino.common.analytics.BIAnalytics;
import com.lanvino.common.controller.accounts.AccountsCtrl;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.analytics.generic.GenericAnalyticsController;
import com.lanvino.common.controller.billing.BillingCtrl;
import com.lanvino.common.controller.billing.IBillingCtrlActions;
import com.lanvino.common.controller.billing.IBillingCtrlObserver;
import com.lanvino.common.controller.bw.BWServiceMgtController;
import com.lanvino.common.controller.bw.IBWServiceMgtCtrlActions;
import com.lanvino.common.controller.bw.IBWServiceMgtCtrlObserver;
import com.lanvino.common.controller.calllog.CallLogController;
import com.lanvino.common.controller.calllog.ICallLogCtrlEvents;
import com.lanvino.common.controller.calllog.ICallLogCtrlObserver;
import com.lanvino.common.controller.collaboration.CollaborationController;
import com.lanvino.common.controller.collaboration.ICollaborationActions;
import com.lanvino.common.controller.collaboration.ICollaborationObserver;
import com.lanvino.common.controller.contacts.buddy.BuddyController;
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlObserver;
import com.lanvino.common.controller.gooddynamics.GoodController;
import com.lanvino.common.controller.gooddynamics.IGoodController;
import com.lanvino.common.controller.gooddynamics.IGoodControllerObserver;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.IImCtrlObserver;
import com.lanvino.common.controller.im.ImController;
import com.lanvino.common.controller.license.ILicenseCtrlActions;
import com.lanvino.common.controller.license.ILicenseCtrlObserver;
import com.lanvino.common.controller.license.LicenseController;
import com.lanvino.common.controller.migrate.IMigrateCtrlActions;
import com.lanvino.common.controller.migrate.IMigrateCtrlObserver;
import com.lanvino.common.controller.migrate.MigrateCtrl;
import com.lanvino.common.controller.onboarding.IOnboardingActions;
import com.lanvino.common.controller.onboarding.IOnboardingObserver;
import com.lanvino.common.controller.onboarding.OnboardingCtrl;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.phone.PhoneControllerProxy;
import com.lanvino.common.controller.power.IPowerCtrlActions;
import com.lanvino.common.controller.power.IPowerCtrlObserver;
import com.lanvino.common.controller.power.PowerCtrl;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.presence.PresenceController;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningCtrl;
import com.lanvino.common.controller.remotedebug.RemoteDebugController;
import com.lanvino.common.controller.remotesync.IRemoteSyncCtrlActions;
import com.lanvino.common.controller.remotesync.IRemoteSyncCtrlObserver;
import com.lanvino.common.controller.remotesync.RemoteSyncController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsCtrlObserver;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.ssm.ISsmController;
import com.lanvino.common.controller.ssm.ISsmControllerObserver;
import com.lanvino.common.controller.ssm.SsmController;
import com.lanvino.common.controller.video.IVideoCtrlEvents;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.controller.video.VideoController;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable;
import com.lanvino.common.modules.android.BackgroundOrForegroundState;
import com.lanvino.common.modules.framework.ComponentLifecycle;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Preconditions;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Controller extends RCtrlBase<IControllerObserver, IController> implements IController {

    private static final String TAG = "Main_Controller";

    /**
     * Order matters: construction, onStartCtrl and onReadyCtrl follow this order, while detach,
     * destroy, foreground and background notifications walk it in reverse. Each class needs a
     * public constructor taking a Context, or the constructor throws NoSuchMethodException.
     * Listing a class twice would create two instances: both would stay in mActiveControllers, and
     * the getter would return the later one.
     */
    static private Class<? extends RCtrlBase>[] CONTROLLERS = new Class[]{
            SettingsCtrl.class,
            AccountsCtrl.class,
            BillingCtrl.class,
            VideoController.class,
            PhoneControllerProxy.class,
            ProvisioningCtrl.class,
            LicenseController.class,
            PresenceController.class,
            BuddyController.class,
            ImController.class,
            BWServiceMgtController.class,
            CallLogController.class,
            RemoteSyncController.class,
            GoodController.class,
            CollaborationController.class,
            MigrateCtrl.class,
            SsmController.class,
            OnboardingCtrl.class,
            PowerCtrl.class};

    private static int getControllersTotal() {
        return CONTROLLERS.length;
    }

    /**
     * The constructor reports progress against this total. With the 19 classes in CONTROLLERS it
     * is 19 * 2 + 2 = 40: steps 1 to 19 for construction, one step after construction, 21 to 39
     * for starts, and 40 at the end.
     */
    private static int getCreateSteps() {
        // Each controller has onCreate() and onStart() counted
        final int mainControllerSteps = 2;
        return getControllersTotal() * 2 + mainControllerSteps;
    }

    private final Context mContext;

    /**
     * Holds the sub-controllers in CONTROLLERS order, which is the order every lifecycle loop
     * relies on.
     */
    private final List<RCtrlBase> mActiveControllers = new ArrayList<>();
    /**
     * Keyed by the class listed in CONTROLLERS rather than by the instance's runtime class, so the
     * typed getters look up the same class literals.
     */
    private final Map<Class<? extends RCtrlBase>, RCtrlBase> mInstanceMap = new HashMap<>();

    /**
     * Created in onStartCtrl and disposed in onDestroyCtrl.
     */
    private Disposable mBackgroundOrForegroundObservableDisposable;

    public Controller(@NonNull Context context) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
        super(context);
        // Publishes the first lifecycle state for component value 8; state 3 is published at the
        // end of this constructor.
        ComponentLifecycle.INSTANCE.publishComponentState(8, 1);

        Log.d(TAG, "Controller Constructor");
        Analytics.send("controller_state_changed", "state", "creating");

        if (ClientConfig.get().isDebugMode()) {
            Log.d(TAG, Utils.getFormattedStackTraceString(new Exception("Controller create source")));
        }

        mContext = context;

        // Throws NoSuchMethodException if RCtrlBase has no public Context constructor; the
        // returned constructor is not kept.
        RCtrlBase.class.getConstructor(Context.class);

        for (Class<? extends RCtrlBase> controllerClass : CONTROLLERS) {
            long startTime = System.currentTimeMillis();
            // Reflective creation can throw any of the four checked exceptions declared by this
            // constructor, and create() wraps them.
            RCtrlBase controller = controllerClass.getConstructor(Context.class).newInstance(context);
            Log.d(TAG, "Controller constructor " + controller.getClass().getSimpleName() + " took " + (System.currentTimeMillis() - startTime) + "ms");
            mInstanceMap.put(controllerClass, controller);

            mActiveControllers.add(controller);
            // Reports a progress value equal to the list size, so after the first controller it is
            // 1 of 40, and after the last it is 19 of 40.
            publishControllerCreateStep();
        }
        // Fails fast if the list size differs from CONTROLLERS.length.
        Preconditions.checkState(mActiveControllers.size() == getControllersTotal(), "Mismatched step count");

        // Initialize controllers.
        int stepsDoneCount = mActiveControllers.size() + 1;
        // All controllers are constructed and in mInstanceMap before any onStartCtrl runs, so a
        // controller starting up can already reach any other one through the getters on the
        // IController it receives. The value published here is 19 + 1 = 20.
        ComponentLifecycle.INSTANCE.publishComponentStep(8, 2, stepsDoneCount, getCreateSteps());

        for (int i = 0; i < mActiveControllers.size(); i++) {
            long startTime = System.currentTimeMillis();

            RCtrlBase controller = mActiveControllers.get(i);
            // Each sub-controller receives this main controller as its IController.
            controller.onStartCtrl(this);
            Log.d(TAG, "Controller#onStart() " + controller.getClass().getSimpleName() + " took " + (System.currentTimeMillis() - startTime) + "ms");
            // For index i this publishes 1 + 19 + (i + 1), which is 21 for the first controller
            // and 39 for the last.
            publishControllerStartStep(i);
        }

        long startTime = System.currentTimeMillis();
        // The main controller starts last, so foreground and background notifications can only
        // reach sub-controllers that have already started.
        onStartCtrl(this);

        // Destroy on shutdown
        Controllers.create(this);
        Observables.create(this);

        // Clean up temporary recorded call files if call recording is enabled
        if (getPhoneCtrl().getEvents().callRecordingEnabled()) {
            // This check runs after every sub-controller has started, because it reads the phone
            // controller through getPhoneCtrl.
            RecordingUtils.deleteTempFiles(context);
        }

        Log.i(TAG, "Controller's \"FinalInitializationStep\" took " + (System.currentTimeMillis() - startTime) + "ms");
        Analytics.send("controller_state_changed", "state", "created");

        final int mainControllerSteps = 2;
        // Recomputes the final count from the list size, which is 19 * 2 + 2 = 40, and checks it
        // against getCreateSteps before publishing completion.
        stepsDoneCount = mActiveControllers.size() * 2 + mainControllerSteps;
        Preconditions.checkState(stepsDoneCount == getCreateSteps(), "Mismatched step count");
        ComponentLifecycle.INSTANCE.publishComponentStep(8, 2, stepsDoneCount, getCreateSteps());

        // Generic analytics and remote debug are set up only after every controller has started,
        // and before the final state 3 is published.
        GenericAnalyticsController.initialize(mContext, this);
        RemoteDebugController.createInstance(mContext, this);
        ComponentLifecycle.INSTANCE.publishComponentState(8, 3);
        Log.d(TAG, "Controller Constructed");
    }

    /**
     * Turns the reflective checked exceptions into an unchecked RuntimeException. onReadyCtrl is
     * called here only for the main controller, after construction finishes. Sub-controllers are
     * readied later by onControllersReady.
     */
    public static Controller create(@NonNull final Context cntx) {
        Controller ctrl;

        try {
            ctrl = new Controller(cntx);
        } catch (NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }

        ctrl.onReadyCtrl();

        return ctrl;
    }

    @Override
    public void onStackManagerInitialized(@NonNull SipStackManager manager) {
        super.onStackManagerInitialized(manager);
        Log.d(TAG, "onStackManagerInitialized() [start]");

        // Runs only after the base class has handled the manager, so getStackManager already
        // reflects it when the sub-controllers are notified.
        onControllersReady(manager);

        Log.d(TAG, "onStackManagerInitialized() [end]");
    }

    @Override
    public SipStackManager getSipStackManager() {
        return getStackManager();
    }

    @Override
    public void onStartCtrl(final IController ctrl) {
        super.onStartCtrl(ctrl);

        // Subscribes once per start. State changes are handled on the Android main thread, and
        // Background calls notifyAppInBackground while any other state calls
        // notifyAppInForeground.
        mBackgroundOrForegroundObservableDisposable = BackgroundOrForegroundObservable.INSTANCE.getObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(state -> {
                    if (state == BackgroundOrForegroundState.Background) {
                        notifyAppInBackground();
                    } else {
                        notifyAppInForeground();
                    }
                }, error -> {
                    // An error from the state stream is rethrown as a RuntimeException instead of
                    // being ignored.
                    throw new RuntimeException(error);
                });
    }

    @Override
    public void onDestroyCtrl() {
        super.onDestroyCtrl();
        // Disposes the state subscription after the base destroy logic, so no later foreground or
        // background callback reaches destroyed controllers.
        dispose(mBackgroundOrForegroundObservableDisposable);
    }

    /**
     * Works in two full passes. Every controller gets the stack manager before any controller gets
     * onReadyCtrl, so a controller becoming ready can rely on all others having seen the manager.
     * With a null manager the first pass only measures time, and the controllers are still
     * readied.
     */
    private void onControllersReady(final @Nullable SipStackManager manager) {

        ComponentLifecycle.INSTANCE.publishComponentState(8388616, 1);

        for (int i = 0; i < mActiveControllers.size(); i++) {
            RCtrlBase ctrl = mActiveControllers.get(i);

            long startTime = System.currentTimeMillis();
            if (manager != null) {
                ctrl.onStackManagerInitialized(manager);
                Log.d(TAG, "Controller#onSdkInitialized() for " + ctrl.getClass().getSimpleName() + " took " + (System.currentTimeMillis() - startTime) + "ms");
            }
        }

        for (int i = 0; i < mActiveControllers.size(); i++) {
            RCtrlBase ctrl = mActiveControllers.get(i);

            long startTime = System.currentTimeMillis();
            ctrl.onReadyCtrl();
            Log.d(TAG, "Controller#onReady() for " + ctrl.getClass().getSimpleName() + " took " + (System.currentTimeMillis() - startTime) + "ms");
            // Reports index + 1 out of 19 + 1 = 20, so the last controller reports 19 of 20.
            publishControllerReadyStep(i);
        }

        // Call heads start only after every controller has been readied.
        BriaGraph.INSTANCE.getCallHeads().start();

        // The final ready step is 19 + 1 = 20 of 20, which completes the count started by
        // publishControllerReadyStep.
        int stepsDoneCount = mActiveControllers.size() + 1;
        Preconditions.checkState(stepsDoneCount == (getControllersTotal() + 1), "Mismatched step count");
        ComponentLifecycle.INSTANCE.publishComponentStep(8388616, 2,
                stepsDoneCount, getControllersTotal() + 1);

        ComponentLifecycle.INSTANCE.publishComponentState(8388616, 3);
    }

    /**
     * Called after each add, so the list size at that moment is the step number.
     */
    private void publishControllerCreateStep() {
        ComponentLifecycle.INSTANCE.publishComponentStep(8, 2, mActiveControllers.size(), getCreateSteps());
    }

    /**
     * Offsets past the 19 construction steps and the one post-construction step.
     */
    private void publishControllerStartStep(int index) {
        ComponentLifecycle.INSTANCE.publishComponentStep(8, 2, 1 + mActiveControllers.size() + (index + 1), getCreateSteps());
    }

    private void publishControllerReadyStep(int index) {
        ComponentLifecycle.INSTANCE.publishComponentStep(8388616, 2, index + 1, getControllersTotal() + 1);
    }

    /**
     * Used only by shutDown, with its own total of 21 steps.
     */
    private void publishControllerDestroyStep(int stepsDone, final int totalSteps) {
        ComponentLifecycle.INSTANCE.publishComponentStep(8, 5, stepsDone, totalSteps);
    }

    @Override
    public void switchStorage(boolean isDraining) {
        // Forwards the flag to each sub-controller in creation order.
        for (RCtrlBase c : mActiveControllers) {
            c.switchStorage(isDraining);
        }
    }

    @Override
    public void shutDown() {
        Log.d(TAG, "shutdown()");
        Analytics.send("controller_state_changed", "state", "destroying");

        // Re-entry guard. shutDown itself publishes state 4 and then 6, so any call after the
        // first one starts sees 4 or more and returns early, logging a stack trace.
        int state = ComponentLifecycle.INSTANCE.getLastState(8);
        if (state >= 4) {
            Log.w(TAG, "Not proceeding with 'shutDown'. Component state is " + ComponentLifecycle.stateName(state), new Exception());
            return;
        }

        ComponentLifecycle.INSTANCE.publishComponentState(8, 4);

        final int MainController = 1;
        // With 19 controllers the total is 19 + 1 + 1 = 21. Step 1 follows the detach pass, steps
        // 2 to 20 follow each controller's destroy, and step 21 follows the main controller's own
        // cleanup.
        final int totalSteps = getControllersTotal() + MainController + MainController; // MainController is added twice
        int stepsDone = 1;

        // Every controller is detached before any is destroyed, newest first, so no controller is
        // destroyed while another one is still attached.
        for (int i = mActiveControllers.size() - 1; i >= 0; i--) {
            mActiveControllers.get(i).onDetach();
        }

        publishControllerDestroyStep(stepsDone, totalSteps);

        stepsDone++;

        // Destruction runs in reverse creation order, so controllers created later, which may
        // depend on earlier ones, go first.
        for (int i = mActiveControllers.size() - 1; i >= 0; i--) {
            mActiveControllers.get(i).onDestroyCtrl();
            publishControllerDestroyStep(stepsDone, totalSteps);
            stepsDone++;
        }

        // The main controller is destroyed after all sub-controllers, which also disposes the
        // foreground/background subscription.
        onDestroyCtrl();

        // Static teardown runs in the reverse order of the create calls in the constructor.
        Observables.destroy();
        Controllers.destroy();

        publishControllerDestroyStep(stepsDone, totalSteps);
        ComponentLifecycle.INSTANCE.publishComponentState(8, 6);
        Analytics.send("controller_state_changed", "state", "destroyed");
    }

    /**
     * Notifies the controllers in reverse creation order, then reports app_open and app state 0.
     */
    private void notifyAppInForeground() {

        for (int i = mActiveControllers.size() - 1; i >= 0; i--) {
            mActiveControllers.get(i).onAppInForeground();
        }
        Analytics.send("app_open");
        BIAnalytics.get().reportAppState(0);
    }

    /**
     * Mirrors notifyAppInForeground: the same reverse order, then app_close and app state 1.
     */
    private void notifyAppInBackground() {

        for (int i = mActiveControllers.size() - 1; i >= 0; i--) {
            mActiveControllers.get(i).onAppInBackground();
        }
        Analytics.send("app_close");
        BIAnalytics.get().reportAppState(1);
    }

    @Override
    public IRealCtrlBase<ISettingsCtrlObserver, ISettingsCtrlActions> getSettingsCtrl() {
        // Each typed getter performs an unchecked cast of the map entry. Every getter's class
        // appears in CONTROLLERS, so after construction none of them returns null. Before the
        // constructor has put a class into the map, its getter returns null.
        return (IRealCtrlBase<ISettingsCtrlObserver, ISettingsCtrlActions>) mInstanceMap.get(SettingsCtrl.class);
    }

    @Override
    public IRealCtrlBase<ILicenseCtrlObserver, ILicenseCtrlActions> getLicenseCtrl() {
        return (IRealCtrlBase<ILicenseCtrlObserver, ILicenseCtrlActions>) mInstanceMap.get(LicenseController.class);
    }

    @Override
    public IRealCtrlBase<IAccountsCtrlObserver, IAccountsCtrlActions> getAccountsCtrl() {
        return (IRealCtrlBase<IAccountsCtrlObserver, IAccountsCtrlActions>) mInstanceMap.get(AccountsCtrl.class);
    }

    @Override
    public IRealCtrlBase<IProvisioningCtrlObserver, IProvisioningCtrlActions> getProvisioningCtrl() {
        return (IRealCtrlBase<IProvisioningCtrlObserver, IProvisioningCtrlActions>) mInstanceMap.get(ProvisioningCtrl.class);
    }

    @Override
    public IRealCtrlBase<IBillingCtrlObserver, IBillingCtrlActions> getBillingCtrl() {
        return (IRealCtrlBase<IBillingCtrlObserver, IBillingCtrlActions>) mInstanceMap.get(BillingCtrl.class);
    }

    @Override
    public IRealCtrlBase<IImCtrlObserver, IImCtrlEvents> getImCtrl() {
        return (IRealCtrlBase<IImCtrlObserver, IImCtrlEvents>) mInstanceMap.get(ImController.class);
    }

    @Override
    public IRealCtrlBase<IBuddyCtrlObserver, IBuddyCtrlEvents> getBuddyCtrl() {
        return (IRealCtrlBase<IBuddyCtrlObserver, IBuddyCtrlEvents>) mInstanceMap.get(BuddyController.class);
    }

    @Override
    public IRealCtrlBase<IBWServiceMgtCtrlObserver, IBWServiceMgtCtrlActions> getBWServiceMgtCtrl() {
        return (IRealCtrlBase<IBWServiceMgtCtrlObserver, IBWServiceMgtCtrlActions>) mInstanceMap.get(BWServiceMgtController.class);
    }

    @Override
    public IRealCtrlBase<ICallLogCtrlObserver, ICallLogCtrlEvents> getCallLogCtrl() {
        return (IRealCtrlBase<ICallLogCtrlObserver, ICallLogCtrlEvents>) mInstanceMap.get(CallLogController.class);
    }

    @Override
    public IRealCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> getPhoneCtrl() {
        return (IRealCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents>) mInstanceMap.get(PhoneControllerProxy.class);
    }

    @Override
    public IRealCtrlBase<IPresenceCtrlObserver, IPresenceCtrlEvents> getPresenceCtrl() {
        return (IRealCtrlBase<IPresenceCtrlObserver, IPresenceCtrlEvents>) mInstanceMap.get(PresenceController.class);
    }

    @Override
    public IRealCtrlBase<IVideoCtrlObserver, IVideoCtrlEvents> getVideoCtrl() {
        return (IRealCtrlBase<IVideoCtrlObserver, IVideoCtrlEvents>) mInstanceMap.get(VideoController.class);
    }

    @Override
    public IRealCtrlBase<IRemoteSyncCtrlObserver, IRemoteSyncCtrlActions> getRemoteSyncCtrl() {
        return (IRealCtrlBase<IRemoteSyncCtrlObserver, IRemoteSyncCtrlActions>) mInstanceMap.get(RemoteSyncController.class);
    }

    @Override
    public IRealCtrlBase<IGoodControllerObserver, IGoodController> getGoodController() {
        return (IRealCtrlBase<IGoodControllerObserver, IGoodController>) mInstanceMap.get(GoodController.class);
    }

    @Override
    public IRealCtrlBase<ICollaborationObserver, ICollaborationActions> getCollaborationCtrl() {
        return (IRealCtrlBase<ICollaborationObserver, ICollaborationActions>) mInstanceMap.get(CollaborationController.class);
    }

    @Override
    public IRealCtrlBase<IMigrateCtrlObserver, IMigrateCtrlActions> getMigrateCtrl() {
        return (IRealCtrlBase<IMigrateCtrlObserver, IMigrateCtrlActions>) mInstanceMap.get(MigrateCtrl.class);
    }

    @Override
    public IRealCtrlBase<ISsmControllerObserver, ISsmController> getSsmController() {
        return (IRealCtrlBase<ISsmControllerObserver, ISsmController>) mInstanceMap.get(SsmController.class);
    }

    @Override
    public IRealCtrlBase<IOnboardingObserver, IOnboardingActions> getOnboardingController() {
        return (IRealCtrlBase<IOnboardingObserver, IOnboardingActions>) mInstanceMap.get(OnboardingCtrl.class);
    }

    @Override
    public IRealCtrlBase<IPowerCtrlObserver, IPowerCtrlActions> getPowerCtrl() {
        return (IRealCtrlBase<IPowerCtrlObserver, IPowerCtrlActions>) mInstanceMap.get(PowerCtrl.class);
    }

    @Override
    public void playDTMF(int keyCode, int volume) {
        // Plays the tone only when all three checks pass: an AudioManager is available, the
        // PlayKeypadTone setting is on, and the ringer is in normal mode. Silent or vibrate mode
        // suppresses the tone. keyCode is passed to playDtmf unchanged, and volume is not read.
        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Play keyboard tone if not silent
        if (am != null
                && getSettingsCtrl().getEvents().getBool(ESetting.PlayKeypadTone)
                && am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            getPhoneCtrl().getEvents().playDtmf(keyCode);
        }

    }

    @Override
    public int getDtmfCode(int keyCode) {
        // Maps Android key codes to DTMF codes. Digits map to themselves, so KEYCODE_7 gives 7,
        // star gives 10 and pound gives 11. Any other key code falls through to 24.
        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
                return 0;

            case KeyEvent.KEYCODE_1:
                return 1;

            case KeyEvent.KEYCODE_2:
                return 2;

            case KeyEvent.KEYCODE_3:
                return 3;

            case KeyEvent.KEYCODE_4:
                return 4;

            case KeyEvent.KEYCODE_5:
                return 5;

            case KeyEvent.KEYCODE_6:
                return 6;

            case KeyEvent.KEYCODE_7:
                return 7;

            case KeyEvent.KEYCODE_8:
                return 8;

            case KeyEvent.KEYCODE_9:
                return 9;

            case KeyEvent.KEYCODE_STAR: // "*"
                return 10;

            case KeyEvent.KEYCODE_POUND: // "#"
                return 11;
        }
        return 24;
    }

    @Override
    public IController getEvents() {
        // The main controller serves as its own actions interface, so callers of getEvents reach
        // these same methods.
        return this;
    }
}
