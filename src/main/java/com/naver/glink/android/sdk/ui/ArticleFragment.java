package com.naver.glink.android.sdk.ui;

import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.Navigator;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.Request;
import com.naver.glink.android.sdk.api.Requests;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.model.BaseModel;
import com.naver.glink.android.sdk.model.Comment;
import com.naver.glink.android.sdk.ui.base.BaseFragment;
import com.naver.glink.android.sdk.ui.base.Dialogs;
import com.naver.glink.android.sdk.ui.widget.PhotoGallery;
import com.naver.glink.android.sdk.ui.write.WritingArticle;
import com.naver.glink.android.sdk.ui.write.WritingDialog;
import com.naver.glink.android.sdk.util.IntentUtils;
import com.naver.glink.android.sdk.util.LoginUtils;
import com.naver.glink.android.sdk.util.NetworkUtils;
import com.nhn.android.naverlogin.OAuthLoginHandler;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

/**
 * 카페 글을 웹 뷰로 표시합니다.
 */
public class ArticleFragment extends BaseFragment {

  /**
   * Delay in milliseconds before ArticleHandler shows or hides the comment panel; a newer request
   * inside this window replaces the pending one.
   */
  private static final long DELAY_MILLIS = 100;
  /**
   * Argument key for the article id; newInstance writes it and onCreate reads it.
   */
  private static final String ARG_ARTICLE_ID = "com.naver.glink.ARG_ARTICLE_ID";

  private SwipeRefreshLayout swipeRefresh;
  private View backButton;
  private View commentButton;
  private WebView webView;

  /**
   * Created once per view in onViewCreated; postComment shows it and dismissPanel hides it.
   */
  private CommentPanel commentPanel;

  /**
   * Filled by withArticleMeta the first time it is needed and then reused; its isCafeMember flag
   * gates commenting and liking.
   */
  private Responses.ArticleMetaDataResponse articleMeta;

  /**
   * Built on every onResume and removed in onPause, so at most one listener is registered while
   * the fragment is resumed.
   */
  private FragmentManager.OnBackStackChangedListener backStackListener;

  /**
   * Stays 0 when the fragment was created without arguments.
   */
  private int articleId;

  /**
   * Handler() binds to the Looper of the thread that builds the fragment, so delayed panel
   * messages run on that thread.
   */
  private ArticleHandler handler = new ArticleHandler(this);

