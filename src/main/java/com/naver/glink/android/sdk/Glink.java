package com.naver.glink.android.sdk;

import android.app.Activity;

public class Glink {
  public static void init(String clientId, String clientSecret, int cafeId) {
  }

  public static void startHome(Activity activity) {
  }
}
