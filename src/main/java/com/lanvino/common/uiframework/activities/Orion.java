/*
 * Starts activities named by an IActivityEnum descriptor and chooses the launching context by
 * checking the caller's screen manager state. When the current activity's state is neither NONE
 * nor DESTROYED, the intent is started from that activity, which may then be finished. Otherwise
 * the stored Application starts it with a flag set on the intent. getRevealActivityBundle
 * separately builds ActivityOptions for an opening animation that callers can pass along when
 * starting an activity.
 */
package com.lanvino.common.uiframework.activities;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.lanvino.common.R;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.screens.ScreenManager;
import com.lanvino.common.util.Log;

public final class Orion {
    private static final String TAG = "Orion";
    private final Application mApplication;

    public Orion(Application application) {
        Log.i("Orion", "Created Orion");
        mApplication = application;
    }

    /**
     * Returns the instance held by BriaGraph rather than creating one here.
     */
    public static Orion get() {
        return BriaGraph.INSTANCE.getOrion();
    }

    /**
     * Same as the four-argument overload with no extras.
     */
    public void showActivity(AbstractActivity currentActivity, @NonNull IActivityEnum desired, boolean finishCurrent) {
        showActivity(currentActivity, desired, null, finishCurrent);
    }

    public void showActivity(AbstractActivity currentActivity, @NonNull IActivityEnum desired, @Nullable Bundle extras, boolean finishCurrent) {
        Log.d("Orion", "Starting activity: " + desired + ", current activity: " + currentActivity);
        ScreenManager mm = currentActivity == null ? null : currentActivity.getNewScreenManager();
        // currentActivity is dereferenced only when it is non-null. A null activity or one in
        // state NONE or DESTROYED sends the request down the Application path.
        boolean hasLiveInstance = currentActivity != null && mm.getActivityState() != EActivityState.NONE && mm.getActivityState() != EActivityState.DESTROYED;
        if (hasLiveInstance) {
            Intent intent = new Intent(currentActivity, desired.getActivityClass());
            if (extras != null) {
                intent.putExtras(extras);
            }

            currentActivity.startActivity(intent);
            if (finishCurrent) {
                currentActivity.finish();
            }
        } else {
            // Without a live activity the Application context starts the intent, and finishCurrent
            // has no effect.
            Intent intent = new Intent(mApplication, desired.getActivityClass());
            if (extras != null) {
                intent.putExtras(extras);
            }

            intent.setFlags(268435456);
            mApplication.startActivity(intent);
        }
    }

    /**
     * Like the overload above, but it also sets the action on the intent. When there is no live
     * activity and mApplication is null, nothing is started.
     */
    public void showActivity(AbstractActivity currentActivity, @NonNull IActivityEnum desired, String action, @Nullable Bundle extras, boolean finishCurrent) {
        Log.d("Orion", "Starting activity: " + desired + ", current activity: " + currentActivity);
        ScreenManager mm = currentActivity == null ? null : currentActivity.getNewScreenManager();
        boolean hasLiveInstance = currentActivity != null && mm.getActivityState() != EActivityState.NONE && mm.getActivityState() != EActivityState.DESTROYED;
        if (hasLiveInstance) {
            Intent intent = new Intent(currentActivity, desired.getActivityClass());
            intent.setAction(action);
            if (extras != null) {
                intent.putExtras(extras);
            }

            currentActivity.startActivity(intent);
            if (finishCurrent) {
                currentActivity.finish();
            }
        } else if (mApplication != null) {
            Intent intent = new Intent(mApplication, desired.getActivityClass());
            intent.setAction(action);
            intent.setFlags(268435456);
            if (extras != null) {
                intent.putExtras(extras);
            }

            mApplication.startActivity(intent);
        }

    }

    /**
     * Uses the given view, or else a view looked up by a fixed id in the currently focused
     * activity. Returns null when neither is available.
     */
    public Bundle getRevealActivityBundle(@Nullable View createdAlready, boolean transparentBackground) {
        if (createdAlready == null) {
            Activity activity = AbstractActivity.getFocusedActivity();
            if (activity == null) {
                return null;
            }

            createdAlready = activity.findViewById(16908290);
            if (createdAlready == null) {
                return null;
            }
        }

        ActivityOptions options = null;
        // Transparent targets get a custom animation pair given by numeric ids on any API level.
        // Otherwise API 23 and up use a clip reveal from the view's top-left corner out to its
        // measured size, API 22 uses the app's task_open_enter animation, and older devices get
        // null. A view that has not been measured yet reports width and height 0.
        if (transparentBackground) {
            options = ActivityOptions.makeCustomAnimation(createdAlready.getContext(), 17432576, 17432577);
        } else if (Build.VERSION.SDK_INT >= 23) {
            options = ActivityOptions.makeClipRevealAnimation(createdAlready, 0, 0, createdAlready.getMeasuredWidth(), createdAlready.getMeasuredHeight());
        } else if (Build.VERSION.SDK_INT >= 22) {
            options = ActivityOptions.makeCustomAnimation(createdAlready.getContext(), R.anim.task_open_enter, R.anim.no_anim);
        }

        return options != null ? options.toBundle() : null;
    }
}
