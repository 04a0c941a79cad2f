/*
 * Sends HTTP requests with HttpURLConnection and turns camera and NVR replies into strings or
 * Camera fields. Every request goes through request, which folds timeouts, HTTP errors and
 * exceptions into text. HttpGetRequestDigest2 adds a second try with a Digest header that digest
 * builds from the 401 challenge, and the JSON helpers parse the returned text with org.json. Every
 * POST goes through postJSON, which sends Basic credentials with a JSON body.
 */
package com.garlerel.homeye;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP helpers for cameras and NVRs. Every request returns the reply body, "401 Unauthorized ..."
 * when a login is refused, or a text starting with "Error" when it fails; never null.
 * NVR replies are JSON: frmDevicePara {"byChanNum":n}, frmNetSetting_multi {"struRtspPort":n},
 * frmFlashVideoQuery {"minutes":"0101..."} (one char a minute), /setup/network/port
 * {"http":n,"rtsp":n}, /setup/camera/list {"rtspPort":n,"cameras":[{"ch":n,"name":".."}]}.
 */
public class CHttpUtil {
	/**
	 * Used for both the connect and the read timeout, in milliseconds.
	 */
	static final int TIMEOUT = 5000;

	public static String HttpGetRequest(String url, String user, String pw) {
		// A null user sends no Authorization header; otherwise user:pw is Base64-encoded using the
		// platform charset.
		return request("GET", url, user == null ? null : "Basic " + Base64.getEncoder().encodeToString((user + ":" + pw).getBytes()), null);
	}

	public static String HttpGetRequestDigest2(String base, String sub, String user, String pw) {
		// The first try carries no credentials. Only a 401 with a user given leads to a second try
		// answering the challenge, whose text follows the UNAUTHORIZED prefix.
		String ret = request("GET", base + sub, null, null);
		if (ret.startsWith(UNAUTHORIZED) && user != null)
			ret = request("GET", base + sub, digest(ret.substring(UNAUTHORIZED.length()), "GET", sub, user, pw), null);
		return ret;
	}

