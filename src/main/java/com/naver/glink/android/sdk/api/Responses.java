/*
 * Typed answers, one per request. Each adds public fields that Request.parse fills by name from
 * the top level of the JSON, beside success, returnValue and error. The empty classes differ only
 * in type, which gives each request its own listener type.
 */
package com.naver.glink.android.sdk.api;

public class Responses {
  public static class ArticleMetaDataResponse extends Response {
    public boolean isCafeMember;
    public String nickname;
    public String subject;
    public String content;
  }

  public static class ArticleLikesResponse extends Response {
  }

  public static class SuccessResponse extends Response {
  }

  public static class CommentsResponse extends Response {
  }

  public static class CommentDeleteResponse extends Response {
  }

  public static class WriteArticleResponse extends Response {
  }

  public static class ProfileResponse extends Response {
    public boolean isCafeMember;
    public String nickname;
    public int articleCount;
  }
}
