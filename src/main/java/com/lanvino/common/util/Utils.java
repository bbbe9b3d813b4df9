package com.lanvino.common.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lanvino.common.BuildConfig;
import com.lanvino.common.R;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.device.Device;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public final class Utils {

	private static final String TAG = "Utils";
	private static final String PREFS = "utils";
	private static final String PREF_AUTO_SEND_LOG = "autoSendLog";

	private Utils() {
	}

	/**
	 * Loads the native libraries that ship with the application (its native library folder), in
	 * name order. A build without native code has none, and nothing is loaded.
	 */
	public static void loadCPLibraries(Context context) {
		for (File library : nativeLibraries(context)) {
			try {
				java.lang.System.load(library.getAbsolutePath());
				Log.d(TAG, "loaded " + library.getName());
			} catch (UnsatisfiedLinkError e) {
				Log.e(TAG, "cannot load " + library.getName(), e);
			}
		}
	}

	private static File[] nativeLibraries(Context context) {
		String dir = context.getApplicationInfo().nativeLibraryDir;
		File[] files = dir == null ? null : new File(dir).listFiles((d, name) -> name.endsWith(".so"));
		if (files == null) {
			return new File[0];
		}
		Arrays.sort(files);
		return files;
	}

	/** Release builds may switch the log off; debuggable builds always log. */
	public static boolean canDisableLogs(Context context) {
		return !Build.isDebug(context);
	}

	public static Device getDevice(Context context) {
		return new Device(android.os.Build.MANUFACTURER, android.os.Build.MODEL);
	}

	/** The brand's help page; "" when it has none. */
	public static String getHelpUrl(Context context, ISettingsCtrlActions settings) {
		return settings.getStr(ESetting.HelpUrl);
	}

	/**
	 * The device's telephony id (IMEI or MEID), or null when it cannot be read: no telephony, no
	 * READ_PHONE_STATE permission, or an Android version that keeps it from applications.
	 */
	@SuppressLint({"HardwareIds", "MissingPermission"})
	@SuppressWarnings("deprecation")
	public static String getTelephonyId(Context context) {
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony == null) {
			return null;
		}
		try {
			String id = telephony.getDeviceId();
			return id == null || id.isEmpty() ? null : id;
		} catch (SecurityException e) {
			Log.w(TAG, "getTelephonyId - not allowed: " + e.getMessage());
			return null;
		}
	}

	/**
	 * The SIP password of IMEI authentication, derived from the device's telephony id and the
	 * account's security code (hex SHA-256 of both joined by ':'; the derivation the provisioning
	 * side expects is not known here).
	 */
	public static String calculateIpcoPassword(String telephonyId, String securityCode) {
		return sha256Hex(telephonyId + ":" + securityCode);
	}

	public static String getFormattedStackTraceString(Exception exception) {
		StringWriter sw = new StringWriter();
		exception.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/** Whether the log is to be sent silently at the next start: set after a crash, cleared once sent. */
	public static boolean checkAutoSendLog(Context context) {
		return prefs(context).getBoolean(PREF_AUTO_SEND_LOG, false);
	}

	/** Written at once (not in the background), as it is also set by a crashing process. */
	public static void setAutoSendLog(Context context, boolean autoSend) {
		prefs(context).edit().putBoolean(PREF_AUTO_SEND_LOG, autoSend).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static String sha256Hex(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** What the build is: its names, version and which crash reporting it uses. */
	public static final class Build {

		/** The brand of this build. */
		private static final String BRAND_NAME = "generic";
		private static final String GOOD_DYNAMICS_FLAVOR = "goodDynamics";

		private Build() {
		}

		public static boolean isGoodDynamicsBuild(Context context) {
			return GOOD_DYNAMICS_FLAVOR.equals(BuildConfig.FLAVOR);
		}

		public static boolean isDebug(Context context) {
			return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		}

		/** Release builds report Java crashes themselves; Good Dynamics builds leave it to the container. */
		public static boolean isCpcCrashHandlerEnabled(Context context) {
			return !isDebug(context) && !isGoodDynamicsBuild(context);
		}

		/** Native crashes can only be caught when the build ships native code. */
		public static boolean isNdkCrashHandlerEnabled(Context context) {
			return !isDebug(context) && nativeLibraries(context).length > 0;
		}

		/** Release builds report crashes to HockeyApp when the build names an app id for it. */
		public static boolean isHockeyAppEnabled(Context context) {
			return !isDebug(context) && !isGoodDynamicsBuild(context)
					&& !TextUtils.isEmpty(context.getString(R.string.app_hockeyapp_id));
		}

		public static String getBrandName(Context context) {
			return BRAND_NAME;
		}

		/** The name the user sees (the application's label). */
		public static String getApplicationName(Context context) {
			return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		}

		/** The name used for files such as the log: the application's name without spaces. */
		public static String getProjectName(Context context) {
			return getApplicationName(context).replaceAll("\\s+", "");
		}

		/** The version name followed by the source revision, e.g. "5.2.1 r114566". */
		public static String getFullVersion(Context context) {
			String versionName = "";
			try {
				PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				if (info.versionName != null) {
					versionName = info.versionName;
				}
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, "getFullVersion", e);
			}
			return (versionName + " r" + BuildConfig.SVN_VERSION).trim();
		}

		/** Sent with each crash report: the build and the device. */
		public static String getHockeyAppCrashDescription(Context context) {
			return getApplicationName(context) + " " + getFullVersion(context)
					+ " (" + BRAND_NAME + ", " + BuildConfig.SVN_BRANCH + ")"
					+ "\nDevice: " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL
					+ ", Android " + android.os.Build.VERSION.RELEASE + " (API " + android.os.Build.VERSION.SDK_INT + ")";
		}
	}

	public static final class Brands {

		private static final String GENERIC = "generic";
		private static final String PHYTTER = "Phytter";

		private Brands() {
		}

		public static boolean isBrand(Context context, String brandName) {
			return Build.getBrandName(context).equals(brandName);
		}

		public static boolean isGeneric(Context context) {
			return isBrand(context, GENERIC);
		}

		public static boolean isPhytterBrand(Context context) {
			return isBrand(context, PHYTTER);
		}
	}

	public static final class System {

		private System() {
		}

		public static boolean isChromebook(Context context) {
			return context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
		}

		/** A phone: it can make cellular calls and its screen is not a tablet's. */
		public static boolean isSmartPhoneDevice(Context context) {
			boolean telephony = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
			int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
			return telephony && size < Configuration.SCREENLAYOUT_SIZE_LARGE;
		}

		@SuppressLint("HardwareIds")
		@SuppressWarnings("deprecation")
		public static String getSystemSerialNumber() {
			return android.os.Build.SERIAL;
		}

		/** The device's id, hashed so that the id itself is never sent. */
		@SuppressLint("HardwareIds")
		public static String getHashedDeviceId(Context context) {
			String id = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
			return sha256Hex(id == null ? getSystemSerialNumber() : id);
		}
	}
}
