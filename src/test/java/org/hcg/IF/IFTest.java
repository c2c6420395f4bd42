/*
 * Builds the game through its normal start under Robolectric with a mocked Play Billing client.
 * Each test then checks one group of publish channel calls against what the calls leave behind.
 * That evidence is the log lines of the Adjust and AdWords reporters, the intent the VK login
 * starts, the Parse installation and Firebase options, and the calls made on the billing mock.
 * setUp rebuilds the activity before every test, and logs(tag) reads what Robolectric captured for
 * a tag.
 */
package org.hcg.IF;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.firebase.FirebaseApp;
import com.mellaren.of.util.BillingDataSourceTest;
import com.naver.glink.android.sdk.Navigator;
import com.parse.ParseInstallation;
import com.vk.sdk.VKServiceActivity;

import org.hcg.stac.empire.publish.AbstractPublishImpl;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The game as its start makes it (Application, then IF), with the engine's calls to the channel. */
@RunWith(RobolectricTestRunner.class)
public class IFTest {
	private BillingClient store;
	private IF game;
	private AbstractPublishImpl publish;

	@Before
	public void setUp() throws Exception {
		// The activity is built inside the callback handed to mockClient, so game is set only once
		// mockClient has run it; publish can be read only after this line.
		store = BillingDataSourceTest.mockClient(() -> game = Robolectric.buildActivity(IF.class).setup().get()).build();
		publish = game.m_publishImpl;
	}

	/**
	 * Keeps just the message text of each entry captured for the tag, in logging order, so a test
	 * can compare a whole list at once.
	 */
	private static List<String> logs(String tag) {
		List<String> messages = new ArrayList<>();
		ShadowLog.getLogsForTag(tag).forEach(log -> messages.add(log.msg));
		return messages;
	}

	@Test
	public void theStartMakesTheMenaChannelWithItsTokens() {
		assertTrue(IF.getInstance() == game);
		assertEquals("mena", publish.getPublishChannel());
		assertEquals("YOUR_ADJUST_TOKEN_PURCHASE", AbstractPublishImpl.AdjustEventConfig.purchase);
		assertEquals("YOUR_ADJUST_TOKEN_REACH_LEVEL_4", AbstractPublishImpl.AdjustEventConfig.reach_level_4);
		assertEquals("YOUR_ADJUST_TOKEN_TUTORIAL_OVER", AbstractPublishImpl.AdjustEventConfig.tutorial_over);
	}

	@Test
	public void triggersTrackAdjustEventsAndAPurchaseReportsFourConversions() {
		// Levels 3 to 6 are reported, but the expected Adjust list has events only for levels 4, 5
		// and 6, so level 3 must produce none.
		for (int level = 3; level <= 6; level++) {
			publish.triggerEventAchievedLevel(level);
		}
		publish.triggerEventPromotion("google", "ctw_gold_101");
		publish.triggerEventPurchase("4.99", "ctw_gold_1", "Gold", "USD");
		// After the level events come two with the purchase token, the last one carrying revenue;
		// the Adjust log adds "revenue 4.99 USD" only when a currency was set on the event.
		assertEquals(List.of("event YOUR_ADJUST_TOKEN_REACH_LEVEL_4", "event YOUR_ADJUST_TOKEN_REACH_LEVEL_5",
				"event YOUR_ADJUST_TOKEN_REACH_LEVEL_6", "event YOUR_ADJUST_TOKEN_PURCHASE",
				"event YOUR_ADJUST_TOKEN_PURCHASE revenue 4.99 USD"), logs("Adjust"));
		assertEquals(4, logs("AdWords").size());
		// Four AdWords reports are expected in all, and the fourth must use conversion id and
		// label 4.
		assertTrue(logs("AdWords").get(3).startsWith("conversion YOUR_CONVERSION_ID_4 YOUR_CONVERSION_LABEL_4"));
	}

	@Test
	public void restoredPurchasesReachThePurchaseListenerOnTheUiThread() throws Exception {
		// The mocked store answers queryPurchasesAsync at once, through the listener passed as its
		// second argument, with one ctw_gold_1 purchase and an OK result.
		doAnswer(call -> {
			((PurchasesResponseListener) call.getArgument(1)).onQueryPurchasesResponse(
					BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
					Collections.singletonList(BillingDataSourceTest.purchase("ctw_gold_1", false)));
			return null;
		}).when(store).queryPurchasesAsync(any(QueryPurchasesParams.class), any());
		publish.queryHistoryPurchase();
		// Runs what the purchase handling posted to the main thread; without this, the verify
		// calls below would run before the purchase was handled.
		shadowOf(Looper.getMainLooper()).idle();
		// verify with no count means exactly once, so the single restored purchase must be
		// consumed once and acknowledged once.
		verify(store).consumeAsync(any(), any());
		verify(store).acknowledgePurchase(any(), any());
		assertTrue(logs("COK").contains("COK queryPurchaseOrder finish"));
	}

	@Test
	public void vkLoginStartsWithTheFourScopesAndOtherPlatformsDoNothing() {
		publish.loginSNS("facebook");
		// A platform other than vk must start no activity.
		assertNull(shadowOf(game).getNextStartedActivity());
		publish.loginSNS("vk");
		Intent login = shadowOf(game).getNextStartedActivity();
		assertEquals(VKServiceActivity.class.getName(), login.getComponent().getClassName());
		// All four scopes must be in the arg2 extra; containsAll still passes if more are there.
		assertTrue(login.getStringArrayListExtra("arg2").containsAll(List.of("friends", "wall", "photos", "nohttps")));
		publish.logoutSNS("vk");
	}

	@Test
	public void parseAndFirebaseStartWithTheGivenIds() {
		publish.parseInit();
		assertEquals(ParseInstallation.getCurrentInstallation().getInstallationId(), publish.parseNotifyToken);
		publish.parseTrackAppOpened();

		publish.initFCM(game, "123456789");
		assertEquals("123456789", FirebaseApp.getInstance().getOptions().getGcmSenderId());
		// Even after initFCM has set the sender id, isSupportFCM is expected to report false.
		assertFalse(publish.isSupportFCM());
		publish.registerFCM();
	}

	@Test
	public void theCafeOpensOnItsHomeTab() {
		publish.openNaverCafe();
		shadowOf(Looper.getMainLooper()).idle();
		// No cafe server is started in this test, so this checks only that the home tab's article
		// list is shown, not that it holds articles.
		assertTrue(Navigator.getTabsFragment(game).getView().findViewById(com.mellaren.of.R.id.article_list).isShown());
	}
}
