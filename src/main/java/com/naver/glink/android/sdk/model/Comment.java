/*
 * Data for one comment, filled by CommentPanel and sent by Requests.writeCommentRequest. The short
 * factory leaves refCommentId at -1 and targetMemberId null, so a plain comment sends no reply
 * target.
 */
package com.naver.glink.android.sdk.model;

/** A comment of an article; id -1 is a new one, refCommentId -1 is not a reply. */
public class Comment extends BaseModel {
  public int id;
  public int articleId;
  public int refCommentId = -1;
  public String targetMemberId;
  public String content;

  public static Comment newComment(int id, int articleId) {
    Comment comment = new Comment();
    comment.id = id;
    comment.articleId = articleId;
    return comment;
  }

  public static Comment newComment(int id, int articleId, int refCommentId, String targetMemberId) {
    Comment comment = newComment(id, articleId);
    comment.refCommentId = refCommentId;
    comment.targetMemberId = targetMemberId;
    return comment;
  }

  public void setContent(String content) {
    this.content = content;
  }
}
