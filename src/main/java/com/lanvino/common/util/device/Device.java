package com.lanvino.common.util.device;

import java.util.Locale;

/**
 * The device the application runs on, as far as the code tells devices apart: some models and
 * manufacturers need their own handling.
 */
public class Device {

	public enum EManufacturer {
		Samsung("samsung"),
		ZTE("zte"),
		Unknown("");

		private final String mName;

		EManufacturer(String name) {
			mName = name;
		}

		static EManufacturer from(String manufacturer) {
			String lower = manufacturer == null ? "" : manufacturer.toLowerCase(Locale.US);
			for (EManufacturer m : values()) {
				if (m != Unknown && lower.equals(m.mName)) {
					return m;
				}
			}
			return Unknown;
		}
	}

	/** Models are matched on the start of android.os.Build.MODEL, so "GT-P5110" variants match. */
	public enum EModel {
		SamsungP5110("GT-P5110"),
		SamsungP3100("GT-P3100"),
		Unknown("");

		private final String mPrefix;

		EModel(String prefix) {
			mPrefix = prefix;
		}

		static EModel from(String model) {
			String upper = model == null ? "" : model.toUpperCase(Locale.US);
			for (EModel m : values()) {
				if (m != Unknown && upper.startsWith(m.mPrefix)) {
					return m;
				}
			}
			return Unknown;
		}
	}

	private final EManufacturer mManufacturer;
	private final EModel mModel;

	public Device(String manufacturer, String model) {
		mManufacturer = EManufacturer.from(manufacturer);
		mModel = EModel.from(model);
	}

	public EManufacturer getManufacturer() {
		return mManufacturer;
	}

	public EModel getModel() {
		return mModel;
	}
}
