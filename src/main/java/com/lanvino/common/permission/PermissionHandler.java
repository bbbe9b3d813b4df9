package com.lanvino.common.permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.support.v4.content.ContextCompat;

import com.lanvino.common.util.Log;

/**
 * Runtime permission checks, and the answers of permission requests passed on to the observers.
 */
public final class PermissionHandler {

	private static final String TAG = "PermissionHandler";

	private PermissionHandler() {
	}

	public static boolean checkPermission(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * True when the permission, or another permission that the app asks for in the same permission
	 * group, is granted.
	 */
	public static boolean checkPermissionForGroup(Context context, String permission) {
		if (checkPermission(context, permission)) {
			return true;
		}
		PackageManager packageManager = context.getPackageManager();
		try {
			String group = packageManager.getPermissionInfo(permission, 0).group;
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
			if (group == null || "android.permission-group.UNDEFINED".equals(group) || packageInfo.requestedPermissions == null) {
				return false;
			}
			for (String requested : packageInfo.requestedPermissions) {
				PermissionInfo info;
				try {
					info = packageManager.getPermissionInfo(requested, 0);
				} catch (PackageManager.NameNotFoundException e) {
					continue;
				}
				if (group.equals(info.group) && checkPermission(context, requested)) {
					return true;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, "checkPermissionForGroup: unknown permission " + permission, e);
		}
		return false;
	}

	/**
	 * Called with the answer of a permission request: each permission is published on
	 * {@link PermissionsObservable}, and READ_PHONE_STATE also on {@link PhoneStatePermissionObservable}.
	 */
	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
			boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
			PermissionsObservable.notifyNewValue(new PermissionsObservable.Permission(requestCode, permissions[i], granted));
			if (Manifest.permission.READ_PHONE_STATE.equals(permissions[i])) {
				PhoneStatePermissionObservable.INSTANCE.setNewValue(granted);
			}
		}
	}
}
