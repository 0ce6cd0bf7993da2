/*
 * Starts whichever activity the manifest names as launcher on a fresh Robolectric application,
 * then prints the screen's title and class name, the text of its R.id.TOS view and the message of
 * the latest alert.
 */
package com.beldador.educusICD9.ver20111;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (README): Robolectric launches the activity that the manifest names as launcher and
 * this prints what its screen and its dialog show. Not a test; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Intent launcher = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		// Loads the class by the name in the launch intent, so this runs unchanged whichever
		// activity the manifest marks as launcher.
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(type, launcher).setup().get();
		System.out.println("== " + screen.getTitle() + " (" + type.getSimpleName() + ")");
		System.out.println(((TextView) screen.findViewById(R.id.TOS)).getText());
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		System.out.println("== alert: " + org.robolectric.Shadows.shadowOf(alert).getMessage());
	}
}
