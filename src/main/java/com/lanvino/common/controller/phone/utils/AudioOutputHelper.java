/*
 * Builds a set describing which call audio outputs (speakerphone, earpiece or wired headset,
 * Bluetooth) can be chosen right now and which one is active, using the phone control events and
 * the device's telephony feature. The other static methods only read a set built this way. Entries
 * are equal when their output type matches, whatever their active flag, so a set holds at most one
 * entry per type and lookups can probe it with a fresh inactive entry.
 */
package com.lanvino.common.controller.phone.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.device.Device;

import java.util.HashSet;
import java.util.Set;

public class AudioOutputHelper {
    public static final class AudioOutputInfo {
        public EPhoneAudioOutput device;
        public boolean isActive;

        AudioOutputInfo(@NonNull EPhoneAudioOutput type, boolean isActive) {
            this.device = type;
            this.isActive = isActive;
        }

        AudioOutputInfo(@NonNull EPhoneAudioOutput type) {
            this(type, false);
        }

        @Override
        public int hashCode() {
            // Hashing the enum name agrees with equals, which compares only the output type.
            return device.name().hashCode();
        }

        @Override
        public boolean equals(Object o) {
            return (o instanceof AudioOutputHelper.AudioOutputInfo) &&
                    (((AudioOutputHelper.AudioOutputInfo) o).device == this.device);
        }

        @Override
        public String toString() {
            return device.name() + (isActive ? ": ACTIVE" : ": INACTIVE");
        }
    }

    @NonNull
    public static Set<AudioOutputInfo> getAvailableDevices(@NonNull Context context, @NonNull IPhoneCtrlEvents events) {

        Set<AudioOutputInfo> devices = new HashSet<>(EPhoneAudioOutput.values().length);
        final boolean hasTelephony = BriaGraph.INSTANCE.getDeviceFeatures().getHasTelephony();
        EPhoneAudioOutput activeDevice = events.getPhoneAudioOutput();
        // eDefault is resolved to a concrete output so the active flags below can match it:
        // earpiece on devices with telephony, speakerphone otherwise.
        if (activeDevice == EPhoneAudioOutput.eDefault) {
            activeDevice = hasTelephony ? EPhoneAudioOutput.eHandsetEarpiece : EPhoneAudioOutput.eSpeakerPhone;
        }
        boolean headsetConnected = events.isWiredHeadsetOn();
        boolean bluetoothConnected = events.isBluetoothConnected();
        boolean useSpeakerOnlyHack;
        final Device.EModel model = Utils.getDevice(context).getModel();
        boolean isSageTablet = model == Device.EModel.SamsungP5110 || model == Device.EModel.SamsungP3100;

        // Speaker-only mode holds only on devices without telephony that have no wired headset
        // plugged in.
        useSpeakerOnlyHack = !hasTelephony && !headsetConnected && !(hasTelephony && isSageTablet);
        boolean bluetoothIsActive = bluetoothConnected && activeDevice == EPhoneAudioOutput.eBluetooth;
        // In speaker-only mode the speaker counts as active even when not reported, unless
        // Bluetooth carries the audio or an earpiece exists.
        boolean speakerIsActive = activeDevice == EPhoneAudioOutput.eSpeakerPhone
                || (useSpeakerOnlyHack && !bluetoothIsActive && !events.hasEarpiece());

        boolean earpieceIsAvailable = events.hasEarpiece() || !useSpeakerOnlyHack;
        // A reported wired headset also sets this flag, because the headset and the earpiece share
        // one slot below.
        boolean earpieceIsActive = !speakerIsActive && (activeDevice == EPhoneAudioOutput.eHandsetEarpiece || activeDevice == EPhoneAudioOutput.eWiredHeadset);

        devices.add(new AudioOutputInfo(EPhoneAudioOutput.eSpeakerPhone, speakerIsActive));

        // A plugged headset takes the earpiece's place, so the set never holds both. Example:
        // headset plugged and eWiredHeadset reported gives {speakerphone inactive, wired headset
        // active}.
        if (headsetConnected) {
            devices.add(new AudioOutputInfo(EPhoneAudioOutput.eWiredHeadset, earpieceIsActive));
        } else if (earpieceIsAvailable) {
            devices.add(new AudioOutputInfo(EPhoneAudioOutput.eHandsetEarpiece, earpieceIsActive));
        }

        if (bluetoothConnected) {
            // Bluetooth is listed only while connected and is active only when it is the reported
            // output.
            devices.add(new AudioOutputInfo(EPhoneAudioOutput.eBluetooth, activeDevice == EPhoneAudioOutput.eBluetooth));
        }
        return devices;
    }

    @Nullable
    public static EPhoneAudioOutput getActiveDevice(@NonNull Set<AudioOutputInfo> devices) {
        for (AudioOutputInfo info : devices) {
            if (info.isActive) return info.device;
        }
        return null;
    }

    public static boolean isActive(@NonNull EPhoneAudioOutput audioOutputDevice, @NonNull Set<AudioOutputInfo> devices) {
        // The probe entry's false flag does not affect the contains check, so the loop is needed
        // to read the flag of the stored entry.
        AudioOutputInfo device = new AudioOutputInfo(audioOutputDevice);
        if (!devices.contains(device))
            return false;
        else {
            for (AudioOutputHelper.AudioOutputInfo i : devices) {
                if (i.equals(device))
                    return i.isActive;
            }
            return false;
        }
    }

    public static boolean isAvailable(@NonNull EPhoneAudioOutput audioOutputDevice, @NonNull Set<AudioOutputInfo> devices) {
        return devices.contains(new AudioOutputInfo(audioOutputDevice));
    }
}
