/*
 * Pairs each phone audio output device with a plain icon, a spinner icon and a menu item id, and
 * builds tinted drawables from them. The four load methods differ in two ways: which icon resource
 * they start from, and whether the colour read from the caller's setting is replaced by its
 * contrast colour. Each then passes that colour, the decoded ColorBrandDefault colour and the icon
 * to Coloring.createContrastStateDrawable. findByMediaInfo maps an integer code to a constant and
 * falls back to SPEAKER.
 */
package com.lanvino.voip.ui.call.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.voip.R;

/**
 * This enum is a wrapper for {@link EPhoneAudioOutput}.
 * <p>
 * It contains information about icons related to given audio output device.
 */
public enum EAudioOutput {
    /**
     * Each constant's device, icons and menu id are fixed here; adding an output means adding a
     * constant and, if it has a code, a case in findByMediaInfo.
     */
    BLUETOOTH(EPhoneAudioOutput.eBluetooth, R.drawable.ic_icon_bluetooth, R.drawable.ic_icon_bluetooth_spinner, R.id.audio_output_bluetooth),
    HEADSET(EPhoneAudioOutput.eWiredHeadset, R.drawable.ic_icon_wired_headset, R.drawable.ic_icon_wired_headset_spinner, R.id.audio_output_headset),
    EARPIECE(EPhoneAudioOutput.eHandsetEarpiece, R.drawable.ic_icon_handset_earpiece, R.drawable.ic_icon_handset_earpiece_spinner, R.id.audio_output_earpiece),
    SPEAKER(EPhoneAudioOutput.eSpeakerPhone, R.drawable.ic_btn_speakerphone_on, R.drawable.ic_icon_speaker_spinner, R.id.audio_output_speaker);

    @NonNull
    private EPhoneAudioOutput mDevice;

    @DrawableRes
    private int mPlainIcon;

    @DrawableRes
    private int mSpinnerIcon;

    @IdRes
    private int mMenuId;

    private EAudioOutput(@NonNull EPhoneAudioOutput device, @DrawableRes int plainIcon, @DrawableRes int spinnerIcon, @IdRes int menuId) {
        mDevice = device;
        mPlainIcon = plainIcon;
        mSpinnerIcon = spinnerIcon;
        mMenuId = menuId;
    }

    @NonNull
    public EPhoneAudioOutput getDevice() {
        return mDevice;
    }

    @DrawableRes
    public int getPlainIcon() {
        return mPlainIcon;
    }

	@DrawableRes
	public int getSpinnerIcon() {
		return mSpinnerIcon;
	}

	@NonNull
	public Drawable loadPlainIcon(@NonNull Context ctx, @NonNull ESetting prefColorDrawable, @NonNull Coloring coloring, @NonNull ISettingsCtrlActions settings) {
		// The enum stores no drawables; each call loads the resource and builds a new tinted
		// result.
		Drawable iconDrawable = ContextCompat.getDrawable(ctx, getPlainIcon());
		// The first colour comes from the setting the caller names, and the second always comes
		// from ColorBrandDefault; both are stored as strings and decoded here.
		return coloring.createContrastStateDrawable(Coloring.decodeColor(settings.getStr(prefColorDrawable)),
				Coloring.decodeColor(settings.getStr(ESetting.ColorBrandDefault)),
				iconDrawable);
	}

	@NonNull
	public Drawable loadSpinnerIcon(@NonNull Context ctx, @NonNull ESetting prefColorDrawable, @NonNull Coloring coloring, @NonNull ISettingsCtrlActions settings) {
		Drawable iconDrawable = ContextCompat.getDrawable(ctx, getSpinnerIcon());
		return coloring.createContrastStateDrawable(Coloring.decodeColor(settings.getStr(prefColorDrawable)),
				Coloring.decodeColor(settings.getStr(ESetting.ColorBrandDefault)),
				iconDrawable);
	}

    @NonNull
    public Drawable loadContrastIcon(@NonNull Context ctx, @NonNull ESetting prefColorDrawable, @NonNull Coloring coloring, @NonNull ISettingsCtrlActions settings) {
        Drawable iconDrawable = ContextCompat.getDrawable(ctx, getPlainIcon());
        // Same as loadPlainIcon except that the setting colour passes through getContrastColor
        // before it becomes the first colour.
        return coloring.createContrastStateDrawable(Coloring.getContrastColor(Coloring.decodeColor(settings.getStr(prefColorDrawable))),
                                                   Coloring.decodeColor(settings.getStr(ESetting.ColorBrandDefault)),
                                                   iconDrawable);
    }

	@NonNull
	public Drawable loadContrastSpinnerIcon(@NonNull Context ctx, @NonNull ESetting prefColorDrawable, @NonNull Coloring coloring, @NonNull ISettingsCtrlActions settings) {
		// Spinner-icon counterpart of loadContrastIcon, with the same colour handling.
		Drawable iconDrawable = ContextCompat.getDrawable(ctx, getSpinnerIcon());
		return coloring.createContrastStateDrawable(Coloring.getContrastColor(Coloring.decodeColor(settings.getStr(prefColorDrawable))),
				Coloring.decodeColor(settings.getStr(ESetting.ColorBrandDefault)),
				iconDrawable);
	}

    @IdRes
    public int getMenuId() {
        return mMenuId;
    }

	@SuppressLint("SwitchIntDef")
	@NonNull
	public static EAudioOutput findByMediaInfo(int mediaInfo) {
		// Only codes 3, 6 and 5 map to specific outputs; every other value, including 0 or
		// negative codes, yields SPEAKER, so the result is never null.
		switch (mediaInfo) {
			case 3: return EAudioOutput.BLUETOOTH;
			case 6: return EAudioOutput.HEADSET;
			case 5: return EAudioOutput.EARPIECE;
			default: return EAudioOutput.SPEAKER;
		}
	}
}
