/*
 * Decides, during a phone call, whether to hold the platform's proximity screen-off wake lock and
 * whether to listen to the accelerometer. Call events, the UseProximitySensor setting, the output
 * device, call-UI visibility and device tilt are each pushed into a BehaviorSubject. Two
 * combineLatest pipelines built in init merge them: one registers the accelerometer listener, the
 * other acquires or releases the lock. The accelerometer listener feeds the tilt subject back into
 * the lock pipeline. getInstance returns null until create runs, and destroyInstance tears down
 * listeners, subscriptions, lock and sensor.
 */
package com.lanvino.common.uiframework.helpers;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter;
import com.lanvino.common.controller.phone.callsapi.ICallsApi;
import com.lanvino.common.controller.phone.callsapi.ICallsApiListener;
import com.lanvino.common.controller.phone.callsapi.media.MediaInfoChanges;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Optional;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.EnumSet;
import java.util.Set;

public class ProximityManager {
   private static final String TAG = "ProximityManager";

   /**
    * Null until create runs; each create call replaces it with a new instance.
    */
   private static ProximityManager mInstance;

   public static ProximityManager getInstance() {
      return mInstance;
   }

   private ICallsApi mCallsApi;
   private ISettingsCtrlActions mSettings;
   private ProximityWeakLock mProximityWakeLock;
   private SensorManager mSensorManager;
   private Sensor mSensor;

   private Observable<Boolean> mCallUiActiveObservable;

   private final CompositeDisposable mDisposables = new CompositeDisposable();

   /**
    * Only reacts when the changed set includes UseProximitySensor, re-reading the stored value so
    * other setting changes cause no emission.
    */
   private ISettingsObserver mSettingsListener = new ISettingsObserver() {
      @Override public void onSettingsChanged(Set<ESetting> settings) {
         if (settings.contains(ESetting.UseProximitySensor)) {
            mSettingUseProximitySensorObservable.onNext(mSettings.getBool(ESetting.UseProximitySensor));
         }
      }
   };

   /**
    * Every subject starts with a default and replays its latest value, so the combineLatest
    * pipelines can emit before any call event arrives. The call state starts as missing, which
    * isCallActive treats as no active call.
    */
   private BehaviorSubject<Optional<CallInfo.ECallState>> mCallStateObservable = BehaviorSubject.createDefault(Optional.<CallInfo.ECallState>missing());
   private BehaviorSubject<Boolean> mIsVideoCallObservable = BehaviorSubject.createDefault(false);
   private BehaviorSubject<Boolean> mSettingUseProximitySensorObservable = BehaviorSubject.createDefault(false);
   private BehaviorSubject<Integer> mOutputDeviceObservable = BehaviorSubject.createDefault(0);
   private BehaviorSubject<Boolean> mIsDeviceHorizontalObservable = BehaviorSubject.createDefault(false);

   private ProximityManager(ICallsApi callsApi, ISettingsCtrlActions settings, Observable<Boolean> callUiActiveObservable) {
      mCallsApi = callsApi;
      mSettings = settings;
      mCallUiActiveObservable = callUiActiveObservable;
   }

   public static void create(Context context, ICallsApi callsApi, ISettingsCtrlActions settings) {
      mInstance = new ProximityManager(callsApi, settings, CallUiActive.INSTANCE.getObservable());
      mInstance.init(context);
   }

   public static void destroyInstance() {
      if (mInstance != null) {
         mInstance.destroy();
      }
   }

   /**
    * Order matters: the wake lock and sensor manager must exist before the subscribers are built,
    * since a combined emission can arrive during subscription and touch them. The setting is
    * seeded first so that emission uses the stored value, not the default false.
    */
   private void init(Context context) {
      mProximityWakeLock = new ProximityWeakLock(context);
      mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
      // The accelerometer is used here for tilt, not the proximity sensor itself.
      mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
      mCallsApi.addListener(mCallsApiListener);
      mSettingUseProximitySensorObservable.onNext(mSettings.getBool(ESetting.UseProximitySensor));
      mSettings.attachObserver(mSettingsListener, EnumSet.of(ESetting.UseProximitySensor));
      initSensorSubscriber();
      initWakeLockSubscriber();
   }

