package com.lanvino.common.controller.phone;

/**
 * Where the call's audio is played. eDefault leaves the choice to the device: the earpiece on a
 * phone, the speaker on a tablet.
 */
public enum EPhoneAudioOutput {
	eDefault,
	eHandsetEarpiece,
	eSpeakerPhone,
	eWiredHeadset,
	eBluetooth
}
