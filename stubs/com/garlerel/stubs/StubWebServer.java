package com.garlerel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the devices' own web servers on 127.0.0.1: an NVR (goform JSON, or the digest
 * pages of an older NVR, with RTSP channels played by ShadowC2CHandle), a camera's /ptz.cgi and
 * its AP-mode set-up pages, and the firmware update site. Every request is kept in requests.
 */
public class StubWebServer {
	public final String user, pw;
	public final int rtspPort = 5554, channels;
	public final HttpServer server;
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	public final List<String> logins = new CopyOnWriteArrayList<String>();
	/** Answers by path for the camera and update-site pages, e.g. "/setup.cgi?P2pUid" -> "key=..". */
	public final Map<String, String> pages = new ConcurrentHashMap<>();

	public StubWebServer(String user, String pw, int channels) throws IOException {
		this.user = user;
		this.pw = pw;
		this.channels = channels;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		ShadowC2CHandle.nvrs.put(port(), this);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		closers.forEach(Runnable::run);
	}

	void handle(HttpExchange ex) throws IOException {
		String uri = ex.getRequestURI().toString(), path = ex.getRequestURI().getPath();
		String key = path + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery());
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		requests.add(ex.getRequestMethod() + " " + uri + (body.isEmpty() ? "" : " " + body));
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String reply;
		try {
			if (path.startsWith("/setup/")) {
				if (!digestOk(auth, ex.getRequestMethod())) {
					ex.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"nvr\", nonce=\"" + NONCE + "\", qop=\"auth\"");
					send(ex, 401, "");
					return;
				}
				reply = setupPage(path);
			} else if (pages.containsKey(key)) {
				if (!path.endsWith(".html") && !path.endsWith(".xml") && !basicOk(auth)) {
					send(ex, 401, "");
					return;
				}
				reply = pages.get(key);
			} else if (!basicOk(auth)) {
				send(ex, 401, "");
				return;
			} else if (path.equals("/goform/frmDevicePara")) {
				reply = new JSONObject().put("byChanNum", channels).toString();
			} else if (path.equals("/goform/frmNetSetting_multi")) {
				reply = new JSONObject().put("struRtspPort", rtspPort).toString();
			} else if (path.equals("/goform/frmFlashVideoQuery")) {
				JSONArray d = new JSONObject(body).getJSONArray("date");
				boolean[] m = ShadowC2CHandle.recorded(LocalDate.of(d.getInt(0), d.getInt(1), d.getInt(2)));
				// The NVR holds two recordings of 13:30, one from before a clock change.
				String minutes = ShadowC2CHandle.mask(m, 0, 1440);
				if (m[13 * 60 + 30])
					minutes = minutes.substring(0, 13 * 60 + 30) + "2" + minutes.substring(13 * 60 + 31);
				reply = new JSONObject().put("minutes", minutes).toString();
			} else if (path.equals("/goform/frmPTZ") || path.equals("/ptz.cgi") || path.startsWith("/config.cgi")) {
				reply = "{\"result\":0}";
			} else {
				send(ex, 404, "");
				return;
			}
		} catch (Exception e) {
			send(ex, 500, e.toString());
			return;
		}
		send(ex, 200, reply);
	}

	String setupPage(String path) throws Exception {
		if (path.equals("/setup/camera/list")) {
			JSONArray list = new JSONArray();
			for (int i = 1; i <= channels; i++)
				list.put(new JSONObject().put("ch", i).put("name", "Channel " + i));
			return new JSONObject().put("rtspPort", rtspPort).put("cameras", list).toString();
		} else if (path.equals("/setup/network/port")) {
			return new JSONObject().put("http", port()).put("rtsp", rtspPort).toString();
		}
		return "ip=127.0.0.1&mask=255.0.0.0&gateway=127.0.0.1";
	}

	/**
	 * Makes this server a camera that answers UPnP searches: a UDP socket on 127.0.0.1 replies to
	 * M-SEARCH with the location of /desc.xml, which gives the camera's name, MAC and UID. Returns
	 * the socket's port.
	 */
	public int answerUPnP(String name, String mac, String uid) throws IOException {
		pages.put("/desc.xml", "<?xml version=\"1.0\"?><root><device><friendlyName>" + name + "</friendlyName><serialNumber>"
				+ mac + "</serialNumber><UDN>uuid:" + uid + "</UDN></device></root>");
		final DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			byte[] buf = new byte[2048];
			while (!udp.isClosed()) {
				try {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					udp.receive(p);
					if (!new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).startsWith("M-SEARCH"))
						continue;
					byte[] reply = ("HTTP/1.1 200 OK\r\nST: upnp:rootdevice\r\nUSN: uuid:" + uid + "::upnp:rootdevice\r\nLOCATION: http://127.0.0.1:"
							+ port() + "/desc.xml\r\n\r\n").getBytes(StandardCharsets.UTF_8);
					udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
				} catch (IOException e) {
					return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
		closers.add(udp::close);
		return udp.getLocalPort();
	}

	final List<Runnable> closers = new ArrayList<>();

	boolean basicOk(String auth) {
		return ("Basic " + Base64.getEncoder().encodeToString((user + ":" + pw).getBytes())).equals(auth);
	}

	static final String NONCE = "5f2c0a1b";

	boolean digestOk(String auth, String method) throws Exception {
		if (auth == null || !auth.startsWith("Digest "))
			return false;
		Map<String, String> f = new ConcurrentHashMap<>();
		for (String part : auth.substring(7).split(",\\s*")) {
			String[] kv = part.split("=", 2);
			f.put(kv[0].trim(), kv[1].replace("\"", ""));
		}
		String ha1 = md5(user + ":nvr:" + pw), ha2 = md5(method + ":" + f.get("uri"));
		String expected = md5(ha1 + ":" + NONCE + ":" + f.get("nc") + ":" + f.get("cnonce") + ":auth:" + ha2);
		return user.equals(f.get("username")) && expected.equals(f.get("response"));
	}

	static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
			sb.append(String.format("%02x", b));
		return sb.toString();
	}

	static void send(HttpExchange ex, int code, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		if (b.length > 0)
			ex.getResponseBody().write(b);
		ex.close();
	}
}
