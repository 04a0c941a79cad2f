/*
 * Dialog-sized screen for choosing a camera's audio detection level. The seek bar sets the number
 * in a text view and the level line drawn by CDrawer. The activity registers itself as the
 * C2CHandle callback, and audio arriving in cbAudioData is handed to an AudioThread and, decoded
 * to 16-bit samples, to the drawer thread. onResume and onPause ask the camera to start or stop
 * audio playback and wake or pause drawing, and onDestroy stops the AudioThread. The chosen level
 * goes back to the caller inside the Camera extra through setResult.
 */
package com.garlerel.homeye;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.soundvisualizer.CDrawer;
import com.norvevia.app.core.C2CEvent;
import com.norvevia.app.core.C2CHandle;

public class SetupAudioLevelActivity extends Activity
	implements C2CHandle.Callback,C2CEvent,View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	TextView tvValue;
	Camera mCamera;
	private C2CHandle mC2cHandle;
	private CameraManager mCamManager;
	private Boolean m_bStart = false;
	AudioThread mAudioThr = null;
	private CDrawer.CDrawThread mDrawThread;
	private CDrawer mdrawer;
	private View.OnClickListener listener;
	/**
	 * Level on entry, written back to the camera by Back so leaving that way keeps the original
	 * value.
	 */
	int audioLevel = 0;
	/**
	 * Running extremes of decoded PCM across all buffers, starting at 0 and only logged.
	 */
	int maxValue = 0;
	int minValue = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.audio_level);
		Display display = getWindowManager().getDefaultDisplay();  
		LinearLayout mainlayout = (LinearLayout) findViewById(R.id.audiolevellayout);  
	  	ViewGroup.LayoutParams mainLayoutParams = mainlayout.getLayoutParams();
	  	// The dialog takes 90% of the width and 60% of the height; on 1080x1920 that is 972x1152.
	  	mainLayoutParams.width = display.getWidth()*9/10;  
	  	mainLayoutParams.height = display.getHeight()*3/5; 
 		mainlayout.setLayoutParams(mainLayoutParams);
 		// The launching intent must carry the Camera as a Parcelable under "CameraObj".
 		mCamera = (Camera)getIntent().getExtras().getParcelable("CameraObj");
 		mCamManager = CameraManager.getInstance(getBaseContext());
 		
		ImageButton button = (ImageButton)findViewById(R.id.btnBack);
 		button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.btnApply);
 		button.setOnClickListener(this);
 		
 		tvValue = (TextView)findViewById(R.id.tvLevelValue);
 		tvValue.setText(String.valueOf(mCamera.audioLevel));
 		audioLevel = mCamera.audioLevel;
 		SeekBar sb = (SeekBar)findViewById(R.id.seekBarLevel);
 		sb.setProgress(mCamera.audioLevel);
 		// The listener is attached after setProgress, so the initial value does not run
 		// onProgressChanged.
 		sb.setOnSeekBarChangeListener(this);
 		mdrawer = (CDrawer)findViewById(R.id.drawer);

 		m_bStart = false;
 		
 		mdrawer.setLevel(mCamera.audioLevel);
 		ViewGroup.LayoutParams layoutParams = mdrawer.getLayoutParams();
 		// The drawer is 20 px narrower and 2/5 as tall as the dialog: 952x460 for the 972x1152
 		// example.
 		layoutParams.width = mainLayoutParams.width-20;
 		layoutParams.height = mainLayoutParams.height * 2/5;
 		mdrawer.setLayoutParams(layoutParams);
 		
 		mC2cHandle = C2CHandle.getInstance();
 		// From here on, audio and messages from the handle arrive in this activity's callbacks.
 		mC2cHandle.setCallback(this);
 		mAudioThr = new AudioThread();
 		mAudioThr.start();
 		
		if (mDrawThread == null)
			mDrawThread = mdrawer.getThread();
 		mdrawer.setOnClickListener(listener);
	}


	@Override
	protected void onPause() {
		System.out.println("onPause");
	       if(mC2cHandle!=null && mCamera.lineId>=0 && mCamera.connected) {
	    	   mC2cHandle.sendCommandStrtoCamera(0, "0000", "LiveActivity=0");
	    	   mC2cHandle.sendCommandtoCamera(mCamera.lineId, C2CHandle.CMD_AUDIOPLAY, 0);
	       }	
	       if (mDrawThread != null)
	    	   mDrawThread.SetSleeping(true);
			super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mAudioThr != null)
			mAudioThr.stopThread();
		super.onDestroy();
	}


	@Override
	protected void onRestart() {
		m_bStart = true;
		System.out.println("onRestart");
		super.onRestart();
	}


	@Override
	protected void onResume() {
		System.out.println("onResume");
        // Mirrors onPause: turns live activity and audio playback back on and wakes the drawing
        // thread.
        if(mC2cHandle!=null && mCamera.lineId>=0 && mCamera.connected) {
     	   mC2cHandle.sendCommandStrtoCamera(0, "0000", "LiveActivity=1");
     	   mC2cHandle.sendCommandtoCamera(mCamera.lineId, C2CHandle.CMD_AUDIOPLAY, 1);
        }	
        if (mDrawThread != null)
    	   mDrawThread.SetSleeping(false);
		super.onResume();
	}


	@Override
	protected void onStart() {
		System.out.println("onStart");
		super.onStart();
	}


	@Override
	protected void onStop() {
		System.out.println("onStop");
		super.onStop();
	}

	public void setBuffer(short[] samples)
	{
		mDrawThread = mdrawer.getThread();
		mDrawThread.setBuffer(samples);
	}
	// little-endian 16-bit PCM to samples, tracking the extremes
	private short[] bytesToShorts(byte[] bytes) {
		short[] shorts = new short[ bytes.length / 2 ];
		int i=0,j=0;
		while(i<bytes.length) {
			// The low byte is masked to stop sign extension, while the shifted high byte keeps the
			// sign: 0x34,0x12 gives 4660 and 0x00,0xFF gives -256. The input length must be even
			// because each step reads bytes[i+1].
			shorts[j] = (short)(((bytes[i] & 0xff) | (bytes[i+1]<<8)));
			if (maxValue < shorts[j])
			{
				maxValue = shorts[j];
				Log.d("Homeye", "PCM DATA MaxValue=" + maxValue);
			}
			if (minValue > shorts[j])
			{
				minValue = shorts[j];
				Log.d("Homeye", "PCM DATA MinValue=" + minValue);
			}
			i += 2;
			j++;
		}
		return shorts;
	}
	public void setBuffer(byte[] pcm)
	{
		// The raw bytes go to the AudioThread first; decoding happens only when a drawing thread
		// exists.
		mAudioThr.putData(pcm);
		mDrawThread = mdrawer.getThread();
		if (mDrawThread != null)
		{
			short[] samples = bytesToShorts(pcm);
			mDrawThread.setBuffer(samples);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btnBack:
			// Back restores the entry level but still returns RESULT_OK with the Camera.
			mCamera.audioLevel = audioLevel;
			Intent i = new Intent();
			i.putExtra("CameraObj", mCamera);
			setResult(RESULT_OK, i);
			finish();
    		finish();
			break;
		case R.id.btnApply:
			if (mCamera == null) mCamera = new Camera();
			// Parses the text view, which holds either the initial level or the last value written
			// by onProgressChanged.
			mCamera.audioLevel = Integer.parseInt(tvValue.getText().toString());
			i = new Intent();
			i.putExtra("CameraObj", mCamera);
			setResult(RESULT_OK, i);
    		finish();
    		break;
		}
	}
	private boolean sendCommand() {
	       boolean bRet = true;
		   C2CHandle c2c = C2CHandle.getInstance();

	       if( mCamera==null || c2c==null || mCamera.connected==false || mCamera.lineId<0) {
	           Toast.makeText(this, "Camera is disconnected.", Toast.LENGTH_SHORT).show();
	           bRet = false;
	       }
	       else {
	           // Sends the current camera level with detection on, tagged "0001"; returns false
	           // after a toast when the camera is not reachable.
	           String strCmd = String.format("audio_detection=1&audio_level=%d",mCamera.audioLevel);
	           c2c.sendCommandStrtoCamera(mCamera.lineId, "0001", strCmd);
	       }
	       return bRet;
	}
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		TextView tv = (TextView)findViewById(R.id.tvLevelValue);
		// This text is what Apply later parses as the new level.
		tv.setText(String.format("%d",progress));
		mDrawThread = mdrawer.getThread();
		mDrawThread.setLevel(progress);


	}


	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}


	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}


	@Override
	public void C2CMessage(int line, int id, int var) {
		// Message and command callbacks are passed on to CameraManager.
		mCamManager.C2CMessage(line, id, var);
	}


	@Override
	public void C2CVideoFrame(int line, int length, int codec) {
	}


	@Override
	public void C2CAudioFrame(int line, int length, int codec) {
	}


	@Override
	public void cbVideoBitmap(int camNo, byte[] bm, int w, int h, int nSize, int date,
			int time) {
	}


	@Override
	public void cbAudioData(int camNo, byte[] buff, int nSize) {
		// Audio from the handle feeds both playback and the waveform.
		setBuffer(buff);
	}


	@Override
	public void C2CCmdMessage(int line, String tag, String msg) {
		mCamManager.C2CCmdMessage(line, tag, msg);
	}


	@Override
	public void cbVideoBitmapRTSP(int line, byte[] bm, int w, int h, int nSize, int date, int titme) {
	}


	@Override
	public void cbAudioDataRTSP(int line, byte[] buff, int nSize) {
	}
}
