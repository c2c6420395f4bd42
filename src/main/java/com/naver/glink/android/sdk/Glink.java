/*
 * Stores the cafe id that every request path uses and sets up the login client, then opens the
 * cafe's tabs fragment. If a tabs fragment is already attached under Navigator's tag, it is
 * reused. init must run first: until it does, getCafeId returns 0.
 */
package com.naver.glink.android.sdk;

import android.app.Activity;

import com.naver.glink.android.sdk.ui.TabsFragment;
import com.nhn.android.naverlogin.OAuthLogin;

/** The Naver Cafe SDK: set up with the app's Naver login client and its cafe, it shows the cafe. */
public class Glink {
  public static final String VERSION = "1.0";
  private static int cafeId;

  public static void init(String clientId, String clientSecret, int cafeId) {
    Glink.cafeId = cafeId;
    OAuthLogin.getInstance().init(clientId, clientSecret);
  }

  public static int getCafeId() {
    return cafeId;
  }

  /** Opens the cafe's tabs over the activity, on the home tab; back closes them. */
  public static void startHome(Activity activity) {
    TabsFragment tabs = Navigator.getTabsFragment(activity);
    // An attached tabs fragment only switches to home, so a second call adds no second copy and no
    // second back stack entry.
    if (tabs != null) {
      tabs.selectTab(TabsFragment.Tab.Type.HOME);
      return;
    }
    activity.getFragmentManager().beginTransaction()
        .add(android.R.id.content, new TabsFragment(), Navigator.TABS_TAG).addToBackStack(null).commit();
  }
}
