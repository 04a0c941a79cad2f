/*
 * Robolectric tests for the camera add screen. Each validation on Done is checked in turn by the
 * toast it shows, and then a valid entry is checked through the NewCamera result extra. Other
 * tests feed in a QR scan result and an incoming SMS broadcast and check the fields they fill. The
 * helpers open the screen with a device type, set fields and click Done.
 */
package com.garlerel.homeye;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.google.zxing.integration.android.IntentIntegrator;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class CameraAddActivityTest extends AppTestBase {

	/**
	 * Built through setup(), so the screen is created, started and resumed before any field is
	 * set.
	 */
	static CameraAddActivity open(int deviceType) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CameraAddActivity.class);
		i.putExtra("DeviceType", deviceType);
		i.putExtra("CamType", 0);
		return Robolectric.buildActivity(CameraAddActivity.class, i).setup().get();
	}

	static void set(CameraAddActivity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Clicks Done and returns the toast shown, or null when the camera went back to the list. */
	static String done(CameraAddActivity a) {
		// With the toasts cleared first, the method returns null when this click shows no toast,
		// instead of an earlier click's text.
		ShadowToast.reset();
		a.findViewById(R.id.btnDone).performClick();
		// A result intent means the screen accepted the entry, so success returns null before any
		// toast is read.
		if (shadowOf(a).getResultIntent() != null)
			return null;
		return ShadowToast.getTextOfLatestToast();
	}

	static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void p2pChecksShowTheirToastsAndAddNothing() throws Exception {
		// A listed P2P camera named Front with UID gives the duplicate-UID and duplicate-name
		// checks something to match.
		Camera listed = new Camera();
		listed.no = 1;
		listed.name = "Front";
		listed.uid = UID;
		Camera nvr = new Camera();
		nvr.no = 2;
		nvr.name = "NVR";
		nvr.deviceType = 1;
		CameraManager.getInstance(RuntimeEnvironment.getApplication()).getCameras().add(listed);
		CameraManager.getInstance(RuntimeEnvironment.getApplication()).getCameras().add(nvr);

		CameraAddActivity a = open(0);
		// Right after opening with type 0, the IP row is hidden.
		assertEquals(android.view.View.GONE, a.findViewById(R.id.trCameraIP).getVisibility());
		set(a, R.id.edName, "");
		assertEquals(text(R.string.SETUP_CAM_NAME_EMPTY), done(a));
		set(a, R.id.edName, "Yard");
		assertEquals(text(R.string.SETUP_CAM_UID_EMPTY), done(a));
		set(a, R.id.edUID, CHttpUtil.Base64Encoder("XYZ@p2p.relay.example"));
		// Base64 of a UID with a different id part is refused with the same toast as text that is
		// not Base64 at all.
		assertEquals(text(R.string.SETUP_CAM_INVALID_UID), done(a));
		set(a, R.id.edUID, "not base64 !!");
		assertEquals(text(R.string.SETUP_CAM_INVALID_UID), done(a));
		set(a, R.id.edUID, CHttpUtil.Base64Encoder(UID));
		// The checks run in a fixed order: empty name, empty UID, invalid UID, UID already listed,
		// name already listed, empty password. Each step fixes only the field the previous toast
		// named.
		assertEquals(text(R.string.SETUP_CAM_ALREADY_UID), done(a));
		set(a, R.id.edName, "Front");
		set(a, R.id.edUID, CHttpUtil.Base64Encoder("001E81000005@p2p.relay.example"));
		assertEquals(text(R.string.SETUP_CAM_ALREADY_NAME), done(a));
		set(a, R.id.edName, "Yard");
		set(a, R.id.edPw, "");
		assertEquals(text(R.string.SETUP_CAM_PW_EMPTY), done(a));
		set(a, R.id.edPw, "pw");
		assertNull(done(a));
		// The result holds the decoded UID, not the Base64 text that was typed, and the id
		// defaults to admin.
		Camera c = shadowOf(a).getResultIntent().getParcelableExtra("NewCamera");
		assertEquals("001E81000005@p2p.relay.example", c.uid);
		assertEquals("admin", c.id);
	}

	@Test
	public void ipCameraChecksShowTheirToastsAndAddNothing() {
		CameraAddActivity a = open(0);
		// Domain mode brings in the port and address checks, in the order web port, RTSP port,
		// then address.
		a.findViewById(R.id.radioBtnDomain).performClick();
		assertEquals(text(R.string.SETUP_CAM_WEBPORT_ERR), done(a));
		set(a, R.id.edWebPort, "80");
		assertEquals(text(R.string.SETUP_CAM_RTSPPORT_ERR), done(a));
		set(a, R.id.edRtspPort, "554");
		assertEquals(text(R.string.SETUP_CAM_IP_EMPTY), done(a));
		set(a, R.id.edDomain, "cam.local");
		assertNull(done(a));
		Camera c = shadowOf(a).getResultIntent().getParcelableExtra("NewCamera");
		// Domain entry gives connectType 1 and a default id of root, unlike the admin of the P2P
		// path.
		assertEquals(1, c.connectType);
		assertEquals("root", c.id);
		assertEquals(554, c.rtspPort);
	}

	@Test
	public void qrCodeScanFillsTheUid() throws Exception {
		CameraAddActivity a = open(0);
		a.findViewById(R.id.btnQRCode).performClick();
		// The scanner is started for a result, then built and closed; its request intent is kept
		// so results can be fed back as if it had answered.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		close(next(a, CustomScannerActivity.class));
		Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;

		// A bare scanned id gets the same "@" suffix as the other UIDs and is shown
		// Base64-encoded.
		Intent result = new Intent().putExtra("SCAN_RESULT", "001E81000007");
		shadowOf(a).receiveResult(scan, android.app.Activity.RESULT_OK, result);
		assertEquals(CHttpUtil.Base64Encoder("001E81000007@p2p.relay.example"),
				((EditText) a.findViewById(R.id.edUID)).getText().toString());

		// A six-digit scan is refused with the invalid-UID toast.
		shadowOf(a).receiveResult(scan, android.app.Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "123456"));
		assertEquals(text(R.string.SETUP_CAM_INVALID_UID), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void smsFromTheCameraFillsTheFields() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS,
				Manifest.permission.BROADCAST_SMS);
		CameraAddActivity a = open(0);
		String b64 = CHttpUtil.Base64Encoder("001E81000008@p2p.relay.example");
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		// The text is split over two PDUs, so the screen has to join them before its numbered
		// lines become the name, UID and password.
		sms.putExtra("pdus", new Object[] { pdu("[Homeye]\n1.Porch\n"), pdu("2." + b64 + "\n3.admin\n4.s3cret") });
		app.sendBroadcast(sms);
		// Idling the main looper delivers the broadcast to the screen's receiver.
		shadowOf(android.os.Looper.getMainLooper()).idle();

		assertEquals("Porch", ((EditText) a.findViewById(R.id.edName)).getText().toString());
		assertEquals(b64, ((EditText) a.findViewById(R.id.edUID)).getText().toString());
		assertEquals("s3cret", ((EditText) a.findViewById(R.id.edPw)).getText().toString());
		// No log line may contain the password or the other fixed digit string.
		assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("s3cret") || l.msg.contains("12345678901")));
	}

	/** A GSM SMS-DELIVER PDU with a UCS-2 body, as a phone's radio hands it over. */
	static byte[] pdu(String body) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A fixed header comes before the body; only the length byte and the body change between
		// calls.
		out.write(new byte[] { 0x00, 0x04, 0x0B, (byte) 0x91, 0x21, 0x43, 0x65, (byte) 0x87, 0x09, (byte) 0xF1,
				0x00, 0x08, 0x62, 0x21, 0x21, 0x21, 0x00, 0x00, 0x00 });
		byte[] ud = body.getBytes("UTF-16BE");
		// write(int) keeps only the low 8 bits, and the UTF-16BE body takes two bytes per
		// character, so bodies must stay under 128 characters.
		out.write(ud.length);
		out.write(ud);
		return out.toByteArray();
	}
}
