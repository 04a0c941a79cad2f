/*
 * Lets the user add or edit one camera or recorder entry. onCreate fills a form from a Camera
 * passed in the launching intent, and the form can later be filled from a scanned QR code or an
 * incoming SMS. onCreate reads the intent extras, prefills the fields, attaches input filters, and
 * chooses which rows are visible through showP2pMode (UID versus address and ports) and
 * showNvrMenu (device type 1). SMS bodies caught by the registered receiver are posted to
 * EventHandler, parsed by parsingSmsMsg and written into the form by updateFields. Pressing Done
 * reads the form into mCamera and checks it with IsAvailableUID and CheckAddCamera; only when
 * every check passes does it return the camera as the "NewCamera" extra with RESULT_OK and finish.
 */
package com.garlerel.homeye;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.regex.Pattern;

@SuppressWarnings("deprecation")
public class CameraAddActivity extends Activity implements OnClickListener, TextWatcher 
{
	final static String TAG = "HomeyeAdd";
	/**
	 * Request code passed to startActivityForResult by doExecuteQRCodeReader; onActivityResult
	 * tests it only when the zxing integrator does not recognise the result.
	 */
	protected static final int RESULT_QRCODE = 2;
	
	Context context;
	private int CameraInfoMode;
	/**
	 * Camera being edited, taken from the "Camera" extra; it is null when adding. onClick creates
	 * it on Done and fills it from the form, and showNvrMenu, showP2pMode and CheckAddCamera all
	 * branch on whether it is null.
	 */
	private Camera mCamera = null;
	/**
	 * Existing cameras from CameraManager, used only by CheckAddCamera for its duplicate name and
	 * UID checks.
	 */
	ArrayList<Camera> mCameras = null;
	/**
	 * Set only after the SMS receiver has been registered, so onDestroy unregisters only a
	 * receiver that was actually registered; unregistering one that never was would throw
	 * IllegalArgumentException.
	 */
	boolean mEnableSMS = false;
	String regId;
	Handler HN = new Handler();
	String mSelectedUser = DefaultInfo.getAdmin();
	protected static final int CAMERA_MODE_INSERT	= 0;
	protected static final int CAMERA_MODE_EDIT 	= 1;
	
	/**
	 * Value 1 selects the recorder layout in showNvrMenu. For edits, onCreate replaces it with the
	 * camera's own deviceType, and Done copies it into the saved camera.
	 */
	int mDeviceType = 0;
	int mCamType = 0;
	
	/**
	 * Message codes for EventHandler; only SMS_Event triggers any work.
	 */
	interface handleEvent
	{
		final int Show_Toast_Event   = 0;
		final int SMS_Event          = 1;
		
	}
	
	/**
	 * Hands an event to EventHandler, so the SMS body is parsed and applied in a later message on
	 * the handler's thread rather than inside onReceive.
	 */
	private void SendMsg2UI(int event, Object msg)
	{
		Message MM=EventHandler.obtainMessage(event, msg);
		EventHandler.sendMessage(MM);
	}
	
