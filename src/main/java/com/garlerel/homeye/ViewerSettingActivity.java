/*
 * Settings screen built from a preference XML that shows the app version, opens the store listing
 * or the policy page when tapped, and turns a passcode lock on or off. The passcode switch writes
 * its flag into the shared ViewerSetting. Turning it on opens a managed dialog with two password
 * fields. OK with a matching, non-empty password saves that password. Cancel, an empty first field
 * or a mismatch clears the lock, saves, and restarts the activity with its own intent. The
 * dialog's fields are kept in members so the show-password checkbox can switch their masking.
 */
package com.garlerel.homeye;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class ViewerSettingActivity extends PreferenceActivity implements
		Preference.OnPreferenceClickListener,  CompoundButton.OnCheckedChangeListener  {

	/**
	 * Holds the lock flag and passcode; the switch listener and both dialog buttons write it and
	 * call save().
	 */
	ViewerSetting mViewerSetting = null;
	/**
	 * Assigned only when the password dialog is built; until then both stay null, which
	 * onCheckedChanged checks before use.
	 */
	EditText password1 = null, password2 = null;
	/**
	 * Managed-dialog id shared by showDialog, onCreateDialog and removeDialog.
	 */
	final static int MY_PASSWORD_DIALOG_ID = 1000;
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
	      // Window features must be requested before any content is set, so this comes ahead of
	      // setContentView.
	      requestWindowFeature(Window.FEATURE_NO_TITLE);
	      super.onCreate(savedInstanceState);
		setContentView(R.layout.viewer_setup);
		addPreferencesFromResource(R.xml.viewer_settings);
		mViewerSetting = new ViewerSetting(getBaseContext());
		TextView v = (TextView) findViewById(R.id.tvVersion);
		// The version label is filled but hidden; the version is shown as the title of the version
		// preference instead.
		v.setText(getVersionInfo());
		v.setVisibility(View.GONE);
		View backButton = findViewById(R.id.btnBack);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
		
		// update
		PreferenceScreen updatePref = (PreferenceScreen) findPreference("vsetup_update");
		// Both clickable preferences share one listener, which tells them apart by key.
		updatePref.setOnPreferenceClickListener(this);

		PreferenceScreen versionPref = (PreferenceScreen) findPreference("vsetup_version");
		versionPref.setTitle(getVersionInfo());
		
		// policy
		PreferenceScreen policyPref = (PreferenceScreen) findPreference("vsetup_policy");
		policyPref.setOnPreferenceClickListener(this);
		
		// password
		SwitchPreference passcodeSwitch = (SwitchPreference) findPreference("vsetup_passcode_lock");
		passcodeSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The framework passes a Boolean, whose string form is "true" or "false".
				boolean passcodeOn = Boolean.parseBoolean((newValue.toString()));

				// Set before the dialog result is known; the dialog buttons overwrite it with the
				// final state.
				mViewerSetting.bPassCode = passcodeOn;
				if(passcodeOn) {
					// The dialog is built once by onCreateDialog and then reused until
					// removeDialog drops it.
					showDialog(MY_PASSWORD_DIALOG_ID);
				}
				else
				{
					// Switching off clears the stored passcode and saves at once, with no dialog.
					mViewerSetting.mPassCode = null;
					mViewerSetting.save();
				}
				// Returning true lets the switch keep the new value.
				return true;
			}
		});
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case MY_PASSWORD_DIALOG_ID:
			LayoutInflater inflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
		    View layout = inflater.inflate(R.layout.password_dialog,
		                                   (ViewGroup)findViewById(R.id.rootLayout));

		    password1 = (EditText)layout.findViewById(R.id.EditText_Pwd1);
		    password2 = (EditText)layout.findViewById(R.id.EditText_Pwd2);
		    CheckBox chkShow = (CheckBox) layout.findViewById(R.id.chkShowPassword);
		    chkShow.setOnCheckedChangeListener(this);
		    final TextView error = (TextView)layout.findViewById(R.id.TextView_PwdProblem);
		    // Only edits to the second field re-run the comparison, so typing in the first field
		    // alone leaves the last message in place.
		    password2.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					String strPass1 = password1.getText().toString();
					String strPass2 = password2.getText().toString();
					if(strPass1.equals(strPass2))
					{
						error.setText(R.string.VIEWER_PWD_EQUAL);
					}
					else
					{
						error.setText(R.string.VIEWER_PWD_NOT_EQUAL);
					}
				}
			});
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle(getBaseContext().getString(R.string.MAIN_SET_PASSWORD));
		    builder.setView(layout);
		    builder.setCancelable(false); // OK or Cancel settles the lock

		    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                
                	// Cancel leaves the lock off and restarts this activity.
                	mViewerSetting.mPassCode = null;
    				mViewerSetting.bPassCode = false;
    				mViewerSetting.save();
    				// Dropping the managed dialog makes the next showDialog build a fresh one with
    				// empty fields.
    				removeDialog(MY_PASSWORD_DIALOG_ID);
    				finish();
    				startActivity(getIntent());
                }
                
            });
		    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
         
                	String strPassword1 = password1.getText().toString();
    				String strPassword2 = password2.getText().toString();
    				// An empty first field means no passcode, whatever the second field holds.
    				if(strPassword1.isEmpty())
    				{
    					mViewerSetting.mPassCode = null;
    					mViewerSetting.bPassCode = false;
    					mViewerSetting.save();
    					Toast.makeText(getBaseContext(), getBaseContext().getString(R.string.VIEWER_PW_EMPTY), Toast.LENGTH_SHORT).show();
    					finish();
    					startActivity(getIntent());
    				}
    				else if(strPassword1.equals(strPassword2))
    				{
    					// On a match the entered string is stored as the passcode and the activity
    					// is not restarted.
    					mViewerSetting.mPassCode = strPassword1;
    					mViewerSetting.bPassCode = true;
    					mViewerSetting.save();
    				}
    				else
    				{
    					// A mismatch is handled like an empty entry, but with a not-equal message.
    					mViewerSetting.mPassCode = null;
    					mViewerSetting.bPassCode = false;
    					mViewerSetting.save();
    					Toast.makeText(getBaseContext(), getBaseContext().getString(R.string.VIEWER_PWD_NOT_EQUAL), Toast.LENGTH_SHORT).show();
    					finish();
    					startActivity(getIntent());
    				}
    				// Runs after every branch, including those that already called finish().
    				removeDialog(MY_PASSWORD_DIALOG_ID);
                }
            });           
		    dialog = builder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	/**
	 * Returns "Ver." plus the package versionName, e.g. "Ver.1.2" for versionName 1.2, or an empty
	 * string when the package lookup fails.
	 */
	private String getVersionInfo() {

		String strVer = "";
		PackageManager pm = this.getPackageManager();
		PackageInfo pi = null;
		try {
			pi = pm.getPackageInfo(this.getPackageName(),
					PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (pi != null)
			strVer = "Ver." + pi.versionName;
		return strVer;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// The two key checks are independent; with distinct keys at most one matches.
		if(preference.getKey().equals("vsetup_update"))
		{
			Intent intentUpdate = new Intent(android.content.Intent.ACTION_VIEW);
			intentUpdate.setData(Uri.parse("market://details?id=com.garlerel.homeye"));
			startActivity(intentUpdate);
		}
		if(preference.getKey().equals("vsetup_policy"))
		{
			Intent intentUpdate = new Intent(android.content.Intent.ACTION_VIEW);
			intentUpdate.setData(Uri.parse(DefaultInfo.getPolicyURL()));
			startActivity(intentUpdate);
		}
		// Returning false reports the click as not consumed.
		return false;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The checkbox exists only inside the dialog, but the guard keeps this from touching
		// fields that were never assigned.
		if (password1 != null && password2 != null) {
			// The visible-password variation shows the characters and the password variation masks
			// them; both fields always get the same type.
			password1.setInputType(InputType.TYPE_CLASS_TEXT
					| (isChecked ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
							: InputType.TYPE_TEXT_VARIATION_PASSWORD));
			password2.setInputType(InputType.TYPE_CLASS_TEXT
					| (isChecked ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
							: InputType.TYPE_TEXT_VARIATION_PASSWORD));
		}
	}
}
