/*
 * Platform-specific publishing layer that plugs into the base publish class. It wires game events
 * to Adjust and AdWords conversion reporting, queries purchase history through the game's payment
 * object, and handles VK login and logout, Parse installation and open tracking, the Naver
 * community page and FCM push setup. Most calls act on the activity held by the IF singleton or by
 * GameContext.
 */
package com.mellaren.of.publish;

import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.mellaren.of.fcm.java.FcmPush;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.firebase.iid.FirebaseInstanceId;
import com.naver.glink.android.sdk.Glink;
import com.parse.ParseAnalytics;
import com.parse.ParseInstallation;
import com.vk.sdk.VKSdk;

import org.hcg.IF.IF;
import org.hcg.stac.empire.publish.AbstractPublishImpl;
import org.hcg.util.GameContext;

public class GlobalPublishImpl extends AbstractPublishImpl {

	@Override
	public void initlize() {
		// The base initialisation runs first, so the static Adjust event tokens assigned below
		// replace any values it set.
		super.initlize();
		AbstractPublishImpl.AdjustEventConfig.two_days_login = "YOUR_ADJUST_TOKEN_TWO_DAYS_LOGIN";
		AbstractPublishImpl.AdjustEventConfig.purchase = "YOUR_ADJUST_TOKEN_PURCHASE";
		AbstractPublishImpl.AdjustEventConfig.reach_level_4 = "YOUR_ADJUST_TOKEN_REACH_LEVEL_4";
		AbstractPublishImpl.AdjustEventConfig.reach_level_5 = "YOUR_ADJUST_TOKEN_REACH_LEVEL_5";
		AbstractPublishImpl.AdjustEventConfig.reach_level_6 = "YOUR_ADJUST_TOKEN_REACH_LEVEL_6";
		AbstractPublishImpl.AdjustEventConfig.login = "YOUR_ADJUST_TOKEN_LOGIN";
		AbstractPublishImpl.AdjustEventConfig.first_pay = "YOUR_ADJUST_TOKEN_FIRST_PAY";
		AbstractPublishImpl.AdjustEventConfig.tutorial_over = "YOUR_ADJUST_TOKEN_TUTORIAL_OVER";
	}

	@Override
	public String getPublishChannel() {
		return "mena";
	}

	@Override
	public void triggerEventAchievedLevel(int level) {
		super.triggerEventAchievedLevel(level);
	}

	@Override
	public void triggerEventPromotion(String orderId, String productId) {
		super.triggerEventPromotion(orderId, productId);
	}

	@Override
	public void triggerEventPurchase(String orderId,
									 String productId,
									 String productName,
									 String currencyCode) {
		super.triggerEventPurchase(orderId,productId,productName,currencyCode);
		float price = Float.parseFloat(orderId);
		// Four conversions are reported, each with the application context and the fixed value
		// "0.00"; the final true marks them as repeatable conversions.
		AdWordsConversionReporter.reportWithConversionId(IF.getInstance().getApplicationContext(),
				"YOUR_CONVERSION_ID_1", "YOUR_CONVERSION_LABEL_1", "0.00", true);
		AdWordsConversionReporter.reportWithConversionId(IF.getInstance().getApplicationContext(),
				"YOUR_CONVERSION_ID_2", "YOUR_CONVERSION_LABEL_2", "0.00", true);
		AdWordsConversionReporter.reportWithConversionId(IF.getInstance().getApplicationContext(),
				"YOUR_CONVERSION_ID_3", "YOUR_CONVERSION_LABEL_3", "0.00", true);
		AdWordsConversionReporter.reportWithConversionId(IF.getInstance().getApplicationContext(),
				"YOUR_CONVERSION_ID_4", "YOUR_CONVERSION_LABEL_4", "0.00", true);
	}

	@Override
	public void queryHistoryPurchase() {
		Log.d("COK", "COK queryPurchaseOrder start");
		// Posted to the UI thread. When m_payment is null nothing is queried, but the finish
		// message is still logged. Exceptions are printed and swallowed, so callers never see a
		// failure.
		IF.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (IF.getInstance().m_payment != null) {
						// Both in-app products and subscriptions are queried, so history covers
						// one-off and recurring purchases alike.
						IF.getInstance().m_payment.queryPurchasesAsync(BillingClient.ProductType.INAPP);
						IF.getInstance().m_payment.queryPurchasesAsync(BillingClient.ProductType.SUBS);
					}
					Log.d("COK", "COK queryPurchaseOrder finish");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void loginSNS(String platform){
		Log.d("COK","loginPlatform " + platform);
		String[] scopes = new String[]{
				"friends",
				"wall",
				"photos",
				"nohttps"
		};
		// The scopes are used only by VK; any other platform name is just logged.
		if("vk".equals(platform)){
			VKSdk.login(IF.getInstance(),scopes);
		}
	}

	@Override
	public void logoutSNS(String platform){
		Log.d("COK","logoutPlatform " + platform);
		// Only "vk" triggers a logout; other platforms are logged and ignored.
		if("vk".equals(platform)){
			VKSdk.logout();
		}
	}

	@Override
	public void parseInit(){
		try{
			ParseInstallation installation = ParseInstallation.getCurrentInstallation();
			// The installation id is stored in the inherited parseNotifyToken before the
			// background save starts. Errors as well as exceptions are caught, so a failure here
			// is only printed.
			parseNotifyToken = installation.getInstallationId();
			installation.saveInBackground();
		}catch (Exception e){
			e.printStackTrace();
		}catch (Throwable t){
			t.printStackTrace();
		}
	}

	@Override
	public void parseTrackAppOpened(){
		// Passes the current activity's launching intent so Parse can record how the app was
		// opened.
		ParseAnalytics.trackAppOpenedInBackground(GameContext.getActivityInstance().getIntent());
	}

	@Override
	public void openNaverCafe(){
		//네이버 카페 열기
		Glink.init("YOUR_NAVER_CLIENT_ID","YOUR_NAVER_CLIENT_SECRET",27612483);
		Glink.startHome(GameContext.getActivityInstance());
	}

	@Override
	public boolean isSupportFCM(){
		// FCM counts as supported only once a token has already been issued; a null token reports
		// false.
		return FirebaseInstanceId.getInstance().getToken() != null;
	}

	@Override
	public void registerFCM() {
		FcmPush.register();
	}

	@Override
	public void initFCM(Context context, String senderId){
		FcmPush.init(context,senderId);
	}
}
