/*
 * Holds one camera's settings and live state as public fields, and converts them to and from two
 * forms: a comma-separated save record and an Android Parcel. toStringSave writes a fixed field
 * order that the String constructor reads back by position. writeToParcel and readFromParcel share
 * their own, separate order, used when a Camera is passed between components. The no-argument
 * constructor supplies defaults; the String constructor does not call it, so fields absent from a
 * record keep Java defaults of 0, false or null.
 */
package com.garlerel.homeye;

import android.os.Parcel;
import android.os.Parcelable;

public class Camera implements Parcelable{
	/**
	 * Supplied by the caller of the String constructor; toStringSave writes it as the first field,
	 * but that constructor skips result[0] and uses its parameter instead.
	 */
	public int no;
	/**
	 * Both constructors that set it use -1 for no channel, and the String constructor forces -1
	 * even when a saved value exists.
	 */
	public int lineId;          //C2c通道id
	public String name;         //摄像机名称
	public String uid;		    //单一识别码
	public String id;			//登录帐号
	public String pw;			//密码
	public int pos;			    //列表排列位置
	public boolean connected;	//接收数据中
	public String status;	    //服务状态字串
	public String statusMsg;
	public int resolution;      //视讯解析度
	public int framerate;	    //每秒帧数
	public int bitrate;	        //每秒位元数
	public int resolution2;
	public int framerate2;
	public int bitrate2;
	public int resolution3;
	public int framerate3;
	public int bitrate3;
	public boolean useAudio;        //是否使用影音
	public int powerfreq;           //电源频率
	public boolean rotation;	    //影像翻转
	public int audioLevel;          //音量
	public String motionArea;       //移动侦测区域
	public String strTime;
	public int totalStorage;
	public int freeStorage;
	public int totalBytes;
	public boolean checked;	   //是否为被选取状态
	public int recording_resolution; //record resolution
	public boolean useStorage;
	public int reboot;	       	//重开机
	public boolean privacy;     //隐私权
	
	public String ver;         //版本号
	public String magicCode;
	
	public int width;
	public int height;
	public int maxWidth;
	public int maxHeight;
	public int liveResolution;
	public int bitmapBuffSize;
	public Object bmVideo;
	
	public boolean useAlert;            //支援告警功能
	public boolean useMotionAlarm;      //支援移动侦测告警
	public boolean useAudioAlarm;       //支援声音侦测告警
	public boolean usePushNotify;       //中继推播通知
	public boolean useBellAlarm;       //门铃推播通知
	public boolean openMedia;
	public boolean playback;
	public boolean biaudio;

	public boolean enableMic;
	public boolean enable;
	public int fps;
	public int count;
	public String gatewayIP;
	public String mac;
	public int authStatus;
	public int bellVol;
	public int bellList;
	public int bellNo;
	public String ssid;
	public String privateIP;
	public int webPort ;
	public int rtspPort;
	public boolean supportCloud;
	public boolean useCloud;
	public int deviceType;
	public boolean playbackCloud;
	
	public int countEvent;
	
	public int connectType;
	
	public int nvrType;
	public int nvrMaxCamera;

	public int camType;
	
	public boolean userClose;
	public int nvrCamIdx;
	public int gcd;

	public boolean ptzcfg;
	
	public int audioCount;
	
	public int noVideoCount;
	
	public Camera parent;

    /**
     * Only this constructor sets these defaults; cameras built by the String or Parcel
     * constructors take their values from the source instead.
     */
    public Camera() {
    	resolution  = 1;
    	framerate = 10;
    	bitrate = 512;
    	useAudio = true;
    	powerfreq = 60;
    	id = DefaultInfo.getAdmin();
    	pw = DefaultInfo.getAdminPw();
    	motionArea = "";
    	// Both start at -1 until the caller assigns a position and a channel.
    	no = lineId = -1;

    	this.webPort = 80;
    	this.rtspPort = 554;

    	this.ptzcfg = true;
    	this.camType = 0;

    	//默认关闭声音
    	this.bellVol = 0;		
    	this.bellList = 1;
    	this.bellNo = 1;
	}
    
