/*
 * Lets the user pick a diagnosis and returns it to the caller under the "diagnose" extra with
 * RESULT_OK. Every list row except the last returns its preset name from
 * RecordAdapter.recordsNames directly. The last row opens a dialog for free text, prefilled from
 * the incoming "diagnose" extra, and returns the saved text instead.
 */
package com.bellevan.microhfc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.bellevan.Util.MicroHfcUtil;
import com.bellevan.detail.RecordAdapter;

public class DiagnoseSelectActivity extends Activity implements
		AdapterView.OnItemClickListener {

	private ListView diagnoseList = null;
	private RecordAdapter recordAdapter = null;
	private EditText diagnoseEditText = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diagnose_select);

		diagnoseList = (ListView) findViewById(R.id.diagnoseList);
		recordAdapter = new RecordAdapter();
		diagnoseList.setAdapter(recordAdapter);
		diagnoseList.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The last preset slot is the custom-entry row. With 5 names, position 4 opens the dialog
		// and positions 0 to 3 return their names.
		if (position == (RecordAdapter.recordsNames.length - 1)) {
			// Built once and reused across dialogs, and capped at 15 characters.
			if (diagnoseEditText == null) {
				diagnoseEditText = new EditText(this);
				diagnoseEditText
						.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
								15) });
			}
			// The reused input view may still belong to a previously shown dialog
			if (diagnoseEditText.getParent() instanceof ViewGroup) {
				((ViewGroup) diagnoseEditText.getParent()).removeView(diagnoseEditText);
			}
			String diagnose = getIntent().getStringExtra("diagnose");
			diagnoseEditText.setText(diagnose);
			// Puts the cursor after the prefilled text so that typing appends to it.
			diagnoseEditText.setSelection(diagnose.length());
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources()
					.getString(R.string.report_diagnose));
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setView(diagnoseEditText);
			builder.setNegativeButton(
					getResources().getString(R.string.cancle), null);
			builder.setPositiveButton(
					getResources().getString(R.string.save),
					new android.content.DialogInterface.OnClickListener() {

						@SuppressLint("NewApi")
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String name = diagnoseEditText.getText().toString();
							// An empty entry only shows a toast and returns nothing, so the
							// activity stays open for another choice.
							if (name == null || name.equals("")) {
								MicroHfcUtil
										.displayOwnToast(
												DiagnoseSelectActivity.this,
												R.string.report_diagnose_is_not_null);
								return;
							}
							Intent intent = new Intent();
							intent.putExtra("diagnose", name);
							setResult(RESULT_OK, intent);
							finish();
						}
					});
			builder.setCancelable(true);
			builder.show();
			return;
		}
		// Preset rows finish at once with their name as the result.
		Intent intent = new Intent();
		intent.putExtra("diagnose",
				RecordAdapter.recordsNames[position]);
		setResult(RESULT_OK, intent);
		finish();
	}

}
