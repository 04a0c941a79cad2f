/*
 * Java side of a native media and call library: it loads the FFmpeg libraries plus one more native
 * library, declares the native entry points, and relays events to a single registered Callback.
 * One shared instance comes from getInstance. Events arriving through the public cb and C2C
 * methods are passed on only while a callback is set and dropped otherwise. Two helpers build
 * camera command strings and send them through CPlatformSendCommand, returning its result.
 */
package com.norvevia.app.core;

import android.util.Log;

import java.util.Date;

public final class C2CHandle {
	
	static {
		System.loadLibrary("avutil");
		System.loadLibrary("swresample");
		System.loadLibrary("avcodec");
		System.loadLibrary("avformat");
		System.loadLibrary("swscale");
		System.loadLibrary("ntil");
	}

    public final native int	CPlatformInitial(String strUser, String strPass, String strInit);
    public final native int CPlatformRelease();
    public final native int	CPlatformStartRegisterProcess(String strUserName, String strPwd, String strParam);
    public final native int	CPlatformCallOut(String strCalling, String strCallee, String strAccessCode);
    public final native int	CPlatformCallStop(int nLineNumber);
    public final native int CPlatformSendAudio(int iLineNumber, byte[] pData, int datalen, int payload_type, int audio_mode, int samplerate);
    public final native String	CPlatformGetRegistrationId(String strAccount, String strDomain);
    public final native String	CPlatformGetRegistrationPassword(String strAccount);
    public final native int CPlatformSendCommand(int iLineNumber,  String strTag, String strCmdMessage, int iCmdType );
    public final native int CPlatformSendProtocolCommand( String cmdType, String header, String dataType, String cmdMessage  );
    public final native int IsInitialized();

    public final native int CorePlayCloud( int index, String fname );
    public final native int CoreStopCloud( int index );
    public final native int CoreLivePlay( int index, int channel );
    public final native int CoreSelectMask( int index, int channel, int	tot );

    public final native int CoreLiveLogin( int index, String name, String upwd, String tip, int port, int channel, String flag, int size );
    public final native int CoreLiveLogout( int index );
    
	/**
	 * Receives the events that the handle's methods of the same names relay, with their arguments
	 * unchanged.
	 */
	public interface Callback {
		void cbVideoBitmap(int nCameraId, byte[] bm, int width, int height, int totalbytes, int sec, int micro);
		void cbAudioData( int nCameraId, byte[] pData, int nSize);
		void cbVideoBitmapRTSP(int nCameraId, byte[] bm, int width, int height, int totalbytes, int sec, int micro);
		void cbAudioDataRTSP( int nCameraId, byte[] pData, int nSize);
		void C2CMessage(int iLineNumber, int iMessageId, int iMessageValue);			// On receiving C2C message.
		void C2CCmdMessage(int icall_id, String header, String iMessageValue);			// On receiving protocol level message.
		void C2CVideoFrame(int iLineNumber, int length, int codec);						// On receiving a video frame.
		void C2CAudioFrame(int iLineNumber, int length, int codec);						// On receiving an audio frame.
	};

	/**
	 * Only one callback is held; setCallback replaces any earlier one, and setting null turns
	 * relaying off.
	 */
	private Callback callback;

	public void setCallback( Callback cb) {
		this.callback = cb;
	}
	public Callback getCallback() {
		return this.callback;
	}

	// Camera Command
	public static final int CMD_RESOLUTION = 1;
	public static final int CMD_VIDEOPLAY = 2;
	public static final int CMD_AUDIOPLAY = 3;

	private static C2CHandle handler = null;
	
	private C2CHandle() {
	}
	
	/**
	 * Created on the first call and reused by every later one; the private constructor leaves this
	 * as the only way to get an instance.
	 */
	public static C2CHandle getInstance() {
		if (handler == null) {
			handler = new C2CHandle();
		}

		return handler;
	}
	
	public void SendAudio(int nCallId, byte[] buffer, int buffSize)
	{
		long t = new Date().getTime();
		int timestamp = (int)(t / 1000);
	    CPlatformSendAudio(nCallId, buffer, buffSize, 0, 0, timestamp);
	}
	