	/**
	 * Rebuilds a camera from a toStringSave record, where split part k maps to a fixed member and
	 * each is read only if the record is long enough, so shorter records still load. Example:
	 * "3,Front,U1,admin,1234,7" splits into 6 parts, giving name Front, uid U1, id admin and pw
	 * 1234; lineId is parsed as 7 and then reset to -1, and every other field stays at 0, false or
	 * null.
	 */
	public Camera(String value, int no)
	{
		// A null value leaves every field at its Java default, including no.
		if(value != null)
		{
		    String result[] = null;
		    
		    try {
			    // String.split drops trailing empty parts. A comma inside a field such as the name
			    // would shift every later field, so stored strings must not contain commas.
			    result = value.split(",");
			    
			    // Set before parsing so that they still hold if a later field fails to parse.
			    this.deviceType = 0;
			    this.ptzcfg = true;
			    this.camType = 0;

			    if(result.length > 0){
			    	this.no = no;
			    	if(result.length > 1) this.name = result[1];
			    	if(result.length > 2) this.uid = result[2];
			    	if(result.length > 3) this.id = result[3];
			    	if(result.length > 4) this.pw = result[4];
			    	// This parsed value does not survive, because it is overwritten with -1 below;
			    	// a non-numeric entry here still throws.
			    	if(result.length > 5) this.lineId = Integer.parseInt(result[5]);
			    	if(result.length > 6) this.resolution = Integer.parseInt(result[6]);
			    	if(result.length > 7) this.framerate = Integer.parseInt(result[7]);
			    	if(result.length > 8) this.bitrate = Integer.parseInt(result[8]);
			    	// Boolean.parseBoolean yields true only for "true" in any letter case; any
			    	// other text, including "null", gives false.
			    	if(result.length > 9) this.useAudio = Boolean.parseBoolean(result[9]);
			    	if(result.length > 10) this.useAlert = Boolean.parseBoolean(result[10]);
			    	if(result.length > 11) this.useMotionAlarm = Boolean.parseBoolean(result[11]);
			    	if(result.length > 12) this.useAudioAlarm = Boolean.parseBoolean(result[12]);
			    	if(result.length > 13) this.usePushNotify = Boolean.parseBoolean(result[13]);
			    	if(result.length > 14) this.powerfreq = Integer.parseInt(result[14]);
			    	if(result.length > 15) this.rotation = Boolean.parseBoolean(result[15]);
			    	if(result.length > 16) this.audioLevel = Integer.parseInt(result[16]);
			    	// Strings are stored raw, so a null written by toStringSave comes back as the
			    	// text "null". The same holds for name, uid, id, pw and privateIP.
			    	if(result.length > 17) this.motionArea = result[17];
			    	if(result.length > 18) this.recording_resolution = Integer.parseInt(result[18]);
			    	if(result.length > 19) this.useStorage = Boolean.parseBoolean(result[19]);
			    	if(result.length > 20) this.connectType = Integer.parseInt(result[20]);
			    	if(result.length > 21) this.webPort = Integer.parseInt(result[21]);
			    	if(result.length > 22) this.privateIP = result[22];
			    	if(result.length > 23) this.rtspPort = Integer.parseInt(result[23]);
			    	if(result.length > 24) this.useCloud = Boolean.parseBoolean(result[24]);
			    	if(result.length > 25) this.supportCloud = Boolean.parseBoolean(result[25]);
			    	if(result.length > 26) this.playbackCloud = Boolean.parseBoolean(result[26]);
			    	if(result.length > 27) this.deviceType = Integer.parseInt(result[27]);
			    	if(result.length > 28) this.nvrType = Integer.parseInt(result[28]);
			    	if(result.length > 29) this.nvrMaxCamera = Integer.parseInt(result[29]);
			    	if(result.length > 30) this.camType = Integer.parseInt(result[30]);
			    	if(result.length > 31) this.useBellAlarm = Boolean.parseBoolean(result[31]);
			    	if(result.length > 32) this.bellVol = Integer.parseInt(result[32]);
			    	if(result.length > 33) this.bellList = Integer.parseInt(result[33]);
			    	if(result.length > 34) this.bellNo = Integer.parseInt(result[34]);

			    	// A saved channel id is never reused: every camera loaded here starts with no
			    	// channel and status offline.
			    	this.lineId = -1;	    
			    	this.status = "offline";
			    }
		    }
		    catch(Exception ex){
		    	ex.printStackTrace();
		    	this.lineId = -1;
		    	this.status = "offline";
		    }
		}
    }

