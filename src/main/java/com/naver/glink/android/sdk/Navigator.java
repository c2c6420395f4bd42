/*
 * Finds the tabs fragment by tag and keeps at most one full-screen custom view. That view and its
 * callback sit in static fields, shared across activities. showCustomView always removes the
 * previous view before storing the new one, so the old callback is told it was hidden.
 */
package com.naver.glink.android.sdk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient.CustomViewCallback;

import com.naver.glink.android.sdk.ui.TabsFragment;

/** Finds the cafe's screens and moves between them. */
public class Navigator {
  static final String TABS_TAG = "com.naver.glink.TABS";

  private static View customView;
  private static CustomViewCallback customViewCallback;

  /** Tells the server that the page shows in the SDK, with its glink:// actions. */
  public static String articleOption() {
    return "sdk";
  }

  public static TabsFragment getTabsFragment(Activity activity) {
    return (TabsFragment) activity.getFragmentManager().findFragmentByTag(TABS_TAG);
  }

  /**
   * Does nothing when no tabs fragment is attached.
   */
  public static void showTab(Activity activity, TabsFragment.Tab.Type type) {
    TabsFragment tabs = getTabsFragment(activity);
    if (tabs != null) {
      tabs.selectTab(type);
    }
  }

  /** Shows a page's full-screen view (a video) over the whole window. */
  public static void showCustomView(Activity activity, View view, CustomViewCallback callback) {
    // Hiding first keeps at most one custom view on the decor view and runs the old callback's
    // onCustomViewHidden.
    hideCustomView(activity);
    customView = view;
    customViewCallback = callback;
    ((ViewGroup) activity.getWindow().getDecorView()).addView(view,
        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }

  public static void hideCustomView(Activity activity) {
    if (customView == null) {
      return;
    }
    ((ViewGroup) activity.getWindow().getDecorView()).removeView(customView);
    // The field is cleared before the callback runs, so a hideCustomView called from inside the
    // callback returns early instead of removing the view twice.
    customView = null;
    customViewCallback.onCustomViewHidden();
    customViewCallback = null;
  }
}