   /**
    * Detaching the settings observer is skipped when the controllers are already destroyed.
    * Pipelines are disposed before the lock and sensor are released, so no late emission
    * re-acquires or re-registers them.
    */
   private void destroy() {
      Log.d(TAG, "destroying");
      if (!Controllers.isDestroyed()) {
         mSettings.detachObserver(mSettingsListener);
      }
      mDisposables.dispose();
      if (mCallsApi != null) {
         mCallsApi.removeListener(mCallsApiListener);
      }
      if (mProximityWakeLock != null && mProximityWakeLock.isHeld()) {
         mProximityWakeLock.release();
      }
      if (mSensorManager != null) {
         mSensorManager.unregisterListener(mSensorEventListener);
      }
      Log.d(TAG, "destroyed");
   }

   /**
    * Each call lifecycle event recomputes call state and video flag from the most important call
    * and re-reads the output device, so the pipelines see the same snapshot whichever event fired.
    */
   private ICallsApiListener mCallsApiListener = new CallsApiAdapter() {
      @Override
      public void onActiveCallChanged(@NonNull CallInfo activeCall) {
         calcNextItemForCallStateObservable();
         calcNextValueForIsVideoCallObservable();
         mOutputDeviceObservable.onNext(mCallsApi.getOutputDevice());
      }

      @Override
      public void onCallUpdated(@NonNull CallInfo updatedCall) {
         calcNextItemForCallStateObservable();
         calcNextValueForIsVideoCallObservable();
         mOutputDeviceObservable.onNext(mCallsApi.getOutputDevice());
      }

      @Override
      public void onNewCall(@NonNull CallInfo newCall, boolean outgoing) {
         calcNextItemForCallStateObservable();
         calcNextValueForIsVideoCallObservable();
         mOutputDeviceObservable.onNext(mCallsApi.getOutputDevice());
      }

      @Override
      public void onCallEnded(@NonNull CallInfo endedCall, boolean hasNoMoreCsCalls) {
         calcNextItemForCallStateObservable();
         calcNextValueForIsVideoCallObservable();
         mOutputDeviceObservable.onNext(mCallsApi.getOutputDevice());
      }

      // Only changes that include media 2097152 update the output device, using the state reported
      // for that media.
      @Override
      public void onMediaInfoChanged(@NonNull MediaInfoChanges infoChanges) {
         if (infoChanges.hasMedia(2097152)) {
            mOutputDeviceObservable.onNext(infoChanges.getState(2097152));
         }
      }
   };

   /**
    * Emits missing when there is no call, which makes the call-active input of both pipelines
    * false.
    */
   private void calcNextItemForCallStateObservable() {
      CallInfo.ECallState next = null;
      final CallInfo callInfo = mCallsApi.getMostImportantCall();
      if (callInfo != null) {
         next = callInfo.getState();
      }
      mCallStateObservable.onNext(Optional.fromNullable(next));
   }

   /**
    * With no call nothing is emitted, so the previous video flag is kept.
    */
   private void calcNextValueForIsVideoCallObservable() {
      final CallInfo callInfo = mCallsApi.getMostImportantCall();
      if (callInfo != null) {
         mIsVideoCallObservable.onNext(callInfo.isSendingVideo());
      }
   }

   /**
    * The accelerometer is listened to only while the setting is on, a call is ACTIVE or OUTGOING,
    * and the call UI is not active; distinctUntilChanged stops repeated true values from
    * re-registering.
    */
   private void initSensorSubscriber() {
      Disposable subscribe = Observable.combineLatest(
            mSettingUseProximitySensorObservable,
            mCallStateObservable.map(callStateOptional -> isCallActive(callStateOptional)),
            mCallUiActiveObservable,
            (useProximitySensor, isCallActive, isCallUiActive) ->
                  useProximitySensor && isCallActive && !isCallUiActive
      ).distinctUntilChanged().subscribe(activateSensor -> {
         if (activateSensor) {
            Log.d(TAG, "Registering sensor listener");
            // Unregistering first means the listener is never registered twice.
            mSensorManager.unregisterListener(mSensorEventListener);
            mSensorManager.registerListener(mSensorEventListener, mSensor, SensorManager.SENSOR_DELAY_UI);
         } else {
            Log.d(TAG, "Unregistering sensor listener");
            mSensorManager.unregisterListener(mSensorEventListener);
         }
      }, e -> CrashInDebug.with(TAG, e));
      mDisposables.add(subscribe);
   }

