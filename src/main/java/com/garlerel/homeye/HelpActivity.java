package com.garlerel.homeye;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/** Shows the help text for the screen given by the int extra "Mode" (1: live view). */
public class HelpActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] texts = getResources().getStringArray(R.array.help_text);
		int mode = getIntent().getIntExtra("Mode", 0);
		TextView tv = new TextView(this);
		tv.setPadding(24, 24, 24, 24);
		// A Mode at or past the array's end falls back to the first text.
		tv.setText(texts[mode < texts.length ? mode : 0]);
		ScrollView sv = new ScrollView(this);
		sv.addView(tv);
		setContentView(sv);
	}
}
