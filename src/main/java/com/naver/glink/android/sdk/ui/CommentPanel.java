/*
 * Shows a comment editor over the activity and posts its text as a new or changed comment.
 * showPanel stores the comment and the article's meta, then either rebinds an attached panel or
 * adds the panel under BACK_STACK; bind then runs once the view exists. Posting sends
 * writeCommentRequest with a progress dialog. On success it posts a PanelEvent on the bus and pops
 * the panel. On failure it shows the server's message, or a retry text.
 */
package com.naver.glink.android.sdk.ui;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.Requests;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.model.BaseModel;
import com.naver.glink.android.sdk.model.Comment;
import com.naver.glink.android.sdk.ui.base.BaseFragment;

/** The panel at the bottom of an article where a comment is written or changed. */
public class CommentPanel extends BaseFragment {
  public static final String BACK_STACK = "com.naver.glink.COMMENT_BACK_STACK";

  private Comment comment;
  private Responses.ArticleMetaDataResponse meta;
  private EditText content;

  public static CommentPanel newInstance() {
    return new CommentPanel();
  }

  /** Shows the panel on the activity's back stack, or the new comment in it if it shows already. */
  public void showPanel(Activity activity, Comment comment, Responses.ArticleMetaDataResponse meta) {
    // Stored before the transaction, because the commit runs later and bind in onViewCreated reads
    // both fields.
    this.comment = comment;
    this.meta = meta;
    // An attached panel keeps its back stack entry and only shows the new comment, so a second
    // call adds no second entry.
    if (isAdded()) {
      bind();
    } else {
      activity.getFragmentManager().beginTransaction().add(android.R.id.content, this, BACK_STACK)
          .addToBackStack(BACK_STACK).commit();
    }
  }

  public void hidePanel() {
    if (isAdded()) {
      // Pops the named entry and every entry above it; does nothing while the panel is not
      // attached.
      getFragmentManager().popBackStack(BACK_STACK, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.comment_panel, container, false);
    content = view.findViewById(R.id.comment_content);
    view.findViewById(R.id.comment_post).setOnClickListener(v -> post());
    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    bind();
  }

  private void bind() {
    content.setText(comment.content);
    // comment_hint is formatted with meta's nickname, so meta must not be null here.
    content.setHint(getString(R.string.comment_hint, meta.nickname));
  }

  private void post() {
    // The typed text goes into the comment object itself, so the event's comment carries exactly
    // what was sent.
    comment.setContent(content.getText().toString());
    Requests.writeCommentRequest(comment)
        .execute(getActivity(), new RequestListener<Responses.SuccessResponse>(true) {
          @Override
          public void onSuccess(Responses.SuccessResponse response) {
            postEvent(new PanelEvent(response, comment));
            hidePanel();
          }

          @Override
          public void onFailure(Responses.SuccessResponse response, VolleyError error) {
            // The server's error text is shown when there is one; with only a network error, or an
            // empty message, the generic retry text is shown.
            Alerts.showMessage(getFragmentManager(), response != null && response.hasErrorMessage()
                ? response.getError().errorMessage : getString(R.string.retry_after_a_while_message));
          }
        });
  }

  /** A comment posted: the server's answer and the comment (id -1 when it is new). */
  public static class PanelEvent extends BaseModel {
    public final Response response;
    public final Comment comment;

    public PanelEvent(Response response, Comment comment) {
      this.response = response;
      this.comment = comment;
    }
  }
}
