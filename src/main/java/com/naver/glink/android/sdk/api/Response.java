/*
 * Base of every cafe answer. Request.parse fills these public fields by name from the JSON and
 * reads error as a nested object. hasErrorMessage tells whether the server sent text to show,
 * which the screens prefer over a generic message.
 */
package com.naver.glink.android.sdk.api;

import com.naver.glink.android.sdk.model.BaseModel;

/** The cafe server's answer: success, the value for the page (JSON text) and an error. */
public class Response extends BaseModel {
  public boolean success;
  public String returnValue;
  public Error error;

  public static class Error extends BaseModel {
    public String errorCode;
    public String errorMessage;
  }

  public boolean hasErrorMessage() {
    return error != null && error.errorMessage != null && !error.errorMessage.isEmpty();
  }

  public Error getError() {
    return error;
  }
}
