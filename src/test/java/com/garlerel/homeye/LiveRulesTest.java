/*
 * Plain JUnit tests, without the Robolectric runner, for PtzCtrl's pan/tilt command strings and
 * for G711org's mu-law and A-law encoders.
 */
package com.garlerel.homeye;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The rules the live view rests on: PTZ command choice and the talk encoding. */
public class LiveRulesTest {

	@Test
	public void panTiltCommandChoice() {
		// A -5,1 offset gives null while -6,-4 gives a diagonal, and 0,0 gives ptStop; the flag
		// flips direction, so -10,-10 becomes down-right.
		assertEquals("panLeft=4", PtzCtrl.getPanTiltCommand(false, -5, 0));
		assertNull(PtzCtrl.getPanTiltCommand(false, -5, 1));
		assertEquals("pantiltUL=4", PtzCtrl.getPanTiltCommand(false, -6, -4));
		assertEquals("pantiltDR=7", PtzCtrl.getPanTiltCommand(true, -10, -10));
		assertEquals("tiltDown=2", PtzCtrl.getPanTiltCommand(false, 1, 3));
		assertEquals("ptStop", PtzCtrl.getPanTiltCommand(false, 0, 0));
		// The ICT form scales by 8 and negates y, so 3,4 becomes 24,-32; the flag negates both, so
		// 3,5 becomes -24,40.
		assertEquals("cmd=movecont&spd=24,-32", PtzCtrl.getPanTiltCommandICT(false, 3, 4));
		assertEquals("cmd=movecont&spd=-24,40", PtzCtrl.getPanTiltCommandICT(true, 3, 5));
		assertEquals("cmd=movecont&spd=0,0", PtzCtrl.getPanTiltCommandICT(false, 0, 0));
		assertEquals("cmd=movecont&spd=-24,40", PtzCtrl.getPanTiltCommandICT(true, 3, 5));
	}

	@Test
	public void g711Encoding() {
		// Zero, both extremes and ±100 pin the exact output byte of each encoder.
		assertEquals(0xFF, G711org.linear2ulaw(0));
		assertEquals(0x80, G711org.linear2ulaw(32767));
		assertEquals(0x00, G711org.linear2ulaw(-32768));
		assertEquals(0xF2, G711org.linear2ulaw(100));
		assertEquals(0x72, G711org.linear2ulaw(-100));
		assertEquals(0xD5, G711org.linear2alaw(0));
		assertEquals(0xAA, G711org.linear2alaw(32767));
		assertEquals(0x2A, G711org.linear2alaw(-32768));
		assertEquals(0xD3, G711org.linear2alaw(100));
	}
}
