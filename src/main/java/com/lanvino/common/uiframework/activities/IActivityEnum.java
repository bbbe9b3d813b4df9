package com.lanvino.common.uiframework.activities;

import android.app.Activity;

/**
 * Names an activity that can be started by {@link Orion}.
 */
public interface IActivityEnum {
    Class<? extends Activity> getActivityClass();
}
