/*
 * Plays one video URI full screen in a plain VideoView, titled from the intent and optionally
 * started at a given position. start() fills the intent extras that onCreate reads back.
 */
package org.videolan.vlc.gui.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

/** Plays a video location full screen. */
public class VideoPlayerActivity extends Activity {
	public static void start(Context context, String location, String title, int position, boolean fromStart) {
		Intent i = new Intent(context, VideoPlayerActivity.class);
		i.putExtra("location", location);
		i.putExtra("title", title);
		// fromStart forces 0, which onCreate treats as no seek.
		i.putExtra("position", fromStart ? 0 : position);
		// NEW_TASK lets a context that is not an Activity start the screen.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("title"));
		VideoView vv = new VideoView(this);
		setContentView(vv);
		vv.setVideoURI(Uri.parse(getIntent().getStringExtra("location")));
		if (getIntent().getIntExtra("position", 0) > 0)
			vv.seekTo(getIntent().getIntExtra("position", 0));
		vv.start();
	}
}
