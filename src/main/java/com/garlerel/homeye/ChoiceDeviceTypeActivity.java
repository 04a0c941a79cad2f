/*
 * Shows a device-type picker, sized to a fraction of the screen, whose buttons return their tag as
 * an integer to the calling activity.
 */
package com.garlerel.homeye;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

public class ChoiceDeviceTypeActivity extends Activity {
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.choice_device_type);
        
        //调整大小
		Display display = getWindowManager().getDefaultDisplay();
		LinearLayout mainlayout = (LinearLayout) this.findViewById(R.id.choicelayout);
		ViewGroup.LayoutParams mainLayoutParams = mainlayout.getLayoutParams();
		// On a 1080x1920 display this gives 972 by 1152 pixels.
		mainLayoutParams.width = display.getWidth()*9/10;
		mainLayoutParams.height = display.getHeight()*3/5;	
		mainlayout.setLayoutParams(mainLayoutParams);
       
	}

	/** The buttons' tags: 0 camera, 2 doorbell, 1 NVR. */
	public void onChoice(View v) {
		// Each tag must be a String holding an integer, or the cast or the parse throws; the
		// caller reads the value as the "Choice" extra.
		setResult(RESULT_OK, new Intent().putExtra("Choice", Integer.parseInt((String) v.getTag())));
		finish();
	}
}