	/**
	 * Created during construction with the no-argument constructor, so it is bound to the thread
	 * that builds the activity. Any exception thrown while handling a message is printed and
	 * dropped, leaving the form as it was.
	 */
	private Handler EventHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			try
			{
				switch( msg.what )
				{
				case handleEvent.Show_Toast_Event :
					break;
					
				// If the message lacks the marker, parsingSmsMsg returns null; the exception that
				// updateFields then raises is caught below, so a foreign SMS leaves the form
				// untouched.
				case handleEvent.SMS_Event :
					String smsMsg = (String) msg.obj;
					Camera camera = parsingSmsMsg(smsMsg);
					updateFields(camera);
					break;
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
	};
	
	/**
	 * Returns null unless the body contains "[Homeye]" somewhere. Otherwise it builds a Camera
	 * from lines whose trimmed text begins "1." to "4." (name, Base64 UID, id, password); other
	 * lines are skipped. A later line with the same number overrides an earlier one. For example,
	 * "[Homeye]\n1. Garage\n4. pass" gives name "Garage" and pw "pass" and leaves the other fields
	 * unset.
	 */
	private Camera parsingSmsMsg(String smsMsg)
	{
		Camera camera = null;
		if(smsMsg.contains("[Homeye]") == false)
		{
			return null;
		}
		
		camera = new Camera();
		String[] strLines = smsMsg.split("\n");
		
		for(int i=0; i<strLines.length; i++)
		{
			if(strLines[i].trim().toLowerCase().startsWith("1."))
			{
				camera.name = strLines[i].substring(2).trim();
			}
			else if(strLines[i].trim().toLowerCase().startsWith("2."))
			{
				try
				{
					// The UID travels Base64-encoded in the message. If decoding fails, the stack
					// trace is printed and uid stays unset, while the other lines are still read.
					camera.uid = CHttpUtil.Base64Decoder(strLines[i].substring(2).trim());
				}
				catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			else if(strLines[i].trim().toLowerCase().startsWith("3."))
			{
				camera.id = strLines[i].substring(2).trim();
			}
			else if(strLines[i].trim().toLowerCase().startsWith("4."))
			{
				camera.pw = strLines[i].substring(2).trim();
			}
			else 
				continue;
		}
		return camera;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.camera_add);

		// The launching intent must carry extras: getExtras is dereferenced without a null test.
		// "Camera" is optional, while "DeviceType" and "CamType" read as 0 when absent.
		Bundle bundle = this.getIntent().getExtras();
		mCameras = CameraManager.getInstance(this.getBaseContext()).getCameras();
		mCamera = bundle.getParcelable("Camera");
		mDeviceType = bundle.getInt("DeviceType");
		mCamType = bundle.getInt("CamType");
		
		// These prefilled values are written before any input filter is attached below, so the
		// length and character limits do not clip them.
		if (mCamera != null)
			updateFields(mCamera);

		ImageButton btnBack = (ImageButton) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		ImageButton btnDone = (ImageButton) findViewById(R.id.btnDone);
		btnDone.setOnClickListener(this);
		
		findViewById(R.id.btnQRCode).setOnClickListener(this);

		RadioButton radioP2P = (RadioButton) findViewById(R.id.radioBtnP2p);
		radioP2P.setOnClickListener(this);

		RadioButton radioDomain = (RadioButton) findViewById(R.id.radioBtnDomain);
		radioDomain.setOnClickListener(this);
		
		// A new recorder entry starts with the domain radio checked; for edits, the block below
		// sets both radios from the camera's connectType.
		if(mDeviceType == 1)
			radioDomain.setChecked(true);
		
		EditText et = (EditText) findViewById(R.id.edName);
		et.setInputType(InputType.TYPE_CLASS_TEXT);
		et.setFilters(new InputFilter[] { filterID });
		et.addTextChangedListener(this); // add the listener

		et = (EditText) findViewById(R.id.edUID);
		et.setInputType(InputType.TYPE_CLASS_TEXT);
		et.setFilters(new InputFilter[] { filterUID });
		et.addTextChangedListener(this); // add the listener


		et = (EditText) findViewById(R.id.edPw);
		et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		et.setImeOptions(0xff);
		et.setFilters(new InputFilter[] { filterPw });

		et = (EditText) findViewById(R.id.edDomain);
		et.setInputType(InputType.TYPE_CLASS_TEXT);
		et.setImeOptions(0xff);
		et.setFilters(new InputFilter[] { filterIP });
		
		et = (EditText) findViewById(R.id.edWebPort);
		et.setInputType(InputType.TYPE_CLASS_TEXT);
		et.setImeOptions(0xff);
		et.setFilters(new InputFilter[] { filterPort2 });
		
		et = (EditText) findViewById(R.id.edRtspPort);
		et.setInputType(InputType.TYPE_CLASS_TEXT);
		et.setImeOptions(0xff);
		et.setFilters(new InputFilter[] { filterPort2 });
		
		if (CameraInfoMode == CAMERA_MODE_INSERT)
		{
		}
		else if (CameraInfoMode == CAMERA_MODE_EDIT)
		{
			EditText uid = (EditText) findViewById(R.id.edUID);

			onTextChanged(uid.getText(), 0, 0, 0);
		}

		// An existing camera decides the layout: connectType 0 means P2P (UID row), anything else
		// means address and ports. deviceType 0 selects the first spinner entry, any other value
		// the second.
		if(mCamera != null)
		{
			boolean bEnable = (mCamera.connectType == 0);
			boolean bLnEnable = (mCamera.deviceType == 0);
			mDeviceType = mCamera.deviceType;
			Spinner sp = (Spinner) findViewById(R.id.spinnerDeviceType);
			sp.setSelection((bLnEnable) ? 0 : 1);
			RadioButton rd = (RadioButton) findViewById(R.id.radioBtnP2p);
			rd.setChecked(bEnable);
			rd = (RadioButton) findViewById(R.id.radioBtnDomain);
			rd.setChecked(!bEnable);
			showP2pMode(bEnable);
		}
		else if(1 == mDeviceType)
		{
			showP2pMode(false);
		}
			
		// This runs after mDeviceType may have been replaced by the edited camera's type, so the
		// recorder layout follows the stored entry rather than the extra.
		showNvrMenu(mDeviceType == 1);
		
		//////////////////////////////////////////////////////////////////////////////
		//SMS 수신 기능 활성화
		int smsPermission = getBaseContext().checkCallingOrSelfPermission(android.Manifest.permission.RECEIVE_SMS);
		PackageManager pm = getApplication().getPackageManager();

		// The receiver is registered only when both RECEIVE_SMS and READ_SMS are granted. Passing
		// BROADCAST_SMS as the broadcast permission limits delivery to senders that hold it.
		if(smsPermission == PackageManager.PERMISSION_GRANTED)  
		{ 
			smsPermission = getBaseContext().checkCallingOrSelfPermission(android.Manifest.permission.READ_SMS);
			pm = getApplication().getPackageManager();
			if(smsPermission == PackageManager.PERMISSION_GRANTED)  
			{
				mEnableSMS = true;
				IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
				registerReceiver(smsReceiver, intentFilter, android.Manifest.permission.BROADCAST_SMS, null);
			}
		}

	}
	
	/**
	 * Switches between camera and recorder layouts and seeds default values. Name and password
	 * defaults are applied only when adding (mCamera null). When editing, the name is reset to the
	 * stored name, and the password field is left as updateFields set it.
	 */
	private void showNvrMenu(boolean bShow)
	{
		Spinner sp = (Spinner) findViewById(R.id.spinnerNvrType);
		EditText edName = (EditText) findViewById(R.id.edName);
		EditText edPW   = (EditText) findViewById(R.id.edPw);
		
		if(!bShow)
		{
			findViewById(R.id.trNvrType).setVisibility(View.GONE);

			if(mCamera == null)
				edName.setText("Camera");
			else
				edName.setText(mCamera.name);
			
			if(mCamera == null)
				edPW.setText("admin");
		}
		else
		{
			// The recorder layout hides the connection type row and the read-only address row. The
			// type spinner shows the stored nvrType, or position 1 for a new entry.
			findViewById(R.id.trNvrType).setVisibility(View.VISIBLE);
			findViewById(R.id.trConType).setVisibility(View.GONE);
			findViewById(R.id.trIpAddrRO).setVisibility(View.GONE);
			if(mCamera != null)
				sp.setSelection(mCamera.nvrType);
			else
				sp.setSelection(1);
			
			if(mCamera == null)
				edName.setText("NVR");
			else
				edName.setText(mCamera.name);
			
			if(mCamera != null)
				Log.d("Homeye","show nvr Menu :" + mCamera.name + ", " + mCamera.id + ", " + mCamera.deviceType + ", " + mCamera.nvrType);
			else
				edPW.setText("1111");
			
			TextView tv = (TextView) findViewById(R.id.textView1);
			tv.setText(this.getBaseContext().getString(R.string.MAIN_ADD_NVR));
		}
	}
	@Override
	protected void onDestroy()
	{
		// mEnableSMS is checked because the receiver is registered only when both SMS permissions
		// were granted.
		if(mEnableSMS && smsReceiver != null){
			unregisterReceiver(smsReceiver);
		}
		
		super.onDestroy();
	}
	/**
	 * Joins the message bodies of all PDUs in the broadcast, in order, so a message split into
	 * several parts reaches the parser as one string. Any exception here is logged and the
	 * broadcast is ignored.
	 */
	BroadcastReceiver smsReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			Bundle bundle = intent.getExtras();

			try
			{
				StringBuilder smsMsg = new StringBuilder();

				if(bundle != null)
				{
					Object[] pdusObj = (Object[]) bundle.get("pdus");

					for(int i=0; i<pdusObj.length; i++)
					{
						SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
						String message = currentMessage.getDisplayMessageBody();
						Log.i("SmsReceiver", "message received");
						smsMsg.append(message);
					}

					if(smsMsg != null && smsMsg.toString().length() > 0)
					{
						SendMsg2UI(handleEvent.SMS_Event, smsMsg.toString());
					}
				}
			}
			catch(Exception e)
			{
				Log.e("SmsReceiver", "Exception smsReceiver" +e);
			}
		}
	};

	/**
	 * Shows either the UID and P2P user rows, or the address, web and RTSP port rows and the
	 * domain user row, never both sets.
	 */
	private void showP2pMode(boolean bEnable)
	{
		if (bEnable)
		{
			findViewById(R.id.trCameraUID).setVisibility(View.VISIBLE);
			findViewById(R.id.trCameraIP).setVisibility(View.GONE);
			findViewById(R.id.trCameraWebPort).setVisibility(View.GONE);
			findViewById(R.id.trCameraRtspPort).setVisibility(View.GONE);
			findViewById(R.id.trP2pUser).setVisibility(View.VISIBLE);
			findViewById(R.id.trDomainUser).setVisibility(View.GONE);
		}
		else
		{
			findViewById(R.id.trCameraUID).setVisibility(View.GONE);
			findViewById(R.id.trCameraIP).setVisibility(View.VISIBLE);
			findViewById(R.id.trCameraWebPort).setVisibility(View.VISIBLE);
			findViewById(R.id.trCameraRtspPort).setVisibility(View.VISIBLE);
			findViewById(R.id.trDomainUser).setVisibility(View.VISIBLE);
			findViewById(R.id.trP2pUser).setVisibility(View.GONE);
			// For a new camera of type 0 in domain mode, the ID field is seeded with "root"; an
			// edited camera keeps whatever updateFields wrote.
			if(mDeviceType == 0)
			{
				if(mCamera == null)
					((EditText)findViewById(R.id.edID)).setText("root");
			}
		}
	}
	
	/**
	 * Copies a Camera into the form. Both onCreate (stored camera) and the SMS path (parsed
	 * camera) call it. Fields for the other connection mode are still written but stay hidden
	 * until that mode is chosen.
	 */
	private void updateFields(Camera camera) 
	{
		String mac;
		EditText et = (EditText) findViewById(R.id.edUID);
		try {
			// The UID field holds the Base64 form of uid, which Done decodes back before
			// validating.
			if (camera.connectType == 0)
				et.setText(CHttpUtil.Base64Encoder(camera.uid));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		et = (EditText) findViewById(R.id.edName);
		et.setText(camera.name);


		RadioButton adminUser = (RadioButton) findViewById(R.id.radioBtnAdmin);
		RadioButton guestUser = (RadioButton) findViewById(R.id.radioBtnGuest);
		
		if (camera.connectType == 0)
		{
			// In P2P mode the user is picked by radio button: the admin radio is checked only when
			// the id equals DefaultInfo.getAdmin(), otherwise the guest radio. In domain mode the
			// id goes into the free text field.
			if (camera.id.equals(DefaultInfo.getAdmin()))
				adminUser.setChecked(true);
			else 
				guestUser.setChecked(true);
		}
		else
		{
			EditText edID = (EditText) findViewById(R.id.edID);
			edID.setText(camera.id);
		}
		
		et = (EditText) findViewById(R.id.edPw);
		et.setText(camera.pw);

		et = (EditText) findViewById(R.id.edDomain);
		et.setText(camera.privateIP);
		
		et = (EditText) findViewById(R.id.edWebPort);
		// A port of 0 leaves the field untouched, so an empty field later makes Done reject the
		// entry with the port error.
		if(camera.webPort != 0)
			et.setText(camera.webPort + "");
		
		et = (EditText) findViewById(R.id.edRtspPort);
		if(camera.rtspPort != 0)
			et.setText(camera.rtspPort + "");
		
		TextView tv = (TextView) findViewById(R.id.tvMacAddress2);
		// The MAC label is hidden when the camera has no MAC.
		if((mac = camera.mac) != null)
			tv.setText(mac);
		else
			tv.setVisibility(View.INVISIBLE);
		
		tv = (TextView) findViewById(R.id.tvIPAddress);
		if((mac = camera.privateIP) != null)
			tv.setText(camera.privateIP + "(" + camera.ssid + ")");
		else
			tv.setVisibility(View.INVISIBLE);
		
	}

	

	private void saveFields(Camera camera) 
	{
		
	}
	
	private boolean validateFields()
	{
		return true;
	}

	private void alertMessage(String message) 
	{
		AlertDialog alert = new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						dialog.dismiss();

					}
				}).create();
		alert.show();
	}

	/**
	 * Starts a QR-only scan through the zxing integrator, using CustomScannerActivity as the
	 * capture screen; the result comes back through onActivityResult.
	 */
	public void scanCustomScanner(View view) 
	{
		IntentIntegrator integrator = new IntentIntegrator(this);
		integrator.setCaptureActivity(CustomScannerActivity.class);
		integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
		integrator.setPrompt(" ");
		integrator.setOrientationLocked(true);
		integrator.setBeepEnabled(true);
		integrator.initiateScan();
	}
	
	private void doExecuteQRCodeReader()
	{
		Intent i = new Intent("com.google.zxing.client.android.SCAN");
		i.putExtra("SCAN_MODE", "QR_CODE_MODE");
		startActivityForResult(i, RESULT_QRCODE);
	}
	
	/**
	 * Only RESULT_OK results are handled. parseActivityResult returns null for request codes that
	 * are not the integrator's own, which sends control to the RESULT_QRCODE branch below.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		if (resultCode == RESULT_OK) 
		{
			IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
			if (scanResult != null) 
			{
				String strQRCode = scanResult.getContents();
				if (strQRCode == null)
				{
					Toast toast = Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG);
					toast.show();
				}
				else 
				{
					EditText edT = (EditText) findViewById(R.id.edUID);
					try
					{
						String strUID = scanResult.getContents();
						if(checkUID(strUID) == true)
						{
							// An accepted code gets "@" and a relay host appended and is stored
							// Base64-encoded. This is the same form the UID field holds elsewhere,
							// and IsAvailableUID later expects exactly one "@".
							edT.setText(CHttpUtil.Base64Encoder(strUID + "@" + "p2p.relay.example"));
						}
						else
						{
							Toast.makeText(this.getBaseContext(), this.getBaseContext().getString(R.string.SETUP_CAM_INVALID_UID), Toast.LENGTH_SHORT).show();
						}
					}
					catch (Exception e) 
					{
						e.printStackTrace();
					}
					
				}								
			}
			
			else if(requestCode == RESULT_QRCODE)
			{
				// The fallback path only displays the raw "SCAN_RESULT" text in a toast; it does
				// not fill any field.
				Toast.makeText(this.getBaseContext(), intent.getStringExtra("SCAN_RESULT"), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Accepts a scanned code that lies in a string range or starts with one of two prefixes,
	 * compared case-insensitively. The range test uses String.compareTo, so it is lexicographic
	 * rather than numeric. For example, "80500" passes, "9" fails, and "80999999" passes because
	 * it still sorts below "81000".
	 */
	private boolean checkUID(String uid)
	{
		if((uid.compareTo("80000") >= 0 && uid.compareTo("81000") < 0) || (uid.toLowerCase().startsWith("001e81")) || (uid.toLowerCase().startsWith("000718")))
			return true;
		
		return false;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	/**
	 * Limits the UID field and rejects commas. Returning null keeps the typed text, while
	 * returning "" discards it. The limit is tested against the current text only: at 32
	 * characters every insertion is refused, but below that a longer paste is accepted whole.
	 */
	protected InputFilter filterUID = new InputFilter() 
	{
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) 
		{
			// A deletion arrives with empty source text, so returning "" here still performs the
			// deletion, and a full field can always be shortened.
			if (dest.length() < 32)
			{
				for (int i = start; i < end; i++) 
				{
					if (source.charAt(i) == ',') 
						return "";
				}
				return null;
			}
			return "";
		}
	};

	/**
	 * Same comma and length rule as filterUID, with a 16-character limit, applied to the name
	 * field.
	 */
	protected InputFilter filterID = new InputFilter() {
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) 
		{
			if (dest.length() < 16)
			{
				for (int i = start; i < end; i++) 
				{
					if (source.charAt(i) == ',') 
						return "";
				}
				return null;
			}
			return "";
		}
	};

	/**
	 * Same comma and length rule, with a 16-character limit, applied to the password field.
	 */
	protected InputFilter filterPw = new InputFilter() {
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) 
		{
			if (dest.length() < 16)
			{
				for (int i = start; i < end; i++) 
				{
					if (source.charAt(i) == ',') 
						return "";
				}
				return null;
			}
			return "";
		}
	};

	/**
	 * Allows only letters, digits and dots, which is enough for dotted addresses and host names,
	 * up to 32 characters. An insertion containing any other character, such as ':' or '-', is
	 * dropped entirely.
	 */
	protected InputFilter filterIP = new InputFilter() {
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) 
		{
			if (dest.length() < 32)
			{
				for (int i = start; i < end; i++) 
				{
					if (Character.isLetterOrDigit(source.charAt(i)) == false &&
								source.charAt(i) != '.') 
						return "";
				}
				return null;
			}
			return "";
		}
	};
	
	protected InputFilter filterPort = new InputFilter() 
	{
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend)
		{
			String strPort;
			if (dest.length() != 5)
			{
				strPort = dest.toString().trim() + source.toString().trim();
				for (int i = start; i < end; i++) 
				{
					if (Character.isDigit(source.charAt(i)) == false) 
						return "";
				}
				if(strPort == null) return "";
				try
				{
					int port = Integer.parseInt(strPort);
					if(port > 65534) return "";
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				return null;
			}
			return "";
		}
	};
	
	/**
	 * Accepts digits only and refuses any insertion once the field already holds five characters.
	 * It does not check the numeric range: "99999" can be entered.
	 */
	protected InputFilter filterPort2 = new InputFilter()
	{
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			if (dest.length() != 5)
			{
				for (int i = start; i < end; i++)
				{
					if (Character.isDigit(source.charAt(i)) == false)
						return "";
				}
				return null;
			}
			return "";
		}
	};

	/**
	 * Handles every button on the form. Back finishes without a result. Done validates and returns
	 * the camera. The two radio buttons switch row visibility, and the QR button starts a scan.
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btnBack:
				finish();
				break;
				
			case R.id.btnDone:
				if (mCamera == null)
				{
					mCamera = new Camera();
				}
	
				EditText et = (EditText) findViewById(R.id.edName);
				mCamera.name = et.getText().toString();
	
				RadioButton radio = (RadioButton) findViewById(R.id.radioBtnAdmin);
				
				// The admin or guest choice applies to P2P. In domain mode, the id typed into the
				// ID field overwrites it further down.
				mCamera.id = (radio.isChecked()) ? DefaultInfo.getAdmin() : "guest";
	
				et = (EditText) findViewById(R.id.edPw);
				mCamera.pw = et.getText().toString();
	
				radio = (RadioButton) findViewById(R.id.radioBtnP2p);
				mCamera.connectType = (radio.isChecked() ? 0 : 1);
				
				switch(mCamera.connectType)
				{
					case 0 :
						et = (EditText) findViewById(R.id.edUID);
						// A UID of six characters or fewer is not decoded, so uid keeps its
						// previous value; for a new camera that is null, and CheckAddCamera then
						// reports an empty UID.
						if (et.getText().toString().length() > 6)
						{
							try 
							{
								mCamera.uid = CHttpUtil.Base64Decoder(et.getText().toString());
								// Rejects the entry and keeps the activity open when the decoded
								// UID is not hex digits followed by a single "@" part.
								if ( !IsAvailableUID(mCamera.uid) )
								{
									Toast.makeText(this.getBaseContext(), this.getBaseContext().getString(R.string.SETUP_CAM_INVALID_UID), Toast.LENGTH_SHORT).show();
									return;
								} 
							}
							catch (UnsupportedEncodingException e) 
							{
									e.printStackTrace();
							}
						}
						break;
						
					case 1 :
						et = (EditText) findViewById(R.id.edDomain);
						mCamera.privateIP = et.getText().toString();

						et = (EditText) findViewById(R.id.edWebPort);
						try
						{
							// An empty or non-numeric port throws NumberFormatException, which
							// shows the port error and leaves the screen open without saving.
							mCamera.webPort = Integer.parseInt(et.getText().toString());
						} 
						catch (Exception e) 
						{
							Toast.makeText(this, this.getBaseContext().getString(R.string.SETUP_CAM_WEBPORT_ERR), Toast.LENGTH_SHORT).show();
							return;
						}

						et = (EditText) findViewById(R.id.edRtspPort);
						try
						{
							mCamera.rtspPort = Integer.parseInt(et.getText().toString());
						} 
						catch (Exception e) 
						{
							Toast.makeText(this, this.getBaseContext().getString(R.string.SETUP_CAM_RTSPPORT_ERR), Toast.LENGTH_SHORT).show();
							return;
						}

						et = (EditText) findViewById(R.id.edID);
						mCamera.id = et.getText().toString();
						break;
					}
					
					Spinner sp = null;
					
					sp = (Spinner) findViewById(R.id.spinnerDeviceType);
					mCamera.deviceType = sp.getSelectedItemPosition();
					
					sp = (Spinner) findViewById(R.id.spinnerNvrType);
					
					
					// The saved device and camera types are mDeviceType and mCamType: the
					// launching extras, or the edited camera's deviceType as set in onCreate.
					mCamera.deviceType = mDeviceType;
					mCamera.camType = mCamType;
					
					// The recorder type comes from the NVR spinner only for device type 1; other
					// device types keep whatever nvrType the camera already had.
					if(mCamera.deviceType == 1)
					{
						mCamera.nvrType = sp.getSelectedItemPosition();
						Log.d("Homeye", "set nvr info :" + mCamera.id +"," + mCamera.deviceType + ", " + mCamera.nvrType);
						showNvrMenu(true);
					}
					else
					{
						showNvrMenu(false);
					}
					
					// The result is set and the activity finished only when every field check
					// passes; otherwise CheckAddCamera has already shown a toast explaining why.
					if ( CheckAddCamera(mCamera, mCamera.connectType) )
					{
						Intent i = new Intent();
						i.putExtra("NewCamera", mCamera);
						setResult(RESULT_OK, i);
						finish();
					}
					break;
					
				// Clicking either radio shows the matching rows immediately; the checked state is
				// read again only on Done.
				case R.id.radioBtnP2p:
				case R.id.radioBtnDomain:
					showP2pMode(v.getId() == R.id.radioBtnP2p);
					break;
					
				case R.id.btnQRCode:
					scanCustomScanner(v);
					break;
		}
	}
	
	boolean IsAvailableUID(String uid)
	{
		String[] params = uid.split("@"); 
		String regex = "\\p{XDigit}";
		Pattern p = Pattern.compile(regex);
		if (params.length == 2) 
		{
			for (int i = 0; i < params[0].length(); i++) 
			{
				if (p.matcher(params[0].charAt(i) + "").matches() == false)
					return false;
			}
		}
		else
			return false;
		return true;
	}
	
	/**
	 * Checks run in a fixed order: name, then UID for P2P or address otherwise, then id, password,
	 * and finally duplicates. The first failure shows its toast and returns false. The id is
	 * tested only for null, so an empty id passes.
	 */
	public boolean CheckAddCamera(Camera addCamera, int connectType)
	{
		boolean ok = false;
		
		if (addCamera.name == null || addCamera.name.trim().length() == 0)
		{
			Toast.makeText(this, this.getBaseContext().getString(R.string.SETUP_CAM_NAME_EMPTY), Toast.LENGTH_SHORT).show();
			return ok;
		}
		
		if (connectType == 0)
		{
			if (addCamera.uid == null || addCamera.uid.trim().length() == 0)
			{
				Toast.makeText(this, this.getBaseContext().getString(R.string.SETUP_CAM_UID_EMPTY), Toast.LENGTH_SHORT).show();
				return ok;
			}
		} 
		else 
		{
			if (addCamera.privateIP == null || addCamera.privateIP.trim().length() == 0)
			{
					Toast.makeText(this, this.getBaseContext().getString(R.string.SETUP_CAM_IP_EMPTY), Toast.LENGTH_SHORT).show();
					return ok;
			}
		}
		if (addCamera.id == null)
		{
			Toast.makeText(this, this.getBaseContext().getString(R.string.SETUP_CAM_ID_EMPTY), Toast.LENGTH_SHORT).show();		
			return ok;
		} 
		else if (addCamera.pw == null || addCamera.pw.length() == 0)
		{
			Toast.makeText(this, this.getBaseContext().getString(R.string.SETUP_CAM_PW_EMPTY), Toast.LENGTH_SHORT).show();
			return ok;
		}
		
		// An existing camera with the same no is skipped, so an edited entry is not compared with
		// itself. Names are compared exactly and case-sensitively, and a UID clash counts only
		// when the new uid is non-null.
		if (mCameras != null)
		{
			for (Camera camera : mCameras)
			{
				if (camera.no == addCamera.no)
					continue;
				if (camera.name.equals(addCamera.name))
				{
					Toast.makeText(this, this.getBaseContext().getString(R.string.SETUP_CAM_ALREADY_NAME), Toast.LENGTH_SHORT).show();
					return ok;
				}
				else if (addCamera.uid != null && addCamera.uid.equals(camera.uid))
				{
					Toast.makeText(this, this.getBaseContext().getString(R.string.SETUP_CAM_ALREADY_UID), Toast.LENGTH_SHORT).show();
					return ok;
				}
			}
		}
		ok = true;
		return ok;
	}

	/**
	 * Returns true when the string contains any character outside '0' to '9', and false for an
	 * all-digit or empty string. For example, "8080" gives false and "80a" gives true.
	 */
	public boolean ValidString(String szString) 
	{
		int strSize = szString.length();
		char[] cs = new char[strSize];
		cs = szString.toCharArray();

		boolean notDigit = false;

		for (int i = 0; i < strSize; i++) 
		{
			if (('0' > cs[i]) || ('9' < cs[i])) 
			{
				notDigit = true;
				break;
			}
		}
		return notDigit;
	}
	
	private class DisplayToast implements Runnable
	{
		String mText = "";
		public DisplayToast(String toast)
		{
			this.mText = toast;
		}
		public void run()
		{
			Toast.makeText(getApplicationContext(), mText, Toast.LENGTH_SHORT).show();
		}
	}
}