   /**
    * Output devices 4 and 6 map to true (useSpeakerOrSuch); any other value maps to false. Inner
    * distinctUntilChanged calls drop repeated inputs, and the final one stops repeated decisions
    * from reaching the lock.
    */
   private void initWakeLockSubscriber() {
      Disposable subscribe = Observable.combineLatest(
            mOutputDeviceObservable
                  .doOnNext(outputDevice -> Log.d(TAG, "output device: " + outputDevice))
                  .map(outputDevice -> outputDevice == 4 || outputDevice == 6)
                  .distinctUntilChanged(),
            mSettingUseProximitySensorObservable
                  .doOnNext(useProximitySensor -> Log.d(TAG, "SettingUseProximitySensor is " + useProximitySensor)),
            mCallStateObservable
                  .doOnNext(callStateOptional -> Log.d(TAG, "call is in state: " + callStateOptional))
                  .map(callStateOptional -> isCallActive(callStateOptional))
                  .distinctUntilChanged(),
            mIsVideoCallObservable
                  .doOnNext(isVideoCall -> Log.d(TAG, "isSendingVideo: " + isVideoCall))
                  .distinctUntilChanged(),
            mCallUiActiveObservable
                  .doOnNext(isCallUiActive -> Log.d(TAG, "isCallUiActive: " + isCallUiActive))
                  .distinctUntilChanged(),
            mIsDeviceHorizontalObservable
                  .distinctUntilChanged()
                  .doOnNext(isDeviceHorizontal -> Log.d(TAG, "isDeviceHorizontal: " + isDeviceHorizontal)),

            (useSpeakerOrSuch, useProximitySensor, isCallActive, isVideoCall, isCallUiActive, isDeviceHorizontal) -> {
               Log.d(TAG, String.format("speakerOrSuch: %1$s, settingUseProximitySensor: %2$s, isCallActive: %3$s," +
                     " isSendingVideo: %4$s, isCallUiActive: %5$s, isDeviceHorizontal: %6$s",
                     useSpeakerOrSuch, useProximitySensor, isCallActive, isVideoCall, isCallUiActive, isDeviceHorizontal));

               boolean turnOffScreenOnProximity = shouldTurnOffScreenOnProximity(useSpeakerOrSuch, useProximitySensor,
                     isCallActive, isVideoCall, isCallUiActive, isDeviceHorizontal);

               Log.d(TAG, "activateProximityWakeLock: " + turnOffScreenOnProximity);
               return turnOffScreenOnProximity;
            })
            .distinctUntilChanged().subscribe(proximityActive -> {
               // Compared with the lock's real state: if the lock could not be created, isHeld
               // stays false, so each true decision calls acquire, which then does nothing.
               if (proximityActive != mProximityWakeLock.isHeld()) {
                  if (proximityActive) {
                     mProximityWakeLock.acquire();
                     Log.d(TAG, "mProximityWakeLock is acquired");
                  } else {
                     mProximityWakeLock.release();
                     Log.d(TAG, "mProximityWakeLock is released");
                  }
               } else {
                  Log.d(TAG, "proximityActive == mProximityWakeLock.isHeld() - no change needed");
               }
            }, e -> CrashInDebug.with(TAG, e));
      mDisposables.add(subscribe);
   }

   /**
    * Only ACTIVE and OUTGOING count; a missing state or any other state gives false.
    */
   private static boolean isCallActive(Optional<CallInfo.ECallState> callStateOptional) {
      return callStateOptional.getHasValue()
            && (callStateOptional.getValue() == CallInfo.ECallState.ACTIVE || callStateOptional.getValue() == CallInfo.ECallState.OUTGOING);
   }

   /**
    * Example: setting on, useSpeakerOrSuch false, call active, not video, call UI active, device
    * horizontal gives true. The same with call UI inactive gives false, because a horizontal
    * device then blocks it. A video call with the call UI active also gives false.
    */
   public static boolean shouldTurnOffScreenOnProximity(
         boolean useSpeakerOrSuch,
         boolean useProximitySensor,
         boolean isCallActive,
         boolean isVideoCall,
         boolean isCallUiActive,
         boolean isDeviceHorizontal) {
      return useProximitySensor
            && !useSpeakerOrSuch
            && isCallActive
            && ((!isVideoCall) || (!isCallUiActive))
            && (isCallUiActive || !isDeviceHorizontal);
   }

