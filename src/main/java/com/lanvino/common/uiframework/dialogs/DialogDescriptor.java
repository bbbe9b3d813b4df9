package com.lanvino.common.uiframework.dialogs;

import android.app.Dialog;

/**
 * Holds a {@link android.app.Dialog} instance.
 */
public class DialogDescriptor {
   public Dialog dialog;

   /**
    * Keeps the given reference as is; the field stays public and may be replaced later.
    */
   public DialogDescriptor(Dialog dialog) {
      this.dialog = dialog;
   }
}
