/*
 * Shows a dialog with subject and content fields. For an existing article it first fetches the
 * article's meta and fills the fields when the answer arrives. Save copies the fields into the
 * article and sends writeArticleRequest with a progress dialog. On success it posts
 * WritingFinishedEvent on the shared bus and closes; on failure it hands the answer and error to
 * the callback, if one is set.
 */
package com.naver.glink.android.sdk.ui.write;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.Requests;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.model.BaseModel;
import com.naver.glink.android.sdk.ui.base.BaseFragment;

/** Writes an article, or edits one with its subject and content loaded first. */
public class WritingDialog extends DialogFragment {
  private static final String ARG_ARTICLE = "com.naver.glink.ARG_ARTICLE";

  /**
   * Not kept in the arguments, so it must be set again on a recreated dialog.
   */
  private WritingCallback callback;
  private WritingArticle article;
  private EditText subject;
  private EditText content;

  public static WritingDialog newInstance(WritingArticle article) {
    WritingDialog dialog = new WritingDialog();
    Bundle args = new Bundle();
    args.putSerializable(ARG_ARTICLE, article);
    dialog.setArguments(args);
    return dialog;
  }

  public void setCallback(WritingCallback callback) {
    this.callback = callback;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Read from the arguments here, so save relies on onCreateDialog having run.
    article = (WritingArticle) getArguments().getSerializable(ARG_ARTICLE);
    View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_writing, null);
    subject = view.findViewById(R.id.writing_subject);
    content = view.findViewById(R.id.writing_content);
    view.findViewById(R.id.writing_save).setOnClickListener(v -> save());
    // -1 marks a new article, which starts blank. The meta request has no onFailure, so a failed
    // load leaves both fields empty.
    if (article.articleId != -1) {
      Requests.articleMetaDataRequest(article.articleId)
          .execute(getActivity(), new RequestListener<Responses.ArticleMetaDataResponse>() {
            @Override
            public void onSuccess(Responses.ArticleMetaDataResponse meta) {
              // Any text typed before the answer arrives is overwritten.
              subject.setText(meta.subject);
              content.setText(meta.content);
            }
          });
    }
    return new AlertDialog.Builder(getActivity()).setView(view).create();
  }

  private void save() {
    article.subject = subject.getText().toString();
    article.content = content.getText().toString();
    Requests.writeArticleRequest(article)
        .execute(getActivity(), new RequestListener<Responses.WriteArticleResponse>(true) {
          @Override
          public void onSuccess(Responses.WriteArticleResponse response) {
            // Carries the article id as it was sent, so a new article's event has -1.
            BaseFragment.BUS.post(new WritingFinishedEvent(article.articleId));
            dismiss();
          }

          @Override
          public void onFailure(Responses.WriteArticleResponse response, VolleyError error) {
            // Without a callback, a failed save shows nothing and the dialog stays open.
            if (callback != null) {
              callback.onError(response, error);
            }
          }
        });
  }

  public interface WritingCallback {
    /** A network error, or else the server's answer with its error. */
    void onError(Responses.WriteArticleResponse response, VolleyError error);
  }

  /** Posted once an article is saved. */
  public static class WritingFinishedEvent extends BaseModel {
    public final int articleId;

    WritingFinishedEvent(int articleId) {
      this.articleId = articleId;
    }
  }
}
