/*
 * Edits frame rate and bitrate for one of three resolutions of the camera passed in as
 * "CameraObj". Choosing a radio button calls setVideoInfo, which loads that resolution's stored
 * values into two seek bars and their labels and caps the bitrate bar for that resolution. Apply
 * calls save with the last chosen radio id. save writes the bar values into both the passed-in
 * camera and the entry with the same number in CameraManager's list, then returns the camera and a
 * resolution code from 1 to 3.
 */
package com.garlerel.homeye;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

public class SetupVideoActivity extends Activity implements RadioGroup.OnCheckedChangeListener, OnClickListener
{
	Camera mCamera = null;
	
	/**
	 * Bitrate steps in kbps; the bitrate bar's progress is an index here, capped at 1 for VGA, 4
	 * for HD and 5 for FHD.
	 */
	int arrBitrate[] = {256, 512, 1024, 1536, 2048, 3072};
	/**
	 * Holds a radio button id once setVideoInfo runs, while mSaveResolution holds the 1, 2 or 3
	 * code put in the result.
	 */
	int mCurResolution = 1;
	int mSaveResolution = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setup_video);
		
		//위치와 사이즈를 부모layout의 등록을 위해 미리 가져오기
		Display display = getWindowManager().getDefaultDisplay();
		ScrollView mainlayout = (ScrollView)findViewById(R.id.setupvideolayout);
		ViewGroup.LayoutParams mainLayoutParams = mainlayout.getLayoutParams();
		mainLayoutParams.width = display.getWidth() * 9/10;
		mainLayoutParams.height = display.getHeight() * 7/10;
		mainlayout.setLayoutParams(mainLayoutParams);	
		
		mCamera = (Camera)getIntent().getExtras().getParcelable("CameraObj");

		ImageButton button = (ImageButton)findViewById(R.id.btnBack);
		button.setOnClickListener(this);	
		button = (ImageButton)findViewById(R.id.btnApply);
		button.setOnClickListener(this);
		
		RadioGroup raGroup = (RadioGroup)findViewById(R.id.rgResolution);
		raGroup.setOnCheckedChangeListener(this);
		
		setVideoInfo(R.id.raVGA);
		
		final SeekBar pbFrame = (SeekBar)findViewById(R.id.sbFps);
		pbFrame.setMax(14); //0 base +1 = 15fps
		pbFrame.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				TextView tvFrame = (TextView)findViewById(R.id.tvFps);
				tvFrame.setText(String.format("%d fps", progress + 1));
			}
		});
		
		final SeekBar pbBitrate = (SeekBar)findViewById(R.id.sbBitrate);
		pbBitrate.setMax(1); // 초기 VGA 최대
		pbBitrate.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				TextView tvBitrate = (TextView)findViewById(R.id.tvBitrate);
				// Progress never exceeds the max set in setVideoInfo, at most 5, the last index of
				// arrBitrate.
				tvBitrate.setText(String.format("%d kbps", arrBitrate[progress]));
			}
		});
	}
	
	private void resultReturn()
	{
		Intent i = new Intent();
		i.putExtra("CameraObj", mCamera);
		i.putExtra("Resolution", mSaveResolution);
		setResult(Activity.RESULT_OK, i);
	}
	
	private void setVideoInfo(int res)
	{
		int framerate = 0;
		int bitrate = 0;
		// Remembering the radio id makes Apply save the resolution currently shown.
		mCurResolution = res;
		
		// Any exception here, for example from a null camera, is only printed, and the bars keep
		// their previous state.
		try {
		SeekBar pbBitrate = (SeekBar)findViewById(R.id.sbBitrate);
		switch(res)
		{
		case R.id.raVGA:
			framerate = mCamera.framerate;
			bitrate = mCamera.bitrate;
			pbBitrate.setMax(1);
			break;
		case R.id.raHD:
			framerate = mCamera.framerate2;
			bitrate = mCamera.bitrate2;
			pbBitrate.setMax(4);
			break;
		case R.id.raFHD:
			framerate = mCamera.framerate3;
			bitrate = mCamera.bitrate3;
			pbBitrate.setMax(5);
			break;
		}
	
		SeekBar pbFrame = (SeekBar)findViewById(R.id.sbFps);
		// Frame rate 15 maps to progress 14; SeekBar clamps out-of-range progress, so a stored 0
		// shows the bar at 0 but the label as 0 fps.
		pbFrame.setProgress(framerate - 1);
		TextView tvFrame = (TextView)findViewById(R.id.tvFps);
		tvFrame.setText(String.format("%d fps", framerate));
		
		// A bitrate not in the table maps to index 0, so the bar can show 256 while the label
		// shows the stored value.
		pbBitrate.setProgress(getIndexBitrate(bitrate));
		TextView tvBitrate = (TextView)findViewById(R.id.tvBitrate);
		tvBitrate.setText(String.format("%d kbps", bitrate));
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Linear search; setProgress then clamps the index to the bar's max, so a VGA bitrate of 1024
	 * gives index 2, shown at 512.
	 */
	int getIndexBitrate(int value)
	{
		for(int i = 0; i < arrBitrate.length; i++)
		{
			if(arrBitrate[i] == value)
				return i;
		}
		
		return 0;
	}
	
	private void save(int rid)
	{
		SeekBar pbFrame = (SeekBar)findViewById(R.id.sbFps);
		int framerate = pbFrame.getProgress() + 1;
		
		SeekBar pbBitrate = (SeekBar)findViewById(R.id.sbBitrate);
		int bitrate = arrBitrate[pbBitrate.getProgress()];
		
		// Picks the first camera in the manager's list with the same number.
		Camera c = null;
		ArrayList<Camera> cameras = CameraManager.getInstance(getBaseContext()).getCameras();
		if(cameras != null)
		{
			for(int i = 0; i < cameras.size(); i++)
			{
				if(cameras.get(i).no == mCamera.no)
				{
					c = cameras.get(i);
					break;
				}
			}
		}

		// With no matching camera nothing is saved, no result is set and the screen stays open.
		if(c != null)
		{
			switch(rid)
			{
			case R.id.raVGA:
				// Both copies get the same value so the manager's list and the returned parcel
				// agree.
				mCamera.framerate = framerate;
				c.framerate = framerate;
				mCamera.bitrate = bitrate;
				c.bitrate = bitrate;
				mSaveResolution = 1;
				break;
			case R.id.raHD:
				mCamera.framerate2 = framerate;
				c.framerate2 = framerate;				
				mCamera.bitrate2 = bitrate;
				c.bitrate2 = bitrate;
				mSaveResolution = 2;
				break;
			case R.id.raFHD:
				mCamera.framerate3 = framerate;
				c.framerate3 = framerate;				
				mCamera.bitrate3 = bitrate;
				c.bitrate3 = bitrate;
				mSaveResolution = 3;
				break;
			}
			
			// The result must be set before finish so the caller receives it.
			resultReturn();
			finish();
		}
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Switching resolution reloads its stored values, dropping unsaved bar changes for the
		// previous one.
		setVideoInfo(checkedId);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnApply:
			save(mCurResolution);
			break;
		}
	}
}
