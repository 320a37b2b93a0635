/*
 * Abstract base that keeps the activity and the parsed result it was built with; its constructor
 * has package access, so subclasses live in this package and supply a title resource id.
 */
package com.example.zxing;

import android.app.Activity;

import com.google.zxing.client.result.ParsedResult;

/**
 * A decoded result and the screen that shows it; each kind of result names its title.
 */
public abstract class ResultHandler {

  private final Activity activity;
  private final ParsedResult result;

  ResultHandler(Activity activity, ParsedResult result) {
    this.activity = activity;
    this.result = result;
  }

  public abstract int getDisplayTitle();

}
