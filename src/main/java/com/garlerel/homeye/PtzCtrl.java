/*
 * Turns joystick-style pan and tilt deflections into camera pan/tilt commands in three formats:
 * "name=speed" strings, "cmd=movecont" query strings and JSON objects carrying a numeric code, a
 * start flag and a speed. It also builds preset save and goto commands, and a JSON command for
 * codes 0x0b to 0x10. The three pan/tilt builders share the static lastPan/lastTilt pair. A call
 * whose input matches the stored pair returns null, so calls in one format affect the repeat check
 * of the others. Negative tilt means up in every builder, and bRotate swaps each direction for its
 * opposite.
 */
package com.garlerel.homeye;

import org.json.JSONObject;

public class PtzCtrl {
	public String  ptzCmd;
	/**
	 * Last pan/tilt accepted by any pan/tilt builder. The starting -1 becomes 0 under the string
	 * builders' dead zone, so their first call is never treated as a repeat.
	 */
	static int lastPan = -1, lastTilt = -1;
	/**
	 * Upper bound for every speed value; the ICT builder multiplies it by 8, giving at most 56.
	 */
	static int MaxSpeed = 7;
	/**
	 * Code and speed of the last JSON move, kept so a later JSON stop can name the move it ends.
	 */
	static int lastptSpeed = -1, lastptCmd = -1;
	/**
	 * Speed is the magnitude minus one, capped at MaxSpeed; diagonals use the average of both
	 * magnitudes. For example, pan=-5, tilt=0 gives "panLeft=4", and pan=4, tilt=-6 gives
	 * (4+6)/2-1=4, so "pantiltUR=4", or "pantiltDL=4" with bRotate.
	 */
	public static String getPanTiltCommand(boolean bRotate, int pan, int tilt) {
		String ptzCmd = "ptStop";
		if (pan == 0 && tilt == 0) ptzCmd = "ptStop";
		// Magnitudes below 2 count as no movement, so jitter near the centre becomes 0 and every
		// speed sent after subtracting one is at least 1.
		if (Math.abs(pan) < 2) pan = 0;
		if (Math.abs(tilt) < 2) tilt = 0;
		// The comparison uses the values after the dead zone, so raw 1 and 0 match; null means
		// there is nothing to send, and callers must handle it.
		if (lastPan == pan && lastTilt == tilt) ptzCmd = null;
		else {
			lastPan = pan;
			lastTilt = tilt;
			if (pan < 0 && tilt == 0) {				//Left
				if(!bRotate)ptzCmd = "panLeft=";
				else ptzCmd = "panRight=";
				ptzCmd += Math.min(MaxSpeed, Math.abs(pan) - 1);
			}
			else if (pan < 0 && tilt < 0) {	//UpLeft
				if(!bRotate)ptzCmd = "pantiltUL=";
				else ptzCmd = "pantiltDR=";
				ptzCmd += Math.min(MaxSpeed, (Math.abs(pan)+Math.abs(tilt))/2 - 1);
			}
			else if (pan < 0 && tilt > 0) {	//DownLeft
				if(!bRotate)ptzCmd = "pantiltDL=";
				else ptzCmd = "pantiltUR=";
				ptzCmd += Math.min(MaxSpeed, (Math.abs(pan)+Math.abs(tilt))/2 - 1);
			}
			else if (pan > 0 && tilt == 0) {    //Right
				if(!bRotate)ptzCmd = "panRight=";
				else ptzCmd = "panLeft=";
				ptzCmd += Math.min(MaxSpeed, Math.abs(pan) - 1);
			}
			else if (pan > 0 && tilt < 0) {    //UpRight
				if(!bRotate)ptzCmd = "pantiltUR=";
				else ptzCmd = "pantiltDL=";
				ptzCmd += Math.min(MaxSpeed, (Math.abs(pan)+Math.abs(tilt))/2 - 1);
			}
			else if (pan > 0 && tilt > 0) {    //DownRight
				if(!bRotate)ptzCmd = "pantiltDR=";
				else ptzCmd = "pantiltUL=";
				ptzCmd += Math.min(MaxSpeed, (Math.abs(pan)+Math.abs(tilt))/2 - 1);
			}
			else if (pan == 0 && tilt < 0) {    //up
				if(!bRotate)ptzCmd = "tiltUp=";
				else ptzCmd = "tiltDown=";
				ptzCmd += Math.min(MaxSpeed, Math.abs(tilt) - 1);
			}
			else if (pan == 0 && tilt > 0) {  //down
				if(!bRotate)ptzCmd = "tiltDown=";
				else ptzCmd = "tiltUp=";
				ptzCmd += Math.min(MaxSpeed, Math.abs(tilt) -1);
			}
			else if (pan == 0 && tilt == 0) {
				ptzCmd = "ptStop";
			}
		}
		return ptzCmd;
	}
	/**
	 * A zero input returns the stop string at once and clears lastPan/lastTilt, so the next
	 * nonzero move is sent even when it repeats the one before the stop.
	 */
	public static String getPanTiltCommandICT(boolean bRotate, int pan, int tilt) {
		String ptzCmd = "cmd=movecont&spd=0,0";
		if (pan == 0 && tilt == 0) { lastPan = lastTilt = 0; return ptzCmd; }
		// After the dead zone, an input such as pan=1, tilt=0 yields "spd=0,0", the same text as
		// the stop string.
		if (Math.abs(pan) < 2) pan = 0;
		if (Math.abs(tilt) < 2) tilt = 0;
		if (lastPan == pan && lastTilt == tilt) ptzCmd = null;
		else {
			lastPan = pan;
			lastTilt = tilt;
			int dirx =  1; if (pan < 0) dirx = -1;
			// No minus one here: pan=3 gives 24 and pan=-10 gives 7*-1*8=-56.
			pan = Math.min(MaxSpeed, Math.abs(pan)) * dirx * 8;
			// The tilt sign is inverted, so tilt=4 (down) gives -32; bRotate then negates both
			// axes.
			int diry = 1; if (tilt > 0) diry = -1;
			tilt = Math.min(MaxSpeed, Math.abs(tilt)) * diry * 8;
			if (bRotate) {
				pan *= -1; 
				tilt *= -1;
			}
			ptzCmd = String.format("cmd=movecont&spd=%d,%d", pan, tilt);							
		}
		return ptzCmd;
	}
	/**
	 * The repeat check runs before the dead zone, against values stored after it, so a raw 1
	 * following a stored 0 is not a repeat. Speed is not reduced by one: pan=-5 gives code 23 with
	 * speed 5.
	 */
	public static JSONObject getPanTiltCommandRNA(int ch, boolean bRotate, int pan, int tilt) {
		JSONObject obj = null;
		/*PAN_LEFT						23
		PAN_RIGHT						24
		TILT_UP							21
		TILT_DOWN						22
		PAN_TITL_LEFT_UP				25
		PAN_TITL_LEFT_DOWN				27
		PAN_TITL_RIGHT_UP				26
		PAN_TITL_RIGHT_DOWN				28
		*/
		int ptCmd = 0, ptSpeed = 0, tmp = MaxSpeed, start = 0;
		if ((lastPan == pan && lastTilt == tilt)) return obj;
		if (Math.abs(pan) < 2) pan = 0;
		if (Math.abs(tilt) < 2) tilt = 0;
		lastPan = pan;
		lastTilt = tilt;
		if (pan < 0 && tilt == 0) {				//Left
			if(!bRotate)ptCmd = 23;
			else ptCmd = 24;
			ptSpeed = Math.min(tmp, Math.abs(pan));
		}
		else if (pan < 0 && tilt < 0) {	//UpLeft
			if(!bRotate)ptCmd = 25;
			else ptCmd = 28;
			ptSpeed = Math.min(tmp, (Math.abs(pan)+Math.abs(tilt))/2);
		}
		else if (pan < 0 && tilt > 0) {	//DownLeft
			if(!bRotate)ptCmd = 27;
			else ptCmd = 26;
			ptSpeed = Math.min(tmp, (Math.abs(pan)+Math.abs(tilt))/2);
		}
		else if (pan > 0 && tilt == 0) {    //Right
			if(!bRotate)ptCmd = 24;
			else ptCmd = 23;
			ptSpeed = Math.min(tmp, Math.abs(pan));
		}
		else if (pan > 0 && tilt < 0) {    //UpRight
			if(!bRotate)ptCmd = 26;
			else ptCmd = 27;
			ptSpeed = Math.min(tmp, (Math.abs(pan)+Math.abs(tilt))/2);
		}
		else if (pan > 0 && tilt > 0) {    //DownRight
			if(!bRotate)ptCmd = 28;
			else ptCmd = 25;
			ptSpeed = Math.min(tmp, (Math.abs(pan)+Math.abs(tilt))/2);
		}
		else if (pan == 0 && tilt < 0) {    //up
			if(!bRotate)ptCmd = 21;
			else ptCmd = 22;
			ptSpeed = Math.min(tmp, Math.abs(tilt));
		}
		else if (pan == 0 && tilt > 0) {  //down
			if(!bRotate)ptCmd = 22;
			else ptCmd = 21;
			ptSpeed = Math.min(tmp, Math.abs(tilt));
		}
		else if (pan == 0 && tilt == 0) {
			// stop the last movement
			start = 1;
			ptCmd = lastptCmd;
			ptSpeed = lastptSpeed;
		}
		lastptCmd = ptCmd;
		lastptSpeed = ptSpeed;
		// If put throws, the exception is printed and the object built so far is returned.
		try {
			obj = new JSONObject();
			obj.put("type", 3);
			obj.put("ch", ch);
			JSONObject objOper = new JSONObject();
			objOper.put("code", ptCmd);
			objOper.put("start", start);
			objOper.put("speed", ptSpeed);
			obj.put("oper", objOper);
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return obj;
	}
	public static JSONObject getZFI_CommandRNA(int ch, int type, boolean on) {
		JSONObject obj = null;
		int ptCmd = 0, ptSpeed = 0, tmp = MaxSpeed, start = 0;

		// Codes 0x0b and 0x0c get speed MaxSpeed (7), and 0x0d to 0x10 get 7/2=3. Other types send
		// code 0 with speed 0.
		if (type >= 0x0b && type <= 0x10) {
			ptSpeed = tmp;
			// half speed from code 0x0d on
			if (type >= 0x0d ) ptSpeed = tmp/2;
			ptCmd = type;
		}
		// on=false sends a stop with speed 1 for the same code.
		if (!on) {start = 1; ptSpeed = 1; }
		// Stores the raw type even when it is outside the accepted range.
		lastptCmd = type;
		lastptSpeed = ptSpeed;
		try {
			obj = new JSONObject();
			obj.put("type", 3);
			obj.put("ch", ch);
			JSONObject objOper = new JSONObject();
			objOper.put("code", ptCmd);
			objOper.put("start", start);
			objOper.put("speed", ptSpeed);
			obj.put("oper", objOper);
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return obj;
	}
	/**
	 * The preset JSON uses type 4, with code 8 to save and 39 to go to the preset given by idx;
	 * idx is not range-checked.
	 */
	public static JSONObject getPresetCommandRNA(int ch, int idx, boolean bSet) {
		//SetPreset                         8
		//GotoPreset                        39
		int presetSet;
		if (bSet) presetSet= 8;
		else presetSet = 39;
		JSONObject obj = null;
		try {
			obj = new JSONObject();
			obj.put("type", 4);
			obj.put("ch", ch);
			JSONObject objOper = new JSONObject();
			objOper.put("code", presetSet);
			objOper.put("idx", idx);
			obj.put("oper", objOper);
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return obj;
	}
	/**
	 * Preset number No is appended as given with no range check; the ICT form uses cmd=presetsave
	 * or presetgoto with id=No.
	 */
	public static String getPresetCommand(int No, boolean bSet) {
		String ptzCmd;
		if(bSet)ptzCmd = "setPreset="+No;
		else ptzCmd = "gotoPreset="+No;
		return ptzCmd;		
	}
	public static String getPresetCommandICT(int No, boolean bSet) {
		/*
		cmd=presetsave presetgoto
		&id=4
		*/	
		String ptzCmd;
		if(bSet)ptzCmd = "cmd=presetsave&id="+No;
		else ptzCmd = "cmd=presetgoto&id=" + No;
		return ptzCmd;		
	}
	
}
