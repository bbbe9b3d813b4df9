/*
 * Lets an activity expose its descriptor, which is never null, and a coordinator, which may be
 * null.
 */
package com.lanvino.common.uiframework.activities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.uiframework.screens.ICoordinator;

public interface IActivityActions {
    @NonNull
    IActivityEnum getDescriptor();

    @Nullable
    ICoordinator getCoordinator();
}
