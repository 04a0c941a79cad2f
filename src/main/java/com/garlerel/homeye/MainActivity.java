/*
 * Shows the saved cameras in a list, keeps them in a private text file, and starts the screens
 * that view, set up, add or find them. onCreate loads the list, registers the phone with the C2C
 * platform and calls each camera, then wires the buttons. onActivityResult routes each child's
 * answer by request code and saves the list again. C2C messages go on to CameraManager, whose
 * getCameras list this screen fills and shows.
 */
package com.garlerel.homeye;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norvevia.app.core.C2CHandle;

import org.symelix.upnp.UPnPDiscover;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

/** The camera list: the app's start. */
public class MainActivity extends Activity implements C2CHandle.Callback {
	/**
	 * Request codes telling onActivityResult which child screen answered.
	 */
	static final int SPLASH_CODE = 1, CHOICE_CODE = 2, ADD_CODE = 3, LIVE_CODE = 4, SETUP_CODE = 5, WIZARD_CODE = 6, UPNP_CODE = 7,
			PERMISSION_CODE = 8;
	/** Talk, the add screen's SMS fill and the wizard's Wi-Fi scan; the QR scanner asks for the camera itself. */
	static final String[] PERMISSIONS = { Manifest.permission.RECORD_AUDIO, Manifest.permission.RECEIVE_SMS,
			Manifest.permission.READ_SMS, Manifest.permission.ACCESS_FINE_LOCATION };
	/**
	 * One camera per line, in the format of Camera.toStringSave.
	 */
	static final String LIST_FILE = "cameras.txt";

