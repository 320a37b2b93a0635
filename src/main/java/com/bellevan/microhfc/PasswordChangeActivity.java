/*
 * Collects the old password and the new one twice, and closes the screen once all three fields are
 * filled and the two new entries match. Each failed check shows a toast and keeps the screen open.
 */
package com.bellevan.microhfc;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.bellevan.Util.MicroHfcUtil;

public class PasswordChangeActivity extends Activity implements View.OnClickListener {

	private EditText oldPasswordEditText = null;
	private EditText newPasswordEditText = null;
	private EditText newPasswordAgainEditText = null;
	private Button confirmButton = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password_change);

		oldPasswordEditText = (EditText) findViewById(R.id.old_password);
		newPasswordEditText = (EditText) findViewById(R.id.new_password);
		newPasswordAgainEditText = (EditText) findViewById(R.id.confirm_password);
		confirmButton = (Button) findViewById(R.id.save_password);
		confirmButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.save_password:
			String oldPasswordStr = oldPasswordEditText.getText().toString();
			String newPasswordStr = newPasswordEditText.getText().toString();
			String newPasswordAgainStr = newPasswordAgainEditText.getText().toString();

			// Checks run in order and stop at the first failure, so only one toast appears even
			// when several fields are empty. Text is compared exactly, so a field holding only
			// spaces counts as filled.
			if (oldPasswordStr.equals("")) {
				MicroHfcUtil.displayOwnToast(this, R.string.please_input_old_password);
				return;
			}

			if (newPasswordStr.equals("")) {
				MicroHfcUtil.displayOwnToast(this, R.string.please_input_new_password);
				return;
			}
			
			if (newPasswordAgainStr.equals("")) {
				MicroHfcUtil.displayOwnToast(this, R.string.please_input_new_password_again);
				return;
			}

			// Only the two new entries are compared with each other; the old password just has to
			// be non-empty.
			if (!newPasswordStr.equals(newPasswordAgainStr)) {
				MicroHfcUtil.displayOwnToast(this, R.string.new_password_not_equal);
				return;
			} else {
				finish();
			}
			break;
		}
	}
}
