package com.garlerel.homeye;

import android.app.Activity;
import android.os.Bundle;
import android.view.Display;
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
		mainLayoutParams.width = display.getWidth()*9/10;
		mainLayoutParams.height = display.getHeight()*3/5;	
		mainlayout.setLayoutParams(mainLayoutParams);
       
	}

}
