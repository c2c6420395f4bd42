/*
 * Factory for each cafe server call. Each method fixes the HTTP method, the path below
 * "cafes/<id>" and the params, plus the response class to parse into; the caller then runs
 * execute. Paths start with a slash. GET params become the query string and POST params the form
 * body.
 */
package com.naver.glink.android.sdk.api;

import com.android.volley.Request.Method;
import com.naver.glink.android.sdk.model.Comment;
import com.naver.glink.android.sdk.ui.write.WritingArticle;

import java.util.HashMap;
import java.util.Map;

/** The cafe server's requests. */
public class Requests {
  public static Request<Response> articleRequest(int articleId, String option) {
    return new Request<>(Method.GET, "/articles/" + articleId, params("option", option), Response.class);
  }

  public static Request<Responses.ArticleMetaDataResponse> articleMetaDataRequest(int articleId) {
    return new Request<>(Method.GET, "/articles/" + articleId + "/meta", params(),
        Responses.ArticleMetaDataResponse.class);
  }

  public static Request<Responses.ArticleLikesResponse> articleLikesRequest(int articleId) {
    return new Request<>(Method.POST, "/articles/" + articleId + "/likes", params(),
        Responses.ArticleLikesResponse.class);
  }

  public static Request<Responses.SuccessResponse> deleteArticleRequest(int articleId) {
    return new Request<>(Method.POST, "/articles/" + articleId + "/delete", params(),
        Responses.SuccessResponse.class);
  }

  /**
   * For example, articleId 7 and page 2 give /articles/7/comments?page=2.
   */
  public static Request<Responses.CommentsResponse> commentsRequest(int articleId, int page) {
    return new Request<>(Method.GET, "/articles/" + articleId + "/comments", params("page", String.valueOf(page)),
        Responses.CommentsResponse.class);
  }

  public static Request<Responses.CommentDeleteResponse> deleteCommentRequest(Comment comment) {
    // Both ids travel in the path; the comment's content is not sent.
    return new Request<>(Method.POST, "/articles/" + comment.articleId + "/comments/" + comment.id + "/delete",
        params(), Responses.CommentDeleteResponse.class);
  }

  /** Writes a new comment (id -1) or changes one. */
  public static Request<Responses.SuccessResponse> writeCommentRequest(Comment comment) {
    Map<String, String> params = params("content", comment.content);
    // Both ids are always sent as text, including -1, so the server always receives both keys.
    params.put("commentId", String.valueOf(comment.id));
    params.put("refCommentId", String.valueOf(comment.refCommentId));
    // A null target is left out of the map rather than sent.
    if (comment.targetMemberId != null) {
      params.put("targetMemberId", comment.targetMemberId);
    }
    return new Request<>(Method.POST, "/articles/" + comment.articleId + "/comments", params,
        Responses.SuccessResponse.class);
  }

  public static Request<Responses.WriteArticleResponse> writeArticleRequest(WritingArticle article) {
    Map<String, String> params = params("subject", article.subject);
    params.put("content", article.content);
    params.put("menuId", String.valueOf(article.menuId));
    // For a new article the path is /articles/-1, since articleId -1 marks a new one; menuId goes
    // in the body.
    return new Request<>(Method.POST, "/articles/" + article.articleId, params,
        Responses.WriteArticleResponse.class);
  }

  /** The cafe's articles, newest first; returnValue is their list. */
  public static Request<Response> articlesRequest() {
    return new Request<>(Method.GET, "/articles", params(), Response.class);
  }

  /** A member's profile; a null userId is the one logged in. */
  public static Request<Responses.ProfileResponse> profileRequest(String userId) {
    // The path segment "me" stands in for the logged-in member.
    return new Request<>(Method.GET, "/members/" + (userId == null ? "me" : userId), params(),
        Responses.ProfileResponse.class);
  }

  public static Request<Responses.SuccessResponse> joinRequest() {
    return new Request<>(Method.POST, "/members/join", params(), Responses.SuccessResponse.class);
  }

  /**
   * Takes keys and values in turn: ("page", "2") gives {page=2}. An odd count throws
   * ArrayIndexOutOfBoundsException on the last key. The map is new and mutable, so callers can add
   * more entries.
   */
  private static Map<String, String> params(String... keyValues) {
    Map<String, String> params = new HashMap<>();
    for (int i = 0; i < keyValues.length; i += 2) {
      params.put(keyValues[i], keyValues[i + 1]);
    }
    return params;
  }
}