	public static boolean HttpGetRequestDigest3(String base, String sub, String user, String pw, Camera c) {
		try {
			JSONObject o = new JSONObject(HttpGetRequestDigest2(base, sub, user, pw));
			// If "http" parses but "rtsp" is missing, webPort has already been changed when false
			// is returned.
			c.webPort = o.getInt("http");
			c.rtspPort = o.getInt("rtsp");
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	public static void HttpGetCamerasRequestDigest(String base, String sub, String user, String pw, ArrayList<Camera> cameras) {
		try {
			// Every listed camera takes its host, port, RTSP port and credentials from the NVR;
			// getPort gives -1 when base names no port. An exception stops the loop but keeps the
			// cameras added so far.
			URL u = new URL(base);
			JSONObject o = new JSONObject(HttpGetRequestDigest2(base, sub, user, pw));
			JSONArray list = o.getJSONArray("cameras");
			for (int i = 0; i < list.length(); i++) {
				Camera c = new Camera();
				c.no = list.getJSONObject(i).getInt("ch");
				c.name = list.getJSONObject(i).getString("name");
				c.deviceType = 1;
				c.nvrType = 0;
				c.privateIP = u.getHost();
				c.webPort = u.getPort();
				c.rtspPort = o.getInt("rtspPort");
				c.id = user;
				c.pw = pw;
				c.connected = true;
				cameras.add(c);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String HttpPostJSONRequest(String base, String sub, String user, String pw, ArrayList<Camera> cameras) {
		return postJSON(base + sub, user, pw, new JSONObject());
	}

	public static String HttpPostJSONRequestRecordInfo(String base, String sub, String user, String pw, int ch, JSONArray ymd) {
		try {
			return postJSON(base + sub, user, pw, new JSONObject().put("ch", ch).put("date", ymd));
		} catch (JSONException e) {
			return "Error " + e.getMessage();
		}
	}

	public static String HttpPostJSONRequestPtzOperation(String base, String sub, String user, String pw, int ch, JSONObject cmd) {
		try {
			// cmd is copied through its text so that putting "ch" does not change the caller's
			// object.
			return postJSON(base + sub, user, pw, new JSONObject(cmd.toString()).put("ch", ch));
		} catch (JSONException e) {
			return "Error " + e.getMessage();
		}
	}

	public static int json_GetIntegerJSON(String json, String key) throws JSONException {
		return new JSONObject(json).getInt(key);
	}

	/**
	 * Returns 1 when the day has a recorded minute; fills minutes (one byte a minute) unless month:
	 * '1' recorded, '2' recorded twice (0x40 marks the overlap), '0' none.
	 */
	public static int json_GetRecordInfoJSON(String json, boolean month, byte[] minutes) {
		int ret = 0;
		try {
			String s = new JSONObject(json).getString("minutes");
			for (int i = 0; i < s.length(); i++) {
				// Any char other than '0' and '2' counts as one recording; bit 0 marks recorded
				// and 0x40 the overlap. So "0210" returns 1 and fills 0, 0x41, 1, 0.
				byte b = (byte) (s.charAt(i) == '0' ? 0 : s.charAt(i) == '2' ? 0x41 : 1);
				ret |= b & 1;
				if (!month && minutes != null && i < minutes.length)
					minutes[i] = b;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public static String Base64Encoder(String s) throws UnsupportedEncodingException {
		return Base64.getEncoder().encodeToString(s.getBytes("UTF-8"));
	}

	/** A text that is not Base64 decodes to "". */
	public static String Base64Decoder(String s) throws UnsupportedEncodingException {
		try {
			return new String(Base64.getDecoder().decode(s.trim()), "UTF-8");
		} catch (IllegalArgumentException e) {
			return "";
		}
	}

	static String postJSON(String url, String user, String pw, JSONObject body) {
		return request("POST", url, "Basic " + Base64.getEncoder().encodeToString((user + ":" + pw).getBytes()), body.toString());
	}

	static final String UNAUTHORIZED = "401 Unauthorized ";

	/** A 401 reply comes back as "401 Unauthorized " followed by its WWW-Authenticate header. */
	static String request(String method, String url, String auth, String body) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(TIMEOUT);
			con.setReadTimeout(TIMEOUT);
			con.setRequestMethod(method);
			if (auth != null)
				con.setRequestProperty("Authorization", auth);
			if (body != null) {
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/json");
				OutputStream os = con.getOutputStream();
				os.write(body.getBytes("UTF-8"));
				os.close();
			}
			int code = con.getResponseCode();
			// The challenge header follows the prefix so HttpGetRequestDigest2 can build its
			// Digest answer; a missing header becomes the text "null".
			if (code == 401)
				return UNAUTHORIZED + con.getHeaderField("WWW-Authenticate");
			if (code != 200)
				return "Error " + code;
			InputStream in = con.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Reads until read returns -1 at end of stream.
			for (int n; (n = in.read(buf)) > 0; )
				out.write(buf, 0, n);
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			return "Error " + e;
		} finally {
			// Runs on every return and exception path.
			if (con != null)
				con.disconnect();
		}
	}

	static String digest(String challenge, String method, String uri, String user, String pw) {
		String realm = param(challenge, "realm"), nonce = param(challenge, "nonce"), qop = param(challenge, "qop");
		// HA1 hashes user, realm and password, and HA2 hashes the method and URI; the response
		// hashes both together with the server nonce.
		String ha1 = md5(user + ":" + realm + ":" + pw), ha2 = md5(method + ":" + uri);
		String cnonce = Long.toHexString(System.nanoTime()), nc = "00000001";
		// Without qop in the challenge the short form is used. With qop, nc and cnonce are mixed
		// in and sent back, and qop is always answered as auth.
		String resp = qop == null ? md5(ha1 + ":" + nonce + ":" + ha2)
				: md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2);
		return "Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri
				+ "\", response=\"" + resp + "\"" + (qop == null ? "" : ", qop=auth, nc=" + nc + ", cnonce=\"" + cnonce + "\"");
	}

	static String param(String header, String name) {
		// Finds name=" and returns the text up to the next quote, so realm="cam" yields cam; an
		// absent name gives null.
		int i = header.indexOf(name + "=\"");
		if (i < 0)
			return null;
		i += name.length() + 2;
		return header.substring(i, header.indexOf('"', i));
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
