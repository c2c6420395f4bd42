/*
 * Shows and dismisses dialog fragments under one shared tag. dismiss closes the dialog found under
 * that tag and does nothing when none is attached. show does not close an earlier dialog first.
 */
package com.naver.glink.android.sdk.ui.base;

import android.app.Activity;
import android.app.DialogFragment;

/** The one dialog that a screen has open at a time. */
public class Dialogs {
  private static final String TAG = "com.naver.glink.DIALOG";

  public static void show(Activity activity, DialogFragment dialog) {
    dialog.show(activity.getFragmentManager(), TAG);
  }

  public static void dismiss(Activity activity) {
    DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(TAG);
    if (dialog != null) {
      dialog.dismiss();
    }
  }
}
