/*
 * Lets the user drag a rectangle over a camera thumbnail to pick a motion area, shows it as text,
 * and hands the edited camera back to the caller. The Camera arrives as the "CameraObj" extra, the
 * layout is sized from the screen, and a saved thumbnail replaces the placeholder image when one
 * exists. One second later a runnable parses the camera's "x1 y1 x2 y2" motionArea string into the
 * view. Touches pass through ivTouchListener to touch_down, touch_move and touch_up, which share
 * the down and move coordinate fields; touch_up writes the view's converted rectangle string back
 * to mCamera.motionArea and the label.
 */
package com.garlerel.homeye;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

public class SetupMotionAreaActivity extends Activity implements OnClickListener {
	
	/**
	 * Received through the intent; its motionArea string is the state shared by the runnable, the
	 * touch handlers and the buttons.
	 */
	Camera mCamera = null;
	
	TextView tvMotionArea = null;
	MotionAreaView ivImage = null;
	boolean mDragMode = false;
	
	private Handler mHandler = new Handler();
	private Runnable mTimerRunnable;
	
	/**
	 * Anchor corner in view pixels, set on ACTION_DOWN and reused by every later move and up event
	 * of the same gesture.
	 */
	int mDownPosX;
	int mDownPosY;
	
	int mMovePosX;
	int mMovePosY;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.motion_area);
		
		// The launching intent must carry extras with a Camera under "CameraObj"; if it has no
		// extras, getExtras() returns null and this line throws.
		mCamera = (Camera)getIntent().getExtras().getParcelable("CameraObj");
		
		ImageButton button = (ImageButton)findViewById(R.id.btnBack);
		button.setOnClickListener(this);	
		findViewById(R.id.btnApply).setOnClickListener(this);
		Button btn = (Button)findViewById(R.id.btnAll);
		btn.setOnClickListener(this);
		
		ivImage = (MotionAreaView) findViewById(R.id.ivImage);
		ivImage.setImageResource(R.drawable.img_camera);
		
		ivImage.setOnTouchListener(ivTouchListener);

		//위치와 사이즈를 부모layout의 등록을 위해 미리 가져오기
		Display display = getWindowManager().getDefaultDisplay();
		LinearLayout mainlayout = (LinearLayout)findViewById(R.id.motionarealayout);
		ViewGroup.LayoutParams mainLayoutParams = mainlayout.getLayoutParams();
		// Multiplying before dividing keeps integer precision, e.g. a 1080 by 1920 display gives
		// 972 by 1152.
		mainLayoutParams.width = display.getWidth() * 9/10;
		mainLayoutParams.height = display.getHeight() * 3/5;
		mainlayout.setLayoutParams(mainLayoutParams);

		ViewGroup.LayoutParams layoutParams = ivImage.getLayoutParams();
		layoutParams.width = mainLayoutParams.width;
		// Gives the image the grid's aspect ratio at the full layout width.
		layoutParams.height = layoutParams.width * MotionAreaView.GRID_H/MotionAreaView.GRID_W;
		ivImage.setLayoutParams(layoutParams);
		
		// 썸네일의 비트맵을 가져옴
        String strPath = null;
		
		if(android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.MEDIA_MOUNTED))
		{
			// Builds external-storage-root/Homeye/<camera no>_thumbnail.png.
			strPath = String.format("%s/%s/%d_thumbnail.png", Environment.getExternalStorageDirectory().getPath(),
					"Homeye", mCamera.no);
		}
		
		if(strPath != null)
		{
			File thumbFile = new File(strPath);
			
			// If no such file exists, the img_camera drawable set earlier stays visible.
			if(thumbFile.isFile())
			{
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Decodes at half width and half height, a quarter of the pixels.
				options.inSampleSize = 2;
				Bitmap thumbnail = BitmapFactory.decodeFile(strPath, options);
				ivImage.setImageBitmap(thumbnail);			
			}
		}

		tvMotionArea = (TextView)findViewById(R.id.tvArea);
	
	    mTimerRunnable = new Runnable() {
		
			@Override
			public void run() {
				// A missing area or the literal text "null" falls back to the same default the
				// btnAll button applies.
				if(mCamera.motionArea == null || mCamera.motionArea.equals("null"))
				{
					mCamera.motionArea = "0 0 703 479";
				}
				
				tvMotionArea.setText(mCamera.motionArea);
				// Only a string of exactly four space-separated parts is applied; a non-numeric
				// part makes parseInt throw, and nothing here catches it.
				String[] motionAreaArr = mCamera.motionArea.split(" ");
				if(motionAreaArr.length == 4){
					ivImage.setConvertRectPos (Integer.parseInt(motionAreaArr[0]),
							                   Integer.parseInt(motionAreaArr[1]),
							                   Integer.parseInt(motionAreaArr[2]),
							                   Integer.parseInt(motionAreaArr[3]));				
				}
			}
		};
		// One second gives layout time to finish; onDestroy removes the runnable if the activity
		// closes first.
		mHandler.postDelayed(mTimerRunnable, 1000);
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
		mHandler.removeCallbacks(mTimerRunnable);
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnApply:
			if(mCamera == null)
				mCamera = new Camera();
			// Apply returns whatever text the label shows, so the label must be kept in step with
			// mCamera.motionArea.
			mCamera.motionArea = tvMotionArea.getText().toString();
			Intent i = new Intent();
			i.putExtra("CameraObj", mCamera);
			setResult(Activity.RESULT_OK, i);
			finish();
			break;
		case R.id.btnAll:
			mCamera.motionArea = "0 0 703 479";
			// Reruns the same runnable after 10 ms to refresh the label and the drawn rectangle.
			mHandler.postDelayed(mTimerRunnable, 10);
			break;
		}
	}
	
    private void touch_down(int x, int y) {
        mDownPosX = x;
        mDownPosY = y;
    }
    
    private void touch_move(int x, int y) {
    	mMovePosX = x;
    	mMovePosY = y;
    	// Redraws the rectangle from the anchor to the finger on every move event.
    	ivImage.setDrawRectPos(mDownPosX, mDownPosY, mMovePosX, mMovePosY);
    }
    private void touch_up(int x, int y) {
        mMovePosX = x;
        mMovePosY = y;
        
        // keep the area at least 50 pixels wide and high
        if(Math.abs(mDownPosX - mMovePosX) < 50) mMovePosX = mDownPosX + 50;
        // The minimum is always added toward the right and down, whatever the drag direction: down
        // at 100 and up at 70 differ by 30, so the end becomes 150.
        if(Math.abs(mDownPosY - mMovePosY) < 50) mMovePosY = mDownPosY + 50;
       
        ivImage.setDrawRectPos(mDownPosX, mDownPosY, mMovePosX, mMovePosY);
        
        if(mCamera != null)
        {
        	// The converted string is stored only when a camera exists, so the label and the value
        	// returned by Apply stay the same.
        	mCamera.motionArea = ivImage.getConvertRectPos();
        	tvMotionArea.setText(mCamera.motionArea);
        }
    }

	private final OnTouchListener ivTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			float curX = event.getX();
			float curY = event.getY();
			
			int action  = event.getAction();
			final int act = action  & MotionEvent.ACTION_MASK;
			
			if(v.getId() == ivImage.getId())
			{
				Log.d("MotionArea", "draw onTouch Event act=" + action + "," + event.getX() + ", " + event.getY());		
				
			    // Switches on the raw action value; a second finger going down is ignored, and
			    // other actions such as cancel change nothing.
			    switch (action)
			    {
			        case MotionEvent.ACTION_DOWN:
			        	touch_down((int)curX, (int)curY);
			            break;
			        case MotionEvent.ACTION_POINTER_1_DOWN:
			            break;
			        case MotionEvent.ACTION_MOVE:
			        	touch_move((int)curX, (int)curY);
			            break;
			        case MotionEvent.ACTION_UP:
			        	touch_up((int)curX, (int)curY);
			            break;
			    }
			    
			}
		    // Returning true for ACTION_DOWN is what keeps the later MOVE and UP events of the
		    // gesture coming to this listener.
		    return true; // indicate event was handled
		}
	};
}
