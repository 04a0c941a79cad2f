/*
 * Keeps app-wide camera state in one shared instance: the cameras reached over C2C links, the
 * channel list of a recorder, the selected camera, the current screen and view modes. HTTP calls
 * to a recorder's web port test the connection, read port settings, query recording days and build
 * one Camera per channel. As the C2CEvent listener it receives link status changes and text
 * commands by line id, finds the camera in mIpCameras and updates its status, settings, auth and
 * push flags. A connect event sends a setup_info request; that reply triggers the auth and
 * push-status requests, whose replies are handled here too.
 */
package com.garlerel.homeye;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.garlerel.cloud.DynamodbMgr;
import com.norvevia.app.core.C2CEvent;
import com.norvevia.app.core.C2CHandle;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class CameraManager implements C2CEvent{
	/**
	 * Created by the first getInstance call and kept for the process, so the Context from that
	 * first call is the one every later caller shares.
	 */
	private static CameraManager handler = null;
	/**
	 * Every findCameraBy method scans only this list, so C2C events reach only cameras held here;
	 * getCameras hands out this same list object.
	 */
	volatile ArrayList<Camera> mIpCameras = new ArrayList<Camera>();
	/**
	 * Channel list of the last queried recorder; null until getNvrCameras first runs, after which
	 * the HTTP helpers fill this same object and callers receive it.
	 */
	volatile ArrayList<Camera> mNvrCameras = null;
	private Camera mSelectCamera = null;
	/**
	 * Read on connect: video and audio play commands are sent only while this is not
	 * ACTIVITY_LIVE.
	 */
	private int mCurActivity = ACTIVITY_MAIN;
	
	private String pushRegId = null;
	
	Context mContext = null;

	private int mCurViewMode = ViewInfo.view_single;
	private int mPrevViewMode = ViewInfo.view_quad;
    public final static int ACTIVITY_MAIN		= 0;
    public final static int ACTIVITY_LIVE 		= 1;
    public final static int ACTIVITY_PLAYBACK	= 2;
    public final static int ACTIVITY_SETUP		= 3;
    
    private DynamodbMgr mDynMgr = null;
	private C2CHandle mC2cHandle;
    
    
	public CameraManager(Context ctx){
		mContext = ctx;

		// The shared C2CHandle is used for every command sent to a camera and to stop calls.
		mC2cHandle = C2CHandle.getInstance();
	}
	
	public static CameraManager getInstance(Context ctx){
		if (handler == null){
			handler = new CameraManager(ctx);
		}
		return handler;
	}
	
	public void setViewMode(int cur, int prev){
		mCurViewMode = cur;
		mPrevViewMode = prev;
	}
	
	public int getCurViewMode(){
		return mCurViewMode;
	}
	
	public int getPrevViewMode(){
		return mPrevViewMode;
	}
	
	public void setPushRegId(String id){
		pushRegId = id;
	}
	
	public String getPushRegId(){
		return pushRegId;
	}
	
	public void setActivity(int act){
		mCurActivity = act;
	}
	
	public void setSelectCamera(Camera w){
		mSelectCamera = w;
	}
	
	public ArrayList<Camera> getCameras(){
		return mIpCameras;
	}
	
	/**
	 * A missing list or bReload=true gives a fresh empty list, and any empty list is refetched
	 * through getNvrCameras2Http; a non-empty cached list is returned as is. On a failed fetch the
	 * result is null while mNvrCameras stays the empty list.
	 */
	public ArrayList<Camera> getNvrCameras(Camera mNvr, boolean bReload){
		if ( mNvrCameras == null || bReload == true){
			mNvrCameras = new ArrayList<Camera>();
		}
		
		if (mNvrCameras != null && mNvrCameras.size() == 0){
			return getNvrCameras2Http(mNvr);
		}else {
			return mNvrCameras;
		}
	}
	
	/**
	 * Resolving privateIP first means an unresolvable host ends in the catch and returns false.
	 * For deviceType 1 with nvrType 0, a digest GET of the ethernet page counts as connected when
	 * the body is over 20 characters; other devices post to frmDevicePara and count as connected
	 * when byChanNum is above 0, e.g. byChanNum 8 gives true.
	 */
	public boolean IsNvrConnected(Camera c){
		try {
			InetAddress.getByName(c.privateIP);
			
			boolean bRet = true;
			String strURL = "http://"+c.privateIP+":"+c.webPort;
			String strSubPage = "/setup/network/ethernet";
			String strRet = null;
			int maxCamera = 0;
			if (c.deviceType == 1 && c.nvrType == 0){
				strRet = CHttpUtil.HttpGetRequestDigest2(strURL, strSubPage, c.id, c.pw);
			} else {
				strSubPage = "/goform/frmDevicePara";
				String retStr = CHttpUtil.HttpPostJSONRequest(strURL, strSubPage, c.id, c.pw, mNvrCameras);
				maxCamera = CHttpUtil.json_GetIntegerJSON(retStr, "byChanNum");
			}
			// On the GET branch maxCamera stays 0, so this log shows 0 there.
			Log.i("Homeye", "HttpGetRequestDigest: "+strURL+strSubPage+", isConnected:"+maxCamera);
			
			if ((strRet != null && strRet.length() > 20) || maxCamera > 0){
				Log.i("Homeye", "isNvrConnected : "+strRet);
				return bRet;
			}
			return false;
			
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Only deviceType 1 with nvrType 1 posts to frmDevicePara, succeeding when the reply lacks
	 * "Error"; every other device uses HttpGetRequestDigest3 on the port page, which is given the
	 * camera object itself.
	 */
	public boolean getNvrPort(Camera c){
		try {
			InetAddress.getByName(c.privateIP);
			
			boolean bRet = false;
			String strURL = "http://"+c.privateIP+":"+c.webPort;
			String strSubPage = "/setup/network/port";
			
			if (c.deviceType == 1 && c.nvrType == 1){
				strSubPage = "/goform/frmDevicePara";
		
				String retStr = CHttpUtil.HttpPostJSONRequest(strURL, strSubPage, c.id, c.pw, mNvrCameras);
				if (retStr.contains("Error") == false)	bRet = true;
			} else {
				bRet = CHttpUtil.HttpGetRequestDigest3(strURL, strSubPage, c.id, c.pw, c);
			}
			Log.i("Homeye", "HttpGetRequestDigest: "+strURL+strSubPage+", bRet="+bRet);
			
			return bRet;
			
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Builds a day bitmask: each day's parse result is shifted left by day-1 and ORed in. Only
	 * nvrType 1 is queried; any other type, or an unresolvable host, returns 0.
	 */
	public int getRecordDataInfo(Camera c, int year, int month, int day, byte[] arr){
		int ret = 0;
		try {
			InetAddress.getByName(c.privateIP);
			
			String strURL = "http://"+c.privateIP+":"+c.webPort;
			String strSubPage = null;
			if ( c.nvrType == 1 ) {
				strSubPage = "/goform/frmFlashVideoQuery";
			}
				
			if(c.nvrType != 0){
				if (c.nvrType == 1) {
					// day 0 queries the whole month: one bit per day
					if (day == 0 ) {
						// Days 1 to 31 are requested whatever the month's length. With results of
						// 1 on days 1 and 3 the mask is 1 | 4 = 5, and the highest shift is 30.
						for(int d = 1; d <= 31; d++){
							JSONArray obj = new JSONArray();
							obj.put( year );
							obj.put( month );
							obj.put( d );
							String retStr = CHttpUtil.HttpPostJSONRequestRecordInfo(strURL, strSubPage, c.id, c.pw, c.no, obj);
							Log.d("Homeye", "nvr json RecordDataInfo :"+d+" : "+ retStr);
							int tmp = CHttpUtil.json_GetRecordInfoJSON(retStr, true, null);
							tmp <<= (d-1);	ret |= tmp;
						}
					} else {
						JSONArray obj = new JSONArray();
						obj.put( year );
						obj.put( month );
						obj.put( day );
						String retStr = CHttpUtil.HttpPostJSONRequestRecordInfo(strURL, strSubPage, c.id, c.pw, c.no, obj);
						Log.d("Homeye", "nvr json RecordDataInfo :"+day+" : "+ retStr);
						// For a single day the parser also gets arr, and the result lands at bit
						// day-1, e.g. day 10 gives 512 when the result is 1.
						int tmp = CHttpUtil.json_GetRecordInfoJSON(retStr, false, arr);
						tmp <<= (day-1);	ret |= tmp;
					}
				}
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Needs mNvrCameras to be non-null, as getNvrCameras ensures. nvrType 0 lets the helper fill
	 * the list from the camera list page; nvrType 1 makes two posts, for the channel count and
	 * then the RTSP port, and builds the channels. Any other nvrType leaves bRet false and returns
	 * null.
	 */
	public ArrayList<Camera> getNvrCameras2Http(Camera c){
		try {
			InetAddress.getByName(c.privateIP);
			
			boolean bRet = false;
			String strURL = "http://"+c.privateIP+":"+c.webPort;
			String strSubPage = "/setup/camera/list";
			if ( c.nvrType == 1 )
				strSubPage = "/goform/frmDevicePara";
			Log.i("Homeye", "nvr HttpGetRequestDigest: "+strURL+strSubPage);
			
			if (c.nvrType == 0){
				CHttpUtil.HttpGetCamerasRequestDigest(strURL, strSubPage, c.id, c.pw, mNvrCameras);
				bRet = mNvrCameras.size() > 0;
			}else if (c.nvrType == 1){
				String retStr = CHttpUtil.HttpPostJSONRequest(strURL, strSubPage, c.id, c.pw, mNvrCameras);
				Log.d("AEVISION", "getNvrCameras2Http retStr :"+retStr);
				// An error reply returns null before c.nvrMaxCamera is touched.
				if (retStr.contains("Error")){
					Log.d("AEVISION", "frmDevicePara response error.");
					return null;
				}
				
				c.nvrMaxCamera = 0;
				c.nvrMaxCamera = CHttpUtil.json_GetIntegerJSON(retStr, "byChanNum");
				
				strSubPage = "/goform/frmNetSetting_multi";
				retStr = CHttpUtil.HttpPostJSONRequest(strURL, strSubPage, c.id, c.pw, mNvrCameras);
				Log.d("AEVISION", "Ret : "+retStr);
					
				int rtspPort = CHttpUtil.json_GetIntegerJSON(retStr, "struRtspPort");
				Log.d("Homeye", "NVR JSON maxCam="+c.nvrMaxCamera+", rtspPort="+rtspPort);
				
				// Cleared so the list holds exactly nvrMaxCamera entries: byChanNum 4 gives Cam1
				// to Cam4, numbered 1 to 4, sharing the recorder's address, web port, credentials
				// and RTSP port. The recorder's own rtspPort is set inside the loop, so only when
				// there is at least one channel.
				mNvrCameras.clear();
				for (int i = 0; i < c.nvrMaxCamera; i++) {
					Camera newC = new Camera();
					newC.no = i+1;
					newC.name	= "Cam"+newC.no;
					newC.deviceType = 1;
					newC.privateIP = c.privateIP;
					newC.webPort = c.webPort;
					c.rtspPort = rtspPort;
					newC.rtspPort = rtspPort;
					newC.id = c.id;
					newC.pw = c.pw;
					newC.connected = true;
					newC.nvrType = c.nvrType;
	
					mNvrCameras.add( newC );
				}
					
				if (c.nvrMaxCamera > 0) bRet = true;
			}
			
			if (bRet){
				Log.i("Homeye", "getNvrCameras2Http: Cam Count : " + mNvrCameras.size());
				// Each channel points back to the recorder it was read from.
				for(int i=0; i<mNvrCameras.size(); i++)
					mNvrCameras.get(i).parent = c;
				
				return mNvrCameras;
			}
			return null;
			
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Linear scan that returns the first match. Cameras whose call was stopped carry lineId -1.
	 */
	public Camera findCameraByLine(int lineid){
		if (mIpCameras == null) return null; 
			
		for(Camera c : mIpCameras){
			if (c.lineId == lineid) return c;
		}
		return null;
	}
	
	/**
	 * uid must not be null because equals is called on it; a camera with a null uid never matches.
	 */
	public Camera findCameraByUID(String uid){
		if (mIpCameras == null) return null; 
			
		for(Camera c : mIpCameras){
			if (uid.equals(c.uid)) return c;
		}
		return null;
	}
	
	public Camera findCameraByNo(int no){
		if (mIpCameras == null) return null; 
			
		for(Camera c : mIpCameras){
			if (c.no == no) return c;
		}
		return null;
	}
	
	/**
	 * Maps sub-codes 1 to 16 to fixed names; any other value gives "unknown".
	 */
	public String C2CSubMessage(int msg){
		String c2cSubEventmsg = "unknown";
		switch (msg) {
		case 1:
			c2cSubEventmsg = "C2C_ERROR_OCCUR";
			break;
		case 2:
			c2cSubEventmsg = "C2C_UNAUTHORIZED";
			break;
		case 3:
			c2cSubEventmsg = "C2C_INVALID_ACCOUNT";
			break;
		case 4:
			c2cSubEventmsg = "C2C_SRV_DISCONNECT";
			break;
		case 5:
			c2cSubEventmsg = "C2C_SRV_NO_RESP";
			break;
		case 6:
			c2cSubEventmsg = "C2C_NEED_AUTH";
			break;
		case 7:
			c2cSubEventmsg = "C2C_PROCESSING";
			break;
		case 8:
			c2cSubEventmsg = "C2C_REMOTE_BUSY";
			break;
		case 9:
			c2cSubEventmsg = "C2C_REMOTE_UNREACHED";
			break;
		case 10:
			c2cSubEventmsg = "C2C_REMOTE_NO_RESP";
			break;
		case 11:
			c2cSubEventmsg = "C2C_LOCAL_BUSY";
			break;
		case 12:
			c2cSubEventmsg = "C2C_MESSAGE_TOO_LARGE";
			break;
		case 13:
			c2cSubEventmsg = "C2C_FORBIDDEN";
			break;
		case 14:
			c2cSubEventmsg = "C2C_TIMEOUT";
			break;
		case 15:
			c2cSubEventmsg = "C2C_RELAY_FAIL";
			break;
		case 16:
			c2cSubEventmsg = "C2C_RELAY_NO_RESP";
			break;
		default:
			break;
		}
		return c2cSubEventmsg;
	}

	/**
	 * Handles link status by code: 4, 10 and 12 mark the camera offline, 8 marks it online and
	 * starts setup, and 11 records no response. A link with no matching camera changes nothing in
	 * those cases.
	 */
	@Override
	public void C2CMessage(int linkID, int status, int var) {
		String strOnOffline = "";
		Camera c = findCameraByLine(linkID);
		
		Log.d("Homeye", "C2cCmd C2CMessage line="+linkID+" id="+status+", var : "+var+", c.name:"+(c != null?c.name:""));
		
		switch (status) {
		case 2:
			C2CSubMessage(var);
			break;
			
		case 4:{
			if (c == null) break;
			// Example: linkID 3 with var 1 ends as status "Offline 3-Username or password is
			// incorrect.", with connected false.
			c.status = "Offline "+linkID;
			c.statusMsg = mContext.getString(R.string.CAM_STATUS_OFFLINE) + " " + linkID;
			
			if (var == 1) {
				strOnOffline += "-" + "Username or password is incorrect.";
				
				if (c.lineId >= 0 && c.connected)
					mC2cHandle.CPlatformCallStop(c.lineId);
				// Clearing the line id means later events for this link no longer find the camera.
				c.lineId = -1;
			} else if (var == 7) {
				strOnOffline += "-" + "REASON_FORBIDDEN";
			}
			
			if (c != null){
				c.status += strOnOffline;
				c.statusMsg += strOnOffline;
				c.connected = false;
			}
			
			break;
		}
		
		case 8:{
			//var -> 1:p2p, 2:relay
			try {
				if(mC2cHandle == null)	break;
					
				if(c != null){
					c.connected = true;
				}
				
				if (c != null && mC2cHandle != null && linkID >= 0 && c.connected){
					if (linkID >= 0 && c.connected){
						// Play commands go out only when the live screen is not showing.
						// setup_info is always requested, and its reply reaches updateCameraInfo
						// through C2CCmdMessage.
						if(mCurActivity != ACTIVITY_LIVE){
							mC2cHandle.sendCommandtoCamera(linkID, C2CHandle.CMD_VIDEOPLAY, 0);
							mC2cHandle.sendCommandtoCamera(linkID, C2CHandle.CMD_AUDIOPLAY, 0);
						}
						// c.lineId equals linkID here because c was found by that line id.
						mC2cHandle.sendCommandStrtoCamera(c.lineId, "0001", "setup_info");
					}
				}
				
				if (var == 1) {
					if (c != null){
						c.status = "Online (P2P) " + linkID;
						c.statusMsg = mContext.getString(R.string.CAM_STATUS_ONLINE) + "_"
							+ mContext.getString(R.string.CAM_STATUS_P2P);
					}
				} else if (var == 2) {
					if (c != null){
						c.status = "Online (Relay) " + linkID;
					}
					c.statusMsg = mContext.getString(R.string.CAM_STATUS_ONLINE) + "_"
						+ mContext.getString(R.string.CAM_STATUS_RELAY);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			break;
		}
		
		case 10:
		{
			if (c != null)
			{
				c.connected = false;
				c.status = "Offline "+linkID;
				c.statusMsg = mContext.getString(R.string.CAM_STATUS_OFFLINE) + " " + linkID;
				
				// Stops the call on the camera's line and clears lineId, like case 4 with var 1.
				mC2cHandle.CPlatformCallStop(c.lineId);
				c.lineId = -1;
			}
			break;
		}
		
		case 11:
		{
			if (c != null){
				c.status = "REMOTE_NO_RESP";
				c.statusMsg = mContext.getString(R.string.CAM_STATUS_REMOTE_NO_RESP);
			}
			break;
		}
		
		case 12:
		{
			if (c != null){
				c.connected = false;
			}
			if (c != null){
				c.status = "Offline " + linkID;
				c.statusMsg = mContext.getString(R.string.CAM_STATUS_OFFLINE);
			}
			break;
		}
		
		default:
			break;
		}
		
	}

	/**
	 * Dispatches on the text before the first '=' in cmdValue; trimmed values under 4 characters
	 * are ignored. setup_info is tested before cmdtype "0005", so it wins when both apply. Every
	 * handler exception is caught and printed here.
	 */
	@Override
	public void C2CCmdMessage(int linkID, String cmdtype, String cmdValue) {
		Log.d("Homeye", "C2cCmd CameraManager line="+linkID+" Tag="+cmdtype+", Msg : "+cmdValue);
		if (cmdtype != null && cmdValue != null){
			if (cmdValue.trim().length() < 4) return;
			
			try {
				String[] strtemps = cmdValue.split("=");
				if (strtemps[0].equals("setup_info")){
					// Strips the 12-character prefix setup_info=" so the parameters start at the
					// first key; a trailing quote stays, and several keys remove quotes
					// themselves.
					String strParam = cmdValue.substring("setup_info=\"".length());
					updateCameraInfo(linkID, strParam);
				}else if (cmdtype.equals("0005")){
					updateCameraStatus(linkID, cmdValue);
				}else if (strtemps[0].equals("push_status")){
					pushStatusProcess(linkID, cmdValue);
				}else if (strtemps[0].equals("auth")){
					String strParam = cmdValue.substring("auth=".length());
					checkAuth(linkID, strParam);
				}else if (strtemps[0].equals("banish_notify")){
					String strParam = cmdValue.substring("banish_notify=".length());
					checkBanish(linkID, strParam);
				}else if (strtemps[0].equals("login_list")){
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The first comma field is the camera's auth result; any nonzero value stops the call. Parse
	 * errors and an unknown link are caught and leave state unchanged.
	 */
	public void checkAuth(int linkID, String strMsg){
		String[] strParams = strMsg.split(",");
		Camera c = findCameraByLine(linkID);
		
		try {
			if (strParams.length >= 1){
				c.authStatus = Integer.parseInt(strParams[0].trim());
				if (c.authStatus != 0 && mC2cHandle != null){
					mC2cHandle.CPlatformCallStop(c.lineId);
				}
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Needs exactly two fields: the camera login id and a phone serial. When both match this
	 * camera and this device, authStatus becomes 2 and the call stops. Only the first field is
	 * trimmed, so the serial must match exactly.
	 */
	public void checkBanish(int linkID, String strMsg){
		String[] strParams = strMsg.split(",");
		Camera c = findCameraByLine(linkID);
		
		if (mContext != null){
			String phoneNum = getPhoneSerial(mContext);
			if ( strParams.length == 2 && c.id.equals(strParams[0].trim()) && phoneNum.equals(strParams[1])){
				c.authStatus = 2;
				if (mC2cHandle != null){
					mC2cHandle.CPlatformCallStop(c.lineId);
				}
			}
		}
	}
	
	/**
	 * Items are split on '&' and each is matched by indexOf in a fixed order, the first match
	 * winning. For example "video1=2,1024,15" sets resolution 2, bitrate 1024 and framerate 15.
	 * Any parse error ends the loop, so later items are skipped and the push request is not sent.
	 */
	public void updateCameraInfo(int linkID, String param){
		String[] strParams = param.split("&");
		Camera c = findCameraByLine(linkID);
		
		try {
			if (c != null) {
				String[] strTemps;
				for(String s : strParams){
					s = s.trim();
					
					if (s != null && s.indexOf("video1") >= 0){
						Log.d("Homeye", "C2cCmd VGA : "+s.substring("video1".length()));
						strTemps = s.substring("video1=".length()).split(",");
						c.resolution = Integer.parseInt(strTemps[0]);
						c.bitrate = Integer.parseInt(strTemps[1]);
						c.framerate = Integer.parseInt(strTemps[2]);
					}else if (s != null && s.indexOf("video2") >= 0){
						Log.d("Homeye", "C2cCmd HD : "+s.substring("video2".length()));
						strTemps = s.substring("video2=".length()).split(",");
						c.resolution2 = Integer.parseInt(strTemps[0]);
						c.bitrate2 = Integer.parseInt(strTemps[1]);
						c.framerate2 = Integer.parseInt(strTemps[2]);
					}else if (s != null  && s.indexOf("video3") >= 0){
						Log.d("Homeye", "C2cCmd FHD : "+s.substring("video3".length()));
						strTemps = s.substring("video3=".length()).split(",");
						c.resolution3 = Integer.parseInt(strTemps[0]);
						c.bitrate3 = Integer.parseInt(strTemps[1]);
						c.framerate3 = Integer.parseInt(strTemps[2]);
					}else if (s.indexOf("video=") >= 0){
						strTemps = s.substring("video=".length()).split(",");
						c.powerfreq = Integer.parseInt(strTemps[0]);
						c.useMotionAlarm = (Integer.parseInt(strTemps[1]) == 1);
						c.motionArea = strTemps[2];
					}else if (s.indexOf("audio=") >= 0){
						strTemps = s.substring("audio=".length()).split(",");
						c.useAudio = (Integer.parseInt(strTemps[0]) == 1);
						c.useAudioAlarm = (Integer.parseInt(strTemps[1]) == 1);
						c.audioLevel = Integer.parseInt(strTemps[2]);
					}else if (s.indexOf("privateIP=") >= 0){
						c.privateIP = s.substring("privateIP=".length());
					}else if (s.indexOf("gateway=") >= 0){
						c.gatewayIP = s.substring("gateway=".length());
					}else if (s.indexOf("ssid=") >= 0){
						c.ssid = s.substring("ssid=".length(), s.length());
						Log.d("Homeye", "C2cCmd : "+c.ssid);
					}else if (s.indexOf("sdcard_info=") >= 0){
						strTemps = s.substring("sdcard_info=".length()).split(",");
						c.useStorage = (Integer.parseInt(strTemps[0]) == 1);
						c.totalStorage = Integer.parseInt(strTemps[1]);
						c.freeStorage = Integer.parseInt(strTemps[2]);
					}else if (s.indexOf("recording_resolution=") >= 0){
						c.recording_resolution = Integer.parseInt(s.substring("recording_resolution=".length(), s.length()));
					}else if (s.indexOf("mac=") >= 0){
						c.mac = s.substring("mac=".length(), s.length());
					}else if (s.indexOf("push=") >= 0){
						c.usePushNotify = (Integer.parseInt(s.substring("push=".length()).split(",")[0])==1);
					}else if (s.indexOf("privacy=") >= 0){
						c.privacy = (Integer.parseInt(s.substring("privacy=".length())) == 1);
					}else if (s.indexOf("ver=") >= 0){
						c.ver = s.substring("ver=".length());
						
						// A version item resets authStatus to 0 and sends credentials; the
						// camera's auth reply is handled by checkAuth.
						c.authStatus = 0;
						sendAuth(c);
					}else if (s.indexOf("magic=") >= 0){
						c.magicCode = s.substring("magic=".length()).replace("\"", "");
						// Magic implies PTZ and cloud support, but later ptz= or cloud= items in
						// the same message still override these flags.
						c.ptzcfg = true;
						c.supportCloud = true;
					}else if (s.indexOf("ptz=") >= 0){
						String strPtz = s.substring("ptz=".length()).replace("\"", "");
						c.ptzcfg = (Integer.parseInt(strPtz) == 1);
					}else if (s.indexOf("cloud=") >= 0){
						String strCloud = s.substring("cloud=".length()).replace("\"", "");
						c.supportCloud = (Integer.parseInt(strCloud) == 1);
					}else if (s.indexOf("bell_list=") >= 0){
						String str = s.substring("bell_list=".length()).replace("\"", "");
						c.bellList = Integer.parseInt(str);
					}else if (s.indexOf("bell_alarm=") >= 0){
						String str = s.substring("bell_alarm=".length()).replace("\"", "");
						c.useBellAlarm = (Integer.parseInt(str) == 1);
					}else if (s.indexOf("bell_sound=") >= 0){
						String str = s.substring("bell_sound=".length()).replace("\"", "");
						c.bellNo = Integer.parseInt(str);
					}else if (s.indexOf("bell_volume=") >= 0){
						String str = s.substring("bell_volume=".length()).replace("\"", "");
						// Maps -3, 0, 3 and 6 to 25, 50, 75 and 100; any other value leaves
						// bellVol unchanged.
						switch(Integer.parseInt(str)){
						case -3: c.bellVol = 25; break;
						case 0 : c.bellVol = 50; break;
						case 3 : c.bellVol = 75; break;
						case 6 : c.bellVol = 100; break;
						}
					}
					
				}
				
				// Asks for push status; the push_status reply is handled by pushStatusProcess.
				mC2cHandle.sendCommandStrtoCamera(c.lineId, "0001", "push=PushStatus");
			}
		} catch (Exception e) {
			Log.d("Homeye", "C2cCmd Exception: "+e.getMessage());
		}
	}
	
	/**
	 * Sends "auth=id,pw,model,serial". Spaces in the model become underscores, e.g. "AB 12"
	 * becomes "AB_12". Nothing is sent when mContext is null.
	 */
	public void sendAuth(Camera c){
		if(mContext != null){
			String phoneNum = getPhoneSerial(mContext);
			mC2cHandle.sendCommandStrtoCamera(c.lineId, "0001", "auth="+
						c.id+","+c.pw+","+Build.MODEL.replace(" ", "_")+","+
						phoneNum);
		}
	}
	
	/**
	 * Expects a single key=value pair; b_biaudio, b_privacy and b_playback set their flag only
	 * when the value is 1, and b_maxclient is ignored. Parse errors propagate to C2CCmdMessage,
	 * which catches them.
	 */
	public void updateCameraStatus(int linkID, String param){
		Log.d("Homeye", "C2cCmd updateCameraStatus line="+linkID+" Msg : "+param);
		
		Camera c = findCameraByLine(linkID);
		String[] strParams = param.split("=");
		if (strParams.length > 1){
			if (strParams[0].equals("b_biaudio")) {
				c.biaudio = (Integer.parseInt(strParams[1]) == 1);
			}else if (strParams[0].equals("b_privacy")) {
				c.privacy = (Integer.parseInt(strParams[1]) == 1);
				Log.d("Homeye", "C2cCmd privacy line="+linkID+" c : "+c.name+", privacy="+c.privacy);
			}else if (strParams[0].equals("b_playback")) {
				c.playback = (Integer.parseInt(strParams[1]) == 1);
			}else if (strParams[0].equals("b_maxclient")) {
			}
		}
	}
	
	//device serial number, used as the phone identifier
	public String getPhoneSerial(Context ctx){
		try {
			// The camera's banish and push replies are compared against this value, and sendAuth
			// sends it; any exception reading it yields a fixed fallback string instead.
			return Build.SERIAL;
		} catch (Exception e) {
			return "000000000000";
		}
	}
	
	/**
	 * The reply is split into lines and each line into ", "-separated arguments, with bEnable
	 * reset for each line. An enable argument must come before serialNum on the same line to
	 * count.
	 */
	private void pushStatusProcess(int linkID, String param){
		Camera c = findCameraByLine(linkID);
		
		if (c != null){
			String pushListNo[] = param.split("\n");
			for(int i=0; i<pushListNo.length; i++){
				String pushArg[] = pushListNo[i].split(", ");
				boolean bEnable = false;
				for(int n=0; n<pushArg.length; n++){
					if (pushArg[n].toLowerCase().contains("enable=")){
						String tmpStr[] = pushArg[n].split("=");
						// Needs at least three '='-fields: "push_status=enable=true" gives true,
						// while "enable=true" has only two and leaves bEnable false.
						if (tmpStr.length > 2){
							bEnable = Boolean.parseBoolean(tmpStr[2]);
						}
					}
					if (pushArg[n].contains("serialNum=")){
						String serial = pushArg[n].substring("serialNum=".length());
						// Serials containing "null" are skipped; a serial equal to this device's
						// sets usePushNotify to bEnable, and other serials leave it unchanged.
						if (serial.contains("null") == false){
							if (	bEnable == true && 
									getPhoneSerial(mContext).equals( serial )
									){
								c.usePushNotify = true;
							}else if (getPhoneSerial(mContext).equals( serial )){
								c.usePushNotify = false;
							}
							Log.d("Homeye", "Push No: "+i+"/Serial ==>"+serial
									+", "+bEnable+" usePush="+c.usePushNotify
									+", phoneSerial="+getPhoneSerial(mContext)
									);
						}
					}
				}
			}
		}
	}
	
	public void initDynamoDB() {
		// Runs DynamodbMgr.getInstance on a new thread, so mDynMgr stays null until that thread
		// has run.
		new Thread(new Runnable(){
			@Override
			public void run() {
				mDynMgr = DynamodbMgr.getInstance();
			}
		}).start();
	}
}
