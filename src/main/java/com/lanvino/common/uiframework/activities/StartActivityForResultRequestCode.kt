/*
 * Request-code constants that callers use to tell apart activity results and permission callbacks;
 * codes checked by the same receiver need distinct values.
 */
package com.lanvino.common.uiframework.activities

object StartActivityForResultRequestCode {
    const val DRAW_OVERLAYS_CALL_HEADS_SCREEN: Int = 2
    const val DRAW_OVERLAYS_CALL_PREFERENCES_SCREEN: Int = 3
    //Get Contact Photo
    const val GET_CONTACT_PHOTO_GALLERY = 210
    const val GET_CONTACT_PHOTO_CAMERA = 211
    const val GET_CONTACT_PHOTO_CROP = 212

    const val REQ_CODE_DOZE_PERMISSION = 1
    const val INTENT_CODE_VOICE_INPUT_IM = 524
}
