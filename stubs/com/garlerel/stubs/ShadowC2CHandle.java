package com.garlerel.stubs;

import com.norvevia.app.core.C2CHandle;

import java.time.LocalDate;
import java.time.LocalDateTime;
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
import org.robolectric.shadow.api.Shadow;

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
		/** Talk packets received through CPlatformSendAudio. */
		public volatile int audioPackets;
		volatile int resolution = 1, speed = 1;
		volatile boolean video, audio, playback, paused;
		volatile LocalDateTime playTime;
		/** False for a camera that connects but whose stream never comes. */
		public volatile boolean sendsVideo = true;

		/** Sends a message of the camera's own, e.g. ("0005", "b_privacy=1"), on each of its lines. */
		public void notify(String tag, String msg) {
			for (Map.Entry<Integer, Device> e : lines.entrySet())
				if (e.getValue() == this)
					C2CHandle.getInstance().C2CCmdMessage(e.getKey(), tag, msg);
		}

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
			// As on the device: magic is the default that ptz and cloud then override, and the
			// last field carries the closing quote, which ver keeps.
			setup.put("ver", "1.0.0");
			setup.put("magic", "HE100");
			setup.put("ptz", "1");
			setup.put("cloud", "0");
		}
	}

	static final Map<String, Device> devices = new ConcurrentHashMap<>();
	static final Map<Integer, Device> lines = new ConcurrentHashMap<>();
	static int nextLine = 1;
	static ScheduledExecutorService worker, streamer;
	/** NVRs reachable over RTSP, by web port. */
	static final Map<Integer, StubWebServer> nvrs = new ConcurrentHashMap<>();
	/** RTSP sessions by channel index: the server and the path logged in to. */
	static final Map<Integer, Object[]> rtsp = new ConcurrentHashMap<>();

	@RealObject C2CHandle real;

	public static Device addDevice(String uid, String pw) {
		Device d = new Device(uid, pw);
		devices.put(uid, d);
		return d;
	}

	public static Device device(String uid) {
		return devices.get(uid);
	}

	/** Forgets every camera, line and stream; tests call it before each run. */
	@Resetter
	public static synchronized void reset() {
		if (worker != null) {
			worker.shutdownNow();
			streamer.shutdownNow();
		}
		worker = streamer = null;
		devices.clear();
		lines.clear();
		nvrs.clear();
		rtsp.clear();
	}

	/** Minutes (of 1440) recorded on a day: some days of each month, a morning and an afternoon run. */
	public static boolean[] recorded(LocalDate day) {
		boolean[] m = new boolean[1440];
		if (day.getDayOfMonth() % 3 == 1 && !day.isAfter(LocalDate.now()))
			for (int i = 0; i < 1440; i++)
				m[i] = (i >= 8 * 60 && i < 8 * 60 + 30) || (i >= 13 * 60 && i < 14 * 60);
		return m;
	}

	static String mask(boolean[] m, int from, int to) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < to; i++)
			sb.append(m[i] ? '1' : '0');
		return sb.toString();
	}

	static final Map<String, byte[]> frames = new ConcurrentHashMap<>();

	/** An RGB565 picture of one colour; four colours take turns. */
	static byte[] frame(int w, int h, int seq) {
		return frames.computeIfAbsent(w + "x" + h + ":" + seq % 4, k -> {
			byte[] b = new byte[w * h * 2];
			short c = (short) (seq % 4 * 0x2965 + 0x18E3);
			for (int i = 0; i < b.length; i += 2) {
				b[i] = (byte) c;
				b[i + 1] = (byte) (c >> 8);
			}
			return b;
		});
	}

	static final int[][] SIZES = { { 704, 480 }, { 1280, 720 }, { 1920, 1080 } };
	/** What the cameras hear: 100 ms of a 400 Hz tone, 8 kHz 16-bit little-endian PCM. */
	static final byte[] TONE = new byte[1600];
	static {
		for (int i = 0; i < TONE.length / 2; i++) {
			short v = (short) (8000 * Math.sin(2 * Math.PI * 400 * i / 8000));
			TONE[2 * i] = (byte) v;
			TONE[2 * i + 1] = (byte) (v >> 8);
		}
	}
	static int seq;

	/** One tick of the cameras' and NVR channels' streams, about five times a second. */
	void tick() {
		seq++;
		for (Map.Entry<Integer, Device> e : lines.entrySet()) {
			Device d = e.getValue();
			int line = e.getKey();
			if (!d.sendsVideo) {
			} else if (d.video && !d.playback) {
				int[] sz = SIZES[Math.max(0, Math.min(2, d.resolution - 1))];
				real.cbVideoBitmap(line, frame(sz[0], sz[1], seq), sz[0], sz[1], sz[0] * sz[1] * 2, 0, 0);
			} else if (d.video && !d.paused && d.playTime != null) {
				LocalDateTime t = d.playTime;
				real.cbVideoBitmap(line, frame(704, 480, seq), 704, 480, 704 * 480 * 2,
						t.getMonthValue() << 8 | t.getDayOfMonth(), t.getHour() << 16 | t.getMinute() << 8 | t.getSecond());
				d.playTime = t.plusSeconds(d.speed);
			}
			if (d.audio && !d.paused)
				real.cbAudioData(line, TONE, TONE.length);
		}
		for (Map.Entry<Integer, Object[]> e : rtsp.entrySet()) {
			Object[] s = e.getValue();
			if (!(Boolean) s[2])
				continue;
			String path = (String) s[1];
			int w = path.contains("_sub") ? 352 : 704, h = path.contains("_sub") ? 240 : 480;
			int time = 0, date = 0;
			if (path.startsWith("recording")) {
				LocalDateTime t = (LocalDateTime) s[3];
				date = t.getMonthValue() << 8 | t.getDayOfMonth();
				time = t.getHour() << 16 | t.getMinute() << 8 | t.getSecond();
				s[3] = t.plusSeconds(1);
			}
			real.cbVideoBitmapRTSP(e.getKey(), frame(w, h, seq), w, h, w * h * 2, date, time);
		}
	}

	@Implementation
	protected int CPlatformSendAudio(int line, byte[] data, int len, int payload, int mode, int rate) {
		Device d = lines.get(line);
		if (d == null)
			return -1;
		d.audioPackets++;
		return 0;
	}

	@Implementation
	protected int CoreLiveLogin(int index, String ip, String id, String pw, int webPort, int rtspPort, String path, int type) {
		StubWebServer nvr = nvrs.get(webPort);
		if (nvr == null || !nvr.user.equals(id) || !nvr.pw.equals(pw) || nvr.rtspPort != rtspPort)
			return -1;
		LocalDateTime start = null;
		int i = path.indexOf("start=");
		if (i >= 0)
			start = LocalDateTime.parse(path.substring(i + 6, i + 20), java.time.format.DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
		rtsp.put(index, new Object[] { nvr, path, true, start });
		nvr.logins.add(index + ":" + path);
		later(0, () -> {});
		return 0;
	}

	@Implementation
	protected int CoreLivePlay(int index, int play) {
		Object[] s = rtsp.get(index);
		if (s == null)
			return -1;
		s[2] = play == 1;
		return 0;
	}

	@Implementation
	protected int CoreLiveLogout(int index) {
		return rtsp.remove(index) != null ? 0 : -1;
	}

	static synchronized void later(long ms, Runnable r) {
		if (worker == null) {
			worker = Executors.newSingleThreadScheduledExecutor();
			streamer = Executors.newSingleThreadScheduledExecutor();
			final ShadowC2CHandle self = Shadow.extract(C2CHandle.getInstance());
			streamer.scheduleWithFixedDelay(() -> {
				try {
					self.tick();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}, 200, 200, TimeUnit.MILLISECONDS);
		}
		worker.schedule(r, ms, TimeUnit.MILLISECONDS);
	}

	/**
	 * Robolectric runs this in place of C2CHandle's static initializer, so nothing in that
	 * initializer runs.
	 */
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
		String[] kv = cmd.split("=", 2);
		String v = kv.length > 1 ? kv[1] : "";
		if (tag.equals("0000")) {
			if (kv[0].equals("resolution"))
				d.resolution = Integer.parseInt(v);
			else if (kv[0].equals("videoplay"))
				d.video = v.equals("1");
			else if (kv[0].equals("audioplay"))
				d.audio = v.equals("1");
		} else if (tag.equals("0002")) {
			playback(d, line, kv[0], v);
		} else if (cmd.equals("sdcard_info")) {
			String[] sd = d.setup.get("sdcard_info").split(",");
			real.C2CCmdMessage(line, tag, "sdcard_info=total:" + sd[1] + ", use:" + (Long.parseLong(sd[1]) - Long.parseLong(sd[2]))
					+ ", status:" + sd[0]);
		} else if (cmd.equals("sdcard_format")) {
			String[] sd = d.setup.get("sdcard_info").split(",");
			d.setup.put("sdcard_info", sd[0] + "," + sd[1] + "," + sd[1]);
		} else if (cmd.equals("reboot") || cmd.equals("reset")) {
			lines.remove(line);
			real.C2CMessage(line, 10, 0);
		} else if (kv[0].equals("update_url")) {
			for (int p : new int[] { 0, 40, 80, 100, 103 })
				real.C2CCmdMessage(line, tag, "update_status=" + p);
			d.setup.put("ver", d.setup.get("ver") + ".1");
			lines.remove(line);
			real.C2CMessage(line, 10, 0);
		} else if (cmd.equals("setup_info")) {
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
		} else {
			apply(d, cmd);
		}
	}

	/** A setting command: its values go into the state that setup_info reports. */
	static void apply(Device d, String cmd) {
		Map<String, String> a = new LinkedHashMap<>();
		for (String part : cmd.split("&")) {
			String[] kv = part.split("=", 2);
			a.put(kv[0], kv.length > 1 ? kv[1] : "");
		}
		String[] video = d.setup.get("video").split(","), audio = d.setup.get("audio").split(",");
		if (a.containsKey("change_pw")) {
			d.id = a.get("change_id");
			d.pw = a.get("change_pw");
		}
		if (a.containsKey("video_motion"))
			d.setup.put("video", video[0] + "," + a.get("video_motion") + "," + a.getOrDefault("video_motion_area", video[2]));
		if (a.containsKey("video_powerfreq"))
			d.setup.put("video", a.get("video_powerfreq") + "," + video[1] + "," + video[2]);
		if (a.containsKey("audio_detection"))
			d.setup.put("audio", audio[0] + "," + a.get("audio_detection") + "," + a.get("audio_level"));
		if (a.containsKey("audio_flag"))
			d.setup.put("audio", a.get("audio_flag") + "," + audio[1] + "," + audio[2]);
		if (a.containsKey("video_resolution") && a.containsKey("video_bitrate")) {
			String r = a.get("video_resolution");
			d.setup.put("video" + r, r + "," + a.get("video_bitrate") + "," + a.get("video_framerate"));
		}
		for (String key : new String[] { "recording_resolution", "cloud", "privacy", "bell_alarm", "bell_sound", "bell_volume" })
			if (a.containsKey(key))
				d.setup.put(key, a.get(key));
		if (a.containsKey("push"))
			d.setup.put("push", a.get("onoff") == null ? d.setup.get("push") : a.get("onoff").equals("on") ? "1" : "0");
	}

	/** Playback commands (tag 0002): month and day masks, seek, play, pause and speed. */
	void playback(Device d, int line, String key, String v) {
		String reply = key + "=done";
		if (key.equals("playback")) {
			d.playback = v.equals("1");
			d.video = d.audio = false;
		} else if (key.equals("month")) {
			LocalDate first = LocalDate.parse(v.substring(0, 8) + "01");
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 31; i++) {
				LocalDate day = first.plusDays(i);
				sb.append(day.getMonth() == first.getMonth() && mask(recorded(day), 0, 1440).contains("1") ? '1' : '0');
			}
			reply = "month=" + sb;
		} else if (key.equals("day")) {
			boolean[] m = recorded(LocalDate.parse(v));
			real.C2CCmdMessage(line, "0002", "day=A:" + mask(m, 0, 720));
			reply = "day=P:" + mask(m, 720, 1440);
		} else if (key.equals("read")) {
			d.playTime = LocalDateTime.parse(v.replace(' ', 'T'));
			d.speed = 1;
			d.video = true;
			d.paused = false;
		} else if (key.equals("videoplay")) {
			d.video = true;
			d.paused = false;
		} else if (key.equals("audioplay")) {
			d.audio = true;
		} else if (key.equals("videopause") || key.equals("audiopause")) {
			d.paused = true;
		} else if (key.equals("fastforward") || key.equals("rewind")) {
			d.speed = key.equals("rewind") ? -Math.abs(d.speed) : Math.min(Math.abs(d.speed) * 2, 16);
			reply = key + "=done:speed:" + Math.abs(d.speed) + "x";
		}
		real.C2CCmdMessage(line, "0002", reply);
	}
}
