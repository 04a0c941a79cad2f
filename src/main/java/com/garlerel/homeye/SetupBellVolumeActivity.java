/*
 * Lets the user pick a bell volume of 25, 50, 75 or 100 with a four-step seek bar, showing the
 * chosen value in a text view. The result is returned inside the Camera extra through setResult:
 * Back restores the original volume, and Apply parses the displayed text.
 */
package com.garlerel.homeye;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SetupBellVolumeActivity extends Activity
	implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	TextView tvValue;
	Camera mCamera;
	private CameraManager mCamManager;
	int mBellVol = 0;
	/**
	 * Indexed by seek bar position.
	 */
	int[] arrVolume = { 25,50,75,100 };
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bell_volume);
		
		Display display = getWindowManager().getDefaultDisplay();  
		LinearLayout mainlayout = (LinearLayout) findViewById(R.id.bellvolumelayout);  
	  	ViewGroup.LayoutParams mainLayoutParams = mainlayout.getLayoutParams();  
	  	mainLayoutParams.width = display.getWidth()*9/10;  
	  	mainLayoutParams.height = display.getHeight()*2/5; 
 		mainlayout.setLayoutParams(mainLayoutParams);
 		mCamera = (Camera)getIntent().getExtras().getParcelable("CameraObj");
 		mCamManager = CameraManager.getInstance(getBaseContext());
		ImageButton button = (ImageButton)findViewById(R.id.btnBack);
 		button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.btnApply);
 		button.setOnClickListener(this);
 		tvValue = (TextView)findViewById(R.id.tvLevelValue);
 		tvValue.setText(String.valueOf(mCamera.bellVol));
 		mBellVol = mCamera.bellVol;
 		SeekBar sb = (SeekBar)findViewById(R.id.seekBarLevel);
 		int nPos = 0; 
 		// A maximum of 3 keeps progress within the four indices of arrVolume.
 		sb.setMax(3);
 		// A stored volume outside the four values leaves the bar at 0 (25), while the text still
 		// shows the raw stored value until the bar moves.
 		switch (mBellVol) {
 		case 25: nPos = 0; break;
 		case 50: nPos = 1; break;
 		case 75: nPos = 2; break;
 		case 100: nPos = 3; break;
 		}
 		sb.setProgress(nPos);
 		sb.setOnSeekBarChangeListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent i = null;
		switch(v.getId()) {
		case R.id.btnBack:
			mCamera.bellVol = mBellVol;
			i = new Intent();
	       	i.putExtra("CameraObj", mCamera);
	       	setResult(RESULT_OK, i);
    		finish();
			break;
		case R.id.btnApply:
			if (mCamera == null) mCamera = new Camera();
			// If the bar never moved, this writes back the unchanged stored value.
			mCamera.bellVol = Integer.parseInt(tvValue.getText().toString());
			i = new Intent();
	       	i.putExtra("CameraObj", mCamera);
	       	setResult(RESULT_OK, i);
    		finish();
    		break;
		}
	}
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Maps a position to its volume, so position 2 shows 75.
		tvValue.setText(String.format("%d",arrVolume[progress]));
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
}