    /**
     * Used by CREATOR to restore a camera written by writeToParcel.
     */
    public Camera(Parcel in) { 
    	readFromParcel(in); 
    }
    
    /**
     * Required by Parcelable so that Intents and Bundles can recreate Camera objects, as in
     * ChangePwActivity's getParcelable("Camera").
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() { 
    	public Camera createFromParcel(Parcel in) { 
    		return new Camera(in); 
    	} 
    	public Camera[] newArray(int size) { 
    		return new Camera[size]; 
    	} 
    }; 

    /**
     * Reads must follow writeToParcel's order exactly, since a Parcel carries no field names; a
     * new field must be added at the same place in both methods. Booleans travel as ints 1 or 0.
     * Fields such as statusMsg, useAlert, useAudioAlarm, usePushNotify, width, height, bmVideo and
     * parent are not carried, so the receiver sees their Java defaults.
     */
    private void readFromParcel(Parcel in) { 
        no = in.readInt();	
        name = in.readString();
        uid = in.readString();
        id = in.readString();
        pw = in.readString();
        pos = in.readInt();
        lineId = in.readInt(); 
        connected = (in.readInt() != 0);
        status = in.readString(); 
        resolution = in.readInt();
        framerate = in.readInt();
        bitrate = in.readInt();
        resolution2 = in.readInt();
        framerate2 = in.readInt();
        bitrate2 = in.readInt();
        resolution3 = in.readInt();
        framerate3 = in.readInt();
        bitrate3 = in.readInt();
        useAudio = (in.readInt() == 1);
        powerfreq = in.readInt();
        rotation = (in.readInt() == 1);
        audioLevel = in.readInt();
        
        motionArea = in.readString();
        checked = (in.readInt() == 1);
        recording_resolution = in.readInt();
        useStorage = (in.readInt() == 1);
        
        reboot = in.readInt();
        privacy = (in.readInt() == 1);
        
        ver = in.readString();
        magicCode = in.readString();
        playback = (in.readInt() == 1);
        biaudio = (in.readInt() == 1);
        useMotionAlarm =(in.readInt() == 1);
        mac = in.readString();
        privateIP = in.readString();
        ssid = in.readString();
        connectType = in.readInt();
        webPort = in.readInt();
        rtspPort = in.readInt();
        useCloud = (in.readInt() == 1);
        supportCloud = (in.readInt() == 1);  
        playbackCloud = (in.readInt() == 1);
        deviceType = in.readInt();
        nvrType = in.readInt();
        nvrMaxCamera = in.readInt();

		this.ptzcfg = (in.readInt() == 1);
		this.camType = in.readInt();
		this.useBellAlarm = (in.readInt() == 1);
		this.bellVol = in.readInt();  
		this.bellList = in.readInt(); 
		this.bellNo = in.readInt();
    } 

    /**
     * Any string conversion, including logging and concatenation, produces the full save record.
     */
    @Override
    public String toString(){
		return toStringSave();
	} 
    
