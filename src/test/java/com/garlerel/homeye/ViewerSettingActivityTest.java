/*
 * Drives the viewer settings screen as a user would: it is opened through the main screen's
 * settings button, preference rows are clicked by key, and the passcode dialog's fields and
 * buttons are used directly. Stored results are checked through a new ViewerSetting, which reads
 * what the screen saved, and the main looper is idled after OK so the dialog's posted work has run
 * first.
 */
package com.garlerel.homeye;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ViewerSettingActivityTest extends AppTestBase {

	static ViewerSettingActivity open() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btnSetting).performClick();
		// The intent the button started is taken from the main screen and reused, so the settings
		// screen gets the extras the app gives it.
		Intent i = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(ViewerSettingActivity.class, i).setup().get();
	}

	static void click(ViewerSettingActivity a, String key) {
		ListView lv = a.getListView();
		// Every row whose preference key matches is clicked; a key with no row clicks nothing and
		// the test goes on.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (key.equals(((android.preference.Preference) lv.getAdapter().getItem(i)).getKey()))
				lv.performItemClick(null, i, i);
	}

	@Test
	public void passcodeLockOnAndOff() {
		ViewerSettingActivity a = open();
		click(a, "vsetup_passcode_lock");
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.EditText_Pwd1)).setText("4321");
		((EditText) d.findViewById(R.id.EditText_Pwd2)).setText("432");
		// The problem line updates while the second field is typed, before OK: 4321 against 432
		// reads as not equal.
		TextView problem = d.findViewById(R.id.TextView_PwdProblem);
		assertEquals(a.getString(R.string.VIEWER_PWD_NOT_EQUAL), problem.getText().toString());
		((EditText) d.findViewById(R.id.EditText_Pwd2)).setText("4321");
		assertEquals(a.getString(R.string.VIEWER_PWD_EQUAL), problem.getText().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ViewerSetting vs = new ViewerSetting(RuntimeEnvironment.getApplication());
		assertTrue(vs.bPassCode);
		assertEquals("4321", vs.mPassCode);

		// A second click on the row turns the lock off; update() re-reads the stored values into
		// the same object, and the passcode comes back empty.
		click(a, "vsetup_passcode_lock");
		vs.update();
		assertFalse(vs.bPassCode);
		assertEquals("", vs.mPassCode);
	}

	@Test
	public void mismatchedPasscodeLeavesTheLockOff() {
		ViewerSettingActivity a = open();
		click(a, "vsetup_passcode_lock");
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// Back leaves no lock without a passcode: the dialog waits for OK or Cancel.
		d.onBackPressed();
		assertTrue(d.isShowing());
		((EditText) d.findViewById(R.id.EditText_Pwd1)).setText("1111");
		((EditText) d.findViewById(R.id.EditText_Pwd2)).setText("2222");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// OK with two different codes stores no lock, and the screen is finishing.
		assertFalse(new ViewerSetting(RuntimeEnvironment.getApplication()).bPassCode);
		assertTrue(a.isFinishing());
	}

	@Test
	public void versionLineAndLinks() {
		ViewerSettingActivity a = open();
		assertEquals("Ver.1.0", a.findPreference("vsetup_version").getTitle().toString());
		click(a, "vsetup_update");
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		// The update row opens the store page for the app's package.
		assertEquals("market://details?id=com.garlerel.homeye", i.getDataString());
		click(a, "vsetup_policy");
		assertEquals(DefaultInfo.getPolicyURL(), shadowOf(a).getNextStartedActivity().getDataString());
		a.findViewById(R.id.btnBack).performClick();
		assertTrue(a.isFinishing());
	}
}
