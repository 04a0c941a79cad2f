/*
 * Shows a splash screen and, when ViewerSetting has a passcode enabled, a passcode prompt. Without
 * a passcode it closes itself after one second without setting a result. With a passcode, a
 * matching entry returns passcode=true, while five wrong entries or the back key return
 * passcode=false; every result uses RESULT_OK, so callers must read the extra.
 */
package com.garlerel.homeye;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class SplashActivity extends Activity implements OnClickListener 
{
	ViewerSetting mViewerSetting = null;
	/**
	 * Counts wrong entries for the life of the activity and is never reset.
	 */
	int mFailcount = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash_activity);	
		
		mViewerSetting = new ViewerSetting(getBaseContext());
		mViewerSetting.update();
		
		if(!mViewerSetting.bPassCode)
		{
			findViewById(R.id.trInputPw).setVisibility(View.GONE);
		}
		
		Button btn = (Button)findViewById(R.id.btnlogin);
		btn.setOnClickListener(this);
		
		Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// With a passcode enabled the delayed message does nothing, and the screen waits
				// for input.
				if(!mViewerSetting.bPassCode)
				{
					finish();
				}
			}
		};
		handler.sendEmptyMessageDelayed( 0, 1000);
	}

	@Override
	public void onClick(View v) {
		
		switch(v.getId())
		{
		case R.id.btnlogin:
			EditText ed = (EditText)findViewById(R.id.edInputpw);
			if(ed.getText().toString().equals(mViewerSetting.mPassCode))
			{
				setReturnMain(true);
			}
			else
			{
				mFailcount ++;
				// On the fifth failure the result is set and finish is called, yet the field is
				// still cleared and the toast still shows.
				if(mFailcount >= 5){
					setReturnMain(false);
				}			

				ed.setText("");
				Toast.makeText(getBaseContext(), getBaseContext().getString(R.string.VIEWER_PWD_NOT_EQUAL)
						+"("+mFailcount+")" , Toast.LENGTH_SHORT).show() ;
			}			
			break;		
		}
		
	}
	
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Reports a failed passcode before super handles back, which also finishes the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mViewerSetting.bPassCode)
			setReturnMain(false);
		return super.onKeyDown(keyCode, event);
	}
	
	void setReturnMain(boolean bPass)
	{
		Intent i = new Intent();
		i.putExtra("passcode",bPass);
		setResult(Activity.RESULT_OK, i);
		finish();
	}
}