	public int JPushMessage( int nCamId, int MSG_TYPE ) {
		return 0;
	}
	public int JPushVideo( byte[] data, int size, int width, int height, int requestInitial ){
		return 0;
	}
	public int JPushAudio( short[] wavdata, int size, int timestamp, int sampleRate, int channels )
	{
		return 0;
	}
	public int JPushFFMPEGAudio( byte[] data, int size, int payloadType, int timestamp, int frameId ){
		return 0;
	}
	public int JPushFFMPEGVideo( byte[] data, int size, int frameType, int payloadType, int timestamp, int frameId, int fps ){
		return 0;
	}
	public int JRecvRtpStringCommand(int nCamId, int kind, String tag, String data ){
		return 0;
	}
	public int JRecvProtocolStringCommand( int nCamId, int kind, String peerId, String data) {
		return 0;
	}
	public int JRecvProtocolByteCommand( int nCamId, int kind, int dataType, byte[] data, int size) {
		return 0;
	}
	public int JRecvRtpByteCommand(int nCamId, int kind, int dataType, byte[] data, int size) {
		return 0;
	}
	public int JRecvProtocolCommandError(int nLineNumber, int error) {
		return 0;
	}
	/**
	 * Each relay method below forwards its arguments unchanged to the callback when one is set and
	 * does nothing otherwise.
	 */
	public void C2CMessage(int iLineNumber, int iMessageId, int iMessageValue) {
		if(callback != null)
			callback.C2CMessage(iLineNumber, iMessageId, iMessageValue);
	}

	public void C2CCmdMessage(int icall_id, String header, String iMessageValue) {
		if(callback != null)
			callback.C2CCmdMessage(icall_id, header, iMessageValue);
	}

	public void C2CVideoFrame(int iLineNumber, int length, int codec) {
		if(callback != null)
			callback.C2CVideoFrame(iLineNumber, length, codec);
	}

	public void C2CAudioFrame(int iLineNumber, int length, int codec) {
		if(callback != null)
			callback.C2CAudioFrame(iLineNumber, length, codec);
	}

	public void cbVideoBitmap(int nCameraId, byte[] bm, int width, int height, int totalbytes, int sec, int micro) {
		if( callback != null )
			callback.cbVideoBitmap(nCameraId, bm, width, height,  totalbytes, sec, micro );
	}
	public void cbAudioData( int nCameraId, byte[] pData, int nSize) {
		if( callback != null )
		    callback.cbAudioData(nCameraId, pData, nSize);
	}

	public void cbVideoBitmapRTSP(int nCameraId, byte[] bm, int width, int height, int totalbytes, int sec, int micro) {
		if( callback != null )
			callback.cbVideoBitmapRTSP(nCameraId, bm, width, height,  totalbytes, sec, micro );
	}
	public void cbAudioDataRTSP( int nCameraId, byte[] pData, int nSize) {
		if( callback != null )
			callback.cbAudioDataRTSP(nCameraId, pData, nSize);
	}


	/**
	 * Maps cmd to a key=value string, e.g. CMD_VIDEOPLAY with value 1 gives videoplay=1, sent with
	 * tag 0000 and command type 1. An unknown cmd leaves the string empty, so no native call is
	 * made and -1 is returned; otherwise the native return value is passed back.
	 */
	public int sendCommandtoCamera(int sLineNumber, int cmd, int value)
	{
		String cmdstr = "";
		switch(cmd) {
			case CMD_RESOLUTION:
				cmdstr = String.format("resolution=%d", value);
				break;
			case CMD_VIDEOPLAY:
				cmdstr = String.format("videoplay=%d", value);
				break;
			case CMD_AUDIOPLAY:
				cmdstr = String.format("audioplay=%d", value);
				break;
		}

		int ret = -1;
		if(cmdstr.length() > 0) {
			ret = CPlatformSendCommand( sLineNumber, "0000", cmdstr, 1);
			Log.d("Homeye", "sendCommandtoCamera ret= " + ret);
		}
		return ret;
	}

	/**
	 * Same sending path with the caller's tag and text; an empty cmdStr returns -1 without a
	 * native call, and a null one throws NullPointerException.
	 */
	public int sendCommandStrtoCamera(int sLineNumber, String tag_name, String cmdStr)
	{
		int ret = -1;
		if(cmdStr.length() > 0) {
			ret = CPlatformSendCommand( sLineNumber, tag_name, cmdStr, 1);
			Log.d("Homeye", "sendCommandStrtoCamera send:" + cmdStr + " ret= " + ret);
		}
		return ret;
	}
}
