/*
 * Lets the user set a new password for the admin or the guest account of a camera passed in under
 * the "Camera" extra. OK checks the two password fields, writes the chosen account and password
 * into that camera, and returns it to the caller under "ChangePW" with RESULT_OK. The screen
 * closes only when this succeeds, while Back closes it without setting a result. A checkbox
 * switches both fields between masked and visible text.
 */
package com.garlerel.homeye;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.norvevia.app.core.C2CHandle;

public class ChangePwActivity extends Activity  implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
	Camera mCamera = null;	
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.changepw);
		
		mCamera = getIntent().getExtras().getParcelable("Camera");

		View v = findViewById(R.id.btnBack);
		v.setOnClickListener(this);
		
		v = findViewById(R.id.btnOK);
		v.setOnClickListener(this);
		
		CheckBox cb = (CheckBox)this.findViewById(R.id.chkShowPassword);
		cb.setOnCheckedChangeListener(this);
		
		if (mCamera ==null)
			findViewById(R.id.radioGroup1).setVisibility(View.GONE);
	}

	/**
	 * Returns true only after a result has been set. On empty or mismatched input it shows a toast
	 * and returns false, so the screen stays open for correction. Both entries are trimmed before
	 * comparing, so "abc " and "abc" match.
	 */
	private boolean setChangePassword() {
		boolean bResult = false;
		 RadioButton rbAdmin;
		 EditText edNew, edConfirm;
		try {
			rbAdmin = (RadioButton)this.findViewById(R.id.radioBtnAdmin);
			edNew = (EditText)this.findViewById(R.id.edNewPw);
			edConfirm = (EditText)this.findViewById(R.id.edConfirmPw);
			
			String strNew,strConfirm;
			strNew = edNew.getText().toString().trim();
			if(strNew == null || strNew.length() == 0){
				Toast.makeText(this, this.getBaseContext().getString(R.string.SETUP_CAM_PW_EMPTY), Toast.LENGTH_SHORT).show();
				return bResult;
			}
			
			strConfirm = edConfirm.getText().toString().trim();
			if(!strNew.equals(strConfirm))
			{
				Toast.makeText(this, this.getBaseContext().getString(R.string.SETUP_CHANGE_PW_MSG1), Toast.LENGTH_SHORT).show();
				return bResult;
			}
			
			Intent intent = new Intent();
			
			// The radio button picks the account: the admin name from DefaultInfo, otherwise the
			// fixed "guest" account.
			mCamera.id = (rbAdmin.isChecked())?DefaultInfo.getAdmin(): "guest";
			mCamera.pw = strNew;
			
			// The caller reads the new credentials from this extra.
			intent.putExtra("ChangePW" , mCamera);

			setResult(RESULT_OK, intent);
			
			bResult = true;	
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		return bResult;
	}
	
	private boolean sendCommand(){
		boolean bResult = true;
		C2CHandle c2cApp = C2CHandle.getInstance();

		if(mCamera != null && c2cApp != null 
				&& mCamera.connected && mCamera.lineId >=0){
			String strCmd = String.format("change_id=%s&change_pw=%s",  mCamera.id, mCamera.pw);
			c2cApp.sendCommandStrtoCamera(mCamera.lineId, "0001", strCmd);
		}else{
			bResult = false;
			Toast.makeText(this, "Camera is disconnected.", Toast.LENGTH_SHORT).show();
		}	
			
		return bResult;
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnOK:
			if(setChangePassword())  
				finish();
			break;
		
		// Finishing without setResult leaves the result as RESULT_CANCELED.
		case R.id.btnBack:
			finish();
			break;
		}
	}

	/**
	 * Both fields change together, so the new and confirm entries are always masked or shown
	 * alike.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		//display password, or not.
		EditText edPw1, edPw2;
	
		edPw1 = (EditText)this.findViewById(R.id.edNewPw);
		edPw2 = (EditText)this.findViewById(R.id.edConfirmPw);
		
		if (!isChecked){
			edPw1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			edPw2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}else{
			edPw1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			edPw2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		}
	}
}
