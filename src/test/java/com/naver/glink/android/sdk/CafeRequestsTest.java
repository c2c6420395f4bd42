/*
 * Starts the local cafe server on the port of the SDK's configured server URL and points Glink at
 * the same cafe id. Requests and the Naver login then run synchronously, by polling the main
 * looper until their callbacks fire. The static helpers are shared with the fragment tests. The
 * tests check the login state, and that a like needs both a login and cafe membership.
 */
package com.naver.glink.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;

import com.android.volley.VolleyError;
import com.naver.cafe.server.CafeServer;
import com.naver.glink.android.sdk.api.Request;
import com.naver.glink.android.sdk.api.Requests;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.util.LoginUtils;
import com.nhn.android.naverlogin.OAuthLoginHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/** The cafe's requests against the cafe server stand-in, started at the glink_server_url setting. */
@RunWith(RobolectricTestRunner.class)
public class CafeRequestsTest {
  /**
   * Given to both the server and Glink.init, so the requests address the cafe that the server
   * holds.
   */
  static final int CAFE_ID = 27612483;
  private CafeServer server;
  private Activity activity;

  @Before
  public void setUp() throws IOException {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    server = startServer(activity);
  }

  @After
  public void tearDown() {
    server.stop();
  }

  public static CafeServer startServer(Activity activity) throws IOException {
    // Only the port is taken from the URL; the server listens there so that the SDK's requests
    // reach it.
    CafeServer server = new CafeServer(Uri.parse(activity.getString(R.string.glink_server_url)).getPort(), CAFE_ID);
    server.start();
    // Initialized only after the server has started, with fixed client credentials.
    Glink.init("client-id", "client-secret", CAFE_ID);
    return server;
  }

  public static void waitFor(BooleanSupplier done) {
    // Polls for up to five seconds, running queued main-looper work each round so Volley and login
    // callbacks can be delivered; the final assert makes a timeout fail the test.
    long end = System.currentTimeMillis() + 5000;
    while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.yield();
    }
    assertTrue(done.getAsBoolean());
  }

  /** The server's answer, whether the request succeeded or failed. */
  public static <T extends Response> T call(Activity activity, Request<T> request) {
    // A one-slot array, because the anonymous listener can only write through an effectively final
    // reference.
    Object[] answer = new Object[1];
    request.execute(activity, new RequestListener<T>() {
      @Override
      public void onSuccess(T response) {
        answer[0] = response;
      }

      @Override
      public void onFailure(T response, VolleyError error) {
        // A failure keeps the error response when there is one, and otherwise the VolleyError
        // itself. In that case the unchecked cast below holds a VolleyError, which fails with
        // ClassCastException where the caller uses it as T.
        answer[0] = response != null ? response : error;
      }
    });
    waitFor(() -> answer[0] != null);
    @SuppressWarnings("unchecked") T response = (T) answer[0];
    return response;
  }

  public static void login(Activity activity) {
    boolean[] done = new boolean[1];
    LoginUtils.login(activity, new OAuthLoginHandler() {
      @Override
      public void run(boolean success) {
        // Only a successful login ends the wait; a failed one times out in waitFor.
        done[0] = success;
      }
    });
    waitFor(() -> done[0]);
  }

  @Test
  public void theLoginStateBeforeAndAfterALogin() {
    assertFalse(LoginUtils.isLoggedIn(activity));
    assertFalse(LoginUtils.needsRelogin(activity));
    login(activity);
    assertTrue(LoginUtils.isLoggedIn(activity));
    assertFalse(LoginUtils.needsRelogin(activity));
  }

  @Test
  public void aNonMemberIsRefusedALikeUntilJoining() {
    // While logged out, the meta request fails with the server's login message.
    assertEquals("Please log in.", call(activity, Requests.articleMetaDataRequest(1)).getError().errorMessage);
    login(activity);
    Responses.ArticleMetaDataResponse meta = call(activity, Requests.articleMetaDataRequest(1));
    assertFalse(meta.isCafeMember);
    Responses.ArticleLikesResponse refused = call(activity, Requests.articleLikesRequest(1));
    assertFalse(refused.success);
    assertEquals("Join the cafe first.", refused.getError().errorMessage);

    // Joining flips membership, and the like then succeeds with a count of one.
    assertTrue(call(activity, Requests.joinRequest()).success);
    assertTrue(call(activity, Requests.articleMetaDataRequest(1)).isCafeMember);
    assertEquals("{\"likeCount\":1,\"liked\":true}", call(activity, Requests.articleLikesRequest(1)).returnValue);
  }
}