  /**
   * Use this factory so the article id is stored in the arguments bundle and survives fragment
   * recreation.
   */
  public static ArticleFragment newInstance(int articleId) {
    ArticleFragment fragment = new ArticleFragment();
    Bundle args = new Bundle();
    args.putInt(ARG_ARTICLE_ID, articleId);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      articleId = getArguments().getInt(ARG_ARTICLE_ID);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_article, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    webView = view.findViewById(R.id.web_view);
    WebSettings settings = webView.getSettings();
    // JavaScript must be on, because native results are pushed into the page as javascript: calls.
    settings.setJavaScriptEnabled(true);
    webView.setWebChromeClient(new ArticleChromeClient());
    webView.setWebViewClient(new ArticleWebViewClient());

    // Appends the SDK's extra user-agent suffix to the WebView's default string, only when a
    // suffix is set.
    if (!TextUtils.isEmpty(Request.getExtraUserAgent())) {
      String userAgent = webView.getSettings().getUserAgentString();
      webView.getSettings().setUserAgentString(userAgent + Request.getExtraUserAgent());
    }

    // Only observes touches and always returns false, so the WebView still scrolls and handles
    // clicks. Example: down at (100, 200), up at (103, 202) gives offsets 3 and 2, both under 5,
    // so a dismiss is scheduled while the panel is visible.
    webView.setOnTouchListener(new View.OnTouchListener() {
      float downX, downY;

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          downX = event.getX();
          downY = event.getY();

        } else if (event.getAction() == MotionEvent.ACTION_UP
            && commentPanel.isVisible()) {
          // 가로와 세로 모두 거의 움직이지 않았으면 탭으로 보고 패널을 닫음
          if (Math.abs(downX - event.getX()) < 5
              && Math.abs(downY - event.getY()) < 5) {
            // Delayed so that, if the same tap makes the page open a glink createComment URL,
            // postComment's removeMessages cancels this dismiss and the panel opens instead.
            dismissPanel(true);
          }
        }
        return false;
      }
    });
    swipeRefresh = view.findViewById(R.id.swipe_refresh_layout);
    swipeRefresh.setColorSchemeResources(R.color.green1);
    swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        // The panel closes at once because the reload replaces the comments it refers to.
        dismissPanel(false);
        loadArticle();
      }
    });

    backButton = view.findViewById(R.id.back);
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getFragmentManager().popBackStackImmediate();
      }
    });

    commentButton = view.findViewById(R.id.comment_write);
    commentButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // An id of -1 marks a new comment; onCommentPanelEvent uses the same check. No delay is
        // needed here because the tap is on a native button, not inside the page.
        postComment(Comment.newComment(-1, articleId), false);
      }
    });

    commentPanel = CommentPanel.newInstance();

    loadArticle();
  }

  @Override
  public void onResume() {
    webView.onResume();

    // Buttons are reset to visible because the back-stack listener was removed while paused and
    // may have missed changes.
    backButton.setVisibility(View.VISIBLE);
    commentButton.setVisibility(View.VISIBLE);

    final FragmentManager fragmentManager = getActivity().getFragmentManager();
    // Scans the whole back stack on each change. The native back and write buttons are hidden
    // while any entry is named CommentPanel.BACK_STACK, and shown again otherwise.
    backStackListener = new FragmentManager.OnBackStackChangedListener() {
      @Override
      public void onBackStackChanged() {
        for (int entry = 0; entry < fragmentManager.getBackStackEntryCount(); entry++) {
          if (TextUtils.equals(fragmentManager.getBackStackEntryAt(entry).getName(),
              CommentPanel.BACK_STACK)) {
            backButton.setVisibility(View.GONE);
            commentButton.setVisibility(View.GONE);
            return;
          }
        }
        backButton.setVisibility(View.VISIBLE);
        commentButton.setVisibility(View.VISIBLE);
      }
    };
    fragmentManager.addOnBackStackChangedListener(backStackListener);

    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();

    // Closes the panel and any fullscreen video view so neither stays on screen over other
    // screens.
    dismissPanel(false);
    Navigator.hideCustomView(getActivity());

    getActivity().getFragmentManager().removeOnBackStackChangedListener(backStackListener);
    webView.onPause();
  }

  @Override
  public void onDestroy() {
    // Releases the WebView; the fragment must not touch webView after this.
    webView.destroy();
    super.onDestroy();
  }

  @Override
  public void loadArticle() {
    // When offline, the error view is shown and no request is made.
    if (!NetworkUtils.isConnected(getActivity())) {
      showError(R.string.network_error);
      return;
    }

    // When the stored login must be refreshed, the page loads only after login; the forReload
    // handler calls loadArticle again once login succeeds.
    if (LoginUtils.needsRelogin(getActivity())) {
      LoginUtils.login(getActivity(), ArticleLoginHandler.forReload(this));
    } else {
      // The request is not executed itself; it only supplies the URL and headers that the WebView
      // loads.
      Request<Response> request = Requests.articleRequest(articleId, Navigator.articleOption());
      webView.loadUrl(request.getUrl(getActivity(), 0),
          request.getHeaders(getActivity()));
    }
  }

  /**
   * The delayed path queues the comment in place of any pending post or dismiss, and
   * ArticleHandler later calls back with delayed false. The immediate path checks login, then cafe
   * membership through withArticleMeta, then shows the panel.
   */
  private void postComment(Comment comment, boolean delayed) {
    if (delayed) {
      handler.removeMessages(ArticleHandler.MSG_POST_COMMENT);
      handler.sendMessageDelayed(
          Message.obtain(handler, ArticleHandler.MSG_POST_COMMENT, comment),
          DELAY_MILLIS);
      return;
    }

    if (!LoginUtils.isLoggedIn(getActivity())) {
      // After a successful login, the forComment handler reloads the article and retries this same
      // comment.
      LoginUtils.requireLogin(getActivity(), ArticleLoginHandler.forComment(this, comment))
          .setMessage(getResources().getString(R.string.require_login_message), null).show();
      return;
    }

    withArticleMeta(new Runnable() {
      @Override
      public void run() {
        commentPanel.showPanel(getActivity(), comment, articleMeta);
      }
    });
  }

  /**
   * Fetches the article metadata once and caches it in articleMeta. The recursive call then takes
   * the cached branch. The action runs only for cafe members; non-members get a confirm dialog. A
   * failed fetch shows the server's message, or a generic retry toast when there is none.
   */
  private void withArticleMeta(final Runnable action) {
    if (articleMeta == null) {
      Requests.articleMetaDataRequest(articleId)
          .execute(getActivity(), new RequestListener<Responses.ArticleMetaDataResponse>(true) {
            @Override
            public void onFailure(Responses.ArticleMetaDataResponse response, VolleyError error) {
              handleMetaError(response, error);
            }

            @Override
            public void onSuccess(Responses.ArticleMetaDataResponse response) {
              handleMeta(response);
            }

            private void handleMeta(Responses.ArticleMetaDataResponse response) {
              articleMeta = response;
              // The recursion stops here because articleMeta is now non-null.
              withArticleMeta(action);
            }

            private void handleMetaError(Responses.ArticleMetaDataResponse response, VolleyError e) {
              // A message supplied by the server is preferred; otherwise a generic retry toast is
              // shown.
              if (response != null && response.hasErrorMessage()) {
                Alerts.showMessage(getActivity().getFragmentManager(), response.getError().errorMessage);
              } else {
                Toast.makeText(getActivity(),
                    getActivity().getString(R.string.retry_after_a_while_message),
                    Toast.LENGTH_SHORT).show();
              }
            }
          });
    } else {
      if (articleMeta.isCafeMember) {
        if (action != null) {
          action.run();
        }
      } else {
        // For non-members, confirming the dialog switches the TabsFragment, when one exists, to
        // its PROFILE tab; the action is not run.
        String errorMessage = getActivity().getString(R.string.require_join_message);
        Alerts.showConfirm(getActivity().getFragmentManager(), errorMessage, new Alerts.ClickListener() {
          @Override
          public void onConfirm(DialogInterface dialog, int which) {
            TabsFragment fragment = Navigator.getTabsFragment(getActivity());
            if (fragment != null) {
              fragment.selectTab(TabsFragment.Tab.Type.PROFILE);
            }
          }
        });
      }
    }
  }

  /**
   * The delayed path sends the same message code as postComment but without an object, which
   * ArticleHandler treats as hide. Example: a tap schedules a dismiss at t=0, then a createComment
   * URL at t=30 ms removes it and schedules a post, so the panel opens.
   */
  private void dismissPanel(boolean delayed) {
    if (delayed) {
      handler.removeMessages(ArticleHandler.MSG_POST_COMMENT);
      handler.sendMessageDelayed(
          Message.obtain(handler, ArticleHandler.MSG_POST_COMMENT),
          DELAY_MILLIS);
    } else {
      commentPanel.hidePanel();
    }
  }

  @Subscribe
  public void onCommentPanelEvent(CommentPanel.PanelEvent event) {
    if (event.response.success) {
      if (event.comment.id == -1) {
        webView.loadUrl(String.format("javascript:addComment(%s)", event.response.returnValue));
      } else {
        webView.loadUrl(String.format("javascript:modifyComment(%s)", event.response.returnValue));
      }
    }
  }

  /**
   * The URI host names the action and the query parameters carry its arguments; a null URI or
   * empty host is ignored.
   */
  private void handleScheme(final Uri uri) {
    if (uri == null) {
      return;
    }

    final String host = uri.getHost();
    if (TextUtils.isEmpty(host)) {
      return;
    }

    // Any host other than the two comment hosts schedules a panel dismiss. The comment hosts
    // instead queue a post, which replaces a pending dismiss.
    List<String> whiteList = Arrays.asList("createComment", "updateComment");
    if (!whiteList.contains(host)) {
      dismissPanel(true);
    }

    switch (host) {
      case "back":
        Navigator.getTabsFragment(getActivity()).goBack();
        break;
      case "login":
        LoginUtils.login(getActivity(), ArticleLoginHandler.forReload(this));
        break;
      case "deleteArticle":
        Alerts.showConfirm(getFragmentManager(), getString(R.string.delete_confirm_message),
            new Alerts.ClickListener() {
              @Override
              public void onConfirm(DialogInterface dialog, int which) {
                deleteArticle();
              }
            });
        break;
      case "updateArticle":
        updateArticle();
        break;
      case "showArticlePhotoList":
        // The start index and every imgUrl value, in order, go to the gallery.
        showPhotoList(Integer.valueOf(uri.getQueryParameter("index")), uri.getQueryParameters("imgUrl"));
        break;
      case "goProfile":
        // Boolean.valueOf yields true only for the text "true", ignoring case, so a missing
        // isWriter counts as false.
        openProfile(uri.getQueryParameter("userId"), Boolean.valueOf(uri.getQueryParameter("isWriter")));
        break;
      case "likeIt":
        likeArticle();
        break;
      case "createComment": {
        // The defaults -1 and null are used when the page sends no reply target.
        int refCommentId = -1;
        if (!TextUtils.isEmpty(uri.getQueryParameter("refCommentId"))) {
          refCommentId = Integer.valueOf(uri.getQueryParameter("refCommentId"));
        }
        String targetMemberId = null;
        if (!TextUtils.isEmpty(uri.getQueryParameter("targetMemberId"))) {
          targetMemberId = uri.getQueryParameter("targetMemberId");
        }
        Comment newComment = Comment.newComment(-1, articleId,
            refCommentId, targetMemberId);
        postComment(newComment, true);
        break;
      }
      case "readComments":
        // The requested page number goes straight to loadComments.
        int commentsPage = Integer.valueOf(uri.getQueryParameter("page"));
        loadComments(commentsPage);
        break;
      case "updateComment": {
        // The id of an existing comment plus its current text, so the panel opens with that
        // comment for editing.
        int commentId = Integer.valueOf(uri.getQueryParameter("commentId"));
        String content = uri.getQueryParameter("content");
        Comment comment = Comment.newComment(commentId, articleId);
        comment.setContent(content);
        postComment(comment, true);
        break;
      }
      case "deleteComment":
        Alerts.showConfirm(getFragmentManager(), getString(R.string.delete_confirm_message),
            new Alerts.ClickListener() {
              @Override
              public void onConfirm(DialogInterface dialog, int which) {
                // The comment id is read only once the user confirms the deletion.
                int commentId = Integer.valueOf(uri.getQueryParameter("commentId"));
                deleteComment(Comment.newComment(commentId, articleId));
              }
            });
        break;
      case "joinCafe":
        Navigator.showTab(getActivity(), TabsFragment.Tab.Type.PROFILE);
        break;
      default:
        // Unknown hosts are only logged; the dismiss scheduled above still happens.
        Log.d("ArticleFragment", "host: " + host + "에 대한 처리가 없습니다.");
    }
  }

  /**
   * Checks login first, then membership through withArticleMeta, then sends the like request. On
   * success the page's likeIt function receives the return value; on failure only a server
   * message, if present, is shown.
   */
  private void likeArticle() {
    if (!LoginUtils.isLoggedIn(getActivity())) {
      LoginUtils.requireLogin(getActivity(), ArticleLoginHandler.forLike(this))
          .setMessage(getString(R.string.require_login_message), null).show();
      return;
    }

    withArticleMeta(new Runnable() {
      @Override
      public void run() {
        Requests.articleLikesRequest(articleId)
            .execute(getActivity(), new RequestListener<Responses.ArticleLikesResponse>(true) {
              @Override
              public void onFailure(Responses.ArticleLikesResponse response, VolleyError error) {
                handleLikesError(response, error);
              }

              @Override
              public void onSuccess(Responses.ArticleLikesResponse response) {
                handleLikes(response);
              }

              private void handleLikes(Responses.ArticleLikesResponse response) {
                if (response.success) {
                  webView.loadUrl(String.format("javascript:likeIt(%s)", response.returnValue));
                }
              }

              private void handleLikesError(Responses.ArticleLikesResponse response, VolleyError error) {
                if (response != null && response.hasErrorMessage()) {
                  Alerts.showMessage(getFragmentManager(), response.getError().errorMessage);
                }
              }
            });
      }
    });
  }

  /**
   * Opens a WritingDialog for this article. A network failure shows the connection message,
   * otherwise the server's error is shown, and closing that alert dismisses the dialogs. Success
   * is not handled here; onArticleWritten reloads the page.
   */
  private void updateArticle() {
    if (!NetworkUtils.isConnected(getActivity())) {
      Alerts.showMessage(getFragmentManager(), getString(R.string.internet_not_connected_error));
      return;
    }

    // 글 작성 다이얼로그
    WritingDialog dialog = WritingDialog.newInstance(WritingArticle.builder(-1, articleId).build());
    dialog.setCallback(new WritingDialog.WritingCallback() {
      @Override
      public void onError(Responses.WriteArticleResponse response, VolleyError error) {
        String msg;
        if (error != null) {
          msg = getResources().getString(R.string.internet_not_connected_error);
        } else {
          msg = response.getError().errorMessage;
        }
        Alerts.showError(getFragmentManager(), msg, new Alerts.ClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            Dialogs.dismiss(getActivity());
          }
        });
      }
    });
    Dialogs.show(getActivity(), dialog);
  }

  /**
   * Runs only after the user confirms. On success it goes back, then posts ArticleDeleteEvent so
   * subscribers elsewhere can react to the removed article.
   */
  private void deleteArticle() {
    Requests.deleteArticleRequest(articleId)
        .execute(getActivity(), new RequestListener<Responses.SuccessResponse>(true) {
          @Override
          public void onFailure(Responses.SuccessResponse response, VolleyError error) {
            handleDeleteError(response, error);
          }

          @Override
          public void onSuccess(Responses.SuccessResponse success) {
            handleDeleted(success);
          }

          private void handleDeleted(Responses.SuccessResponse success) {
            Navigator.getTabsFragment(getActivity()).goBack();

            postEvent(new ArticleDeleteEvent(articleId));
          }

          private void handleDeleteError(Responses.SuccessResponse response, VolleyError error) {
            if (response != null && response.hasErrorMessage()) {
              Alerts.showMessage(getFragmentManager(), response.getError().errorMessage);
            }
          }
        });
  }

  /**
   * Only a successful response is passed to the page's listComments; failures are not handled
   * here.
   */
  private void loadComments(int commentsPage) {
    Requests.commentsRequest(articleId, commentsPage)
        .execute(getActivity(), new RequestListener<Responses.CommentsResponse>() {
          @Override
          public void onSuccess(Responses.CommentsResponse response) {
            handleComments(response);
          }

          private void handleComments(Responses.CommentsResponse response) {
            if (response.success) {
              webView.loadUrl(String.format("javascript:listComments(%s)", response.returnValue));
            }
          }
        });
  }

  /**
   * On success, the page's removeComment receives the server's return value; failures are not
   * handled here.
   */
  private void deleteComment(Comment comment) {
    Requests.deleteCommentRequest(comment)
        .execute(getActivity(), new RequestListener<Responses.CommentDeleteResponse>(true) {
          @Override
          public void onSuccess(Responses.CommentDeleteResponse response) {
            handleCommentDeleted(response);
          }

          private void handleCommentDeleted(Responses.CommentDeleteResponse response) {
            if (response.success) {
              webView.loadUrl(String.format("javascript:removeComment(%s)", response.returnValue));
            }
          }
        });
  }

  private void showPhotoList(int index, List<String> images) {
    // The gallery is added as a fragment without a container, under the tag "image", through the
    // activity's fragment manager.
    PhotoGallery photoGallery = PhotoGallery.newInstance(index, images);
    getActivity().getFragmentManager().beginTransaction()
        .add(photoGallery, "image").commit();
  }

  /**
   * Requires login, resuming through forProfile afterwards; then it clears the tab back stack
   * before opening the profile.
   */
  private void openProfile(final String targetUserId, final boolean targetIsWriter) {
    if (!LoginUtils.isLoggedIn(getActivity())) {
      LoginUtils.requireLogin(getActivity(), ArticleLoginHandler.forProfile(this, targetUserId, targetIsWriter))
          .setMessage(getString(R.string.require_login_message), null).show();
      return;
    }

    Navigator.getTabsFragment(getActivity()).clearBackStack();
    Navigator.getTabsFragment(getActivity()).showProfile(targetUserId, targetIsWriter);
  }

  @Subscribe
  public void onArticleWritten(WritingDialog.WritingFinishedEvent event) {
    loadArticle();
  }

  /**
   * Handles new-window requests and fullscreen custom views such as video.
   */
  private class ArticleChromeClient extends WebChromeClient {
    private View loadingView;

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message transport) {
      WebView webView = new WebView(view.getContext());
      ((WebView.WebViewTransport) transport.obj).setWebView(webView);
      transport.sendToTarget();
      return true;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
      dismissPanel(false);

      Navigator.showCustomView(getActivity(), view, callback);
    }

    @Override
    public void onHideCustomView() {
      Navigator.hideCustomView(getActivity());
    }

    @Override
    public View getVideoLoadingProgressView() {
      // The progress view is inflated once and reused for later videos.
      if (loadingView == null) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        loadingView = inflater.inflate(R.layout.video_loading_progress, null);
      }
      return loadingView;
    }
  }

  private class ArticleWebViewClient extends WebViewClient {
    /**
     * findAttempts counts logins started by the error marker and prevents repeated login prompts;
     * errorCode holds the last load error for the current page.
     */
    int findAttempts;
    int errorCode;

    static final String ERROR_024_MARKER = "\"error_code\":\"024\"";

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      // Reset so an error from the previous load doesn't mark this one as failed.
      errorCode = 0;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      if (url == null) {
        return false;
      }
      if (url.startsWith("glink://")) {
        handleScheme(Uri.parse(url));
        return true;
      } else if (url.startsWith("http://")) {
        IntentUtils.openUrl(getActivity(), url);
        return true;
      } else if (url.startsWith("https://")) {
        IntentUtils.openUrl(getActivity(), url);
        return true;
      } else if (url.startsWith("intent://")) {
        IntentUtils.openUrl(getActivity(), url);
        return true;
      }
      // Returning false lets the WebView load the URL itself.
      return false;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      super.onReceivedError(view, errorCode, description, failingUrl);
      // Stored here; onPageFinished decides between the error view and the page.
      this.errorCode = errorCode;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      // 네트워크 에러 코드 번호를 확인하고 네트워크 에러 메시지 출력 또는 메인 웹뷰를 표시한다.
      if (this.errorCode != 0) {
        showError(R.string.network_error);
      } else {
        hideError();

        // 페이지에 error_code 024가 있으면 로그인 후 다시 로드한다.
        webView.setFindListener(new WebView.FindListener() {
          @Override
          public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
            // Example: the first page with the marker sees findAttempts 0, starts login and sets
            // it to 1; a reload that still shows the marker sees 1 and does not prompt again; a
            // page without the marker resets it to 0.
            if (numberOfMatches > 0) {
              if (findAttempts == 0) {
                LoginUtils.login(getActivity(), ArticleLoginHandler.forReload(ArticleFragment.this));
                findAttempts++;
              }
            } else {
              findAttempts = 0;
            }
            // 결과를 한 번만 받도록 리스너를 해제한다.
            webView.setFindListener(null);
          }
        });
        // The search runs asynchronously; the listener set above receives its result.
        view.findAllAsync(ERROR_024_MARKER);
      }
      // The pull-to-refresh spinner stops whether the load failed or not.
      swipeRefresh.setRefreshing(false);
    }
  }

  /**
   * Event posted after a successful delete, carrying the removed article's id.
   */
  public static class ArticleDeleteEvent extends BaseModel {
    public final int articleId;

    ArticleDeleteEvent(int articleId) {
      this.articleId = articleId;
    }
  }

  /**
   * Holds the fragment weakly so a queued delayed message does not keep it alive; if the fragment
   * is gone, the message is dropped.
   */
  private static class ArticleHandler extends Handler {
    public static final int MSG_POST_COMMENT = 1;
    private final WeakReference<ArticleFragment> fragmentRef;

    ArticleHandler(ArticleFragment f) {
      this.fragmentRef = new WeakReference<>(f);
    }

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case MSG_POST_COMMENT:
          ArticleFragment f = fragmentRef.get();
          if (f != null) {
            Comment comment = (Comment) msg.obj;
            // A message without an object comes from dismissPanel(true) and means hide the panel.
            if (comment == null) {
              f.dismissPanel(false);
            } else {
              f.postComment(comment, false);
            }
          }
          break;
      }
    }
  }

  /**
   * Remembers which action to resume after login. After selects it; comment is used only by
   * RETRY_COMMENT, and userId and isWriter only by GO_PROFILE.
   */
  private static class ArticleLoginHandler extends OAuthLoginHandler {
    private final WeakReference<ArticleFragment> fragmentRef;
    private final After after;

    // for COMMENT
    private final Comment comment;

    // for PROFILE
    private final String userId;
    private final boolean isWriter;

    enum After {
      RELOAD_ARTICLE, RETRY_COMMENT, LIKE_IT, GO_PROFILE,
    }

    ArticleLoginHandler(After after, ArticleFragment f, Comment comment) {
      this.after = after;
      this.fragmentRef = new WeakReference<>(f);

      this.comment = comment;
      this.userId = null;
      this.isWriter = false;
    }

    ArticleLoginHandler(After after, ArticleFragment f, String userId, boolean isWriter) {
      this.after = after;
      this.fragmentRef = new WeakReference<>(f);

      this.comment = null;
      this.userId = userId;
      this.isWriter = isWriter;
    }

    static ArticleLoginHandler forReload(ArticleFragment f) {
      return new ArticleLoginHandler(After.RELOAD_ARTICLE, f, null);
    }

    static ArticleLoginHandler forComment(ArticleFragment f, Comment comment) {
      return new ArticleLoginHandler(After.RETRY_COMMENT, f, comment);
    }

    static ArticleLoginHandler forLike(ArticleFragment f) {
      return new ArticleLoginHandler(After.LIKE_IT, f, null);
    }

    static ArticleLoginHandler forProfile(ArticleFragment f, String userId, boolean isWriter) {
      return new ArticleLoginHandler(After.GO_PROFILE, f, userId, isWriter);
    }

    @Override
    public void run(boolean success) {
      // A login with success false resumes nothing.
      if (!success) {
        return;
      }

      ArticleFragment fragment = fragmentRef.get();
      // Skipped when the fragment was collected or detached, because every resumed action needs
      // its activity.
      if (fragment == null || fragment.getActivity() == null) {
        return;
      }

      switch (after) {
        case RELOAD_ARTICLE:
          fragment.loadArticle();
          break;
        case RETRY_COMMENT:
          // Reloads so the page reflects the logged-in state, then opens the panel at once instead
          // of through the delay.
          fragment.loadArticle();
          fragment.postComment(comment, false);
          break;
        case LIKE_IT:
          fragment.likeArticle();
          break;
        case GO_PROFILE:
          fragment.openProfile(userId, isWriter);
          break;
      }
    }
  }
}
