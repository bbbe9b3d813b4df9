package com.lanvino.common.mdm.gd.appkinetics;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.app.AlertDialog;

import com.lanvino.common.R;
import com.lanvino.common.mdm.gd.exceptions.NoGoodServiceAppFoundException;

/**
 * Hands work to other apps of the Good Dynamics container (AppKinetics services).
 */
public final class AppKineticsHandler {

	private static final String BROWSER_SERVICE = "com.good.gdservice.open-url.http";

	private AppKineticsHandler() {
	}

	/**
	 * The dialog that opens url in the container's secure browser. No Good Dynamics container is
	 * present in this program, so no app provides the browser service.
	 */
	public static Dialog createDialogForBrowserHandler(Activity activity, String url) throws NoGoodServiceAppFoundException {
		throw new NoGoodServiceAppFoundException(BROWSER_SERVICE);
	}

	public static Dialog createNotFoundErrorDialog(Activity activity) {
		return new AlertDialog.Builder(activity)
				.setMessage(R.string.tNoGoodServiceAppFound)
				.setPositiveButton(R.string.tOk, (dialog, which) -> dialog.dismiss())
				.create();
	}
}
