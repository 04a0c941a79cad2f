/*
 * Shows a dialog-styled list of the cameras passed in the launching intent under "UPnPCameras",
 * lets the user tick cameras, and returns the ticked ones under "UPnPSelectedCameras" when OK is
 * pressed. onCreate reads the cameras, sizes the dialog through UpdateLayout, then binds
 * FindCameraAdapter. The adapter's checkbox listeners fill mSelectedCameras as rows are toggled,
 * and the OK handler reads that shared list. Touches outside the dialog bounds are refused, and a
 * configuration change re-runs the sizing.
 */
package com.garlerel.homeye;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class UPnPCamerasActivity extends Activity {
    private int windowWidth = 0;
    private int windowHeight = 0;
    private ListView mLV = null;
    private FindCameraAdapter mAdapter = null;
    private String[] strList = null;
    private LinearLayout layoutMain = null;
    private Button btnOK = null;
    private Button btnCancel = null;
    
    /**
     * mCameras holds every camera from the intent. mSelectedCameras is created on the first
     * checkbox change; a camera is added when ticked and removed when unticked.
     */
    private ArrayList<Camera> mCameras, mSelectedCameras;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d ("Homeye", "UPnP ========UPnPCamera onCreate =============");
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.upnp_cameras);

        mCameras = this.getIntent().getExtras().getParcelableArrayList("UPnPCameras");
        // The array stays all null. It only gives the adapter an item count equal to the camera
        // count, while getView reads each row from mCameras.
        strList = new String[mCameras.size()];
        for (int i = 0; i < mCameras.size(); i++) {
            Log.d ("Homeye", "UPnP FindNVRPopup :" + mCameras.get(i));
        }

        btnOK = (Button)this.findViewById(R.id.btnFindOk);
        btnOK.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
                Log.d ("Homeye", "UPNP Click OK");
                // With nothing selected no result is set, so the caller gets the default canceled
                // result.
                if (mSelectedCameras != null && mSelectedCameras.size() > 0) {
                    UPnPCamerasActivity.this.setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("UPnPSelectedCameras", mSelectedCameras));
                }
                UPnPCamerasActivity.this.finish();
            }});
        
        btnCancel = (Button)this.findViewById(R.id.btnFindCancel);
        btnCancel.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
                UPnPCamerasActivity.this.finish();
            }});
        
        UpdateLayout();
        
        mLV = (ListView)this.findViewById(R.id.listFindCamera);
        mAdapter  = new FindCameraAdapter(this, R.layout.upnp_row);
        mLV.setAdapter(mAdapter);
    }
    
    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        super.onApplyThemeResource(theme, resid, first);
	    // Applying the device default dialog style with force set makes the activity render as a
	    // floating dialog.
	    theme.applyStyle(android.R.style.Theme_DeviceDefault_Dialog, true);
    }
    
    private void UpdateLayout() {
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        windowWidth = display.getWidth();
        windowHeight = display.getHeight();
 
        layoutMain = (LinearLayout)this.findViewById(R.id.findCamerasPopup);
        // Posting defers the resize until the view is attached and has layout params. The dialog
        // is set to 90% of display width and 70% of height, so a 1080x1920 display gives 972x1344.
        layoutMain.post(new Runnable(){
            @Override
            public void run() {
                ViewGroup.LayoutParams lp = layoutMain.getLayoutParams();

                lp.width = (int)(windowWidth * 0.9);
                lp.height = (int)(windowHeight * 0.7);
                
                layoutMain.setLayoutParams(lp);
                
                Log.d("FindNVR View", "Main Height :" + lp.height);
                Log.d("FindNVR View", "Main Width :" + lp.width);
                Log.d("FindNVR View", "btnFindNVROk :" + btnOK.getHeight());
            }});
    }
    
    /**
     * Inflates a fresh row on every call instead of reusing convertView, so each row gets a new
     * checkbox and listener. Its click and long-click handlers do nothing.
     */
    class FindCameraAdapter extends ArrayAdapter<String> implements OnClickListener, OnLongClickListener {
        int nLayout;
        Activity context;
        
        FindCameraAdapter(Activity context, int nLayout) {
           super(context, nLayout, strList);
           this.context = context;
           this.nLayout = nLayout;
        }
        View imageLive;
        View vCamName;
        View vCamDetail;
        View btnSearch;
        
        public View getView(final int pos, View convertView, ViewGroup parent) {
          LayoutInflater inflater = this.context.getLayoutInflater();
          View row = inflater.inflate(nLayout, null);
          vCamName = row.findViewById(R.id.bigTextCamera);
          vCamDetail = row.findViewById(R.id.smallTextCamera);

          Camera c = mCameras.get(pos);
          // The title is the name plus the MAC with its first six characters dropped, upper-cased.
          // Name "Cam" and MAC "00112233aabb" give "Cam_33AABB"; with no MAC the title is "Cam_".
          String strText = c.name + "_" + ((c.mac != null) ? c.mac.substring(6).toUpperCase() : "");
          
          ((TextView) vCamName).setText(strText);
          try {
            ((TextView) vCamDetail).setText(CHttpUtil.Base64Encoder(c.uid));
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          }
          CheckBox btnCheck = ((CheckBox)row.findViewById(R.id.checkFindCamera));
          // The tag lets the listener find this row's camera without the adapter fields, which
          // every getView call overwrites.
          btnCheck.setTag(c);
          btnCheck.setChecked(c.enable);
          // Cameras already marked checked show ticked and locked, but this neither sets enable
          // nor adds them to the selection. The initial state is applied before the listener is
          // attached, so drawing a row never changes mSelectedCameras.
          if (c.checked) {
        	  btnCheck.setChecked(true);
        	  btnCheck.setEnabled(false);
          }
          btnCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton ckbox, boolean isChecked) {
				Camera c = (Camera) ckbox.getTag();
				Log.d("Homeye", "UPnP setOnCheckedChangeListener :" + c.name);
				
				// The enable flag is updated on the camera itself, so a redrawn row shows the
				// user's last choice.
				c.enable = isChecked;
				if (mSelectedCameras == null) {
					mSelectedCameras = new ArrayList<Camera>();
				}
				if (c.enable)
					mSelectedCameras.add(c);
				else
					mSelectedCameras.remove(c);
			}});
          
          imageLive = ((ImageView)row.findViewById(R.id.imageCamera));
          ((ImageView)imageLive).setImageResource(R.drawable.img_smallcam);
          
          return row;
        }
        @Override
        public void onClick(View arg0) {
        }
        @Override
        public boolean onLongClick(View arg0) {
          return false;
        }
    }

	@Override
	public boolean onTouchEvent(MotionEvent t) {
		Rect rcDialog = new Rect();
		layoutMain.getLayoutParams();
		
		layoutMain.getHitRect(rcDialog);
		if (!rcDialog.contains((int)t.getX(), (int)t.getY())) {
            Log.d ("FindNVR View", "onTouchEvent In") ;
            return false;
		} else {
            Log.d ("FindNVR View", "onTouchEvent out") ;
            return super.onTouchEvent(t);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d ("FindNVR View", "==onConfigurationChanged== ");
		// The display size can change with the configuration, so the dialog is resized to the new
		// dimensions.
		UpdateLayout();
	}

}
