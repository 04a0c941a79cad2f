/*
 * Tests the rules behind the camera list without any screen. Camera is checked for its saved text
 * line, the way it reads short or malformed lines, and its parcel form. CameraManager's message
 * handlers are checked for filling a camera from setup_info, push_status and a login failure.
 * CHttpUtil is checked for its Base64 and JSON helpers and for its GET against a local HttpServer
 * that requires Basic authentication.
 */
package com.garlerel.homeye;

import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules the camera list rests on: the saved line, the parcel, setup_info, and CHttpUtil's helpers. */
public class RulesTest extends AppTestBase {

	@Test
	public void cameraSavedLineAndParcelRoundTrip() {
		Camera c = new Camera();
		c.no = 7;
		c.name = "Hall";
		c.uid = UID;
		c.lineId = 3;
		c.motionArea = "0 0 704 480";
		c.connectType = 1;
		c.privateIP = "10.0.0.9";
		c.webPort = 8080;
		c.deviceType = 1;
		c.nvrType = 1;
		c.camType = 2;
		c.bellVol = 75;
		// The number comes from the second argument and lineId starts at -1. Apart from that the
		// line reads back unchanged; substring(2) skips the one-digit number and its comma.
		Camera back = new Camera(c.toStringSave(), 2);
		assertEquals(2, back.no);
		assertEquals(-1, back.lineId);
		assertEquals(c.toStringSave().substring(2).replace(",3,", ",-1,"), back.toStringSave().substring(2));

		// A five-field line still fills the password and leaves later fields such as webPort at 0.
		Camera shortLine = new Camera("1,Old,uid,admin,pw", 1);
		assertEquals("pw", shortLine.pw);
		assertEquals(0, shortLine.webPort);
		// The non-numeric bitrate field reads as 0 while the resolution before it still reads as
		// 2.
		Camera bad = new Camera("1,Bad,uid,admin,pw,0,2,x,9", 1);
		assertEquals(2, bad.resolution);
		assertEquals(0, bad.bitrate);

		// Unlike the saved line, the parcel keeps lineId 3, so both cameras save the same line.
		Parcel p = Parcel.obtain();
		c.writeToParcel(p, 0);
		p.setDataPosition(0);
		Camera fromParcel = (Camera) Camera.CREATOR.createFromParcel(p);
		assertEquals(c.toStringSave(), fromParcel.toStringSave());
	}

	@Test
	public void setupInfoFillsTheCamera() {
		CameraManager cm = CameraManager.getInstance(RuntimeEnvironment.getApplication());
		Camera c = new Camera();
		c.lineId = 42;
		cm.getCameras().add(c);
		// setup_info is a quoted list of key=value pairs joined by &, and the camera whose lineId
		// is 42 receives it. video2 gives bitrate 1024; video gives power frequency 50, the motion
		// switch and the area; audio gives the switch and level 7. sdcard_info's third number
		// becomes freeStorage. bell_volume 3 is read as 75, while bell_sound 2 is kept as 2.
		cm.C2CCmdMessage(42, "0001", "setup_info=\"video1=1,512,15&video2=2,1024,20&video3=3,2048,25"
				+ "&video=50,1,10 20 300 400&audio=1,1,7&sdcard_info=1,3000,1000&recording_resolution=2"
				+ "&privacy=1&magic=HE1&ptz=0&cloud=1&bell_volume=3&bell_sound=2\"");
		assertEquals(1024, c.bitrate2);
		assertEquals(25, c.framerate3);
		assertEquals(50, c.powerfreq);
		assertTrue(c.useMotionAlarm);
		assertEquals("10 20 300 400", c.motionArea);
		assertTrue(c.useAudioAlarm);
		assertEquals(7, c.audioLevel);
		assertEquals(1000, c.freeStorage);
		assertEquals(2, c.recording_resolution);
		assertTrue(c.privacy);
		assertFalse(c.ptzcfg);
		assertEquals(75, c.bellVol);
		assertEquals(2, c.bellNo);
		assertEquals("HE1", c.magicCode);
		// This phone's push entry holds, whatever other phones' entries follow it.
		cm.C2CCmdMessage(42, "0001", "push_status=enable=true, serialNum=" + cm.getPhoneSerial(RuntimeEnvironment.getApplication())
				+ "\nenable=false, serialNum=OTHERPHONE");
		assertTrue(c.usePushNotify);

		cm.C2CMessage(42, 4, 1);
		assertEquals(-1, c.lineId);
		assertTrue(c.statusMsg.endsWith("Username or password is incorrect."));
		cm.C2CMessage(99, 4, 0);
	}

	@Test
	public void jsonAndBase64Helpers() throws Exception {
		assertEquals(UID, CHttpUtil.Base64Decoder(CHttpUtil.Base64Encoder(UID)));
		// Input that does not decode gives an empty string rather than an exception.
		assertEquals("", CHttpUtil.Base64Decoder("**"));
		assertEquals(4, CHttpUtil.json_GetIntegerJSON("{\"byChanNum\":4}", "byChanNum"));
		try {
			// Text that is not JSON makes the integer lookup throw JSONException.
			CHttpUtil.json_GetIntegerJSON("Error 500", "byChanNum");
			fail();
		} catch (JSONException expected) {
		}
		byte[] minutes = new byte[5];
		// Each '0' or '1' in "minutes" becomes one byte. The call returns 1 for "00110", 0 for an
		// all-zero string even with a null buffer, and 0 for text that is not JSON.
		assertEquals(1, CHttpUtil.json_GetRecordInfoJSON("{\"minutes\":\"00110\"}", false, minutes));
		assertArrayEquals(new byte[] { 0, 0, 1, 1, 0 }, minutes);
		assertEquals(0, CHttpUtil.json_GetRecordInfoJSON("{\"minutes\":\"000\"}", true, null));
		assertEquals(0, CHttpUtil.json_GetRecordInfoJSON("Error 401", false, minutes));
	}

	@Test
	public void httpGetWithLoginAnd401() throws Exception {
		// Port 0 lets the system pick a free port. The handler echoes the query for admin:pw and
		// answers anything else with 401 and no body.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			boolean ok = ("Basic " + java.util.Base64.getEncoder().encodeToString("admin:pw".getBytes()))
					.equals(ex.getRequestHeaders().getFirst("Authorization"));
			byte[] body = ("key=" + ex.getRequestURI().getQuery()).getBytes();
			ex.sendResponseHeaders(ok ? 200 : 401, ok ? body.length : -1);
			if (ok)
				ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			assertEquals("key=P2pUid", CHttpUtil.HttpGetRequest(base + "/setup.cgi?P2pUid", "admin", "pw"));
			// A 401 answer comes back as text containing the code rather than as an exception.
			assertTrue(CHttpUtil.HttpGetRequest(base + "/setup.cgi?P2pUid", "admin", "bad").contains("401"));
		} finally {
			server.stop(0);
		}
		// After the server stops, the failed connection is reported as text starting "Error".
		assertTrue(CHttpUtil.HttpGetRequest(base + "/", null, null).startsWith("Error"));
	}
}
