/*
 * Shows a camera's current firmware version, looks up the latest version for its model from an
 * update site, and lets the user push an update to the camera over the C2C connection while
 * showing progress. onCreate registers the activity as the C2CHandle callback and starts a
 * background fetch. Both the fetch task and the C2C callbacks feed EventHandler through
 * SendMsg2UI, and latestVer and latestFile are shared by the task, the handler and the update
 * button. Every C2C message is passed on to CameraManager, and update_status reports become
 * progress and result text.
 */
package com.garlerel.homeye;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvevia.app.core.C2CEvent;
import com.norvevia.app.core.C2CHandle;

public class UpdateActivity extends Activity 
                            implements OnClickListener, C2CHandle.Callback, C2CEvent {

	/**
	 * The camera arrives under "CameraObj". Its ver, magicCode and lineId drive the version
	 * display, the update-site lookup and the command target.
	 */
	Camera      mCamera = null;
    
    private C2CHandle mC2cHandle;
    private CameraManager mCamManager;

	// firmware update
	String latestVer = null, latestFile = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.update);

        mC2cHandle = C2CHandle.getInstance();
        // Registering here routes C2C callbacks to this activity, which forwards them to
        // CameraManager.
        mC2cHandle.setCallback(this);
        mCamManager = CameraManager.getInstance(this.getBaseContext());
        
        mCamera = (Camera) this.getIntent().getExtras().getParcelable("CameraObj");

        Button button = (Button)findViewById(R.id.btnUpdate);
        button.setOnClickListener(this);
        findViewById(R.id.btnOK).setOnClickListener(this);
        findViewById(R.id.btnBack).setOnClickListener(this);
        
        TextView tv = (TextView)findViewById(R.id.tvCurrentVer);
        if (mCamera.ver == null)
        	tv.setText(this.getBaseContext().getString(R.string.SETUP_UPDATE_CUR) + " unknown");
        else
        	tv.setText(this.getBaseContext().getString(R.string.SETUP_UPDATE_CUR) + " " + mCamera.ver);
        
        Display display = getWindowManager().getDefaultDisplay();
        LinearLayout mainlayout = (LinearLayout)findViewById(R.id.updatelayout);
        ViewGroup.LayoutParams mainLayoutParams = mainlayout.getLayoutParams();
        // Integer math sizes the dialog to 9/10 of the display width and 3/5 of its height, so
        // 1080x1920 gives 972x1152.
        mainLayoutParams.width = display.getWidth()*9/10;//宽
        mainLayoutParams.height = display.getHeight()*3/5;//高
        mainlayout.setLayoutParams(mainLayoutParams);

        httpGetUpdateInfoinBackground();
    }
    
    private void httpGetUpdateInfoinBackground() {
    	// Runs off the UI thread. After a one-second pause it fetches "<magic code in lower
    	// case>.html" from the update site and parses key=value fields from the reply.
    	AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
            
            @Override
            @TargetApi(Build.VERSION_CODES.GINGERBREAD)
            protected String doInBackground(Void... arg0) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                
                String strUrl = updateSite();
                String strQuery = String.format("%s.html", mCamera.magicCode.toLowerCase());
                Log.d("Homeye", "HTTP CMD=>" + strUrl + strQuery);

                String strReturn = CHttpUtil.HttpGetRequest(strUrl+strQuery, null, null);
                // A reply containing "Error" counts as a failed connection and leaves latestVer
                // and latestFile unset, so the UI is never told of a latest version.
                if (strReturn.length() > 0) {
                    if (strReturn.contains("Error")) {
                        Log.d("Homeye", "Update Server Connect Error :" + strReturn);
                    } else {
                        // Fields are split on whitespace and the key is cut off by its length. A
                        // reply "latest_ver=2.0.1 latest_file=fw.bin" yields latestVer "2.0.1" and
                        // latestFile "fw.bin"; fields of four characters or fewer are skipped.
                        String[] strLine = strReturn.split("\\s+");
                        if (strLine.length > 0) {
                            for (String strField : strLine) {
                                if (strField.length() > 4) {
                                    Log.d("Homeye", "Update Inf : " + strField);
                                    
                                    if (strField.contains("latest_ver="))
                                        latestVer = strField.substring("latest_ver=".length());
                                    if (strField.contains("latest_file="))
                                        latestFile = strField.substring("latest_file=".length());
                                }
                            }
                            // The UI thread is told only when both values were found, since the
                            // handler uses latestVer and the update command uses latestFile.
                            if (latestVer != null && latestFile != null) {
                                Log.d("Homeye", "Update Inf : " + latestVer + ", " + latestFile);
                                SendMsg2UI(handleEvent.Get_Latest_Ver, "");
                            }
                        }
                    }
                }
                return strReturn;
            }
            
        };
        // The task's returned string goes unused; its only effects are the two fields and the
        // posted message.
        asyncTask.execute(null, null, null);
    }
    
    /** The firmware update site; the system property homeye.update.site points it elsewhere. */
    static String updateSite() {
        return System.getProperty("homeye.update.site", "https://updates.example/Homeye/Firmware/update/");
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.btnUpdate:
            // The command text is "update_url=", then the site, the trimmed lower-cased magic
            // code, two spaces and latestFile. It is sent as command "0001" to the camera's line,
            // and the button is then hidden so the command cannot be sent twice.
            String strUpdateUrl = "update_url=" + updateSite() + 
                                   mCamera.magicCode.trim().toLowerCase() + "  " + latestFile;
            mC2cHandle.sendCommandStrtoCamera(mCamera.lineId, "0001", strUpdateUrl);
            v.setVisibility(View.INVISIBLE);
            break;
        case R.id.btnOK:
        case R.id.btnBack:
            this.finish();
            break;
        }
    }
    
    private void showUpdateControl(boolean bEnable) {
    	LinearLayout l = (LinearLayout) findViewById(R.id.llupdate);
    	if (bEnable)
    	    l.setVisibility(View.VISIBLE);
    	else
    	    l.setVisibility(View.INVISIBLE);
    }

    /**
     * The handler is created on the UI thread along with the activity. Messages posted from the
     * fetch task or the C2C callbacks are therefore handled where views may be changed.
     */
    private Handler EventHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                if(msg.what == handleEvent.Show_Msg_0_Event) {
                } else if(msg.what == handleEvent.Get_Latest_Ver) {
                  	TextView tv = (TextView) findViewById(R.id.tvLatestVer);
                	tv.setText(UpdateActivity.this.getBaseContext().getString(R.string.SETUP_UPDATE_LATEST) + " " + latestVer);

                	TextView tvManual = (TextView) findViewById(R.id.tvManual);
                	Log.d ("Homeye", "Ver:" + latestVer.trim() + " Cur:" + (mCamera.ver != null ? mCamera.ver.trim() : null) + " "
                	        + (mCamera.ver != null ? latestVer.trim().indexOf(mCamera.ver.trim()) : -1));
                	// An update is offered when the current version is unknown or is not found
                	// inside the latest version string. Latest "2.0.1" against current "2.0.0"
                	// gives -1 and shows the controls; against "2.0.1" it gives 0 and reports
                	// installed.
                	if ((mCamera.ver != null && latestVer.trim().indexOf(mCamera.ver.trim()) < 0)
                	  ||(mCamera.ver == null)) {
                		showUpdateControl(true);
                    	tvManual.setText(getBaseContext().getString(R.string.SETUP_UPDATE_GUIDE));
                	} else {
                		showUpdateControl(false);
                    	tvManual.setText(getBaseContext().getString(R.string.SETUP_UPDATE_INSTALLED));
                	}
                } else if(msg.what == handleEvent.Get_Update_Status) {
                	String ret = (String) msg.obj;
                	int nRet = -100;
                	
                	try {
                		// Status codes: below 0 means failure, 0 to 100 is the download percent,
                		// and above 100 fills the bar, with only 103 meaning success. Text that is
                		// not a number throws and is caught below, leaving the screen unchanged.
                		nRet = Integer.parseInt(ret.trim());
                		if (nRet < 0) {
                			TextView tv = (TextView) findViewById(R.id.tvStatus);
                			tv.setText("");

                			tv = (TextView) findViewById(R.id.tvManual);
                			tv.setText(getBaseContext().getString(R.string.SETUP_UPDATE_FAILED));
                		} else if (nRet >= 0 && nRet <= 100) {
                			ProgressBar proBar = (ProgressBar)findViewById(R.id.progressBar1);
                		    proBar.setProgress(nRet);
                		    TextView tv = (TextView) findViewById(R.id.tvStatus);
                		    tv.setText(getBaseContext().getString(R.string.SETUP_UPDATE_DOWNLOAD) + "..." + nRet + "%");
                		} else if (nRet > 100) {
                			ProgressBar proBar = (ProgressBar)findViewById(R.id.progressBar1);
                		    proBar.setProgress(100);
                		    if (nRet == 100+3) {	// update OK
                			    TextView tv = (TextView) findViewById(R.id.tvStatus);
                			    tv.setText("");
                			    tv = (TextView) findViewById(R.id.tvManual);
                			    tv.setText(getBaseContext().getString(R.string.SETUP_UPDATE_SUCCESS));
                			    
                			    // stop on-going pipe
                            	mC2cHandle.CPlatformCallStop(mCamera.lineId);
                            	
                               findViewById(R.id.btnOK).setVisibility(View.VISIBLE);
                               
                               // On success the caller gets RESULT_OK with "UpdateOK" true. The
                               // result is delivered once the activity finishes through the
                               // now-visible OK button or back.
                               Intent it = new Intent();
                               it.putExtra("UpdateOK", true);
                               UpdateActivity.this.setResult(RESULT_OK, it);
                		    }
                		}
                	} catch (Exception e) {
                		e.printStackTrace();
                	}
                } else if(msg.what == handleEvent.Show_Msg_Debug) {
                	String s = (String) msg.obj;
                	TextView tv = (TextView) findViewById(R.id.tvManual);
                	tv.setText(s);
                }
            }catch(Exception e) {
                e.printStackTrace();
            }
        }
    };
    
    private void SendMsg2UI(int event, Object msg) {
        Message m = EventHandler.obtainMessage(event, msg);
        EventHandler.sendMessage(m);
    }
    
    /**
     * Message "what" codes shared by the SendMsg2UI callers and EventHandler. Code 0 is accepted
     * but does nothing.
     */
    interface handleEvent{
        int Show_Msg_0_Event = 0;
        int Get_Latest_Ver = 1;
        int Get_Update_Status = 2;
        int Show_Msg_Debug = 3;
    }


    @Override
    public void C2CMessage(int line, int id, int var) {
        mCamManager.C2CMessage(line, id, var);
    }

    @Override
    public void C2CCmdMessage(int line, String did, String info) {
        // Every command message reaches CameraManager first; only those containing
        // "update_status=" are also shown here.
        mCamManager.C2CCmdMessage(line, did, info);
        
        if (info != null && info.contains("update_status=")) {
        	Log.d("Homeye", "c2c UpdateActivity1 " + did + " " + info);
        	// The prefix length is cut from the start, so "update_status=45" gives "45".
        	String strCode = info.substring("update_status=".length());
        	
            Log.d("Homeye", "c2c UpdateActivity2 " + did + " , code=" + strCode);

        	// turn back to UI Thread, and do update progress prompt 
            SendMsg2UI(handleEvent.Get_Update_Status, strCode);
        }
    }

    /**
     * This screen ignores media frames; these empty bodies only satisfy the callback interfaces.
     */
    @Override
    public void C2CVideoFrame(int line, int len, int gop) {
    }

    @Override
    public void C2CAudioFrame(int line, int len, int gop) {
    }

    @Override
    public void cbVideoBitmap(int channel, byte[] bmpData, int w, int h, int dsize, int format, int bmpW){
    }
    @Override
    public void cbAudioData(int line, byte[] buff, int format) {
    }

    @Override
    public void cbVideoBitmapRTSP(int line, byte[] bmpData, int w, int h, int dsize, int format, int bmpW){
    }
    @Override
    public void cbAudioDataRTSP(int line, byte[] buff, int format) {
    }

}
