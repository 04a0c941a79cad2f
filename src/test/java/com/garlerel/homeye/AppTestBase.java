package com.garlerel.homeye;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.garlerel.stubs.ShadowC2CHandle;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps: the main screen's camera list starts empty, and events are waited for. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static final String UID = "001E81000001@p2p.relay.example";

	/** The camera list starts empty, the stand-in knows no camera and the user granted what the start asks for. */
	@Before
	public void clearList() {
		// Granted before any screen starts, so MainActivity asks for nothing. Tests that want a
		// request deny some of these again afterwards.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MainActivity.PERMISSIONS);
		// The manager comes from getInstance and its list is kept between tests, so it is emptied
		// here.
		CameraManager.getInstance(RuntimeEnvironment.getApplication()).getCameras().clear();
		ShadowC2CHandle.reset();
	}

	/** Runs the main looper until cond holds, letting the stand-in's thread answer; fails after 10 s. */
	static void waitUntil(BooleanSupplier cond) throws InterruptedException {
		// 200 rounds of 50 ms make the 10 s limit. The real sleep lets other threads post their
		// work; idleFor then runs it and moves the looper clock by the same 50 ms.
		for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		// Checked once more, so running out of rounds fails here.
		assertTrue(cond.getAsBoolean());
	}

	/** Starts the screen that from asked for with startActivityForResult. */
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		// Peeks without removing, so returnResult can later take this same request.
		Intent i = shadowOf(from).peekNextStartedActivityForResult().intent;
		assertTrue(i.getComponent().getClassName().equals(cls.getName()));
		// Starts from a parceled copy, as a real launch would, so the two screens share no extra
		// objects.
		ActivityController<T> c = Robolectric.buildActivity(cls, marshal(i)).setup();
		controllers.put(c.get(), c);
		return c.get();
	}

	static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

	/** The host's part when a screen finishes: it is paused, stopped and destroyed. */
	static void close(Activity a) {
		ActivityController<?> c = controllers.remove(a);
		if (c != null)
			c.pause().stop().destroy();
	}

	/** Hands the result of to back to from, the request it answers. */
	static void returnResult(Activity from, Activity to) {
		ShadowActivity.IntentForResult req = shadowOf(from).getNextStartedActivityForResult();
		ShadowActivity s = shadowOf(to);
		// Only a finished screen is torn down; its result is delivered below either way.
		if (to.isFinishing())
			close(to);
		shadowOf(from).receiveResult(req.intent, s.getResultCode(), marshal(s.getResultIntent()));
	}

	/** An intent as Android hands it between screens: its extras are copies. */
	static Intent marshal(Intent i) {
		if (i == null)
			return null;
		Parcel p = Parcel.obtain();
		i.writeToParcel(p, 0);
		p.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		// Lets Camera parcelables in the extras be read back from the copy.
		copy.setExtrasClassLoader(Camera.class.getClassLoader());
		return copy;
	}
}