	CameraManager mCamManager;
	C2CHandle mC2cHandle;
	ArrayList<Camera> mCameras;
	ArrayAdapter<Camera> mAdapter;
	Handler mHandler = new Handler();
	/**
	 * The Choice from ChoiceDeviceTypeActivity, kept until the wizard answers so it can be passed
	 * on as CamType.
	 */
	int mWizardMode;
	/**
	 * Re-posts itself every second so status text stays current; it starts at the end of onCreate
	 * and is removed in onDestroy.
	 */
	Runnable mRefresh = new Runnable() {
		public void run() {
			mAdapter.notifyDataSetChanged();
			mHandler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		mCamManager = CameraManager.getInstance(getApplicationContext());
		mCameras = mCamManager.getCameras();
		// The list is filled before the calls below so that each saved camera gets called.
		loadCameras();

		mC2cHandle = C2CHandle.getInstance();
		mC2cHandle.setCallback(this);
		mC2cHandle.CPlatformInitial(mCamManager.getPhoneSerial(this), "", "");
		// Registers the phone under its serial before any camera is called.
		mC2cHandle.CPlatformStartRegisterProcess(mCamManager.getPhoneSerial(this), "", "");
		for (Camera c : mCameras)
			callCamera(c);

		mAdapter = new ArrayAdapter<Camera>(this, android.R.layout.simple_list_item_2, android.R.id.text1, mCameras) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				Camera c = getItem(position);
				((TextView) v.findViewById(android.R.id.text1)).setText(c.name);
				((TextView) v.findViewById(android.R.id.text2)).setText(c.statusMsg);
				return v;
			}
		};
		ListView lv = (ListView) findViewById(R.id.lvCameras);
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(MainActivity.this, LiveActivity.class);
				// Changes the live screen reports come back as CameraAll and are merged in
				// onActivityResult.
				i.putExtra("CameraObj", mCameras.get(position));
				startActivityForResult(i, LIVE_CODE);
			}
		});
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Stores the camera for SetupActivity before starting it; onActivityResult reads
				// it back with getCameraInfo.
				SetupActivity.setCameraInfo(MainActivity.this, mCameras.get(position));
				Intent i = new Intent(MainActivity.this, SetupActivity.class);
				i.putExtra("CameraObj", mCameras.get(position));
				startActivityForResult(i, SETUP_CODE);
				return true;
			}
		});
		findViewById(R.id.btnAdd).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(MainActivity.this, ChoiceDeviceTypeActivity.class), CHOICE_CODE);
			}
		});
		findViewById(R.id.btnSetting).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, ViewerSettingActivity.class));
			}
		});
		findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// searchCameras blocks while it waits for replies, so it runs on a new thread and
				// posts its result through mHandler to start the picker on the UI thread.
				new Thread(new Runnable() {
					public void run() {
						final ArrayList<Camera> found = searchCameras();
						mHandler.post(new Runnable() {
							public void run() {
								Intent i = new Intent(MainActivity.this, UPnPCamerasActivity.class);
								i.putParcelableArrayListExtra("UPnPCameras", found);
								startActivityForResult(i, UPNP_CODE);
							}
						});
					}
				}).start();
			}
		});
		mRefresh.run();

		ArrayList<String> ask = new ArrayList<String>();
		for (String p : PERMISSIONS)
			if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED)
				ask.add(p);
		// Asks only for the permissions still missing, and only on first creation, so a restore
		// does not ask again.
		if (savedInstanceState == null && !ask.isEmpty())
			requestPermissions(ask.toArray(new String[0]), PERMISSION_CODE);

		// With a passcode set, SplashActivity runs first and its result decides whether this
		// screen stays.
		if (new ViewerSetting(this).bPassCode)
			startActivityForResult(new Intent(this, SplashActivity.class), SPLASH_CODE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mC2cHandle.setCallback(this);
		mCamManager.setActivity(CameraManager.ACTIVITY_MAIN);
	}

	@Override
	protected void onDestroy() {
		mHandler.removeCallbacks(mRefresh);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This is checked before the resultCode test, so a splash answer with passcode false
		// finishes this screen even when the result is not RESULT_OK. A missing extra counts as
		// true.
		if (requestCode == SPLASH_CODE && data != null && !data.getBooleanExtra("passcode", true)) {
			finish();
		} else if (resultCode != RESULT_OK || data == null) {
			return;
		} else if (requestCode == CHOICE_CODE && data.getIntExtra("Choice", 0) == 1) {
			startActivityForResult(new Intent(this, CameraAddActivity.class).putExtra("DeviceType", 1), ADD_CODE);
		} else if (requestCode == CHOICE_CODE) {
			mWizardMode = data.getIntExtra("Choice", 0);
			startActivityForResult(new Intent(this, CamAddWizardActivity.class).putExtra("Mode", mWizardMode), WIZARD_CODE);
		} else if (requestCode == WIZARD_CODE && data.getIntExtra("AddMode", 0) == 1) {
			Intent i = new Intent(this, CameraAddActivity.class);
			i.putExtra("DeviceType", 0);
			i.putExtra("CamType", mWizardMode);
			startActivityForResult(i, ADD_CODE);
		} else if (requestCode == WIZARD_CODE && data.hasExtra("CameraObj")) {
			addCamera((Camera) data.getParcelableExtra("CameraObj"));
		} else if (requestCode == UPNP_CODE) {
			ArrayList<Camera> selected = data.getParcelableArrayListExtra("UPnPSelectedCameras");
			// Cameras with checked set are skipped; searchCameras sets that flag for UIDs the
			// manager already holds.
			for (Camera c : selected)
				if (!c.checked)
					addCamera(c);
		} else if (requestCode == ADD_CODE) {
			addCamera((Camera) data.getParcelableExtra("NewCamera"));
		} else if (requestCode == SETUP_CODE) {
			Camera r = SetupActivity.getCameraInfo(this, (Camera) data.getParcelableExtra("CameraObj"));
			// Replaces every entry with the same no, keeping that entry's status text.
			for (int i = 0; i < mCameras.size(); i++) {
				if (mCameras.get(i).no == r.no) {
					r.statusMsg = mCameras.get(i).statusMsg;
					mCameras.set(i, r);
				}
			}
			// A reboot request is consumed here: the old call line is stopped and the camera is
			// called again, showing reconnecting.
			if (r.reboot == 1) {
				r.reboot = 0;
				r.connected = false;
				r.statusMsg = getString(R.string.CAM_STATUS_RECONNECTING);
				mC2cHandle.CPlatformCallStop(r.lineId);
				callCamera(r);
			}
			saveCameras();
			mAdapter.notifyDataSetChanged();
		} else if (requestCode == LIVE_CODE) {
			ArrayList<Camera> all = data.getParcelableArrayListExtra("CameraAll");
			// Copies the line id and connection state onto the listed camera with the same no.
			// This happens only when both cameras are deviceType 0 and their UIDs are equal.
			for (Camera r : all) {
				Camera c = mCamManager.findCameraByNo(r.no);
				if (c != null && c != r && c.deviceType == 0 && r.deviceType == 0 && c.uid.equals(r.uid)) {
					c.lineId = r.lineId;
					c.connected = r.connected;
				}
			}
			saveCameras();
		}
	}

	void addCamera(Camera c) {
		// Numbers run from 1 in list order, as in loadCameras.
		c.no = mCameras.size() + 1;
		mCameras.add(c);
		saveCameras();
		callCamera(c);
		mAdapter.notifyDataSetChanged();
	}

	void callCamera(Camera c) {
		// Only deviceType 0 cameras with connectType 0 are called through the platform; the line
		// id is kept so the call can be stopped later.
		if (c.deviceType == 0 && c.connectType == 0)
			c.lineId = mC2cHandle.CPlatformCallOut(c.uid, "root", "admin");
	}

	/** The cameras that answer a UPnP search; those already listed come ticked. */
	ArrayList<Camera> searchCameras() {
		ArrayList<Camera> found = new ArrayList<Camera>();
		try {
			for (Map<String, String> d : UPnPDiscover.discover("upnp:rootdevice", 3000)) {
				// Devices without a UDN are skipped. The "uuid:" prefix is stripped so the UID
				// compares with stored ones, and getPort gives -1 when the location has no port.
				if (d.get("UDN") == null)
					continue;
				URL location = new URL(d.get("location"));
				Camera c = new Camera();
				c.name = d.get("friendlyName");
				c.mac = d.get("serialNumber");
				c.uid = d.get("UDN").replace("uuid:", "");
				c.privateIP = location.getHost();
				c.webPort = location.getPort();
				c.checked = mCamManager.findCameraByUID(c.uid) != null;
				found.add(c);
			}
		} catch (Exception e) {
			// A failure ends the search and returns the devices found so far.
			e.printStackTrace();
		}
		return found;
	}

	void loadCameras() {
		// A missing or unreadable file leaves the list empty; cameras are numbered 1, 2, ... in
		// line order.
		mCameras.clear();
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(openFileInput(LIST_FILE)));
			for (String line; (line = r.readLine()) != null; )
				mCameras.add(new Camera(line, mCameras.size() + 1));
			r.close();
		} catch (Exception e) {
			// no list saved yet
		}
	}

	void saveCameras() {
		try {
			// Rewrites the whole file from the current list.
			PrintWriter w = new PrintWriter(openFileOutput(LIST_FILE, MODE_PRIVATE));
			for (Camera c : mCameras)
				w.println(c.toStringSave());
			w.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void C2CMessage(int iLineNumber, int iMessageId, int iMessageValue) {
		// Forwarded unchanged to CameraManager.
		mCamManager.C2CMessage(iLineNumber, iMessageId, iMessageValue);
	}

	@Override
	public void C2CCmdMessage(int icall_id, String header, String iMessageValue) {
		mCamManager.C2CCmdMessage(icall_id, header, iMessageValue);
	}

	/**
	 * Video and audio callbacks are ignored on this screen.
	 */
	public void cbVideoBitmap(int nCameraId, byte[] bm, int width, int height, int totalbytes, int sec, int micro) {}
	public void cbAudioData(int nCameraId, byte[] pData, int nSize) {}
	public void cbVideoBitmapRTSP(int nCameraId, byte[] bm, int width, int height, int totalbytes, int sec, int micro) {}
	public void cbAudioDataRTSP(int nCameraId, byte[] pData, int nSize) {}
	public void C2CVideoFrame(int iLineNumber, int length, int codec) {}
	public void C2CAudioFrame(int iLineNumber, int length, int codec) {}
}
