/*
 * Turns a gallery pick, a full-size camera capture or a camera thumbnail into a centred square
 * bitmap no larger than PHOTO_SIZE and hands it to every registered observer. The full-size
 * capture is read back from the one file getImageCaptureUri names, so it is found only if the
 * camera wrote it there. Observers register through getObservable and are told only when a photo
 * was read.
 */
package com.lanvino.voip.ui.main.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;

import java.io.File;
import java.io.InputStream;

/**
 * Turns the result of the photo pickers the contact editor starts (gallery 210, camera 211, camera
 * preview 212) into a square contact photo and hands it to the observers.
 */
public class ContactEditAvatarHelper {

    private static final String TAG = "ContactEditAvatarHelper";
    private static final int REQUEST_GALLERY = 210;
    private static final int REQUEST_CAMERA = 211;
    private static final int REQUEST_CAMERA_PREVIEW = 212;
    /** Largest side of a stored contact photo, in pixels. */
    private static final int PHOTO_SIZE = 512;

    /**
     * The application context is kept, so the helper holds no Activity.
     */
    @NonNull private final Context mContext;
    private final SyncObservableDelegate<IContactEditAvatarHelperObserver> mObservable = new SyncObservableDelegate<>();

    public ContactEditAvatarHelper(@NonNull Context context) {
        mContext = context.getApplicationContext();
    }

    @NonNull
    public IObservable<IContactEditAvatarHelperObserver> getObservable() {
        return mObservable;
    }

    /**
     * Where the camera writes the full-size photo; null when there is no external storage.
     */
    @Nullable
    public Uri getImageCaptureUri() {
        File dir = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // The file name is fixed, so each capture replaces the one before. getExternalFilesDir
        // returns null when external storage is not available.
        return dir == null ? null : Uri.fromFile(new File(dir, "contact_photo.jpg"));
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, @Nullable Intent data) {
        // Cancelled or failed results are ignored, and observers are not told.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        Bitmap picked = null;
        // Any exception while reading, including an extra that is not a Bitmap, is logged and
        // treated as no photo.
        try {
            if (requestCode == REQUEST_GALLERY && data != null && data.getData() != null) {
                picked = decode(data.getData());
            } else if (requestCode == REQUEST_CAMERA) {
                Uri captured = getImageCaptureUri();
                picked = captured != null ? decode(captured) : null;
            } else if (requestCode == REQUEST_CAMERA_PREVIEW && data != null && data.getExtras() != null) {
                // The preview result is the bitmap the camera puts under the "data" extra.
                picked = (Bitmap) data.getExtras().get("data");
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not read the picked photo", e);
        }
        // When nothing could be read, observers hear nothing.
        if (picked == null) {
            return;
        }
        final Bitmap square = toSquare(picked);
        mObservable.notifyObservers(observer -> observer.onContactImageSelected(square));
    }

    @Nullable
    private Bitmap decode(@NonNull Uri uri) throws Exception {
        // The stream is closed by try-with-resources; decodeStream returns null for data it cannot
        // decode.
        try (InputStream stream = mContext.getContentResolver().openInputStream(uri)) {
            return stream == null ? null : BitmapFactory.decodeStream(stream);
        }
    }

    @NonNull
    private static Bitmap toSquare(@NonNull Bitmap bitmap) {
        // A 1200x800 image gives side 800, x offset 200 and y offset 0, and it is then scaled to
        // 512x512. A 300x400 image gives a 300x300 crop from y offset 50 and is not enlarged.
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
        return side > PHOTO_SIZE ? Bitmap.createScaledBitmap(square, PHOTO_SIZE, PHOTO_SIZE, true) : square;
    }
}
