package com.garlerel.stubs;

import com.norvevia.app.core.C2CHandle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the vendor P2P SDK behind C2CHandle (native library "ntil" with FFmpeg) and for the
 * cameras at the far end. The native libraries are not loaded; the native methods the app calls
 * are played here, and each camera (by UID) keeps its own state. Events come back on the
 * C2CHandle instance from this stand-in's own thread, as the SDK's threads would send them.
 */
@Implements(C2CHandle.class)
public class ShadowC2CHandle {
	/** A camera reachable through the platform. */
	public static class Device {
		public final String uid;
		public String id = "admin", pw;
		public boolean online = true;
		/** The setup_info fields, in the order they are sent. */
		public final Map<String, String> setup = new LinkedHashMap<>();
		/** Every command the camera was sent, as "tag:command". */
		public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

		Device(String uid, String pw) {
			this.uid = uid;
			this.pw = pw;
			setup.put("video1", "1,512,15");
			setup.put("video2", "2,1024,15");
			setup.put("video3", "3,2048,15");
			setup.put("video", "60,0,0 0 704 480");
			setup.put("audio", "1,0,5");
			setup.put("sdcard_info", "1,31000000,15000000");
			setup.put("recording_resolution", "2");
			setup.put("mac", "00:1E:81:00:00:01");
			setup.put("push", "0");
			setup.put("privacy", "0");
			setup.put("ptz", "1");
			setup.put("cloud", "0");
			setup.put("magic", "HE100");
			setup.put("ver", "1.0.0");
		}
	}

	static final Map<String, Device> devices = new ConcurrentHashMap<>();
	static final Map<Integer, Device> lines = new ConcurrentHashMap<>();
	static int nextLine = 0;
	static ScheduledExecutorService worker;

	@RealObject C2CHandle real;

	public static Device addDevice(String uid, String pw) {
		Device d = new Device(uid, pw);
		devices.put(uid, d);
		return d;
	}

	public static Device device(String uid) {
		return devices.get(uid);
	}

	@Resetter
	public static synchronized void reset() {
		if (worker != null)
			worker.shutdownNow();
		worker = null;
		devices.clear();
		lines.clear();
	}

	static synchronized void later(long ms, Runnable r) {
		if (worker == null)
			worker = Executors.newSingleThreadScheduledExecutor();
		worker.schedule(r, ms, TimeUnit.MILLISECONDS);
	}

	@Implementation
	protected static void __staticInitializer__() {
		// no native libraries to load
	}

	@Implementation
	protected int CPlatformInitial(String strUser, String strPass, String strInit) {
		return 0;
	}

	@Implementation
	protected int CPlatformRelease() {
		return 0;
	}

	@Implementation
	protected int CPlatformStartRegisterProcess(String strUserName, String strPwd, String strParam) {
		return 0;
	}

	@Implementation
	protected int IsInitialized() {
		return 1;
	}

	@Implementation
	protected int CPlatformCallOut(String uid, String callee, String accessCode) {
		final int line;
		synchronized (ShadowC2CHandle.class) {
			line = nextLine++;
		}
		final Device d = uid == null ? null : devices.get(uid);
		if (d != null && d.online) {
			lines.put(line, d);
			later(100, () -> real.C2CMessage(line, 8, 1));
		} else {
			later(300, () -> real.C2CMessage(line, 12, 0));
		}
		return line;
	}

	@Implementation
	protected int CPlatformCallStop(int line) {
		return lines.remove(line) != null ? 0 : -1;
	}

	@Implementation
	protected int CPlatformSendCommand(final int line, final String tag, final String cmd, int type) {
		final Device d = lines.get(line);
		if (d == null)
			return -1;
		d.received.add(tag + ":" + cmd);
		later(50, () -> answer(d, line, tag, cmd));
		return 0;
	}

	void answer(Device d, int line, String tag, String cmd) {
		if (cmd.equals("setup_info")) {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> e : d.setup.entrySet())
				sb.append(sb.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
			real.C2CCmdMessage(line, tag, "setup_info=\"" + sb + "\"");
		} else if (cmd.startsWith("auth=")) {
			String[] p = cmd.substring("auth=".length()).split(",");
			boolean ok = p.length > 1 && p[0].equals(d.id) && p[1].equals(d.pw);
			real.C2CCmdMessage(line, tag, "auth=" + (ok ? 0 : 1));
			if (!ok)
				real.C2CMessage(line, 4, 1);
		}
	}
}
