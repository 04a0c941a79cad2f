/*
 * Lists Wi‑Fi network names passed in the starting intent. Tapping a name asks for a password,
 * then returns the name and password as the activity result. Refresh shows a progress bar and
 * starts a background task. That task waits one second, queries the camera's setup.cgi with admin
 * credentials, and parses the reply into "SSID::name" entries. It then posts the list to a
 * main-thread handler, which rebuilds the adapter and hides the progress bar. Back returns
 * RESULT_OK without extras.
 */
package com.garlerel.homeye;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class WifiListActivity extends Activity implements CompoundButton.OnCheckedChangeListener {

	ListView listDevicesFound;
	ArrayAdapter<String> ssidAdapter;
	private static final int DIALOG_TEXT_ENTRY = 1;
	View mView;
	EditText mEditPassword;
	String mSSID;
	/**
	 * Replaced by the handler after each successful refresh.
	 */
	List<String> mWifiList = new ArrayList<String>();
	Boolean m_bShowProgress = false;

	/**
	 * Message codes passed through the handler's what field.
	 */
	interface handleEvent {
		public static final int Get_WiFiScanResult_Event = 0;

	}
	/**
	 * Created while the activity is constructed, so its messages run on that thread's looper,
	 * where views may be touched.
	 */
	private Handler EventHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				switch (msg.what) {
				case handleEvent.Get_WiFiScanResult_Event:
				{			
						// a failed refresh (no list) keeps the networks shown
						if (msg.obj != null) {
							// The list was built on the background thread and is handed over
							// whole.
							mWifiList = (List<String>) msg.obj;
							listDevicesFound = (ListView) findViewById(R.id.devicesfound);
							ssidAdapter = new ArrayAdapter<String>(
									getBaseContext(), android.R.layout.simple_list_item_1, mWifiList);
							listDevicesFound.setAdapter(ssidAdapter);
						}
						// Hidden whether or not a list arrived, so a failed refresh still ends the
						// spinner.
						showProgress(false);		
				}
					break;
				
				}
				
			} catch (Exception e) {
				// Any failure while updating the list is logged and dropped.
				e.printStackTrace();
			}
		}
	};
	/**
	 * Can be called from any thread: the event goes in what and the payload in obj.
	 */
	private void SendMsg2UI(int event, Object msg) {
		
		Message message = EventHandler.obtainMessage(event, msg);
		EventHandler.sendMessage(message);
	}
	@SuppressLint("NewApi")
	@Override
	protected Dialog onCreateDialog(int id) {
		// Any id other than the text-entry dialog yields null.
		Dialog dialogDetails = null;

		switch (id) {
		case DIALOG_TEXT_ENTRY:
			// The managed dialog is built once, so later taps reuse this view and any password
			// text left in it.
			mView = LayoutInflater.from(this).inflate(R.layout.alert_dialog_text_entry, null);
			mEditPassword = (EditText) mView.findViewById(R.id.password_edit);
			CheckBox showpass = (CheckBox) mView.findViewById(R.id.ckShowPassword);
			showpass.setOnCheckedChangeListener(this);
			dialogDetails = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getBaseContext().getString(R.string.MAIN_SET_PASSWORD))
					.setView(mView)
					.setPositiveButton(R.string.MENUNAME_OK,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// mSSID is read when OK is pressed, so the result names the
									// most recently tapped row.
									Intent intentSSID = 
											  new Intent();
									
									intentSSID.putExtra("SSID",mSSID);
									intentSSID.putExtra("PASSWORD",mEditPassword.getText().toString());
									setResult(Activity.RESULT_OK, intentSSID);
									finish();	
								}

							})
					.setNegativeButton(R.string.MENUNAME_CANCEL,
							new DialogInterface.OnClickListener() {
								// Cancel only closes the dialog; the activity stays open.
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;

		}
		return dialogDetails;
	}

	@SuppressWarnings("unchecked")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called after super.onCreate but before setContentView, which is still early enough for
		// window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.list);
		listDevicesFound = (ListView) findViewById(R.id.devicesfound);

		// The caller passes the initial names as a string array list under "data".
		List<String> wifiList = (List<String>) getIntent().getStringArrayListExtra("data");
		ssidAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_list_item_1, wifiList);
		listDevicesFound.setAdapter(ssidAdapter);
		listDevicesFound.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View v,
					int position, long id) {
				// Rows use simple_list_item_1, whose view is a TextView; after a refresh the text
				// has the form "SSID::name".
				mSSID = (String) ((TextView) v).getText();
				showDialog(DIALOG_TEXT_ENTRY);
			}
		});

		ImageButton btnLeft = (ImageButton) this
				.findViewById(R.id.btnBack);

		btnLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The result carries no extras, which tells the caller no network was picked.
				Intent result = new Intent();
				setResult(Activity.RESULT_OK, result);
				finish();
			}
		});
		ImageButton btnRefresh = (ImageButton) this.findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toast.makeText(WifiListActivity.this.getBaseContext(), "Refresh!", Toast.LENGTH_SHORT).show();
				showProgress(true);
				// Runs the request off the main thread; the handler hides the progress bar when it
				// finishes.
				httpGetWifiinBackground();
			}
		});
	}
	
	/**
	 * Looks up the bar on each call; hiding skips the call if the bar is already gone.
	 */
	void showProgress(boolean visible) {
		ProgressBar pBar = (ProgressBar) this.findViewById(R.id.circle_progress_bar);
		synchronized (m_bShowProgress) {
			m_bShowProgress = visible;

		}
		if (visible == true) {
			pBar.setVisibility(View.VISIBLE);
		} else {
			if (pBar.getVisibility() != View.GONE) {
				pBar.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (mEditPassword != null) {
			mEditPassword.setInputType(InputType.TYPE_CLASS_TEXT
					| (isChecked ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
							: InputType.TYPE_TEXT_VARIATION_PASSWORD));
		}
	}
	private void httpGetWifiinBackground() {
		
		new AsyncTask<Void, Void, String>() {

			@TargetApi(Build.VERSION_CODES.GINGERBREAD)
			@Override
			protected String doInBackground(Void... params) {

				try {
					// An interrupted pause is logged and the request still goes ahead.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					
					e.printStackTrace();
				}
				
	        	
				final String strUrl = "http://" + CamAddWizardActivity.apCameraHost() + "/setup.cgi";
				String strQuery = "?WifiApList";
				Log.d("Homeye", "HTTP CMD=>" + strUrl + "?" + strQuery);
				// The full request is strUrl followed by strQuery, sent with the default admin
				// name and password.
				String strReturn = CHttpUtil.HttpGetRequest(strUrl + strQuery,
						DefaultInfo.getAdmin(),
						DefaultInfo.getAdminPw());
				// Stays null for an empty reply or one containing "Error"; the handler then keeps
				// the current list.
				List<String> wifiList = null;

				if (strReturn.length() > 0) {
					if (strReturn.contains("Error")) {
						Log.d("Homeye", "Wifi Failed to get WifiList :" + strReturn);
					} else {

						// entries are separated by ';', fields by tab; the first field is the SSID;
						// a new list, as the one shown belongs to the UI thread
						wifiList = new ArrayList<String>();

						// Example: "SSID\tCH;MyNet\t6;Homeye-12\t1" yields only "SSID::MyNet". The
						// header row is skipped, and the Homeye- entry is dropped by the check
						// below.
						String[] strLine = strReturn.split(";");
						if (strLine.length > 0) {
							for (String strField : strLine) {
								String[] strSSID = strField.trim().split("\t");
								if (strSSID != null && strSSID.length > 0) {
									// The lowercase copy is used only for the header and length
									// tests; the added entry keeps the original case.
									String strSsidName = strSSID[0].toLowerCase();
									if ((!strSsidName.toLowerCase().equals("ssid"))
											&& (strSsidName.length() >= 3)) {
										
										Log.d("Homeye", "Wifi ssid : "
												+ strSSID[0]);
										// This match is case-sensitive on the original name.
										if(strSSID[0].contains("Homeye-"))
											continue;
										String strRouter = "SSID::" + strSSID[0];
										wifiList.add(strRouter);
									}
								}
							}
							if (wifiList.size() > 0) {
								
							}
						}
					}
				}
				// Sent even when the list is null, so the progress bar is always hidden.
				WifiListActivity.this.SendMsg2UI(handleEvent.Get_WiFiScanResult_Event, wifiList);
				return strReturn;
			}

		}.execute(null, null, null);

	}
	/**
	 * Contract for a panel that supplies a title, indexed buttons with their listeners,
	 * context-menu callbacks and its own view.
	 */
	public interface Content {
		CharSequence getTitle();

		int getButtonCount();

		CharSequence getButtonText(int which);

		View.OnClickListener getButtonOnClickListener(int which);

		boolean onContextItemSelected(MenuItem item);

		void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo);

		View getView();
	}
}
