/*
 * Holds an article's fixed menu id and article id, plus the text that the writing dialog fills in;
 * it is serialized into that dialog's arguments. The builder takes only the two ids, so build
 * returns an article with null subject and content.
 */
package com.naver.glink.android.sdk.ui.write;

import com.naver.glink.android.sdk.model.BaseModel;

/** An article being written: in a menu, or an article id (-1 for a new one). */
public class WritingArticle extends BaseModel {
  public final int menuId;
  public final int articleId;
  public String subject;
  public String content;

  private WritingArticle(int menuId, int articleId) {
    this.menuId = menuId;
    this.articleId = articleId;
  }

  public static Builder builder(int menuId, int articleId) {
    return new Builder(menuId, articleId);
  }

  public static class Builder {
    private final int menuId;
    private final int articleId;

    Builder(int menuId, int articleId) {
      this.menuId = menuId;
      this.articleId = articleId;
    }

    public WritingArticle build() {
      return new WritingArticle(menuId, articleId);
    }
  }
}