    /**
     * Writes 35 comma-separated values, indexes 0 to 34, in the order the String constructor reads
     * them. lineId is written but discarded on load. Parcel-only fields such as pos, status and
     * ver are left out, and a null string is written as "null".
     */
    public String toStringSave(){
		StringBuilder sb = new StringBuilder();
		sb.append(no);
		sb.append(","); sb.append(name);
		sb.append(","); sb.append(uid);
		sb.append(","); sb.append(id);
		sb.append(","); sb.append(pw);
		sb.append(","); sb.append(lineId);
		sb.append(","); sb.append(resolution);
		sb.append(","); sb.append(framerate);
		sb.append(","); sb.append(bitrate);
		sb.append(","); sb.append(useAudio);
		sb.append(","); sb.append(useAlert);
		sb.append(","); sb.append(useMotionAlarm);
		sb.append(","); sb.append(useAudioAlarm);
		sb.append(","); sb.append(usePushNotify);
		sb.append(","); sb.append(powerfreq);
		sb.append(","); sb.append(rotation);
		sb.append(","); sb.append(audioLevel);
		sb.append(","); sb.append(motionArea);
		sb.append(","); sb.append(recording_resolution);
		sb.append(","); sb.append(useStorage);
		sb.append(","); sb.append(connectType);
		sb.append(","); sb.append(webPort);
		sb.append(","); sb.append(privateIP);
		sb.append(","); sb.append(rtspPort);
		sb.append(","); sb.append(useCloud);
		sb.append(","); sb.append(supportCloud);
		sb.append(","); sb.append(playbackCloud);
		sb.append(","); sb.append(deviceType);
		sb.append(","); sb.append(nvrType);
		sb.append(","); sb.append(nvrMaxCamera);
		sb.append(","); sb.append(camType);

		sb.append(","); sb.append(useBellAlarm);
		sb.append(","); sb.append(bellVol);
		sb.append(","); sb.append(bellList);
		sb.append(","); sb.append(bellNo);

		return sb.toString();
    }
    
	/**
	 * 0 means no file descriptors are written.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The order of these writes is the format readFromParcel expects; flags are ignored.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(no);
		dest.writeString(name);
		dest.writeString(uid);
		dest.writeString(id);
		dest.writeString(pw);
		dest.writeInt(pos);
		dest.writeInt(lineId);
		dest.writeInt(connected ? 1: 0); 
		dest.writeString(status);
		dest.writeInt(resolution);
		dest.writeInt(framerate);
		dest.writeInt(bitrate);
		dest.writeInt(resolution2);
		dest.writeInt(framerate2);
		dest.writeInt(bitrate2);
		dest.writeInt(resolution3);
		dest.writeInt(framerate3);
		dest.writeInt(bitrate3);
		dest.writeInt(useAudio ? 1 : 0);
		dest.writeInt(powerfreq);
		dest.writeInt(rotation ? 1 : 0);
		dest.writeInt(audioLevel);
		
		dest.writeString(motionArea);
		dest.writeInt(checked ? 1 : 0);
		dest.writeInt(recording_resolution);
		dest.writeInt(useStorage ? 1 : 0);
		
		dest.writeInt(reboot);
		dest.writeInt(privacy ? 1 : 0);
		
		dest.writeString(ver);
		dest.writeString(magicCode);
		dest.writeInt(playback ? 1 : 0);
		dest.writeInt(biaudio ? 1 : 0);
		dest.writeInt(useMotionAlarm ? 1 : 0);
		dest.writeString(mac);
		dest.writeString(privateIP);
		dest.writeString(ssid);
		dest.writeInt(connectType);
		dest.writeInt(webPort);
		dest.writeInt(rtspPort);
		dest.writeInt(useCloud ? 1 : 0);
		dest.writeInt(supportCloud ? 1 : 0);
		dest.writeInt(playbackCloud ? 1 : 0);
		dest.writeInt(deviceType);
		dest.writeInt(nvrType);
		dest.writeInt(nvrMaxCamera);
		dest.writeInt(ptzcfg ? 1 : 0);
		dest.writeInt(camType);
		dest.writeInt(useBellAlarm ? 1 : 0);
		dest.writeInt(bellVol);
		dest.writeInt(bellList);
		dest.writeInt(bellNo);
	}

}
