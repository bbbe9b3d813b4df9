package com.lanvino.voip.ui.main.contacts;

import android.graphics.Bitmap;

/**
 * Told when the user has picked a new contact photo (from the gallery or the camera).
 */
public interface IContactEditAvatarHelperObserver {
    /**
     * @param croppedBitmap the picked image cut to a centred square
     */
    void onContactImageSelected(Bitmap croppedBitmap);
}
