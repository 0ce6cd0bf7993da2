/*
 * Builds a non-cancelable alert for an activity. Without a cancel button, OK finishes the
 * activity; with one, OK only dismisses the alert and Cancel finishes the activity.
 */
package com.beldador.educusICD9.ver20111;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class ShowingAlert {
	AlertDialog.Builder builder;

	public ShowingAlert(String alertMessage, final Activity activity, final boolean showCancelButton) {
		builder = new AlertDialog.Builder(activity);
		
		builder.setMessage(alertMessage)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (showCancelButton == false) {
							activity.finish();
						}
					}
				});
		if (showCancelButton) {
			
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){

				public void onClick(DialogInterface dialog, int id) {
			
					activity.finish();
					
				}});
		
		}

	}

	/**
	 * Creates a new dialog from the builder on each call and shows it.
	 */
	public void showAlert() {
		// show it
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
}
