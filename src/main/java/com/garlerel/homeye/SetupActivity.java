/*
 * Shows a settings screen for the one camera passed in the launching intent, turns each preference
 * change or click into a text command sent over that camera's C2C line, and hands the edited
 * camera object back to the caller as the activity result. onCreate loads the preferences from an
 * XML resource, attaches listeners, and removes entries that do not apply to this camera. Entries
 * that need more input open sub-screens with startActivityForResult; onActivityResult copies their
 * values into mCamera and sends the matching command. Camera replies arrive through C2CCmdMessage,
 * which first forwards them to CameraManager and then shows SD card details as a toast. The static
 * setCameraInfo and getCameraInfo copy camera flags to and from the default SharedPreferences that
 * back the switches and lists on this screen.
 */
package com.garlerel.homeye;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.norvevia.app.core.C2CEvent;
import com.norvevia.app.core.C2CHandle;

import java.util.ArrayList;

/**
 * Acts as the C2C callback while resumed, as the click listener for entries that open dialogs or
 * sub-screens, and as the shared-preference listener that refreshes summaries.
 */
public class SetupActivity extends PreferenceActivity implements C2CHandle.Callback, C2CEvent, OnPreferenceClickListener, OnSharedPreferenceChangeListener {
	 
	/**
	 * The camera being edited. It is read from the "CameraObj" extra, changed in place by the
	 * listeners and result handlers, and returned to the caller by resultReturnMain.
	 */
	Camera mCamera;	 
	private C2CHandle mC2cHandle; 
	ArrayList<Camera> mCameras = null;
	/**
	 * Uptime in milliseconds of the last sub-screen launch or return. The alarm switches compare
	 * against it so that a switch event soon after either one does not open the sub-screen again.
	 */
	long mCloseTime;
	
	private static Typeface mTypeFace = null;
		 
	/**
	 * Request codes used with startActivityForResult. onActivityResult dispatches on them, and the
	 * general-settings screen uses the literal 103 instead of a constant.
	 */
	static final int ChangePwCode=200;
	static final int AudioLevelCode=201;
	static final int MotionAreaCode=202;
	static final int UpdateCode=203;
	static final int VideoFrameCode=204;
	static final int BellVolumeCode=205;
	  
    public void onCreate(Bundle savedInstanceState) { 
    	// A window feature has to be requested before any content is added, so this call comes
    	// before super.onCreate and setContentView.
    	requestWindowFeature(Window.FEATURE_NO_TITLE); 
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_setup); 
        addPreferencesFromResource(R.xml.camera_settings); 
         
        // The launching intent must carry a parcelable "CameraObj" extra. Every listener below
        // reads mCamera.
        mCamera = getIntent().getExtras().getParcelable("CameraObj"); 
        
        // Both are process-wide singletons shared with other activities, so state set on them here
        // can be seen elsewhere.
        mC2cHandle = C2CHandle.getInstance();
        mCamManager = CameraManager.getInstance(getBaseContext());
        mCameras = mCamManager.getCameras();
        
       
        // Click-only entries all share this activity as their listener, and onPreferenceClick
        // dispatches on the preference key.
        Preference myPref = findPreference("setup_reboot");
        if(myPref != null) 
        	myPref.setOnPreferenceClickListener(this);
        
        myPref = findPreference("setup_reset");
        if(myPref != null) 
        	myPref.setOnPreferenceClickListener(this);
              
        myPref = findPreference("setup_general");
        if(myPref != null) 
        	myPref.setOnPreferenceClickListener(this);
        
        myPref = findPreference("setup_changepw");
        if(myPref != null) 
        	myPref.setOnPreferenceClickListener(this);
          
        myPref = findPreference("setup_access_mgr");
        if(myPref != null) 
        	myPref.setOnPreferenceClickListener(this);
        
        // The access-manager entry gets its listener and is then taken out of the camera category,
        // so it does not appear on this screen. The Wi-Fi entry below is handled the same way.
        PreferenceCategory category = (PreferenceCategory) findPreference("setup_camera");
        category.removePreference(myPref); 
        
        myPref = findPreference("setup_bell_volume");
        if(myPref != null) 
        	myPref.setOnPreferenceClickListener(this);
                
        myPref = findPreference("setup_wifi");
        if(myPref != null) 
        	myPref.setOnPreferenceClickListener(this);
        category.removePreference(myPref);
               
