/*
 * Handles email address scan results: passes the activity and parsed result to ResultHandler and
 * returns the email address string resource as its display title.
 */
package com.example.zxing;

import android.app.Activity;

import com.google.zxing.client.result.ParsedResult;
import com.bellevan.microhfc.R;

public final class EmailAddressResultHandler extends ResultHandler {

  public EmailAddressResultHandler(Activity activity, ParsedResult result) {
    super(activity, result);
  }

  @Override
  public int getDisplayTitle() {
    return R.string.result_email_address;
  }

}
