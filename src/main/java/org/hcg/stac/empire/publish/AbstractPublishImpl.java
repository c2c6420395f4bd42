/*
 * The base of a publish channel. Every hook here is a no-op or returns false, so a channel
 * overrides only the ones it supports. The trigger methods send Adjust events named by the static
 * tokens in AdjustEventConfig.
 */
package org.hcg.stac.empire.publish;

import android.content.Context;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

/**
 * A publishing channel of the game: the engine calls these methods, and each channel overrides the
 * ones it serves. The triggers track the channel's Adjust events.
 */
public abstract class AbstractPublishImpl {

	/**
	 * The tokens are static and stay null until something assigns them, so they must be set before
	 * any trigger runs.
	 */
	public static class AdjustEventConfig {
		public static String two_days_login;
		public static String purchase;
		public static String reach_level_4;
		public static String reach_level_5;
		public static String reach_level_6;
		public static String login;
		public static String first_pay;
		public static String tutorial_over;
	}

	public String parseNotifyToken;

	public void initlize() {
	}

	public abstract String getPublishChannel();

	public void triggerEventAchievedLevel(int level) {
		// Only levels 4, 5 and 6 send an event; any other level is ignored.
		switch (level) {
			case 4:
				Adjust.trackEvent(new AdjustEvent(AdjustEventConfig.reach_level_4));
				break;
			case 5:
				Adjust.trackEvent(new AdjustEvent(AdjustEventConfig.reach_level_5));
				break;
			case 6:
				Adjust.trackEvent(new AdjustEvent(AdjustEventConfig.reach_level_6));
				break;
		}
	}

	public void triggerEventPromotion(String orderId, String productId) {
		// Sends the same purchase token as triggerEventPurchase, but with no revenue attached.
		Adjust.trackEvent(new AdjustEvent(AdjustEventConfig.purchase));
	}

	/** orderId carries the price. */
	public void triggerEventPurchase(String orderId, String productId, String productName, String currencyCode) {
		AdjustEvent event = new AdjustEvent(AdjustEventConfig.purchase);
		// orderId must be numeric: "4.99" with "USD" sends 4.99 USD of revenue, while a
		// non-numeric value throws NumberFormatException before anything is tracked.
		event.setRevenue(Double.parseDouble(orderId), currencyCode);
		Adjust.trackEvent(event);
	}

	public void queryHistoryPurchase() {
	}

	public void loginSNS(String platform) {
	}

	public void logoutSNS(String platform) {
	}

	public void parseInit() {
	}

	public void parseTrackAppOpened() {
	}

	public void openNaverCafe() {
	}

	public boolean isSupportFCM() {
		return false;
	}

	public void registerFCM() {
	}

	public void initFCM(Context context, String senderId) {
	}
}
