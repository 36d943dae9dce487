/*
 * Carries an operation's outcome: an Error (null means success), a result object, an argument
 * Bundle that is never null, and an optional message. The two-argument constructor routes its
 * value: a Bundle becomes the args, a String paired with an error becomes the message, and
 * anything else becomes the result.
 */
package com.torvito.sdk.core;

import android.os.Bundle;

public class Result {
  private Error mError;
  private String mErrorMessage;
  private Object mResult;
  private Bundle mArgs;
  private int mErrorId;

  public Result(Error error, Object result, Bundle args) {
    mError = error;
    mResult = result;
    if (args == null) {
      args = new Bundle();
    }
    mArgs = args;
  }

  public Result(Error error, Object result) {
    this(error, null, null);

    if (result instanceof Bundle) {
      mArgs = (Bundle)result;
    } else if (error != null && result instanceof String) {
      mErrorMessage = (String)result;
    }
    else {
      mResult = result;
    }
  }

  public Result(Error error) {
    this(error, null, null);
  }

  /**
   * The error must be non-null, because switching on null throws NullPointerException; any
   * unlisted value returns an empty string.
   */
  public static String getErrorMessage(Error error) {
    String message = "";
    switch (error) {
      case DATA:
        message = "Data problem";
        break;
      case NETWORK:
        message = "Connection problem";
        break;
      case OFFLINE:
        message = "No internet connection";
        break;
      case EMPTY:
        message = "App Key or User Id cannot be empty";
        break;
    }
    return message;
  }

  public boolean isSuccess() {
    return mError == null;
  }

  public Error getError() {
    return mError;
  }

  public String getErrorMessage() {
    if (mErrorMessage != null) return mErrorMessage;

    return getErrorMessage(mError);
  }

  public void setErrorMessage(String errorMessage) {
    mErrorMessage = errorMessage;
  }

  public Object getResult() {
    return mResult;
  }

  public Bundle getArgs() {
    return mArgs;
  }
}
