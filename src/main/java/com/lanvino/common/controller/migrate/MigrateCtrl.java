package com.lanvino.common.controller.migrate;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.RCtrlBase;

/**
 * Where observers hear about the import of data from an earlier installation.
 */
public class MigrateCtrl extends RCtrlBase<IMigrateCtrlObserver, IMigrateCtrlActions> implements IMigrateCtrlActions {

	public MigrateCtrl(@NonNull Context context) {
		super(context);
	}

	@Override
	public IMigrateCtrlActions getEvents() {
		return this;
	}
}
