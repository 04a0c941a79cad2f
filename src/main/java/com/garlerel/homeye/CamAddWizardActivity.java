/*
 * Runs a multi-step wizard that adds a camera in one of three ways: return at once, scan a QR code
 * for a UID, or join the camera's own Wi-Fi access point, pick a home network from the list the
 * camera reports and send that network's name and password to it over HTTP. The int field
 * mWizardStep records the current page, and showWizardStep makes the matching layout visible.
 * Wi-Fi scans, connection attempts and HTTP calls run on a BroadcastReceiver, a plain Thread or
 * AsyncTasks, and they report back through SendMsg2UI, which queues messages on a main-thread
 * Handler that updates the views. The chosen network name and password sit in the shared fields
 * mSSID and mSSIDPW, which the background work reads later. Results leave through setReturn as
 * extras on the result Intent.
 */
package com.garlerel.homeye;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class CamAddWizardActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * Message codes that EventHandler switches on; SendMsg2UI sends one of them together with an
	 * optional object payload.
	 */
	interface handleEvent {
		int Get_WiFiScanResult_Event = 0;
		int Show_Toast_Msg_Event = 1;
		int Show_PROGRESS_Msg_Event = 2;
		int Wifi_Conn_Event = 3;
	}
	
	/**
	 * The adapter wraps whichever list (mHomeyeList or mAPList) setArrayList last received, so
	 * clearing that list and calling setArrayList again empties the view.
	 */
	ArrayAdapter<String> ssidAdapter;
	ListView mlistView;
	
	EditText mEditId;
	EditText mEditPassword;
	
	/**
	 * Credentials for the camera's HTTP requests; they start as the DefaultInfo defaults and are
	 * replaced from the login dialog after a 401 reply.
	 */
	String mID;
	String mPW;
	
	/**
	 * Ids passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_TEXT_ENTRY = 1;
	private static final int DIALOG_ID_PW = 2;
	Boolean m_bShowProgress = false;
	View mView;
	
	private WifiManager mWifiMgr = null;
	BroadcastReceiver mWifiReceiver;
	
	/**
	 * mHomeyeList holds "SSID::name" rows for camera access points found in a scan; mAPList holds
	 * rows in the same form for the networks the camera reports.
	 */
	ArrayList<String> mHomeyeList = new ArrayList<String>();
	ArrayList<String> mAPList = new ArrayList<String>();
	
	/**
	 * Page numbers stored in mWizardStep; steps 3 and 4 share one layout, and the back key asks
	 * for confirmation only below step 5.
	 */
	private final int WIZARD_STEP1 = 1;
	private final int WIZARD_STEP2 = 2;
	private final int WIZARD_STEP3 = 3;
	private final int WIZARD_STEP4 = 4;
	private final int WIZARD_STEP5 = 5;
	private final int WIZARD_STEP6 = 6;
	
	private int mWizardStep = WIZARD_STEP1;
	
	/**
	 * Every call builds a new adapter over data and installs the click listener again. A click in
	 * step 3 treats the row as a camera access point, joins it and moves to step 4; in any other
	 * step the row is a home network, and the password dialog opens for it.
	 */
	private void setArrayList(final List<String> data) {
		mlistView = (ListView) findViewById(R.id.devicesfound);

		ssidAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, data);
		mlistView.setAdapter(ssidAdapter);
	    mlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
	            // When clicked, show a toast
	        	 Toast.makeText(getApplicationContext(), ((TextView) view).getText(), Toast.LENGTH_SHORT).show();
 
	        	 TextView tv = (TextView) findViewById(R.id.tvAPTitle);
	        	 if (mWizardStep == WIZARD_STEP3) {
	        		tv.setText(getBaseContext().getString(R.string.MAIN_APCAM_CON));
		        	String apCamSSID = ((TextView) view).getText().toString();
		        	connectAPCamera(apCamSSID);
		        	
		        	// Emptied so the camera list leaves the screen while the camera's own network
		        	// list is fetched.
		        	mHomeyeList.clear();
		        	setArrayList(mHomeyeList);
		        	
		        	mWizardStep = WIZARD_STEP4;
	        	 } 
	        	 else {
		        	 mSSID = (String)((TextView)view).getText();
		        	
		        	 // Both lists are filled only with rows built as "SSID::name", so
		        	 // "SSID::HomeNet" gives params2[1] = "HomeNet".
		        	 String []params2 = mSSID.split("::");
		        	 mSSID = params2[1];
		        	 // The dialog is built only on the first showDialog, so on later picks its
		        	 // title must be updated here to name the new network.
		        	 if (mPwDialog != null) {
						mPwDialog.setTitle(getBaseContext().getString(R.string.MAIN_SET_PASSWORD)+"("+mSSID+")");
					 }
			         showDialog(DIALOG_TEXT_ENTRY);
	        	 }
	        }
		});
		
	}
	
	/**
	 * Camera kind taken from the launching Intent's "Mode" extra; 2 swaps in the bell images,
	 * hides the WPS entry and changes which SSID prefixes the scan keeps, and setReturn copies the
	 * value into camType.
	 */
	int mMode = 0;

	/** The camera's own address in AP mode; the system property homeye.camera.ap points it elsewhere. */
	static String apCameraHost() {
		return System.getProperty("homeye.camera.ap", "172.16.22.55");
	}
	
    
    /**
     * Can be called from worker threads; the message is queued and handled later on the thread
     * that owns EventHandler.
     */
    private void SendMsg2UI(int event, Object msg){
    	Message message = EventHandler.obtainMessage(event,msg);
    	EventHandler.sendMessage(message);
    }
    
    /**
     * Created without a Looper argument while the activity is being constructed, so it binds to
     * the main thread's looper and every branch may touch views. Any exception is only printed, so
     * a bad payload does not end the activity.
     */
    private Handler EventHandler = new Handler() {
        public void handleMessage(Message msg) {
            	super.handleMessage(msg);
            	try {
            		if (msg.what == handleEvent.Get_WiFiScanResult_Event) {
            			TextView tv = (TextView)findViewById(R.id.tvAPTitle);
            			
            			// An empty scan changes only the title and leaves the list view as it was
            			// set.
            			if (mHomeyeList.size() == 0) {
            				tv.setText(getBaseContext().getString(R.string.MAIN_NOT_FOUND_NEW_CAM));
            			} else {
            				tv.setText(getBaseContext().getString(R.string.MAIN_FOUND_NEW_CAM));
	            			setArrayList(mHomeyeList);
            			}
            		}
            		else if (msg.what == handleEvent.Show_Toast_Msg_Event ) {
            			String strmsg = (String)msg.obj;
            			Toast.makeText(getBaseContext(), strmsg, Toast.LENGTH_SHORT).show();
            			showProgress(false);
            		}
            		else if (msg.what == handleEvent.Show_PROGRESS_Msg_Event) {
            			String strmsg = (String)msg.obj;
            			
            			// Payloads look like "false::null::null"; only the first field is read,
            			// and parseBoolean turns anything other than "true" (ignoring case) into
            			// hiding the bar.
            			String []strParm = strmsg.split("::");
            			showProgress(Boolean.parseBoolean(strParm[0]));
            		} else if (msg.what == handleEvent.Wifi_Conn_Event) {
            			showProgress(false);
            			
            			TextView tv = (TextView) findViewById(R.id.tvAPTitle);
            			if (mAPList.size() > 0) {
            				// Only the first row is tested; a "401" in it counts as a login
            				// failure and opens the ID/password dialog instead of showing the
            				// list.
            				if (mAPList.get(0).contains("401")) {
    	        				Toast.makeText(getBaseContext(), "401 - Unauthorized", Toast.LENGTH_SHORT).show();
    	        				showDialog(DIALOG_ID_PW);
            				} else {
            					tv.setText(getBaseContext().getString(R.string.MAIN_FOUND_AP_LIST));
            					setArrayList(mAPList);
            				}
            			}
            		}
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
            }
    };

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // Default credentials are loaded before any HTTP request can run.
	    mID = DefaultInfo.getAdmin();
		mPW = DefaultInfo.getAdminPw();
	    
	    Bundle mbundle = getIntent().getExtras();
		// The launching Intent must carry extras, because mbundle is used without a null check.
		mMode = mbundle.getInt("Mode");
			
	    // requestWindowFeature has to come before setContentView, otherwise the platform throws.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    
	    setContentView(R.layout.camaddwizard_activity);
	    
	    findViewById(R.id.btnNewNext).setOnClickListener(this);
	    findViewById(R.id.btnOldNext).setOnClickListener(this);
	    findViewById(R.id.btnAPNext).setOnClickListener(this);
	    findViewById(R.id.btnWPSNext).setOnClickListener(this);
	    findViewById(R.id.btnRefresh).setOnClickListener(this);
	    findViewById(R.id.btnWiFiNext).setOnClickListener(this);
	    findViewById(R.id.btnDone).setOnClickListener(this);
	    
	    
	    findViewById(R.id.btnBack).setOnClickListener(this);
	    
	    findViewById(R.id.btnWPSNext2).setOnClickListener(this);
	    
	    mWizardStep = WIZARD_STEP1;
	    
	    // Mode 2 replaces the page images with the bell set and hides the WPS title and button.
	    if (mMode == 2) {
	    	ImageView ivPage1 = (ImageView) findViewById(R.id.ivPage1);
	    	ivPage1.setImageDrawable(getResources().getDrawable(R.drawable.hbell_wizard1));
	    				
	    	ImageView ivPage2 = (ImageView) findViewById(R.id.ivPage2);
	    	ivPage2.setImageDrawable(getResources().getDrawable(R.drawable.hbell_wizard2));
	    				
	    	ImageView ivPage3 = (ImageView) findViewById(R.id.ivPage3);
	    	ivPage3.setImageDrawable(getResources().getDrawable(R.drawable.hbell_wizard3));
	    	
	    	ImageView ivPage4 = (ImageView) findViewById(R.id.ivPage4);
	    	ivPage4.setImageDrawable(getResources().getDrawable(R.drawable.hbell_null));
	    				
	    	findViewById(R.id.tvWPSTitle).setVisibility(View.INVISIBLE);
	    	findViewById(R.id.btnWPSNext).setVisibility(View.INVISIBLE);
	    	
    	}
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	}
	
	@Override
	protected void onPause() {
		 super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		 // mWifiReceiver is non-null only while a scan is pending, because onReceive clears it
		 // after unregistering.
		 if (mWifiReceiver != null)
			 unregisterReceiver(mWifiReceiver);
		 super.onDestroy();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Through step 4 the back key asks before abandoning the wizard; from step 5 on it falls
		// through to the default behaviour.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWizardStep < WIZARD_STEP5) {
			AlertDialog alertDialog = new AlertDialog.Builder(this).setCancelable(false).setTitle(R.string.MAIN_ADD_CAM_CANCEL).setPositiveButton(R.string.MENUNAME_OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			}).setNegativeButton(R.string.MENUNAME_CANCEL, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					/* User clicked Cancel */
				}
			}).create();
			alertDialog.show();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Hides every wizard layout except the one for nStep. An unknown step number changes only
	 * mWizardStep and leaves visibility unchanged. Steps 3 and 4 also hide btnWiFiNext.
	 */
	private void showWizardStep(int nStep) {
		View firstLayout = findViewById(R.id.layoutWizard1);
		View secondLayout = findViewById(R.id.layoutWizard2);
		View thirdLayout = findViewById(R.id.layoutWizard3);
		// layoutWizard4 is the page for step 5 and layoutWizard6 the page for step 6.
		View fifthLayout = findViewById(R.id.layoutWizard4);
		View sixthLayout = findViewById(R.id.layoutWizard6);
		
		mWizardStep = nStep;
		
		if (nStep == WIZARD_STEP1) {
			
			firstLayout.setVisibility(View.VISIBLE);
			secondLayout.setVisibility(View.GONE);
			thirdLayout.setVisibility(View.GONE);
			fifthLayout.setVisibility(View.GONE);
			sixthLayout.setVisibility(View.GONE);
		} else if (nStep == WIZARD_STEP2) {
			firstLayout.setVisibility(View.GONE);
			secondLayout.setVisibility(View.VISIBLE);
			thirdLayout.setVisibility(View.GONE);
			fifthLayout.setVisibility(View.GONE);
			sixthLayout.setVisibility(View.GONE);
		} else if (nStep == WIZARD_STEP3 || nStep == WIZARD_STEP4) {
			firstLayout.setVisibility(View.GONE);
			secondLayout.setVisibility(View.GONE);
			thirdLayout.setVisibility(View.VISIBLE);
			fifthLayout.setVisibility(View.GONE);
			
			findViewById(R.id.btnWiFiNext).setVisibility(View.INVISIBLE);
			sixthLayout.setVisibility(View.GONE);
		} else if (nStep == WIZARD_STEP5) {
			firstLayout.setVisibility(View.GONE);
			secondLayout.setVisibility(View.GONE);
			thirdLayout.setVisibility(View.GONE);
			fifthLayout.setVisibility(View.VISIBLE);
			sixthLayout.setVisibility(View.GONE);
		} else if (nStep == WIZARD_STEP6) {
			firstLayout.setVisibility(View.GONE);
			secondLayout.setVisibility(View.GONE);
			thirdLayout.setVisibility(View.GONE);
			fifthLayout.setVisibility(View.GONE);
			sixthLayout.setVisibility(View.VISIBLE);
		}
	}
	
	public void onClick(View view) {
		switch (view.getId()) {
		
		// Back from step 6 goes to step 1, not step 5, and any other step goes back by one.
		// Landing on step 3 or 4 starts a fresh camera scan instead of showing an old list; for
		// example, back from step 5 gives 4, which becomes 3 and rescans.
		case R.id.btnBack:
			if (mWizardStep == WIZARD_STEP1) {
				finish();
			} else if (mWizardStep == WIZARD_STEP6) {
				mWizardStep = WIZARD_STEP1;
			} else {
				mWizardStep--;
			}
			
			if (mWizardStep == WIZARD_STEP3 || mWizardStep == WIZARD_STEP4) {
					mWizardStep = WIZARD_STEP3;
					FindApCamera();
			} else {
				showWizardStep(mWizardStep);
			}
			break;
		case R.id.btnNewNext:
			showWizardStep(WIZARD_STEP2);
			break;
		// Returns at once with AddMode 1 and no camera object.
		case R.id.btnOldNext:
			setReturn(1);
			   
			break;

		case R.id.btnAPNext:
			 FindApCamera();		
			break;
		case R.id.btnWPSNext:
			showWizardStep(WIZARD_STEP6);
			break;
		
		case R.id.btnRefresh:
			
			// In step 3 a refresh rescans; otherwise it joins the camera access point mCamSSID
			// again with the same fixed key connectAPCamera uses, and that leads to a new request
			// for the network list.
			if (mWizardStep == WIZARD_STEP3) {
				 FindApCamera();	
			} else {
				mHomeyeList.clear();
				setArrayList(mHomeyeList);
				showProgress(true);
				connectAP(mCamSSID, "12345678");
			}
			break;
			
		case R.id.btnDone:
			// AddMode 2 carries mNewCam only if httpMethodinBackground managed to build one.
			setReturn(2);
			break;
			
		case R.id.btnWPSNext2:
			// Cleared so the QR result does not carry network settings left over from an earlier
			// path.
			mSSID = null;
			mSSIDPW = null;
			scanCustomScanner(view);
			break;
		}
	}
		
	/**
	 * Starts a QR-only scan in CustomScannerActivity through ZXing's IntentIntegrator; the scanned
	 * text arrives in onActivityResult.
	 */
	public void scanCustomScanner(View view) {
		IntentIntegrator integrator = new IntentIntegrator(this);
	    integrator.setCaptureActivity(CustomScannerActivity.class);
	    integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
	    integrator.setPrompt(""); 
	    integrator.setOrientationLocked(true);
	    integrator.setBeepEnabled(true);
	    integrator.initiateScan();
	}
	
	Camera mNewCam = null;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are parsed, so a cancelled scan does nothing here.
		if (resultCode == RESULT_OK) {
			IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		    
			if (result != null) {
			    //we have a result 
				if (result.getContents() == null) {
					Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show();
			    } else {
				    //Get UID from QR Code
			    	mNewCam = new Camera();
			    	
			    	if (mNewCam.name == null || mNewCam.name.length() == 0) {
			    		mNewCam.name = "Homeye";
			    	} else {
			    		mNewCam.name = "Homeye";
			    	}
			    	// The scanned text becomes the UID, with a fixed host suffix added after '@'.
			    	mNewCam.uid = result.getContents()+"@"+"p2p.relay-server.example";
			    	
			    	// AddMode 3 marks a camera added by QR code.
			    	setReturn(3);
			    }
		    }
		super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Changes view visibility, so it must run on the main thread; the handler and the UI callbacks
	 * call it from there.
	 */
	void showProgress(boolean bShow) {
		ProgressBar pBar = (ProgressBar) findViewById(R.id.circle_progress_bar);
		
		synchronized (m_bShowProgress) {
			m_bShowProgress = bShow;
		}
		
		if ( bShow ) {
			pBar.setVisibility(View.VISIBLE);
		}
		else {
			if(pBar.getVisibility() != View.GONE)
				pBar.setVisibility(View.GONE);
		}
	}
	
	String mCamSSID= null;
	String mSSID= null;
	String mSSIDPW= null;
	
	/**
	 * AddMode always goes back with RESULT_OK; the camera and the network name and password are
	 * added only when mNewCam has been set.
	 */
	public void setReturn(int nMode) {
		Intent intent = new Intent();
		
		intent.putExtra("AddMode", nMode);
		
		if (mNewCam != null) {
			intent.putExtra("CameraObj", mNewCam);
			intent.putExtra("AP_SSID", mSSID);
			intent.putExtra("AP_SSIDPW", mSSIDPW);
			
			mNewCam.camType = mMode;
		}
		
		setResult(RESULT_OK, intent);
		
		finish();
	}
		
	/**
	 * Clears the list, shows step 3 with the search title and the progress bar, then EnableWifi
	 * starts a scan whose results reach WiFiScanReceiver.
	 */
	private void FindApCamera() {
		mHomeyeList.clear();
    	setArrayList(mHomeyeList);
		
		TextView tv = (TextView) findViewById(R.id.tvAPTitle);
		tv.setText(getBaseContext().getString(R.string.MAIN_SEARCH_CAMERA_MSG));
    	
		showWizardStep(WIZARD_STEP3);
		
		showProgress(true);
		
		EnableWifi();
	}
	
	/**
	 * Turns Wi-Fi on if needed without waiting for the radio to come up. A receiver is registered
	 * only when none is pending, so repeated refreshes during a scan do not stack receivers and
	 * instead wait for the scan already under way.
	 */
	private void EnableWifi() {
		
		mWifiMgr = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		
		if(!mWifiMgr.isWifiEnabled()) {
			mWifiMgr.setWifiEnabled(true);
		}
		
		// Set up the hook to receive the list
		if ( mHomeyeList != null && mWifiReceiver == null ) {
			
			
			mHomeyeList.clear();
			mWifiReceiver = new WiFiScanReceiver();
			registerReceiver(mWifiReceiver, new IntentFilter(
				WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
				mWifiMgr.startScan();
			
			showProgress(true);
		}
	}
	
	/**
	 * Registered without a handler, so onReceive runs on the main thread. It keeps camera SSIDs,
	 * unregisters itself so the next FindApCamera registers it again, and then posts the
	 * scan-result event.
	 */
	public class WiFiScanReceiver extends BroadcastReceiver {

		public void onReceive(Context c, Intent intent) {
			List<ScanResult> results = mWifiMgr.getScanResults();

			ScanResult bestSignal = null;
			for (ScanResult result : results) {
				String strDevice = "SSID::"+result.SSID;
				 		    
			    Log.d("WIFI", strDevice);
			    // The second prefix in the first test is kept in every mode, the first prefix only
			    // outside mode 2, and the bell prefix only in mode 2.
			    if ((mMode != 2 && result.SSID.contains("Homeye-")) || result.SSID.contains("HomeCam-"))
			    	mHomeyeList.add(strDevice);
			    else if (mMode == 2 && result.SSID.contains("HomeyeBell-"))
			    	mHomeyeList.add(strDevice);
			    
			    if (bestSignal == null
						|| WifiManager.compareSignalLevel(bestSignal.level,
								result.level) < 0) {
					bestSignal = result;
				}
			}
			
			showProgress(false);
			
			// unregisterReceiver throws IllegalArgumentException when the receiver is already
			// gone, for example after onDestroy; that case is caught so the field is still
			// cleared.
			try {
				if (mWifiReceiver != null) {
        		 	unregisterReceiver(mWifiReceiver);
				}
        		 
        		mWifiReceiver = null;
			} catch (IllegalArgumentException ie) {
        		ie.printStackTrace();
        	}
			
			SendMsg2UI(handleEvent.Get_WiFiScanResult_Event, null);
		}
	}
	
	/**
	 * Runs on a plain thread and reads mSSID and mSSIDPW once at the start. It finds the scan
	 * result whose trimmed SSID matches, connects through the Wifi helper, then polls the current
	 * SSID every 100 ms before deciding whether to fetch the camera's network list.
	 */
	class ConnTask implements Runnable {
		@Override
		public void run() {
			String strSSID = mSSID;
			String strSSIDPW = mSSIDPW;
			
			String logTag = "Homeye"; 
			
			// Uses the cached scan results, so a network missing from the last scan hides the
			// progress bar and stops here.
			List<ScanResult> scanResults = mWifiMgr.getScanResults();	
			ScanResult scanResult = null;
			
			for (ScanResult someAP : scanResults) {
				if ( someAP.SSID.trim().equals( strSSID.trim() )){
					Log.i(logTag, "APConnnect SSID FOUND....." + someAP.SSID.trim());
					
					scanResult = someAP;
					break;
				}
			}
			
			// Connect to the network
			
			if ( scanResult != null ){
				try {
					String security = Wifi.ConfigSec.getScanResultSecurity(scanResult);
					
					Wifi.ConfigSec.isOpenNetwork(security);
					
					WifiConfiguration config = Wifi.getWifiConfiguration(mWifiMgr, scanResult, security);
					
					Log.i(logTag, "APConnnect SSID  done....." + strSSID+","+config);
					
					if(config != null)
					{
						Wifi.changePasswordAndConnect(getBaseContext(), mWifiMgr, config, strSSIDPW, 10);
						
						String strCurrentSSID;
						int count = 0;
						
						// Wait until the device is on the target network
						while(true) { 
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							
							strCurrentSSID = NetworkUtil.getCurrentSsid(getBaseContext());
							
							if (strCurrentSSID != null && strCurrentSSID.contains(strSSID))
								break;
							
							count ++;
							if (count > 100)
								break;
						} 
						
						Log.d("Homeye", "NetworkType WIFI SET "+strSSID+ ", count="+count);
							// The list is fetched only when the target name contains one of the
							// two camera prefixes, or contains the bell prefix with count below
							// 100, meaning the wait ended by a match; any other name, such as a
							// home router, is only logged.
							if (!strSSID.contains("Homeye-") && !strSSID.contains("HomeCam-") && (!strSSID.contains("HomeyeBell-") || (strSSID.contains("HomeyeBell-") && count >= 100))) {
								Log.d("Homeye", "Wifi set failed == null ==> " + strSSID);
							}
							else{
								httpGetWifiinBackground();
							}
					} else {
						Log.d("Homeye", "Wifi config == null ==> " + scanResult.SSID);
					}
				} catch (Exception e) {
					e.printStackTrace();
					SendMsg2UI(handleEvent.Show_PROGRESS_Msg_Event, "false::null::null");
				}
			} else {
				SendMsg2UI(handleEvent.Show_PROGRESS_Msg_Event, "false::null::null");
			}
		}
		
	}

	/**
	 * strParam is a list row such as "SSID::CamAP"; the text before the first comma is split on
	 * "::", giving mCamSSID = "CamAP".
	 */
	void connectAPCamera(String strParam) {
		
		Log.d("Homeye", "connectAPCamera "+strParam);
		String []params = strParam.split(",");
    	String []params2 = params[0].split("::");
    	// A bare SSID without the "SSID::" prefix is used as is
    	mCamSSID = params2.length > 1 ? params2[1] : params2[0];
    	
    	showProgress(true);
		connectAP(mCamSSID, "12345678");
	}
	
	/**
	 * Stores ssid and pw in the shared fields that ConnTask and httpMethodinBackground read. The
	 * test uses contains, so the match also succeeds when the reported name carries extra
	 * characters, such as the quotes stripped from it further down.
	 */
	void connectAP (String ssid, String pw) {
		
		mSSID = ssid;
		mSSIDPW = pw;
		
		String strCurrentSSID = NetworkUtil.getCurrentSsid(this);
		Log.d("Homeye", "WIFI ConnetAP SSID ==>" + mSSID);
			
		// SSID를 맞을 경우 passworr connect 생략.
		if (strCurrentSSID != null && (strCurrentSSID.contains(ssid))) {
			Log.d("Homeye", "WIFI Same SSID ==>" + strCurrentSSID);
			SendMsg2UI(handleEvent.Show_PROGRESS_Msg_Event, "false::null::null");
				 
			if (strCurrentSSID.contains("Homeye-")||strCurrentSSID.contains("HomeCam-")||strCurrentSSID.contains("HomeyeBell-"))
				httpGetWifiinBackground();
		} else {
			 new Thread(new ConnTask()).start();
		}
		
		
	}
	
	/**
	 * Same as connectAP but always starts ConnTask, even when the device is already on that
	 * network.
	 */
	void connectRouter (String ssid, String pw) {
		
		mSSID = ssid;
		mSSIDPW = pw;
		
		Log.d("Homeye", "WIFI ConnetAP SSID ==>" + mSSID);
			
			new Thread(new ConnTask()).start();
	}
	
	/**
	 * Sends two requests in order: a P2pUid query whose reply builds mNewCam, then a config.cgi
	 * call that gives the camera the network name and key from mSSID and mSSIDPW. onPostExecute
	 * re-enables Done whatever either request returned.
	 */
	private void httpMethodinBackground() {
		AsyncTask<Void, Void, String> f = new AsyncTask<Void, Void, String>() {
			@Override
			@TargetApi(Build.VERSION_CODES.GINGERBREAD)
			protected String doInBackground(Void... params) {
				String strReturn = "";
				String strUrl = "";
				String strQuery = "";
				
				strUrl = "http://" + apCameraHost() + "/setup.cgi";
				strQuery = "?P2pUid";
				strReturn = CHttpUtil.HttpGetRequest(strUrl+strQuery, mID, mPW);

				// An empty reply skips the parsing and leaves mNewCam as it was.
				if ( strReturn.length() > 0 ){
					if ( strReturn.contains("Error") ){
						SendMsg2UI(handleEvent.Show_Toast_Msg_Event, getBaseContext().getString(R.string.MAIN_FAILED_GET_UID));
						
					} else {
						Log.d("Homeye", "Wifi http cmd success:"+strReturn);
						
						// The reply is read as key=value: "P2pUid=ABC" gives uid "ABC". For
						// "P2pUid=", split drops the trailing empty field, so the length check
						// rejects it.
						String [] strParam = strReturn.split("=");
						if (strParam.length > 1 && !strParam[1].isEmpty()){
							mNewCam = new Camera();
							
							// The name comes from the current Wi-Fi network, which at this point
							// is the camera's access point, with its quotes removed.
							mNewCam.name = NetworkUtil.getCurrentSsid(getBaseContext());
							
					    	if (mNewCam.name == null || mNewCam.name.length() == 0) {
					    		mNewCam.name = "Homeye";
					    	} else {
					    		mNewCam.name = mNewCam.name.replace("\"", "");
					    	}
							mNewCam.uid = strParam[1].trim();
							mNewCam.id = mID;
							mNewCam.pw = mPW;
						}
					}
				}	
				
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				String ssidUrl = "";
				try {
					strUrl = "http://" + apCameraHost() + "/config.cgi";
					// Both values are URL-encoded as UTF-8, so spaces or '&' in the name or
					// password do not break the query; "My Net" becomes "My+Net".
					ssidUrl = URLEncoder.encode(mSSID.trim(),"UTF-8");
					strQuery = String.format("?mode=set&SSID=%s&Key_Value=%s&Wireless_Mode=1"
							,ssidUrl, URLEncoder.encode(mSSIDPW.trim(),"UTF-8"));
					
					
					Log.d("Homeye", "Set Wifi HTTP CMD=>" + strUrl);
					strReturn = CHttpUtil.HttpGetRequest(strUrl+strQuery, mID, mPW);
	
					if ( strReturn.length() > 0 ) {
						if (strReturn.contains("Error")) {
							Log.d("Homeye", "Wifi http cmd error:"+strReturn);
							
							SendMsg2UI(handleEvent.Show_Toast_Msg_Event, getBaseContext().getString(R.string.MAIN_SSID_PW_ERROR));
						}
					}
					
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				
				return null;
			};

			@Override
			protected void onPostExecute(String result) {
				// Runs on the main thread after doInBackground, whether the requests succeeded or
				// failed.
				findViewById(R.id.btnDone).setEnabled(true);
			}
		}.execute(null, null, null);
	}
	
	/**
	 * Waits one second after the join, then asks the camera for the networks it sees. The reply is
	 * split on ';' into rows and each row on tabs; the first field is the network name.
	 */
	private void httpGetWifiinBackground() {

		AsyncTask<Void, Void, String> f = new AsyncTask<Void, Void, String>() {
			@Override
			@TargetApi(Build.VERSION_CODES.GINGERBREAD)
			protected String doInBackground(Void... params) {
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
								
				String strUrl = "";
				String strQuery = "";
				String strReturn = "";
				
				strUrl = "http://" + apCameraHost() + "/setup.cgi";
				strQuery = "?WifiApList";
				Log.d("Homeye", "HTTP CMD=>" + strUrl+strQuery);
				strReturn = CHttpUtil.HttpGetRequest(strUrl+strQuery, mID, mPW);
				
				if ( strReturn.length() > 0 ){
					if (strReturn.contains("Error")) {
						SendMsg2UI(handleEvent.Show_Toast_Msg_Event, getBaseContext().getString(R.string.MAIN_FAILED_GET_WIFILIST));
					
						Log.d("Homeye", "Wifi Failed to get WifiList :"+strReturn);
					} else {
						mAPList.clear();
						
						String[] strLine = strReturn.split(";");
						
						if (strLine.length > 0) {
							for (String strField : strLine) {
								String[] strSSID = strField.trim().split("\t");
								
								if (strSSID != null && strSSID.length > 0) {
									String strSsidName = strSSID[0].toLowerCase();
									
									// Skip the header row and too short names
									if (strSsidName.toLowerCase().equals("ssid") || strSsidName.length()<3) { 
											
									} else {
										Log.d("Homeye", "Wifi ssid : "+ strSSID[0]);
										
										String strRouter = "SSID::"+strSSID[0];
										mAPList.add(strRouter);
									}
								}
							}
							
							// Wifi_Conn_Event is posted only when at least one name was kept.
							if (mAPList.size() > 0)
								SendMsg2UI(handleEvent.Wifi_Conn_Event, "");
						}
					}
				}			
	
				return strReturn;
			};
		}.execute(null, null, null);
	}
	
	/**
	 * Kept so setArrayList can retitle the password dialog after showDialog has built it once.
	 */
	AlertDialog mPwDialog = null;
	
	@SuppressLint("NewApi")
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		LayoutInflater factory = LayoutInflater.from(this);
		switch (id) {
		case DIALOG_TEXT_ENTRY:
			mView = factory.inflate(R.layout.alert_dialog_text_entry, null);
			mEditPassword = (EditText) mView.findViewById(R.id.password_edit);
			
			CheckBox ckShowPassword = (CheckBox) mView.findViewById(R.id.ckShowPassword);
			ckShowPassword.setOnCheckedChangeListener(this);
			
			int nStyle = 4;
			
			dialog = new AlertDialog.Builder(this, nStyle).setIcon(
							android.R.drawable.ic_dialog_alert)
					.setTitle(getBaseContext().getString(R.string.MAIN_SET_PASSWORD)+"("+mSSID+")")
					.setView(mView).setPositiveButton(R.string.MENUNAME_OK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The password is read on OK, Done stays disabled until
							// httpMethodinBackground finishes, and the wizard moves to step 5.
							mSSIDPW =  ((EditText) ((Dialog) dialog).findViewById(R.id.password_edit)).getText().toString();
							
							findViewById(R.id.btnDone).setEnabled(false);
							httpMethodinBackground();
							
							showWizardStep(WIZARD_STEP5);
						}
					})
					.setNegativeButton(R.string.MENUNAME_CANCEL, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							/* User clicked cancel */
						}
					}).create();
			mPwDialog = (AlertDialog) dialog;
			break;
			
		case DIALOG_ID_PW:
			mView = factory.inflate(R.layout.alert_dialog_id_pw, null);
			mEditId = (EditText) mView.findViewById(R.id.etID);	
			mEditPassword = (EditText) mView.findViewById(R.id.etPassword);
			
			CheckBox ckShowPassword2 = (CheckBox)mView.findViewById(R.id.ckShowPassword);
			ckShowPassword2.setOnCheckedChangeListener(this);
			
			nStyle = 4;
			
			dialog = new AlertDialog.Builder(this, nStyle).setIcon(
							android.R.drawable.ic_dialog_alert)
					.setTitle("Camera Login")
					.setView(mView).setPositiveButton(R.string.MENUNAME_OK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Takes the new ID and password, then joins the camera access point
							// again through connectAPCamera, which fetches the network list with
							// the new credentials.
							mHomeyeList.clear();
						    setArrayList(mHomeyeList);
						    
						    showProgress(true);
							
							mID = mEditId.getText().toString();
							mPW = ((EditText) ((Dialog) dialog).findViewById(R.id.etPassword)).getText().toString();
							
							connectAPCamera(mCamSSID);
							
							mHomeyeList.clear();
						    setArrayList(mHomeyeList);
						}
					})
					.setNegativeButton(R.string.MENUNAME_CANCEL, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							/* User clicked cancel */
						}
					}).create();
			break;
			
		}
		return dialog;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (mEditPassword != null) {
			mEditPassword.setInputType((isChecked ? (InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) : (InputType.TYPE_TEXT_VARIATION_PASSWORD)) | InputType.TYPE_CLASS_TEXT);
		}
	}
}