        // Turning the motion switch on opens the motion-area screen. Its result (MotionAreaCode)
        // sends video_motion=1 with the chosen area. Turning it off sends video_motion=0 at once.
        myPref = findPreference("motion_alarm");
        myPref.setSummary(mCamera.motionArea);
        if(myPref != null) {
        	myPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {             
                public boolean onPreferenceChange(Preference preference, Object newValue) { 
                	boolean bEnable = Boolean.parseBoolean(newValue.toString());     
                	// Any change that is not an enable made after the one-second init delay falls
                	// into the else branch and sends the disable command.
                	if(bEnable == true && mbInit == true) { 
                		long now = SystemClock.uptimeMillis();
                		// Debounce of 500 ms. For example, if a sub-screen returned at uptime
                		// 10000 and the switch fires at 10300, the difference 300 is not above
                		// 500, so nothing is launched.
                		if(now - mCloseTime > 500) {
                			mCloseTime = SystemClock.uptimeMillis(); 
                			Intent i = new Intent(SetupActivity.this, SetupMotionAreaActivity.class);
                		    if( mCamera != null ) 
                			    i.putExtra("CameraObj", mCamera); 
                		    startActivityForResult(i, MotionAreaCode); 
                		}        		 
                	} else {
                		sendMotionAlarmCmd(false, null);
                	} 
                    // Returning true lets the switch keep its new state in SharedPreferences even
                    // when the area screen has not returned yet.
                    return true;
                }
          
            }); 
        } 
        
        // The audio switch works like the motion switch but opens the audio-level screen, and the
        // level comes back through AudioLevelCode. The summary shows the current level as a
        // number.
        myPref = findPreference("audio_alarm");
        myPref.setSummary(String.valueOf(mCamera.audioLevel));
        if(myPref != null) {
        	myPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) { 
                	boolean bEnable = Boolean.parseBoolean(newValue.toString());     
                	if(bEnable == true && mbInit == true) {
                		long now = SystemClock.uptimeMillis();
                		// The audio switch waits 1000 ms since the last launch or return, twice
                		// the motion switch's window.
                		if(now - mCloseTime > 1000) {
                			mCloseTime = SystemClock.uptimeMillis(); 
                			Intent i = new Intent(SetupActivity.this, SetupAudioLevelActivity.class);
                		    if( mCamera != null ) 
                			    i.putExtra("CameraObj", mCamera); 
                		    startActivityForResult(i, AudioLevelCode); 
                		}
                	} else {
                		sendAudioAlarmCmd(false, 0);
                	} 
                    return true;
                }
          
            }); 
        }  
        
        // The bell-alarm flag is written to mCamera before the command is tried, so it changes
        // even when sendCmdtoCamera only shows the disconnected toast.
        myPref = findPreference("bell_alarm");
        if(myPref != null) {
        	myPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                	boolean bEnable = Boolean.parseBoolean(newValue.toString()); 
                	mCamera.useBellAlarm = bEnable;   
                		     
    				String strCmd = String.format("bell_alarm=%d", (bEnable)?1:0 ); 
    				sendCmdtoCamera(strCmd);  
                    return true;
                }
          
            }); 
        } 
        
        PreferenceCategory categoryAlarm = (PreferenceCategory) findPreference("setup_alarm");
     
        // bell settings are only shown for camera type 2
        if(mCamera != null && mCamera.camType != 2) {
        	// myPref still points to the bell_alarm switch here, so non-bell cameras lose that
        	// switch and the whole bell screen.
        	categoryAlarm.removePreference(myPref);
        	PreferenceScreen preferenceScreen = getPreferenceScreen();        	
        	Preference bellSettings = findPreference("setup_bell");        	  
        	preferenceScreen.removePreference(bellSettings);       	
        } else {
        	// On bell cameras the volume entry shows the stored 0-100 value and the sound entry
        	// shows "Bell-N", for example "Bell-2" when bellNo is 2.
        	myPref = findPreference("setup_bell_volume");        	
        	String str = String.format("%d", mCamera.bellVol);
        	myPref.setSummary(str);
        	
        	myPref = findPreference("setup_bell_sound_1");        	
        	str = String.format("Bell-%d", mCamera.bellNo);
        	myPref.setSummary(str);
        	
            // The chosen list value is sent as-is after "bell_sound=" and also parsed as the new
            // bellNo. When the camera is not connected, only a toast is shown and bellNo stays
            // unchanged.
            myPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) { 
                	if(mCamera.connected) {
    					String strValue = newValue.toString().trim();      
    					String strCmd = "bell_sound=" + strValue; 
    					sendCmdtoCamera(strCmd);  
    					mCamera.bellNo = Integer.parseInt(strValue); 
    				}else {
    					SendMsg2UI(handleEvent.Toast_Event, getBaseContext().getString(R.string.MAIN_CAM_DISCONNECTED));
    				}   
    	            return true;
                }
          
            });          	
        	// On bell cameras the firmware-update entry gets a bell-specific icon.
        	myPref = findPreference("setup_update");       
        	myPref.setIcon(R.drawable.setup_bell_update); 
        } // end if 
        
              
        // Audio    
        myPref = findPreference("setup_audio"); 
        myPref.setSummary(getBaseContext().getString(R.string.SETUP_AUDIO_SUMMARY));
        if(myPref != null) {
        	myPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                	boolean bEnable = Boolean.parseBoolean(newValue.toString());    				
    				// The switch state maps to 1 or 0, for example audio_flag=1 when it is turned
    				// on.
    				String strCmd = String.format("audio_flag=%d", (bEnable)?1:0); 
    				sendCmdtoCamera(strCmd);  
                    return true;
                }
          
            }); 
        }

        // push notification
        myPref = findPreference("push_notification");
        
        // The push switch's summary shows the identifier that the push command sends as "mac".
        myPref.setSummary(getPhoneSerial());
        myPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
            	boolean bEnable = Boolean.parseBoolean(newValue.toString());    
            	
                // The phone field is always sent empty.
                String phoneNum = "";                
                // The push command joins the device token, the model with spaces changed to
                // underscores, an empty phone number, the identifier from getPhoneSerial and
                // on/off into one '&'-joined string after "push=".
                String strCmd = "push=devicetoken=" + CameraManager.getInstance(getBaseContext()).getPushRegId() + "&name=" + Build.MODEL.replace(" ","_") + "&phone=" + phoneNum + 
                				"&mac=" + getPhoneSerial() + "&onoff=" + ((bEnable)?"on":"off");   
    			sendCmdtoCamera(strCmd); 
                return true;
            }
      
        });
        
        // power frequency
        myPref = findPreference("setup_powerfreq");
        // The list value goes into the command unchanged and is also stored as an int. For
        // example, "50" sends video_powerfreq=50 and sets powerfreq to 50.
        if(myPref != null) { 
        	myPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {                
                public boolean onPreferenceChange(Preference preference, Object newValue) { 
					String strValue = newValue.toString().trim();    					
					String strCmd = "video_powerfreq=" + strValue; 
					sendCmdtoCamera(strCmd);   
					mCamera.powerfreq = Integer.parseInt(strValue);
                    return true;
                }
            }); 
        }        
        // For a ListPreference this sets the summary to the label of the selected entry instead of
        // its raw value.
        updatePrefSummary(findPreference("setup_powerfreq"));   
        
        
        // rotation 
        myPref = findPreference("setup_rotation");
        if(myPref != null) { 
        	myPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {                
                public boolean onPreferenceChange(Preference preference, Object newValue) { 
					String strValue = newValue.toString().trim();    					
					String strCmd = "video_rotation=" + strValue; 
					sendCmdtoCamera(strCmd);   
					// Boolean.parseBoolean gives true only for "true", ignoring case. Any other
					// value stores false.
					mCamera.rotation = Boolean.parseBoolean(strValue);
                    return true;
                }
            }); 
        }        
        updatePrefSummary(findPreference("setup_rotation")); 
        
        // The recording-resolution listener is attached only when the rotation preference was
        // found.
        if(myPref != null) {
            // Recording resolution 
            myPref = findPreference("setup_recording_resolution");
            myPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                	// When the camera is not connected, no command is sent, but returning true
                	// still stores the new list value. The stored value and the camera's setting
                	// can then differ.
                	if(mCamera.connected) {
    					String strValue = newValue.toString().trim();    					
    					String strCmd = "recording_resolution=" + strValue; 
    					sendCmdtoCamera(strCmd);   
    					mCamera.recording_resolution = Integer.parseInt(strValue);
    				}else {
    					SendMsg2UI(handleEvent.Toast_Event, getBaseContext().getString(R.string.MAIN_CAM_DISCONNECTED));
    				}
                    return true;
                }
          
            }); 
        }        
        updatePrefSummary(findPreference("setup_recording_resolution"));
        
           
        // cloud recording
        myPref = findPreference("cloud_recording");
        // The cloud flag in mCamera is updated before the send is tried, so it changes even if the
        // camera is disconnected.
        myPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
            	boolean bEnable = Boolean.parseBoolean(newValue.toString()); 
            	int cloudMode = (bEnable==true)?1:0;
            	String strCmd = "cloud=" + cloudMode;  
            	mCamera.useCloud = bEnable;                  	
				sendCmdtoCamera(strCmd);  
                return true;
            }
      
        }); 
        
        PreferenceCategory preStorage = (PreferenceCategory) findPreference("setup_storage");
        // The cloud-recording switch is removed when the camera reports cloud support or is not
        // connected.
        if(mCamera.supportCloud == true || mCamera.connected == false )  
        	preStorage.removePreference(myPref); 
         
        
        
        // sdcard info and format 
        myPref = findPreference("setup_sdinfo");
        if(myPref != null) 
        	myPref.setOnPreferenceClickListener(this);
        
        myPref = findPreference("setup_sdformat");
        if(myPref != null) 
        	myPref.setOnPreferenceClickListener(this);
        
        
        myPref = findPreference("setup_update"); 
        if(myPref != null) 
         	myPref.setOnPreferenceClickListener(this);        
        // Shows the camera's firmware version. This overload sets the text only when the entry is
        // a PreferenceScreen.
        updatePrefSummary(myPref, mCamera.ver);
        
        

        
        // privacy  
        myPref = findPreference("setup_privacy");
        // Privacy uses tag "0004" and its own connection check instead of sendCmdtoCamera, which
        // always sends with tag "0001".
        if(myPref != null) {
        	myPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                	boolean bEnable = Boolean.parseBoolean(newValue.toString());                      
                    String strPrivacy = String.format("privacy=%d", (bEnable==true)?1:0);  
                	if(mCamera.connected && mCamera.lineId >= 0) 
                		mC2cHandle.sendCommandStrtoCamera(mCamera.lineId, "0004", strPrivacy);  
                	else 
                		SendMsg2UI(handleEvent.Toast_Event, getBaseContext().getString(R.string.MAIN_CAM_DISCONNECTED));
                    return true;
                }
            });  
        }
        
        
        myPref = findPreference("setup_video");
        if(myPref != null) 
        	myPref.setOnPreferenceClickListener(this);
        updatePrefSummary(findPreference("setup_video")); 
         
        // Back button click event
        View backButton = findViewById(R.id.btnBack);
        // The result is set before finish, so the caller receives the edited camera.
        backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				resultReturnMain();
				finish();
			}
		}); 
  	    
		// preference change events are handled only after the initial setup delay
		mTimerRunnable = new Runnable() {          
            public void run() {         	
            	mbInit = true;              	
            }
        }; 
        // Posted on the main-thread Handler. mbInit becomes true one second after onCreate, and
        // from then on the alarm switches can open their sub-screens.
        mHandler.postDelayed(mTimerRunnable, 1000);   
        
        // When the camera still uses the default administrator id and password, the user is
        // offered the change-password screen at once.
        if(mCamera.connected) 
        	if(mCamera.id.equals(DefaultInfo.getAdmin()) && mCamera.pw.equals(DefaultInfo.getAdminPw())) {  
        		checkDefaultPassword();            
        	}
        
    }
    
 
	/**
	 * Disabling sends only video_motion=0. Enabling sends both fields, for example
	 * video_motion=1&video_motion_area=<area>, with the area string inserted as given.
	 */
	void sendMotionAlarmCmd(boolean bEnable, String strArea) {
		String strCmd; 
		if(!bEnable) {
			strCmd = String.format("video_motion=%d", (!bEnable)?0:1);  
		} else 
			strCmd = String.format("video_motion=%d&video_motion_area=%s", (bEnable)?1:0, strArea);  
		
		if(strCmd != null)
			sendCmdtoCamera(strCmd); 
	}
	

	/**
	 * The level is always included, even when disabling. For example, (true, 5) gives
	 * audio_detection=1&audio_level=5, and (false, 0) gives audio_detection=0&audio_level=0.
	 */
	void sendAudioAlarmCmd(boolean bEnable, int audioLevel) {
		String strCmd = String.format("audio_detection=%d&audio_level=%d", (bEnable)?1:0, audioLevel);  
		if(strCmd != null)
			sendCmdtoCamera(strCmd); 
	}

	
	/**
	 * Every general command goes through here with tag "0001". It needs a connected camera with a
	 * non-negative line id; otherwise the user gets a disconnected toast and nothing is sent.
	 */
	void sendCmdtoCamera(String strCmd) {
		if(mCamera.connected && mCamera.lineId >= 0) 
			mC2cHandle.sendCommandStrtoCamera(mCamera.lineId, "0001", strCmd);
		else 
			SendMsg2UI(handleEvent.Toast_Event, getBaseContext().getString(R.string.MAIN_CAM_DISCONNECTED));	
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {		
		// Refreshes the debounce stamp on every return, including cancels, so an alarm switch
		// toggled right after a sub-screen closes does not reopen one.
		mCloseTime = SystemClock.uptimeMillis();
		
		// General setup (103) copies only identity and network fields from "NewCamera". The alarm,
		// video and other settings in mCamera stay as they are.
		if (requestCode == 103 && data != null && data.getExtras() != null) { 
			Log.d("EZCamSetup", "CameraAddCode return"); 
			Camera newC = (Camera)data.getExtras().getParcelable("NewCamera");
			if(newC != null) { 				
				mCamera.name = newC.name; 
				mCamera.uid = newC.uid;
				mCamera.id = newC.id;
				mCamera.pw = newC.pw;
				mCamera.nvrType = newC.nvrType;
				mCamera.deviceType = newC.deviceType;				
				mCamera.privateIP = newC.privateIP;
				mCamera.webPort = newC.webPort; 
				Log.d("SetupActivity", "onActivityResult nvr camInfo "  + mCamera.name + "," + mCamera.id + ", " + mCamera.deviceType  + ", " + mCamera.nvrType);	
			} 
	    } else if(requestCode == ChangePwCode && data != null && data.getExtras() != null) {
	    	Camera newC = (Camera)data.getExtras().getParcelable("ChangePW");
			if(newC != null) { 
				// Nothing happens unless the id or password changed. mCamera keeps the new
				// credentials only when the new id equals the default administrator id, but the
				// change command is sent in both cases.
				if(!mCamera.id.equals(newC.id) || !mCamera.pw.equals(newC.pw)) { 
					if(newC.id.equals(DefaultInfo.getAdmin())) {
						mCamera.id = newC.id;
						mCamera.pw = newC.pw;
					}
					
					// Credentials are sent in one command, for example
					// change_id=<id>&change_pw=<pw>.
					String strCmd = "change_id=" + newC.id + "&change_pw=" + newC.pw;              
					sendCmdtoCamera(strCmd);  
				} 
			}
	    } else if(requestCode == AudioLevelCode && data != null && data.getExtras() != null) {	        	
        	// The summary is refreshed before the enable command, so it shows the new level even
        	// if the send fails because the camera is disconnected.
        	Camera newC = (Camera)data.getExtras().getParcelable("CameraObj");
			if(newC != null) {
				mCamera.audioLevel = newC.audioLevel; 
				updatePrefSummary(findPreference("audio_alarm"));
				sendAudioAlarmCmd(true, mCamera.audioLevel);
			}
	    } else if(requestCode == MotionAreaCode && data != null && data.getExtras() != null) {
	    	// The motion area from the sub-screen replaces the local one, and the enable command
	    	// carries that area.
	    	Camera newC = (Camera)data.getExtras().getParcelable("CameraObj");
			if(newC != null) {  
				mCamera.motionArea = newC.motionArea; 
				Log.d("Homeye", "C2cCmd updatePrefSummary request=" + mCamera.motionArea);
				updatePrefSummary(findPreference("motion_alarm"));
				sendMotionAlarmCmd(true, mCamera.motionArea);
			}
	    } else if(requestCode == UpdateCode && data != null && data.getExtras() != null) {
	    	// After a successful firmware update the camera is marked for reboot, and the screen
	    	// closes with that state as its result.
	    	boolean bUpdateOK = data.getExtras().getBoolean("UpdateOK");
			if(bUpdateOK) { 
				mCamera.reboot = 1;
				resultReturnMain();
				finish();
			}
	    } else if(requestCode == VideoFrameCode && data != null && data.getExtras() != null) {
	    	// Resolution 1, 2 or 3 picks which bitrate and framerate pair is sent and copied. For
	    	// example, 2 with bitrate2 512 and framerate2 15 gives
	    	// video_resolution=2&video_bitrate=512&video_framerate=15. Any other value sends only
	    	// video_resolution=N.
	    	int saveResolution = data.getExtras().getInt("Resolution");                    	
	    	Camera c = (Camera)data.getExtras().getParcelable("CameraObj");
	    	
	    	StringBuilder sb = new StringBuilder();
	    	sb.append(String.format("video_resolution=%d", saveResolution));                      	
        	switch(saveResolution) {
        	case 1:
        		sb.append(String.format("&video_bitrate=%d", c.bitrate));
        		sb.append(String.format("&video_framerate=%d", c.framerate));
        		mCamera.bitrate = c.bitrate;
        		mCamera.framerate = c.framerate;
        		break;
        	case 2:
        		sb.append(String.format("&video_bitrate=%d", c.bitrate2));
        		sb.append(String.format("&video_framerate=%d", c.framerate2));
        		mCamera.bitrate2 = c.bitrate2;
        		mCamera.framerate2 = c.framerate2;
        		break;
        	case 3:
        		sb.append(String.format("&video_bitrate=%d", c.bitrate3));
        		sb.append(String.format("&video_framerate=%d", c.framerate3));
        		mCamera.bitrate3 = c.bitrate3;
        		mCamera.framerate3 = c.framerate3;
        		break;
        	}
        	
        	// The outer check uses the connection state of the returned copy c, and
        	// sendCmdtoCamera then checks mCamera again.
        	if(mC2cHandle != null && c.lineId >= 0 && c.connected) {  
            	String strCmd = sb.toString();
            	if(strCmd != null && strCmd.length() != 0) {
            		if(strCmd.charAt(0) == '&')  
            			strCmd = strCmd.substring(1);	                    		 
            		sendCmdtoCamera(strCmd);
            	}
        	}
	       	
	    } else if(requestCode == BellVolumeCode && data != null && data.getExtras() != null) {
	    	Camera c = (Camera)data.getExtras().getParcelable("CameraObj");
			mCamera.bellVol = c.bellVol;
			// map the 0-100 volume to the camera's bell level
			int nVolLevel = -3;  
			// Maps the volume by quarters: 0-25 gives -3, 26-50 gives 0, 51-75 gives 3 and 76-100
			// gives 6. For example, 40 sends bell_volume=0. A value above 100 keeps the initial
			// -3.
			if(c.bellVol <= 25) nVolLevel = -3;
			else if(c.bellVol <= 50) nVolLevel = 0;
			else if(c.bellVol <= 75) nVolLevel = 3;
			else if(c.bellVol <= 100) nVolLevel = 6;
			
			String strCmd = String.format("bell_volume=%d", nVolLevel); 
			sendCmdtoCamera(strCmd); 
			// The summary shows the 0-100 volume, not the level sent to the camera.
			updatePrefSummary(findPreference("setup_bell_volume"), String.format("%d", c.bellVol)); 
	}
    	
    }
    
    /**
     * General setup opens even when the camera is disconnected. Every other key needs a live line,
     * or the user only gets a toast.
     */
    public boolean onPreferenceClick(Preference preference) {    	
    	if (preference.getKey().equals("setup_general")) { 
    		Intent intent = new Intent(SetupActivity.this, CameraAddActivity.class);        
            if(mCamera != null)
    	        intent.putExtra("Camera", mCamera); 
            startActivityForResult(intent, 103);
	    } else {  
	        // With readAgain false, default values from the XML are written only the first time,
	        // so saved values are not overwritten.
	        PreferenceManager.setDefaultValues(this, R.xml.camera_settings, false); 
	        PreferenceManager.getDefaultSharedPreferences(this);
	    	
	    	if(mCamera!=null && mCamera.connected==false|| mCamera.lineId<0) {  
				SendMsg2UI(handleEvent.Toast_Event, getBaseContext().getString(R.string.MAIN_CAM_DISCONNECTED));
		    } else if (preference.getKey().equals("setup_reboot")) {  	    		
		    	// After OK, the result is returned and the screen closes even when the camera
		    	// disconnected in the meantime. The reboot flag is set only if the command was
		    	// actually sent.
		    	new AlertDialog.Builder(this)
	        	.setTitle(getBaseContext().getString(R.string.SETUP_REBOOT_CAM))
	        	.setMessage(getBaseContext().getString(R.string.SETUP_REBOOT_MSG))
	        	.setPositiveButton(R.string.MENUNAME_OK, 
	        		new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int whichButton) {
	        				try {
	        					if( mCamera != null && mCamera.connected && mCamera.lineId >= 0) {
	        						sendCmdtoCamera("reboot"); 
									mCamera.reboot = 1;  
								} else {
									SendMsg2UI(handleEvent.Toast_Event, getBaseContext().getString(R.string.MAIN_CAM_DISCONNECTED));
								}
	        					resultReturnMain();  
		                       	finish(); 
								
		     	       		} catch (Exception e) {
			           	 		e.printStackTrace();
			           	 	} 	        				
	        		}
	        	})
	        	.setNegativeButton(R.string.MENUNAME_CANCEL, 
	        		new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int whichButton) {
	        				}
	        		})
	        	.create()
	        	.show();	    		
		    } else if (preference.getKey().equals("setup_reset")) {  	    		
		    	// Reset follows the same steps as reboot and also marks the camera for reboot.
		    	new AlertDialog.Builder(this)
	        	.setTitle(getBaseContext().getString(R.string.SETUP_RESET_CAM))
	        	.setMessage(getBaseContext().getString(R.string.SETUP_RESET_MSG))
	        	.setPositiveButton(R.string.MENUNAME_OK, 
	        		new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int whichButton) {
	        				try {
	        					if( mCamera != null && mCamera.connected && mCamera.lineId >= 0) {
	        						sendCmdtoCamera("reset"); 
	        						mCamera.reboot = 1;  
								} else {
									SendMsg2UI(handleEvent.Toast_Event, getBaseContext().getString(R.string.MAIN_CAM_DISCONNECTED));
								}
	        					resultReturnMain();  
		                       	finish(); 
								
		     	       		} catch (Exception e) {
			           	 		e.printStackTrace();
			           	 	} 	        				
	        		}
	        	})
	        	.setNegativeButton(R.string.MENUNAME_CANCEL, 
	        		new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int whichButton) {
	        				}
	        		})
	        	.create()
	        	.show();	    		
		    } else if (preference.getKey().equals("setup_changepw")) { 	    		
	    		Intent intent = new Intent(SetupActivity.this, ChangePwActivity.class);
	            if(mCamera != null)
	    	        intent.putExtra("Camera", mCamera); 
                startActivityForResult(intent, ChangePwCode);
	    	}  else if (preference.getKey().equals("setup_access_mgr")) {  
	    		// Sends login_list on the camera's line. Only the outer connection check covers
	    		// this send.
	    		mC2cHandle.sendCommandStrtoCamera(mCamera.lineId, "0001", "login_list");
	    	}  else if (preference.getKey().equals("setup_bell_volume")) {  	    		
				Intent i = new Intent(SetupActivity.this, SetupBellVolumeActivity.class);        
	            if(mCamera != null)
				    i.putExtra("CameraObj", mCamera); 
	            startActivityForResult(i, BellVolumeCode);
	    	} else if (preference.getKey().equals("setup_sdinfo")) {  
	    		// The camera's reply is parsed in C2CCmdMessage and shown as a toast.
	    		sendCmdtoCamera("sdcard_info"); 	    		 
	    	} else if (preference.getKey().equals("setup_sdformat")) {  	    		
		    	// Formatting is sent only after the user confirms in the dialog.
		    	new AlertDialog.Builder(this)
	        	.setTitle(getBaseContext().getString(R.string.SETUP_SDCARD_FORMAT))
	        	.setMessage(getBaseContext().getString(R.string.SETUP_FORMAT_MSG))
	        	.setPositiveButton(R.string.MENUNAME_OK, 
	        		new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int whichButton) {
	        				try {  
	        					sendCmdtoCamera("sdcard_format"); 			        					
		     	       		} catch (Exception e) {
			           	 		e.printStackTrace();
			           	 	} 	        				
	        		}
	        	})
	        	.setNegativeButton(R.string.MENUNAME_CANCEL, 
	        		new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int whichButton) {
	        				}
	        		})
	        	.create()
	        	.show();	    		
		    } else if (preference.getKey().equals("setup_update")) { 	    		
				Intent i = new Intent(SetupActivity.this, UpdateActivity.class);        
	            if(mCamera != null)
				    i.putExtra("CameraObj", mCamera); 
	            startActivityForResult(i, UpdateCode);
	            
	    	} else if (preference.getKey().equals("setup_video")) { 	    		
				Intent i = new Intent(SetupActivity.this, SetupVideoActivity.class);        
	            if(mCamera != null)
				    i.putExtra("CameraObj", mCamera); 
	            startActivityForResult(i, VideoFrameCode); 
	            
	    	}
	       
	    }

    	// Always returns false, even for keys it handled.
    	return false;
    }
    
	/**
	 * The OK button opens the same change-password flow as the menu entry, and its result comes
	 * back through ChangePwCode.
	 */
	private void checkDefaultPassword() { 
		new AlertDialog.Builder(this)
    	.setTitle(getBaseContext().getString(R.string.SETUP_PASSWORD))
    	.setMessage(getBaseContext().getString(R.string.SETUP_DEFAULT_PASSWORD))
    	.setPositiveButton(R.string.MENUNAME_OK, 
    		new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton) {
    				Intent intent = new Intent(SetupActivity.this, ChangePwActivity.class);
                    if(mCamera != null)
            	        intent.putExtra("Camera", mCamera); 
                    startActivityForResult(intent, ChangePwCode);
	       		}
    	})
    	.setNegativeButton(R.string.MENUNAME_CANCEL, 
    		new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton) {
 
    				}
    		})
    	.create()
    	.show();
	}
    
 

	/**
	 * Only sets the result. Each caller finishes the activity itself, or leaves that to the
	 * back-key default.
	 */
	private void resultReturnMain() {
		Intent i = new Intent();    
		i.putExtra("CameraObj", mCamera);  
		setResult(RESULT_OK, i);
	}
	
	/**
	 * The result is set before the default back handling closes the activity, so back also returns
	 * the edited camera.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) { 
			resultReturnMain();
		} 
		return super.onKeyDown(keyCode, event);
	}
	
	
	protected void onDestroy()  {
		super.onDestroy(); 
	
	} 

	
	/**
	 * Writes the camera's flags into the default SharedPreferences that back this screen, so the
	 * widgets show them next time. Lists are stored as strings, for example powerfreq 50 as "50".
	 * commit writes synchronously, and a null camera changes nothing.
	 */
	public static void setCameraInfo(Context ctx, Camera c) {
		if(c != null)
			try {
				PreferenceManager.setDefaultValues(ctx, R.xml.camera_settings, false);
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
				
		    	SharedPreferences.Editor prefsEditor = settings.edit();   
		    	prefsEditor.putBoolean("setup_audio", c.useAudio); 
		    	prefsEditor.putBoolean("setup_alert", c.useAlert); 
		    	prefsEditor.putBoolean("motion_alarm", c.useMotionAlarm);
		    	prefsEditor.putBoolean("audio_alarm", c.useAudioAlarm);
		    	prefsEditor.putBoolean("bell_alarm", c.useBellAlarm);
		    	
		    	prefsEditor.putBoolean("push_notification", c.usePushNotify);
		    	int recoridng = c.recording_resolution;
		    	prefsEditor.putString("setup_recording_resolution", String.format("%d", recoridng)); 
		    	Log.i("Homeye", "Setup setCameraInfo recording_resolution=" + recoridng);
		    	prefsEditor.putString("setup_powerfreq", String.format("%d", c.powerfreq));
		    	prefsEditor.putBoolean("setup_privacy", c.privacy);
		    	prefsEditor.putBoolean("setup_rotation", c.rotation);		    	
		    	prefsEditor.putBoolean("cloud_recording", c.useCloud);
		    	prefsEditor.commit();
		    } catch(Exception e){
				e.printStackTrace();
			}
	}
	
	/**
	 * Reads the same keys back into c and returns the same object. Missing keys default to false,
	 * "1" for recording resolution and "60" for power frequency. The cloud_recording flag is not
	 * read back here. If an exception is thrown, the fields already read stay set and c is still
	 * returned.
	 */
	public static Camera getCameraInfo(Context ctx, Camera c) { 		
		try {
			PreferenceManager.setDefaultValues(ctx, R.xml.camera_settings, false);
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
            
            c.useAudio = settings.getBoolean("setup_audio", false); 
            c.useAlert = settings.getBoolean("setup_alert", false);     
			c.useMotionAlarm = settings.getBoolean("motion_alarm", false);
			c.useAudioAlarm = settings.getBoolean("audio_alarm", false);
			c.usePushNotify = settings.getBoolean("push_notification", false);
			c.useBellAlarm = settings.getBoolean("bell_alarm", false);
			String prefList = settings.getString("setup_recording_resolution", "1");
			c.recording_resolution = Integer.parseInt(prefList);
			Log.i("Homeye", "Setup getCameraInfo recording_resolution=" + c.recording_resolution);
			c.powerfreq = Integer.parseInt(settings.getString("setup_powerfreq", "60"));
			c.privacy = settings.getBoolean("setup_privacy", false);
			c.rotation = settings.getBoolean("setup_rotation", false);
			
		} catch (Exception e) {
			e.printStackTrace();
		}	
		return c; 
	} 
	
    /**
     * Stays false for the first second after onCreate. The alarm listeners read it to tell the
     * initial delay apart from later changes.
     */
    boolean mbInit = false;
    private Runnable mTimerRunnable;   
    private Handler mHandler = new Handler();
    
	@Override
	protected void onResume() { 
		super.onResume(); 
    	// Claims the C2C callback whenever the screen is resumed, so camera replies reach this
    	// activity instead of the previous owner.
    	mCamManager.setActivity(CameraManager.ACTIVITY_SETUP);
    	getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
      	
    	if( mC2cHandle.getCallback() != this) 
			mC2cHandle.setCallback(this);   
    	
    	
	}
 
	@Override
	protected void onPause() { 
		super.onPause();
		// Registered in onResume and removed here, so summaries are refreshed only while the
		// screen is visible.
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	} 

	
	/**
	 * Keys that are not on this screen give null, and updatePrefSummary logs that and returns.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Preference p = findPreference(key);
		updatePrefSummary(p); 
	}

	/**
	 * Walks groups depth-first and updates the summary of each leaf preference.
	 */
	private void initSummary(Preference p) {
		if (p instanceof PreferenceGroup) {
			PreferenceGroup pGrp = (PreferenceGroup) p;
			for (int i = 0; i < pGrp.getPreferenceCount(); i++) {
				initSummary(pGrp.getPreference(i));
			}
		} else {
			updatePrefSummary(p);  
		}

	}
	private void updatePrefSummary(Preference p, String msg) {
		if (p != null && p instanceof PreferenceScreen) {
			p.setSummary(msg); 
		}
	} 
	/**
	 * Each instanceof check is independent, so a preference can match more than one branch.
	 * Switches refresh only the motion and audio alarm summaries, from mCamera.
	 */
	private void updatePrefSummary(Preference p) {
		if(p == null) {
			Log.d("Homeye", "C2cCmd failed updatePrefSummary p == null");
			return;
		}
		if (p instanceof ListPreference) {
			ListPreference listPref = (ListPreference) p;
			p.setSummary(listPref.getEntry()); 
		} 

		if (p instanceof EditTextPreference) {
			EditTextPreference editTextPref = (EditTextPreference) p;
			// An entry whose title contains "password" is masked as six asterisks instead of
			// showing its text.
			if (p.getTitle().toString().contains("password")) {
				p.setSummary("******");
			} else {
				p.setSummary(editTextPref.getText());
			}
		}

		if (p instanceof MultiSelectListPreference) {
			EditTextPreference editTextPref = (EditTextPreference) p;
			p.setSummary(editTextPref.getText());
		}  
		
    	if(p instanceof SwitchPreference) { 
    		if(p.getKey().equals(("motion_alarm")) && mCamera != null) {  
    			p.setSummary(mCamera.motionArea);
    		} else if(p.getKey().equals(("audio_alarm")) && mCamera != null) {  
                p.setSummary(String.valueOf(mCamera.audioLevel)); 
    		}        		        	
    	}
	}
	
	/**
	 * Connection messages are only passed on to CameraManager.
	 */
	public void C2CMessage(int line, int id, int var) {
		
		mCamManager.C2CMessage(line, id, var);
	}
	
	private CameraManager mCamManager = null;
	
	/**
	 * Takes a size in kilobytes and scales it by 1000. For example, 2500000 gives "2.5 GB", 1500
	 * gives "1.5 MB" and 800 gives "800 KB". Exactly 1000 still prints "1000 KB".
	 */
	public String getUnitBytes(Double value) {
		String strValue;
		if(value > 1E6) 
    		strValue = String.format("%.1f GB", value/1E6);
		else if(value > 1000) 
    		strValue = String.format("%.1f MB", value/1000);
    	else 
    		strValue = String.format("%.0f KB", value);
    	
    	return strValue;
	}
	
	/**
	 * Maps status codes 0-7 to string resources, and any other code falls back to the status-0
	 * text. Code 1 also marks the camera as having storage.
	 */
	public int getSDCardStatus(int status) {
		int rid = R.string.SETUP_SDCARD_STATUS_0;
		switch(status) {
		case 0:
		    rid = R.string.SETUP_SDCARD_STATUS_0; 
			break;
		case 1:
		    rid = R.string.SETUP_SDCARD_STATUS_1;
			mCamera.useStorage = true;
			break;
		case 2:
		    rid = R.string.SETUP_SDCARD_STATUS_2;
			break;
		case 3:
		    rid = R.string.SETUP_SDCARD_STATUS_3;
			break;
		case 4:
		    rid = R.string.SETUP_SDCARD_STATUS_4;
			break;
		case 5:
		    rid = R.string.SETUP_SDCARD_STATUS_5;
			break;
		case 6:
		    rid = R.string.SETUP_SDCARD_STATUS_6;
			break;
		case 7:
		    rid = R.string.SETUP_SDCARD_STATUS_7;
			break;
		}
		return rid;
	}
	
	@Override
	public void C2CCmdMessage(int line, String tag, String msg) { 
		Log.d("Homeye", "C2cCmd SetupActivity recv line="+line+ " Tag=" + tag  + ", Msg : " + msg);  
		// Null tags, null messages and messages shorter than four characters are dropped before
		// anything else.
		if( !(tag != null && msg != null && msg.length() >= 4) )
			return;
		
		// CameraManager sees every accepted message before this screen parses it.
		mCamManager.C2CCmdMessage(line, tag, msg); 	 

		try { 
			if(tag.equals("0001") ) {        		
				// Expects "sdcard_info=total: T, use: U, status: S". Spaces are removed before
				// each prefix is cut off, so "total: 3000000, use: 1200000, status: 1" gives the
				// status-1 text followed by "(1.2 GB/3.0 GB)". A malformed reply throws and is
				// caught below.
				String[] split = msg.split("=");                     
	            if(split[0].equals("sdcard_info")) {
	            	String[] words = split[1].trim().split(",");    
					if(words.length > 2) { 
						double total = Double.parseDouble(words[0].replace(" ", "").substring("total:".length()));
						double used = Double.parseDouble(words[1].replace(" ", "").substring("use:".length()));
						int status = Integer.parseInt(words[2].replace(" ", "").substring("status:".length())); 	            	    
						
						String sdMsg = getBaseContext().getString(getSDCardStatus(status)) + "\n(" + getUnitBytes(used) + "/" + getUnitBytes(total) + ")"; 
	            	    Log.d("Homeye", "sdcard:" +  sdMsg);  
	                    SendMsg2UI(handleEvent.Toast_Event, sdMsg);
					}   				
	           } 
	            
	        } 
		} catch(Exception e) {
			e.printStackTrace();
		} 
	} 
	

	
 /**
  * Returns the platform serial. The preset value remains only if reading Build.SERIAL throws.
  */
 private String getPhoneSerial() { 
	 String s = "000000000000";
        try {
        	s = android.os.Build.SERIAL;         
        } catch (Exception e) {
        	
        }  
        return s; 
    }
	
		/**
		 * Message "what" codes for EventHandler.
		 */
		interface handleEvent {
			int Toast_Event = 0; 
		}

		/**
		 * Posts to EventHandler, so the toast is shown on that Handler's thread whichever thread
		 * calls this.
		 */
		private void SendMsg2UI(int event, Object msg) {	
			Message message = EventHandler.obtainMessage(event, msg);
			EventHandler.sendMessage(message);
		}
		
		/**
		 * A Handler created with the no-argument constructor binds to the Looper of the thread
		 * that constructs the activity.
		 */
		Handler EventHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg); 
				try {
					switch (msg.what) {
					case handleEvent.Toast_Event:
						Toast.makeText(getBaseContext(), (String) msg.obj, Toast.LENGTH_LONG).show();
						break;
					default:
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	

 private void pushStatusProcess(String str) {
		// each line holds ", "-separated "key=value" entries such as enable and serialNum
		final String[] params = str.split("\n");
		for(int i = 0; i < params.length ; i++) { 
			// bEnable is reset for each line, so the enable entry has to come before the serialNum
			// entry in the same line to count.
			final String[] args = params[i].split(", ");
			boolean bEnable = false;
			for(int n = 0 ; n < args.length; n++) {
				if(args[n].toLowerCase().contains("enable=")) { 
					final String[] values=args[n].split("=");  
					if(values.length > 2)
						bEnable=Boolean.parseBoolean(values[2]);  
				}
				if(args[n].contains("serialNum=")) {  
					String serialNum = args[n].substring("serialNum=".length()); 
					// Push is marked on only when enabled and the serial equals this device's
					// identifier. Lines of other devices, or whose serial contains "null", leave
					// the flag unchanged.
					if(serialNum.contains("null") == false) {
						if(bEnable==true && getPhoneSerial().equals(serialNum) == true)
							mCamera.usePushNotify = true;
						else if(getPhoneSerial().equals(serialNum))
							mCamera.usePushNotify = false;		    							
    						
						// Logged for every line whose serial is kept, whether or not it matched
						// this device.
						Log.d("Homeye", "Push No: " +i + "/Serial ==>" + serialNum + ", " + bEnable + " usePush=" +mCamera.usePushNotify + ", phoneSerial=" + getPhoneSerial()); 	
					}			    					
			} 	
		}
	}
}
	/**
	 * Video and audio frame callbacks are not used by this screen and do nothing.
	 */
	@Override
	public void C2CVideoFrame(int line, int size, int frateType) {
		
	}

	@Override
	public void C2CAudioFrame(int line, int size, int frateType) {
		
	}

	@Override
	public void cbVideoBitmap(int camNo, byte[] bm, int imgW, int imgH,
			int lineNo, int reserved1, int reserved2) {
		
	}

	@Override
	public void cbAudioData(int lineNo, byte[] data, int size) {
		
	}

	@Override
	public void cbVideoBitmapRTSP(int line, byte[] bm, int imgW, int imgH,
			int lineNo, int reserved1, int reserved2) {
		
	}

	@Override
	public void cbAudioDataRTSP(int lineNo, byte[] data, int size) {
		
	}
}
