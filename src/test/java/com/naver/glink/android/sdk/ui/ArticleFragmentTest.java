package com.naver.glink.android.sdk.ui;

import static com.naver.glink.android.sdk.CafeRequestsTest.call;
import static com.naver.glink.android.sdk.CafeRequestsTest.login;
import static com.naver.glink.android.sdk.CafeRequestsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.naver.cafe.server.CafeServer;
import com.naver.glink.android.sdk.CafeRequestsTest;
import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.Navigator;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.Requests;
import com.naver.glink.android.sdk.model.Comment;
import com.naver.glink.android.sdk.ui.base.BaseFragment;
import com.naver.glink.android.sdk.ui.widget.PhotoGallery;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The cafe's screens as the game opens them (Glink.startHome), against the cafe server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ArticleFragmentTest {
  private ActivityController<Activity> controller;
  private Activity activity;
  private CafeServer server;
  private TabsFragment tabs;
  private WebView webView;

  @Before
  public void setUp() throws Exception {
    // The activity goes through its full setup and the server starts before startHome; idle() then
    // commits the home transaction before the tabs fragment is looked up.
    controller = Robolectric.buildActivity(Activity.class).setup();
    activity = controller.get();
    server = CafeRequestsTest.startServer(activity);
    Glink.startHome(activity);
    idle();
    tabs = Navigator.getTabsFragment(activity);
  }

  @After
  public void tearDown() {
    // The activity is destroyed before the server stops.
    controller.pause().stop().destroy();
    server.stop();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private ArticleFragment article() {
    // Null once the article has been closed, which the back tests assert.
    return (ArticleFragment) tabs.getChildFragmentManager().findFragmentById(R.id.tab_content);
  }

  /** Chooses the home list's item at position, and finds the article's web view. */
  private void open(int position) {
    ListView list = tabs.getView().findViewById(R.id.article_list);
    // The home list is filled from the server asynchronously and holds two items at this point;
    // clicking before it is filled would find no item.
    waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
    list.performItemClick(null, position, 0);
    // Commits the article fragment's transaction so that its view exists.
    idle();
    webView = article().getView().findViewById(R.id.web_view);
  }

  private void loginAsMember() {
    login(activity);
    call(activity, Requests.joinRequest());
  }

  private void link(String url) {
    // The client must claim every link (return true), so the web view itself never navigates to
    // it.
    assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
    idle();
  }

  private void waitForScript(String prefix) {
    // The fragment replies to the page by loading javascript: URLs, so the last loaded URL shows
    // its latest reply.
    waitFor(() -> shadowOf(webView).getLastLoadedUrl().startsWith(prefix));
  }

  /** Waits for an alert (not a request's progress) and gives its message. */
  private String alert() {
    waitFor(() -> {
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      // ProgressDialog extends AlertDialog, so the instanceof check is needed to skip it.
      return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
    });
    return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
  }

  private void confirm() {
    alert();
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Clearing the latest dialog makes the next alert() wait for a new one instead of seeing this
    // one.
    ShadowAlertDialog.reset();
    idle();
  }

  private View view(int id) {
    return article().getView().findViewById(id);
  }

  @Test
  public void homeListsTheArticlesAndOneOpensWithItsPage() {
    loginAsMember();
    open(0);
    // Position 0 opens article 1. The page loads with option=sdk, a bearer header for the
    // logged-in player, and the SDK's user-agent suffix.
    assertEquals("http://127.0.0.1:8089/cafes/27612483/articles/1?option=sdk", shadowOf(webView).getLastLoadedUrl());
    assertTrue(shadowOf(webView).getLastAdditionalHttpHeaders().get("Authorization").startsWith("Bearer player:"));
    assertTrue(webView.getSettings().getUserAgentString().endsWith(" GlinkSDK/1.0"));

    // With no active network, reloading shows the error view with the network error text instead
    // of the page.
    shadowOf(activity.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
    article().loadArticle();
    assertEquals(View.VISIBLE, view(R.id.error).getVisibility());
    assertEquals(activity.getString(R.string.network_error), ((TextView) view(R.id.error_message)).getText().toString());

    view(R.id.back).performClick();
    assertNull(article());
  }

  @Test
  public void aCommentNeedsALoginThenMembershipThenOpensThePanel() {
    open(0);
    // While logged out, writing a comment first asks for a login; after that confirm the join
    // request follows, and confirming it reveals the tabs' join button.
    view(R.id.comment_write).performClick();
    confirm();
    assertEquals(activity.getString(R.string.require_join_message), alert());
    confirm();
    View join = tabs.getView().findViewById(R.id.join);
    waitFor(() -> join.getVisibility() == View.VISIBLE);
    join.performClick();
    // Joining through the button hides it again.
    waitFor(() -> join.getVisibility() == View.GONE);

    open(0);
    view(R.id.comment_write).performClick();
    // The comment panel is added asynchronously to the activity's fragment manager under
    // CommentPanel.BACK_STACK.
    waitFor(() -> activity.getFragmentManager().findFragmentByTag(CommentPanel.BACK_STACK) != null);
    CommentPanel panel = (CommentPanel) activity.getFragmentManager().findFragmentByTag(CommentPanel.BACK_STACK);
    idle();
    assertTrue(panel.isVisible());
    // The write button stays hidden while the panel is open.
    assertEquals(View.GONE, view(R.id.comment_write).getVisibility());
    // A mostly vertical drag on the page, from (100,100) to (101,300), followed by a second of
    // idle time must leave the panel open.
    webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
    webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 101, 300, 0));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertTrue(panel.isVisible());
    ((TextView) panel.getView().findViewById(R.id.comment_content)).setText("Nice cafe");
    panel.getView().findViewById(R.id.comment_post).performClick();
    // Posting hands the comment to the page through addComment, with the typed content in its
    // JSON, and the write button then returns.
    waitForScript("javascript:addComment({");
    assertTrue(shadowOf(webView).getLastLoadedUrl().contains("\"content\":\"Nice cafe\""));
    waitFor(() -> view(R.id.comment_write).getVisibility() == View.VISIBLE);
  }

  /**
   * Otto delivers ArticleDeleteEvent here while this test object is registered on
   * BaseFragment.BUS.
   */
  private final List<Object> events = new ArrayList<>();

  @Subscribe
  public void onArticleDeleted(ArticleFragment.ArticleDeleteEvent event) {
    events.add(event);
  }

  @Test
  public void pageLinksLikeListAndDeleteThroughTheServer() {
    loginAsMember();
    open(0);
    link("glink://likeIt");
    waitForScript("javascript:likeIt({\"likeCount\":1");
    link("glink://readComments?page=1");
    waitForScript("javascript:listComments({\"page\":1");
    Comment comment = Comment.newComment(-1, 1);
    comment.setContent("To be deleted");
    // The comment is written through a request, and its id is cut from the reply: {"id":12,...}
    // gives "12".
    String id = call(activity, Requests.writeCommentRequest(comment)).returnValue.replaceAll("^\\{\"id\":(\\d+),.*", "$1");
    link("glink://deleteComment?commentId=" + id);
    confirm();
    // Deleting asks for a confirm, and then the page is told to remove that comment.
    waitForScript("javascript:removeComment({\"commentId\":" + id + "})");

    view(R.id.back).performClick();
    open(1);
    // Registered only around the delete, so the event list holds just this deletion.
    BaseFragment.BUS.register(this);
    link("glink://deleteArticle");
    confirm();
    waitFor(() -> !events.isEmpty());
    BaseFragment.BUS.unregister(this);
    // List position 1 is article 3; the event carries that id and the article closes.
    assertEquals(3, ((ArticleFragment.ArticleDeleteEvent) events.get(0)).articleId);
    idle();
    assertNull(article());
  }

  @Test
  public void theWriterEditsTheArticleAndThePageReloadsOthersAreRefused() {
    loginAsMember();
    open(1);
    link("glink://updateArticle");
    // The edit dialog is a DialogFragment under the tag "com.naver.glink.DIALOG", and it fills the
    // subject from the server asynchronously.
    DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("com.naver.glink.DIALOG");
    TextView subject = dialog.getDialog().findViewById(R.id.writing_subject);
    waitFor(() -> subject.getText().toString().equals("My first post"));
    subject.setText("My edited post");
    // Blanking the page first makes the reload after saving visible as a new loaded URL.
    webView.loadUrl("about:blank");
    dialog.getDialog().findViewById(R.id.writing_save).performClick();
    // Saving reloads article 3's page, and the server's article list then has the new subject.
    waitForScript("http://127.0.0.1:8089/cafes/27612483/articles/3");
    assertTrue(call(activity, Requests.articlesRequest()).returnValue.contains("My edited post"));

    view(R.id.back).performClick();
    open(0);
    link("glink://updateArticle");
    ((DialogFragment) activity.getFragmentManager().findFragmentByTag("com.naver.glink.DIALOG")).getDialog()
        .findViewById(R.id.writing_save).performClick();
    // The same save on article 1 is refused with the server's writer-only message.
    assertEquals("Only the writer can change this article.", alert());
  }

  @Test
  public void photosShowFromTheChosenOne() {
    open(0);
    // index=1 with three imgUrl values: the gallery starts at the second photo, so its row holds 3
    // - 1 = 2 photos.
    link("glink://showArticlePhotoList?index=1&imgUrl=http://127.0.0.1:8089/a.png&imgUrl=http://127.0.0.1:8089/b.png"
        + "&imgUrl=http://127.0.0.1:8089/c.png");
    PhotoGallery gallery = (PhotoGallery) activity.getFragmentManager().findFragmentByTag("image");
    ViewGroup row = (ViewGroup) ((ViewGroup) gallery.getDialog().findViewById(android.R.id.content)).getChildAt(0);
    assertEquals(2, ((ViewGroup) row.getChildAt(0)).getChildCount());
  }

  @Test
  public void aProfileAfterALoginAndTheProfileTab() {
    open(0);
    link("glink://goProfile?userId=manager&isWriter=true");
    // Viewing a profile needs a login. Once it is confirmed, the profile tab shows the writer's
    // name and article count, and the article closes.
    confirm();
    TextView name = tabs.getView().findViewById(R.id.profile_name);
    waitFor(() -> name.getText().toString().equals("Cafe manager (writer) · 1 articles"));
    assertNull(article());

    tabs.selectTab(TabsFragment.Tab.Type.HOME);
    open(0);
    // Logged in but not yet a member, joinCafe shows the player's own profile with the join button
    // visible.
    link("glink://joinCafe");
    waitFor(() -> name.getText().toString().equals("player · 1 articles"));
    assertEquals(View.VISIBLE, tabs.getView().findViewById(R.id.join).getVisibility());
  }

  @Test
  public void otherLinksGoBackOpenOutsideOrAreLogged() {
    open(0);
    link("https://cafe.example/rules");
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals("https://cafe.example/rules", opened.getDataString());
    // An unknown glink action is logged under the tag ArticleFragment, with its name in the
    // message.
    link("glink://unknownAction");
    assertTrue(ShadowLog.getLogsForTag("ArticleFragment").get(0).msg.contains("unknownAction"));

    View video = new View(activity);
    boolean[] hidden = new boolean[1];
    // A full-screen video view is attached to the window's decor view, and hiding it calls the
    // callback passed with it.
    shadowOf(webView).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
    assertTrue(video.getParent() == activity.getWindow().getDecorView());
    shadowOf(webView).getWebChromeClient().onHideCustomView();
    assertTrue(hidden[0]);

    link("glink://back");
    assertNull(article());
  }
}
