/*
 * Starts the game activity under Robolectric and brings up the cafe HTTP server on the port taken
 * from glink_server_url. It then makes every publish channel call the engine makes, in turn, and
 * prints what each returns instead of asserting it. The server has to be running before
 * openNaverCafe, so that the cafe view's requests reach it. The main looper is then idled
 * repeatedly, so that whatever those requests post back to it can run.
 */
package org.hcg.IF;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.mellaren.of.R;
import com.naver.cafe.server.CafeServer;
import com.naver.glink.android.sdk.Navigator;

import org.hcg.stac.empire.publish.AbstractPublishImpl;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the game under Robolectric (its Application, then IF), with the cafe server stand-in,
 * and the engine's part played here: each method of the publish channel called in turn, with what it
 * returned. Run it with the README's start command, which prints the app's log too.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
	@Test
	public void start() throws Exception {
		IF game = Robolectric.buildActivity(IF.class).setup().get();
		// 27612483 is the cafe id the server answers for; a request under any other id gets a 404
		// error body.
		CafeServer cafe = new CafeServer(Uri.parse(game.getString(R.string.glink_server_url)).getPort(), 27612483);
		cafe.start();
		AbstractPublishImpl publish = game.m_publishImpl;
		System.out.println("getPublishChannel: " + publish.getPublishChannel());
		publish.initFCM(game, "100000000001");
		publish.registerFCM();
		System.out.println("isSupportFCM: " + publish.isSupportFCM());
		publish.parseInit();
		System.out.println("parseNotifyToken: " + publish.parseNotifyToken);
		publish.parseTrackAppOpened();
		publish.triggerEventAchievedLevel(4);
		publish.triggerEventPromotion("google", "ctw_gold_101");
		publish.triggerEventPurchase("4.99", "ctw_gold_1", "Gold", "USD");
		publish.loginSNS("vk");
		// Shows the intent that loginSNS asked the activity to start, or null if it started none.
		System.out.println("loginSNS(vk) started: " + shadowOf(game).getNextStartedActivity());
		publish.logoutSNS("vk");
		publish.queryHistoryPurchase();
		publish.openNaverCafe();
		shadowOf(Looper.getMainLooper()).idle();
		ListView articles = Navigator.getTabsFragment(game).getView().findViewById(R.id.article_list);
		// Polls for at most 100 rounds of idling plus 20 ms, about two seconds, and stops as soon
		// as the home tab's list has any article.
		for (int wait = 0; wait < 100 && articles.getCount() == 0; wait++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		System.out.println("openNaverCafe, home tab: " + articles.getCount() + " articles, first "
				+ articles.getItemAtPosition(0));
		cafe.stop();
	}
}
