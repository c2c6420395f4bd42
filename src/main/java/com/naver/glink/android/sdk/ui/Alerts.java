/*
 * Shows a one-message dialog fragment under a fixed tag; the three static entry points differ only
 * in the confirm flag and the listener. message, confirm and listener live in plain fields, not in
 * the arguments bundle, so a fragment the system recreates starts with them unset.
 */
package com.naver.glink.android.sdk.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

/** Alerts with a message: plain, a confirm (OK and cancel), or an error whose OK is heard. */
public class Alerts extends DialogFragment {
  private String message;
  private boolean confirm;
  private ClickListener listener;

  public static void showMessage(FragmentManager manager, String message) {
    show(manager, message, false, null);
  }

  public static void showConfirm(FragmentManager manager, String message, ClickListener listener) {
    show(manager, message, true, listener);
  }

  public static void showError(FragmentManager manager, String message, ClickListener listener) {
    show(manager, message, false, listener);
  }

  private static void show(FragmentManager manager, String message, boolean confirm, ClickListener listener) {
    Alerts alert = new Alerts();
    alert.message = message;
    alert.confirm = confirm;
    alert.listener = listener;
    alert.show(manager, "com.naver.glink.ALERT");
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setMessage(message);
    if (confirm) {
      // In confirm mode only OK calls onConfirm, and cancel just closes. The listener is not
      // null-checked here, so showConfirm needs one.
      builder.setPositiveButton(android.R.string.ok, (dialog, which) -> listener.onConfirm(dialog, which))
          .setNegativeButton(android.R.string.cancel, null);
    } else {
      // For plain and error alerts, OK calls onClick only if a listener was given; showMessage
      // passes none.
      builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
        if (listener != null) {
          listener.onClick(dialog, which);
        }
      });
    }
    return builder.create();
  }

  /**
   * Both methods do nothing by default, so a subclass overrides only the one its kind of alert
   * uses.
   */
  public abstract static class ClickListener {
    public void onConfirm(DialogInterface dialog, int which) {
    }

    public void onClick(DialogInterface dialog, int which) {
    }
  }
}