   private SensorEventListener mSensorEventListener = new SensorEventListener() {
      @Override public void onSensorChanged(SensorEvent event) {
         // Tilt is the angle between the gravity vector and the device z axis. Example: values 0,
         // 0, 9.81 give g 9.81, acos(1) 0 degrees, so true; values 0, 9.81, 0 give 90 degrees, so
         // false.
         double x = event.values[0];
         double y = event.values[1];
         double z = event.values[2];
         double g = Math.sqrt(x * x + y * y + z * z);
         double angle = Math.acos(z / g);
         angle = Math.toDegrees(angle);
         angle = Math.round(angle);

         // Below 40 degrees the device is reported as horizontal. Events arrive only while the
         // sensor pipeline keeps the listener registered, so otherwise the last value stays.
         boolean isDeviceStraight = angle < HORIZONTAL_DETECTION_MAX_TILT_ANGLE;
         mIsDeviceHorizontalObservable.onNext(isDeviceStraight);
      }

      @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {
      }

      // device counts as horizontal if the angle between gravity and the device's z axis is below this value (degrees)
      private static final int HORIZONTAL_DETECTION_MAX_TILT_ANGLE = 40;
   };

   /**
    * Wraps the proximity screen-off wake lock. When the lock level cannot be read or is
    * unsupported, mWakeLock stays null, acquire and release do nothing, and isHeld returns false.
    */
   private static class ProximityWeakLock {

      private static final String TAG = "ProximityWeakLock";
      private static final int RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY = 1;
      private PowerManager.WakeLock mWakeLock;
      private static Method mWakeLockReleaseIntMethod;

      ProximityWeakLock(Context context) {
         try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // The level is read by reflection; any exception from here on is logged and leaves
            // mWakeLock null.
            int lockLevel = (Integer) PowerManager.class.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").get(null);

            Log.d(TAG, "Use 4.2 detection way for proximity sensor detection");

            // Check if the proximity wake lock level is supported
            Class<?> pmClass = pm.getClass();
            Method isWakeLockLevelSupported = pmClass.getDeclaredMethod("isWakeLockLevelSupported", int.class);
            if (((Boolean) isWakeLockLevelSupported.invoke(pm, lockLevel))) {
               // Not reference counted, so one release undoes any number of acquires.
               mWakeLock = pm.newWakeLock(lockLevel, this.getClass().getName());
               mWakeLock.setReferenceCounted(false);
               Log.i(TAG, "Proximity wakelock supported and created");
            } else {
               // Wake lock hasn't been created
               Log.i(TAG, "Proximity wakelock unsupported on this device!");
            }
         } catch (Exception e) {
            Log.e(TAG, "Failed to create proximity lock" + e);
         }
         // The release(int) lookup is cached in a static field, so it runs only until one lookup
         // succeeds and is shared by all instances.
         if (mWakeLockReleaseIntMethod == null) {
            try {
               mWakeLockReleaseIntMethod = PowerManager.WakeLock.class.getDeclaredMethod("release", new Class[]{Integer.TYPE});
            } catch (NoSuchMethodException e) {
               Log.i(TAG, "Wakelock release(int) method not available on this device!");
            }
         }
      }

      /**
       * Only acquires when the lock exists and is not already held.
       */
      public void acquire() {
         if (mWakeLock != null && !mWakeLock.isHeld()) {
            mWakeLock.acquire();
         }
      }

      /**
       * Tries release(int) with flag 1 first; if that method is absent or its invocation throws,
       * the plain release() is used instead.
       */
      public void release() {
         if (mWakeLock != null && mWakeLock.isHeld()) {
            boolean released = false;
            if (mWakeLockReleaseIntMethod != null) {
               try {
                  mWakeLockReleaseIntMethod.invoke(mWakeLock, new Object[]{RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY});
                  released = true;
                  Log.d(TAG, "Wakelock released using new release(int) method");
               } catch (IllegalAccessException e) {
                  Log.d(TAG, "Failed to invoke release(int) method: " + e);
               } catch (InvocationTargetException e) {
                  Log.d(TAG, "Failed to invoke release(int) method: " + e);
               }
            }
            if (!released) {
               mWakeLock.release();
               Log.d(TAG, "Wakelock released using default release() method");
            }
         }
      }

      /**
       * False whenever the lock was never created.
       */
      public boolean isHeld() {
         return mWakeLock != null && mWakeLock.isHeld();
      }
   }
}
