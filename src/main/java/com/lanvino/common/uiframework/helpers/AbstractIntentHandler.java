/*
 * Base for objects that handle an Intent on behalf of an activity. It keeps the activity, screen
 * manager and optional coordinator only through weak references, so holding a handler does not
 * keep them alive; subclasses implement handle and read them back through the getters.
 */
package com.lanvino.common.uiframework.helpers;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.uiframework.screens.ICoordinator;
import com.lanvino.common.uiframework.screens.ScreenManager;

import java.lang.ref.WeakReference;

public abstract class AbstractIntentHandler {

   private WeakReference<Activity> mActivity;
   private WeakReference<ScreenManager> mManager;
   private WeakReference<ICoordinator> mCoordinator;

   /**
    * Any reflective call to this constructor fails at once, leaving the three-argument constructor
    * as the only working way to build a handler.
    */
   @Deprecated
   private AbstractIntentHandler() {
      throw new RuntimeException("Cannot create " + getClass().getSimpleName() + " using the default constructor.");
   }

   /**
    * The coordinator may be null; its reference then simply yields null from getCoordinator.
    */
   public AbstractIntentHandler(@NonNull Activity activity, @NonNull ScreenManager manager, @Nullable ICoordinator coordinator) {
      mActivity = new WeakReference<>(activity);
      mManager = new WeakReference<>(manager);
      mCoordinator = new WeakReference<>(coordinator);
   }

   /**
    * Each getter returns whatever the weak reference still holds, so it can be null once the
    * referent is collected, despite the annotation.
    */
   @NonNull
   public Activity getActivity() {
      return mActivity.get();
   }

   @NonNull
   public ScreenManager getManager() {
      return mManager.get();
   }

   @Nullable
   public ICoordinator getCoordinator() {
      return mCoordinator.get();
   }

   /**
    * Callers must use the returned flag, which reports whether this handler dealt with the intent.
    */
   @CheckResult
   public abstract boolean handle(@NonNull Intent intent);
}
