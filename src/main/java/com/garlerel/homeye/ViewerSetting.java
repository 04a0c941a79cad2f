/*
 * Mirrors a fixed set of default shared preferences in public fields. The constructor loads them
 * with update and at once writes them back with save, so defaults from the viewer_settings XML are
 * persisted on first use. save writes every field, so the fields need refreshing with update
 * before a save if the stored values may have changed elsewhere.
 */
package com.garlerel.homeye;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

public class ViewerSetting 
{
	public boolean bWifiMobile = true;
	public boolean bPushNotification = false;
	public boolean bPushSound = false;
	public boolean bPushVibrate = false;
	
	public boolean bPassCode = false;
	
	public String m_strDir = null;
	public String m_strPath = null;
	
	public String mGcmRegId = null;
	
	public String		mPassCode = null;
	
	Context mCtx = null;
	
	public ViewerSetting(Context ctx)
	{
		mCtx = ctx;
		this.update();
		this.save();
	}
	
	public void update()
	{
		PreferenceManager.setDefaultValues(mCtx, R.xml.viewer_settings, false);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mCtx);
		
		// Only this read is guarded: if the stored value is not a boolean, bWifiMobile keeps its
		// previous value, while the other reads let such an error propagate.
		try{
			bWifiMobile 	 = settings.getBoolean("allowNetwork", true);
		}catch(Exception e){
			e.printStackTrace();
		}		
		
		bPushNotification  = settings.getBoolean("push_use", false);
		bPushSound         = settings.getBoolean("push_sound", false);
		bPushVibrate       = settings.getBoolean("push_vibrate", false);
		// With the empty-string default, mGcmRegId is not null after update, unlike its initial
		// value.
		mGcmRegId = settings.getString("gcm_regid", "");
		
		bPassCode = settings.getBoolean("vsetup_passcode_lock", false);
		mPassCode = settings.getString("passcode", "");
	}
	
	public void save()
	{
		try{						
			PreferenceManager.setDefaultValues(mCtx, R.xml.viewer_settings, false);
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mCtx);
			SharedPreferences.Editor prefsEditor = settings.edit();
		
			prefsEditor.putBoolean("allowNetwork", bWifiMobile);
			prefsEditor.putBoolean("push_use", bPushNotification);
			prefsEditor.putBoolean("push_sound", bPushSound);
			prefsEditor.putBoolean("push_vibrate", bPushVibrate);
			prefsEditor.putString("gcm_regid", mGcmRegId);
			prefsEditor.putBoolean("vsetup_passcode_lock", bPassCode);
			prefsEditor.putString("passcode", mPassCode);
			
			prefsEditor.commit();
		}catch(Exception e){
			e.printStackTrace();
		}		
	}
	
	/**
	 * Writes only the stored registration id and leaves mGcmRegId unchanged, so a later save
	 * writes the field's old value over it.
	 */
	public void saveGcmRegId(String strRegId)
	{
		try{						
			PreferenceManager.setDefaultValues(mCtx, R.xml.viewer_settings, false);
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mCtx);
			SharedPreferences.Editor prefsEditor = settings.edit();
	
			prefsEditor.putString("gcm_regid", strRegId);
			
			prefsEditor.commit();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns -1 when mobile info exists and neither network is connected, 1 when mobile is
	 * connected even if wifi is too, and 2 when only wifi is connected. It returns 0 otherwise,
	 * for instance with no mobile info and wifi off.
	 */
	public int getNetworkState(Context ctx)
	{
		int state = 0;

		ConnectivityManager cManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = cManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = cManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		if (mobile != null && !mobile.isConnected() && (wifi == null || !wifi.isConnected())) { 
			state = -1;
		} else if (mobile != null && mobile.isConnected()) {
			state = 1;
		} else if (wifi != null && wifi.isConnected()) {
			state = 2;
		}
		
		return state;
	}
}
