/*
 * Wraps a loaded photo bitmap in an Optional through Optional.strict, so later steps handle
 * present and absent photos with one type.
 */
package com.lanvino.common.controller.contacts.buddy

import android.graphics.Bitmap
import com.lanvino.common.util.Optional
import io.reactivex.functions.Function

private object PhotoToOptional : Function<Bitmap, Optional<Bitmap>> {
    override fun apply(photo: Bitmap): Optional<Bitmap> {
        return Optional.strict(photo)
    }
}
