package com.garlerel.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garlerel.homeye.Camera;
import com.garlerel.homeye.MainActivity;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the start: a phone with two saved cameras, one reachable through the P2P
 * stand-in and one not. Runs the app's launcher screen for a few seconds, prints what it shows
 * and saves a picture of it as target/homeye-main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class HomeyeStart {
	@Test
	public void run() throws Exception {
		ShadowC2CHandle.addDevice("001E81000001@p2p.relay.example", "admin");
		Camera front = new Camera(), garage = new Camera();
		front.name = "Front door";
		front.uid = "001E81000001@p2p.relay.example";
		garage.name = "Garage";
		garage.uid = "001E81000002@p2p.relay.example";
		PrintWriter w = new PrintWriter(RuntimeEnvironment.getApplication().openFileOutput("cameras.txt", 0));
		w.println(front.toStringSave());
		w.println(garage.toStringSave());
		w.close();

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (int i = 0; i < 30; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		View root = main.getWindow().getDecorView();
		printTexts(root);
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream("target/homeye-main.png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved to target/homeye-main.png");
	}

	static void printTexts(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("| " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i));
	}
}
