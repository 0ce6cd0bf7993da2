/*
 * Gate shown before the search screen: it loads the terms text from a raw resource and, unless a
 * stored "silentMode" flag says they were already accepted, shows a free-space alert over the
 * terms. OK saves the flag and opens SearchICD9, so later launches skip straight to it, while
 * Cancel just closes.
 */
package com.beldador.educusICD9.ver20111;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class ShowTermsOfService extends Activity {
	private TextView mDescription;
	private Button okBtn;
	private Button cancelBtn;
	private Activity mCurrent;
	public static final String PREFS_NAME = "MyPrefsFile";
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tos);
		// Private mode, so only this app can read these preferences.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		// False until OK has been pressed once, so a first launch shows the terms.
		boolean val = settings.getBoolean("silentMode", false);
		mCurrent = this;
		mDescription = (TextView) findViewById(R.id.TOS);
		okBtn = (Button) findViewById(R.id.OKBtn);
		cancelBtn = (Button) findViewById(R.id.CancelBtn);
		readFile();

		okBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Remember that the terms were accepted
				SharedPreferences settings = getSharedPreferences(PREFS_NAME,
						MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("silentMode", true);

				// Commit the edits!
				editor.commit();
				startSearch();
				// Finishing keeps this screen from sitting behind the search screen in the back
				// stack.
				mCurrent.finish();

			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mCurrent.finish();

			}
		});

		// This alert has a Cancel button that finishes the activity; its OK only dismisses it,
		// leaving the terms and buttons usable.
		if (val == false) {
			ShowingAlert alt = new ShowingAlert("Application requires an additional minimum free space of 14MB. " +
					"Please make sure you have the required " +
					"free space before launching this application.",
					this, true);
			alt.showAlert();
		} else {
			startSearch();
			finish();

		}
	}

	private void startSearch() {
		Intent i = new Intent(this, SearchICD9.class);
		startActivity(i);
	}

	/**
	 * Joins the resource lines with "\n" and then drops the last one, so the lines "a" and "b"
	 * become "a\nb". An empty resource makes substring throw, and the catch then leaves the text
	 * view as the layout set it.
	 */
	private void readFile() {
		try {
		String s = "";
		BufferedReader br = new BufferedReader(new InputStreamReader(
				getResources().openRawResource(R.raw.tos)));
		if (br != null) {
			String line = br.readLine();
			while (line != null) {
				s += line + "\n";
				line = br.readLine();
			}
			br.close();
		
			
			s = s.substring(0, s.length() - 1);
			mDescription.setText(s);

		}
	} catch (Exception ex) {

	}}

}
