/*
 * Plays back recorded video for one camera: the user picks a day in CalendarActivity, and the
 * day's per-minute recording map is fetched. It comes from the camera by a "day=" command, from a
 * background CameraManager query, or from a DynamodbMgr query, and is drawn on a timeline. Seeking
 * then sends a "read=" command, a CoreLiveLogin with a recording query, or opens
 * VideoPlayerActivity. Frames and audio arrive through the C2CHandle callbacks; they are copied
 * into the camera's bitmap for SurfaceDisplay or queued to an AudioThread, and their timestamps
 * move the timeline. Worker threads and callbacks reach the UI only by posting to EventHandler
 * through SendMsg2UI, while a once-a-second runnable counts frames and closes the screen on a
 * progress timeout or disconnect. Play status, minute map, day and seek point are static or saved
 * in the instance bundle, so a recreated activity comes back on the same day.
 */
package com.garlerel.homeye;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.Time;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.garlerel.cloud.DynamodbMgr;
import com.norvevia.app.core.C2CEvent;
import com.norvevia.app.core.C2CHandle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.videolan.vlc.gui.video.VideoPlayerActivity;

/**
 * Acts as its own C2CHandle callback, touch listener for the timeline and gesture listener, so
 * stream data, timeline touches and screen gestures all land in this one activity.
 */
@SuppressLint({ "HandlerLeak", "ClickableViewAccessibility" })
public class PlaybackActivity extends Activity implements C2CHandle.Callback, C2CEvent, View.OnTouchListener,
GestureDetector.OnGestureListener {

    private static final String TAG = "Homeye";

    // Message codes for EventHandler; the obj each branch casts to is a String for the day-minutes
    // and toast codes, an Integer for the UI time, a Boolean for progress, and nothing for the
    // stop code.
    interface handleEvent
    {
        static final int Set_DayMinutes_Event = 0;
        static final int Set_UI_TIME_Event = 1;
        static final int Show_Progress_Event = 2;
        static final int Show_Toast_Msg_Event = 3;
        static final int Set_PlayCtrl_STOP = 4;
    }

    // Static fields are shared with the static cb* callbacks and with any later instance of this
    // activity, so values outlive one instance unless reset in onCreate or onActivityResult.
    static boolean m_bCheckResult = false;
    static Handler mHandler = null;
    static final int CalendarCode = 300;
    // Touch gesture state for onTouchEvent: DRAG after the first finger goes down, ZOOM once a
    // second pointer lands, NONE after any pointer lifts.
    int mode = NONE;
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    private C2CHandle mC2cHandle = null;
    private CameraManager mCamManager = null;
    int posX1 = 0;
    int posX2 = 0;
    int posY1 = 0;
    int posY2 = 0;
    float oldDist = 1f;
    float newDist = 1f;
    boolean m_bReserveNextView = false;
    boolean m_bReservePrevView = false;
    boolean m_bShowMenu = true;
    int m_nUserTouch = 0;
    // double Tap Check
    boolean firstTap = false;
    long prevTime = 0;
    long thisTime = 0;
    // Upper bound in milliseconds between two taps outside the timeline for them to count as a
    // double tap that resets the zoom.
    final int DOUBLE_CLICK_MAX_DELAY = 500;
    private TimerTask mTimer;

    // One byte per minute of the chosen day, nonzero where a recording exists. responseDayInfo,
    // getNvrMonthThread and getCloudDayInfo fill it off the UI thread, then post
    // Set_DayMinutes_Event so the UI thread hands it to the timeline. It is also written to and
    // read from the saved instance bundle.
    static byte[] m_arrRecordTime = new byte[1470];
    private Runnable mRunnable;
    static boolean m_bConnected = false;
    static boolean m_bDisconnected = false;
    static boolean m_bOpenMedia = false;
    // Replaced as a whole list by getNvrCamerasThread on a worker thread; findCameraByNo and the
    // RTSP callbacks search it by camera number.
    static List<Camera> m_cameras = new ArrayList<Camera>();
    static int m_curMask = 1;

    static boolean m_bDayChanged = false;
    // Holds one of the PS_* values below; toggled by the play controls, forced to PS_PLAY by
    // setSeekTime and to PS_STOP by runCalendar and the Set_PlayCtrl_STOP message.
    static int m_playStatus = 0;
    static final int PS_STOP = 0;
    static final int PS_PLAY = 1;
    static final int PS_FF = 2;
    static final int PS_REW = 3;
    // Minute of the day (0 to 1439) of the last decoded frame or seek; setRecordingTime falls back
    // to it when no recorded minute is found.
    static int m_moveTime = 0;
    static int m_moveTimeSec = 0;
    Rect rcTimeLine;

    static AudioThread audioThr = null;
    static boolean m_bEnableAudio = false;
    private AudioManager audioManager;
    Button m_btnAudio;
    TimeLineViewWrapper viewTimeLine = null;
    private ViewFlipper flipper;
    int mRecMonthMask = -1;

    boolean bNowExiting = false;
    private TextView m_TimeDisplay = null;
    private boolean bButtonPressTimerFlag = false;
    private int nButtonPressId = -1;
    private Timer timer = new Timer();

    // Timeline height as a share of the shorter screen side; SetTimelineSize multiplies it in.
    private float timelineDisplayRatio = 0.15f;
    private float timelineDisplayRatioTablet = 0.15f;

    SurfaceDisplay mSurface;
    Button btnPlay,btnFF,btnRew;
    Camera mCamera = null;
    Button btnAMPM;
    Button btTimeButton;
    ImageButton btnCalendar;
    ImageButton btnHome;
    ImageButton btMinUp, btMinDown;
    ImageButton btHourUp, btHourDown;
    int m_nYear = 0;
    int m_nMonth = 0;
    int m_nDay = 0;
    int m_nHour = -1;
    int m_nMinute = -1;
    // True from a seek until a frame stamped with the requested hour and minute arrives, or until
    // more than 60 frames have been skipped; cbVideoBitmap drops frames while it is set.
    boolean m_bReadyUserSeekResult = false;
    private GestureDetector gestureScanner;

    CPULoad cpuInfo = new CPULoad();
    int m_nOverlapTime = 0;
    volatile boolean m_bShowOverlap = false;
    // Minute of the day of the last seek, saved across recreation so the NoSeek branch of
    // EventHandler can restore the timeline there.
    int m_nPrevSeekTime = 0;
    boolean m_bPrevOverlapType = false;
    boolean m_bShowProgress = false;
    // Seconds the progress bar has been showing, counted by mRunnable; showProgress(false) resets
    // it when the bar was visible.
    int m_nShowProgressCount = 0;
    boolean m_bChangingMinute = false;
    // Set in onSaveInstanceState and cleared in onCreate and onActivityResult; when set, onDestroy
    // keeps the streams running because the activity is only being recreated.
    boolean mbSaveInstanceExit = false;
    boolean mbSaveInstanceCreate = false;
    // Uptime in milliseconds of the last accepted play-control click or timeline seek, used to
    // drop repeats less than 500 ms apart.
    long m_tmLastCmd = 0;
    // Frames dropped while waiting for a seek result; reset to 0 whenever a frame is accepted.
    int mSkipCount = 0;
    // Speed value from the last "done" reply; getExponent turns it into an index into the arrow
    // strings below, forward for play and fast-forward, backward for rewind.
    int mPlaySpeed = 0;
    String[] arrPlaySpeed = {"",">",">>",">>>",">>>>",">>>>>"}; 
    String[] arrBPlaySpeed = {"","<","<<","<<<","<<<<","<<<<<"};

    // Created on the thread that builds the activity, so its handleMessage runs on the UI thread;
    // every branch runs inside a try so a bad obj cast only logs a stack trace.
    Handler EventHandler = new Handler(){   
        public void handleMessage(Message msg) {   
            super.handleMessage(msg);  
            try
            {
            	// Pushes the refreshed minute map to the timeline and positions it: a plain
            	// message jumps to the first recorded minute, while an obj containing "NoSeek"
            	// returns to m_nPrevSeekTime, as after a recreate.
            	if (msg.what ==  handleEvent.Set_DayMinutes_Event)
            	{
            		String str = (String)msg.obj;
            		try
            		{
            			if(viewTimeLine != null)
            				viewTimeLine.SetDayMinutes(m_arrRecordTime);
            			
            			// Stays 0 when no minute is recorded, so an empty day puts the timeline at
            			// 00:00. For a map whose first nonzero byte is at index 480, the timeline
            			// lands on 08:00.
            			int nStartFirst = 0;
                		for (int i = 0; i < m_arrRecordTime.length; i++)
                		{
                			if (m_arrRecordTime[i] != 0)
                			{
                				nStartFirst = i;
                				break;
                			}
                		}
                		
                		if (str.indexOf("NoSeek") < 0)
                    		setTime(nStartFirst);
                    	else
                    	{
                    		Log.i(TAG, "Playback NoSeek : " + m_nPrevSeekTime);
                			setTime(m_nPrevSeekTime);
                			viewTimeLine.SetTime(m_nPrevSeekTime);
                    	}
                    	
                    	showProgress(false);
            		}
            		catch(Exception ex)
            		{
            			ex.printStackTrace();
            		}
            	}
            	else if (msg.what == handleEvent.Set_UI_TIME_Event)
            	{
            		Integer time = (Integer)msg.obj;
            		setTime(time);
            	}
            	else if (msg.what == handleEvent.Show_Progress_Event)
            	{
            		Boolean bShow = (Boolean)msg.obj;
            		showProgress(bShow);
            	}
            	else if (msg.what == handleEvent.Show_Toast_Msg_Event)
            	{
            		String str = (String)msg.obj;
            		Log.d(TAG, "handleEvent.Show_Toast_Msg_Event, message to show is " + str);
            		
            		Toast.makeText(getBaseContext(), str, Toast.LENGTH_LONG).show();
            	}
            	else if (msg.what == handleEvent.Set_PlayCtrl_STOP)
            	{
                	// Posted by cbVideoBitmap when frames from another day arrive during playback:
                	// pauses video and audio without showing progress and resets the play button.
                	String strCmd = "videopause";
                	sendCommand(strCmd, false);
                	strCmd = "audiopause";
                	sendCommand(strCmd, false);
                	m_playStatus = PS_STOP;
	            	btnPlay.setBackgroundResource(R.drawable.pc_play_on);
            	}
            }
            catch(Exception e)
            {
            	e.printStackTrace();
            }
        } 
    }; 

    // Lets callbacks and worker threads change the UI by posting a message that EventHandler
    // handles on the UI thread.
    private void SendMsg2UI(int msgEvent, Object Msg) {

        Message message = EventHandler.obtainMessage(msgEvent, Msg);
        EventHandler.sendMessage(message);

    }

    // Builds the screen for the Camera passed in the intent (the extra must be present), tells the
    // camera that playback starts, starts the one-second watchdog and the audio thread, and wires
    // the buttons. It then either opens the calendar (fresh start) or restores day, minute map and
    // play state from the bundle.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mbSaveInstanceExit = false;
        mbSaveInstanceCreate = false;
        gestureScanner = new GestureDetector(this);
        Bundle b = getIntent().getExtras();
        mCamera = b.getParcelable("Camera");
        mCamera.playbackCloud = false;
        mC2cHandle = C2CHandle.getInstance();
        mCamManager = CameraManager.getInstance(getBaseContext());
        if (mC2cHandle != null) {
            mC2cHandle.setCallback(this);
            // Sends "playback=1" on the camera's line; onDestroy sends "playback=0" on the same
            // line to end it.
            mC2cHandle.sendCommandStrtoCamera(mCamera.lineId, "0002", "playback=1");
            mCamera.playback = true;
        }    	
        // Static so the static cb* callbacks can obtain messages from it; it also carries the
        // repeating mRunnable.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            }

        };

        // Runs every second while the activity lives; onDestroy removes it. Each pass checks the
        // progress timeout and the disconnect flags, folds the frame counters into fps, and
        // consumes m_bDayChanged.
        mRunnable = new Runnable() {
            @Override
            public void run() {
            	try
            	{
                    // Check time out
                    if (m_bShowProgress) {
                        // The count goes up once per second while progress shows, so after about
                        // 31 seconds without a hide the user gets a toast, the no-response file is
                        // written and the screen closes.
                        if (m_nShowProgressCount++ > 30) {
                        	SendMsg2UI(handleEvent.Show_Toast_Msg_Event, getBaseContext().getString(R.string.LIVE_NOT_RESPONSE));
                            saveNoResponse();	
                            finish();
                        }
                    }
                    // Each tick turns the frames counted in the last second into fps and restarts
                    // the count.
                    for (int i = 0; i < m_cameras.size(); i++) {
                        Camera c = m_cameras.get(i);
                        c.fps = c.count;
                        c.count = 0;
                    }
                    
                    //check connection
                    if (m_bDisconnected && m_bConnected == false)
                    {
                    	m_bDisconnected = false;
                    	saveNoResponse();
                    	finish();
                    }
                    if (tvTitle != null) {
                    }
                    Log.d(TAG, "Playback V: " + mCamera.count + ", A:" + mCamera.audioCount);
                    if (m_playStatus == PS_REW && mCamera.count == 0 && m_bDayChanged == false)
                    {
                        Log.d(TAG, "Force Rew Command");
                    }
                    else if (m_playStatus == PS_FF && mCamera.count == 0 && m_bDayChanged == false)
                    {
                        Log.d(TAG, "Force PS_FF Command");
                    }
                    // Set by cbCallCommand with command 0; handled here on the next tick and then
                    // cleared.
                    if (m_bDayChanged)
                    {
                        m_bDayChanged = false;
                        setAlignSecond(m_moveTime/60, m_moveTime%60, m_moveTimeSec);
                    }
                    // Fifteen ticks in a row with no frames while playing, fast-forwarding or
                    // rewinding write the no-response file; any frame resets the count.
                    mCamera.fps = mCamera.count;
                    mCamera.count = 0;
                    mCamera.audioCount = 0;
                    if (mCamera.fps == 0)
                        mCamera.noVideoCount++;
                    else
                        mCamera.noVideoCount = 0;
                    if (mCamera.noVideoCount >= 15 &&
                            (m_playStatus == PS_PLAY || m_playStatus == PS_FF || m_playStatus == PS_REW))
                    {
                        saveNoResponse();
                    }
                    // Reschedules itself only at the end of the try, so an exception in this pass
                    // stops the watchdog.
                    mHandler.postDelayed(mRunnable, 1000);
            	}
            	catch(Exception e)
            	{
            		e.printStackTrace();
            	}
            }
        };
        // First run one second after creation.
        mHandler.postDelayed(mRunnable, 1000);

        setContentView(R.layout.playback);
        // viewTimeLine does not exist yet, so this only shows the progress bar and sets
        // m_bShowProgress; the timeline picks up the flag on the next showProgress call.
        showProgress(true);
        // Must run before the restore branch below, which sets the play button's background.
        initPlayControls();
        mSurface = (SurfaceDisplay) findViewById(R.id.imageVideo);
        mSurface.setViewMode(ViewInfo.view_single);
        audioThr = new AudioThread();
        audioThr.start();

        m_btnAudio = (Button) findViewById(R.id.btnAudio);

        m_btnAudio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Audio can be toggled only while playing or stopped; muting also drops audio
                // already queued in the audio thread.
                if (m_playStatus == PS_PLAY || m_playStatus == PS_STOP) {
                    m_bEnableAudio = !m_bEnableAudio;
                    EnableAudio(m_bEnableAudio);
                    if (!m_bEnableAudio) {
                        audioThr.clearData();
                    }
                }
            }
        });

        // Only sets the speaker icon; cbAudioData and cbAudioDataRTSP read m_bEnableAudio to
        // decide whether audio is queued.
        EnableAudio(m_bEnableAudio);

        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // Hardware rocker audio controlled
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Creates viewTimeLine, which setTimeAdd and the AM/PM button below read.
        SetTimelineSize(true);
        btTimeButton = (Button) findViewById(R.id.buttonTime);
        btTimeButton.setOnClickListener(new View.OnClickListener()
        {    
            public void onClick(View v)
            {
                if (!m_bShowProgress)
                    buttonEvent(R.id.buttonTime);
            }
        });

        btnAMPM = (Button) findViewById(R.id.btnAMPM);
        btnAMPM.setOnClickListener(new View.OnClickListener()
        {    
            public void onClick(View v)
            {
                if (!m_bShowProgress) {
                    int nCurrentTimeRange = viewTimeLine.getTimeRange();
                    int nNewTimeRange = 0;

                    // Cycles the visible timeline span 2, 3, 6, 12 hours and back to 2; any other
                    // current value yields 0.
                    if (nCurrentTimeRange == 2)
                        nNewTimeRange = 3;
                    else if (nCurrentTimeRange == 3)
                        nNewTimeRange = 6;
                    else if (nCurrentTimeRange == 6)
                        nNewTimeRange = 12;
                    else if (nCurrentTimeRange == 12)
                        nNewTimeRange = 2;

                    btnAMPM.setText(nNewTimeRange + "H");
                    viewTimeLine.setTimeRange(nNewTimeRange);
                }
            }
        });

        // Adds nothing; only shows the timeline's current time on the time button.
        setTimeAdd(0);   
        Button btnCapture = (Button) findViewById(R.id.btnCapture);
        btnCapture.setOnClickListener(new View.OnClickListener()
        {    
            public void onClick(View v)
            {
                if(!m_bShowProgress)
                    saveCapture();
            }
        });   

        // With no saved state the calendar opens at once, and the day is loaded when it returns in
        // onActivityResult.
        if (savedInstanceState == null) {
            m_playStatus = PS_STOP;
            runCalendar();
        }
        else {
        	m_moveTime = savedInstanceState.getInt("MoveTime");
        	m_playStatus = savedInstanceState.getInt("PlayStatus");
        	m_arrRecordTime = savedInstanceState.getByteArray("arrRecordTime");
        	m_nYear = savedInstanceState.getInt("Year");
        	m_nMonth = savedInstanceState.getInt("Month");
        	m_nDay = savedInstanceState.getInt("Day");
        	m_nPrevSeekTime = savedInstanceState.getInt("PrevSeekTime");
        	mbSaveInstanceCreate = true;
        	// Reposts the restored minute map so the timeline is redrawn at the previous seek
        	// point rather than at the first recorded minute.
        	SendMsg2UI(handleEvent.Set_DayMinutes_Event, "NoSeek");
        	if (mCamera.deviceType == 1 && m_playStatus == PS_PLAY) {
        		btnPlay.setBackgroundResource(R.drawable.pc_pause_on);
        	}
        }
        
        if(mCamera.playbackCloud)
        	mCamManager.initDynamoDB();
    }

    // Loads the camera list for cam on a new thread and assigns it to the static m_cameras when
    // done, so readers may see the old list until the load finishes.
    void getNvrCamerasThread(final Camera cam, final boolean bReload)
    {
        class ConnectTest implements Runnable {

            boolean bReload = false;
            Camera c = null;
            ConnectTest(Camera cam, boolean reload) {
                c = cam;
                bReload = reload;
            }

            public void run() {
                m_cameras = mCamManager.getNvrCameras(c, bReload);
            }
        }
        Thread t = new Thread(new ConnectTest(cam, bReload));
        t.start();
   }

    // Handles the calendar's reply: the "Date" extra is eight digits, year, month and day, parsed
    // by position. A zero year with no day chosen before closes the screen. A valid day resets the
    // picture when the day changed on a deviceType 1 device, stores the day and its month mask,
    // and fetches the minute map.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	mbSaveInstanceExit = false;
        if (requestCode == CalendarCode && data != null && data.getExtras() != null) {
            // get a new camera no
            Camera c = data.getExtras().getParcelable("Camera");
            String date = data.getExtras().getString("Date");
            int year = Integer.parseInt(date.substring(0, 4));
            int month = Integer.parseInt(date.substring(4, 6));
            int day = Integer.parseInt(date.substring(6, 8));
            Log.d(TAG, String.format("Calendar setResult  No=%d, %s  %04d-%02d-%02d", c.no, date, year, month, day));
            // A zero year means no day was picked; that is only fatal when no day was loaded
            // before.
            if (year == 0 && m_nYear == 0) {
                finish();
                return;
            }
            if (year != 0 && month != 0 && day != 0)
            {
            	// Clearing the bitmap and redrawing the background keeps the last frame of the old
            	// day off screen while the new day loads.
            	if ((m_nYear != year || m_nMonth != month || m_nDay != day) && mCamera.deviceType == 1) {
            		Camera c1 = findCameraByNo(c.no);
            		if (c1 != null) {
            			if (c1.bmVideo != null)
            				c1.bmVideo = null;
            			mSurface.drawBackGround();
            			try {
            				if(mSurface !=null)
                    			mSurface.setBitmap(c1, m_cameras);
            			}
            			catch(Exception ex) {
            				ex.printStackTrace();
            			}
            		}
            	}
            	m_nYear = year;
            	m_nMonth = month;
            	m_nDay = day;
            	String strKey;
            	// The key joins camera number, four-digit year and two-digit month, for example
            	// camera 3 in month 7 gives "3_" followed by the year and "07"; -1 when the
            	// calendar sent no mask for that month.
            	strKey = String.format("%d_%04d%02d", c.no, year, month);
            	mRecMonthMask = data.getExtras().getInt(strKey, -1);
            	if (mCamera.deviceType == 1) {
            		getNvrCamerasThread(mCamera, true);
            	}
            	showProgress(true);

            	// Progress is already showing; each branch below ends in a reply or thread that
            	// posts Set_DayMinutes_Event and hides it, otherwise the watchdog times out.
            	if (mCamera.playbackCloud) {
            		String strDate = String.format("%04d%02d%02d", m_nYear, m_nMonth, m_nDay);
            		getCloudDayInfo(mCamera.mac.toUpperCase(), strDate);
            	}
            	else {
					mC2cHandle = C2CHandle.getInstance();
					String strCmd = String.format("day=%02d-%02d-%02d", 
							m_nYear, m_nMonth, m_nDay);
					// Only deviceType 0 with connectType 0 asks the camera by command; its "day="
					// reply reaches responseDayInfo through C2CCmdMessage.
					if (mCamera.deviceType == 0 && mCamera.connectType == 0) {
						sendCommand(strCmd, true);
					}
					else if (mCamera.deviceType == 1 && mCamera.nvrType == 1) {
						getNvrMonthThread(mCamera, m_nYear, m_nMonth, m_nDay);
					}
            	}
            }
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    // Fetches the record map for one day on a new thread: clears m_arrRecordTime, lets
    // CameraManager fill it for mCamera, then posts the redraw and hides progress.
    void getNvrMonthThread(final Camera cam, final int y, final int m, final int d)
    {
        class GetMonthClass implements Runnable {

            int day,month,year;
            Camera c = null;
            GetMonthClass(Camera c, int year, int month, int day) {
                this.c = c;
                this.year = year;
                this.month = month;
                this.day = day;
            }

            public void run() {
                java.util.Arrays.fill(m_arrRecordTime, (byte)0);
                int nMask = mCamManager.getRecordDataInfo(mCamera, year, month, day, m_arrRecordTime);
                Log.d(TAG, String.format("nvr Recordinfo mask : %x", nMask));
                SendMsg2UI(handleEvent.Set_DayMinutes_Event, "");
                SendMsg2UI(handleEvent.Show_Progress_Event, false);
            }
        }
        Thread t = new Thread(new GetMonthClass(cam, y, m, d));
        t.start();
    }

    // Stores device id and day on the DynamodbMgr singleton before starting the thread, which
    // reads them back from the same singleton to query the day's minutes.
    void getCloudDayInfo(String mac, String day) {
    	final DynamodbMgr ddbMgr = DynamodbMgr.getInstance();
    	ddbMgr.setDeviceID(mac);
    	ddbMgr.setDay(day);

    	new Thread(new Runnable() {
    		public void run() {
    	       	DynamodbMgr ddbMgr = DynamodbMgr.getInstance();
    	       	String minutes = ddbMgr.queryDayRecord(ddbMgr.sDeviceID, ddbMgr.sDay);

    	        java.util.Arrays.fill(m_arrRecordTime, (byte)0);
    	        // Each character of the reply maps to one minute: '0' to 0 and anything else to 1;
    	        // a reply longer than the array is cut at its length, and a shorter one leaves the
    	        // rest at 0.
    	        for (int i = 0; i < minutes.length() && i < m_arrRecordTime.length; i++) {
    	        	m_arrRecordTime[i] = (byte)(minutes.charAt(i)=='0'? 0:1);
    	        }

    	        SendMsg2UI(handleEvent.Set_DayMinutes_Event, "");
    	        SendMsg2UI(handleEvent.Show_Progress_Event, false);
    		}
    	}).start();
    }

    // Re-registers this activity as the callback before each send so replies come here; with
    // bWaiting the progress bar is shown and stays until a frame, a reply or the watchdog hides
    // it.
    private void sendCommand(String strCmd, boolean bWaiting)
    {
        if (mC2cHandle != null) {
            Log.d(TAG, "playback sendCmd : " + strCmd);
            mC2cHandle.setCallback(this);

            mC2cHandle.sendCommandStrtoCamera(mCamera.lineId, "0002", strCmd);
            if (bWaiting) {
                SendMsg2UI(handleEvent.Show_Progress_Event, true);
            }
        }
    }

    // Overwrites NoResponse.txt in the Homeye folder of external storage when it is mounted; any
    // write error is only logged.
    private void saveNoResponse()
    {
        if (android.os.Environment.MEDIA_MOUNTED.equals(
                android.os.Environment.getExternalStorageState())) {
            String dir = String.format("%s/%s", Environment.getExternalStorageDirectory().getPath(), "Homeye");
            String path = String.format("%s/NoResponse.txt", dir);
            try {
                FileWriter fw = new FileWriter(new File(path), false);
                fw.write("NoResponse");
                fw.flush();
                fw.close();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    // Linear search of m_cameras by camera number; the first match wins and null means none.
    private Camera findCameraByNo(int no)
    {
        for (int i = 0; i < m_cameras.size(); i++) {
            if (no == m_cameras.get(i).no) {
                return m_cameras.get(i);
            }
        }
        return null;
    }

    private void EnableAudio(boolean bEnable)
    {
        if (bEnable)
            m_btnAudio.setBackgroundResource(R.drawable.btn_speaker_on);
        else
            m_btnAudio.setBackgroundResource(R.drawable.btn_speaker_mute);
    }

    // Sizes the timeline strip to timelineDisplayRatio of the shorter screen side, for example
    // 1080 by 1920 gives 162 pixels. On a first load it builds the timeline; later it rebuilds it
    // at the new size, keeping the minute map and selected time.
    private void SetTimelineSize(boolean isFirstLoading) {
        int nFlipperRealSize = 0;
        int windowWidth = 0;
        int windowHeight = 0;

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        windowWidth = display.getWidth();
        windowHeight = display.getHeight();

        // Landscape also hides the top bar to leave room for video.
        if (windowWidth < windowHeight) {
        	nFlipperRealSize = (int) (windowWidth * timelineDisplayRatio);
        } else {
        	nFlipperRealSize = (int) (windowHeight * timelineDisplayRatio);
        	RelativeLayout rlplaybackTop = (RelativeLayout) findViewById(R.id.rlplaybackTop);
        	rlplaybackTop.setVisibility(View.GONE);
        }

        if (isFirstLoading)
        {
            viewTimeLine = new TimeLineViewWrapper(this, nFlipperRealSize);
            viewTimeLine.setOnTouchListener(this);
            
            flipper = (ViewFlipper) findViewById(R.id.viewFlipper);
            flipper.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, nFlipperRealSize));

            flipper.addView(viewTimeLine);
        } else {
            // The old view's minute map and time are read before it is replaced, then put into the
            // new one after it is in the flipper.
            byte[] temp = viewTimeLine.GetDayMinutes();
            int time = viewTimeLine.getTime();
            viewTimeLine = null;
            viewTimeLine = new TimeLineViewWrapper(this, nFlipperRealSize);
            viewTimeLine.setOnTouchListener(this);
            
            flipper.removeAllViews();
            flipper.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, nFlipperRealSize));
            flipper.addView(viewTimeLine);
            viewTimeLine.screenUpdate(nFlipperRealSize);
            viewTimeLine.SetDayMinutes(temp);
            viewTimeLine.SetTime(time);
        }
        
    }

    TextView tvTitle;

    // Binds rewind, play, fast-forward, home and calendar to one listener; deviceType 1 hides
    // rewind and fast-forward.
    private void initPlayControls() {
        btnRew = (Button) findViewById(R.id.mediaRew);
        btnRew.setOnClickListener(playCtrlListener);
        btnPlay = (Button) findViewById(R.id.mediaPlay);
        btnPlay.setOnClickListener(playCtrlListener);
        btnFF = (Button) findViewById(R.id.mediaFF);
        btnFF.setOnClickListener(playCtrlListener);

        btnHome = (ImageButton) findViewById(R.id.btnHome);
        btnHome.setOnClickListener(playCtrlListener);
        btnCalendar = (ImageButton) findViewById(R.id.btnCalendar);
        btnCalendar.setOnClickListener(playCtrlListener);
        if (mCamera.deviceType == 1) {
        	btnRew.setVisibility(View.GONE);
        	btnFF.setVisibility(View.GONE);
        }
    }

    // controller
    private final View.OnClickListener playCtrlListener = new View.OnClickListener() {
        // Ignores clicks while progress shows or within 500 ms of the last accepted one, then acts
        // on the button and finally sets the speaker icon from the new play status.
        public void onClick(View v) {
            m_nUserTouch = 0;
            if(m_bShowProgress)
                return;
            long tmNowCmd = SystemClock.uptimeMillis();
            if( tmNowCmd - m_tmLastCmd < 500 )
                return;
            m_tmLastCmd = tmNowCmd;
            if (R.id.mediaRew == v.getId()) {
                if (m_playStatus == PS_PLAY || m_playStatus == PS_FF) {
                    setAlignSecond(m_moveTime/60, m_moveTime%60, m_moveTimeSec);
                }
                m_playStatus  = PS_REW;
                btnPlay.setBackgroundResource(R.drawable.pc_pause_on);
                String strCmd = "rewind";
                sendCommand(strCmd, true);
            }
            else if (R.id.mediaPlay == v.getId()) {
                mPlaySpeed = 0;
                if (m_playStatus == PS_STOP) {
                    m_playStatus  = PS_PLAY;
                    btnPlay.setBackgroundResource(R.drawable.pc_pause_on);
                    setSeekTime(viewTimeLine.getHour(), viewTimeLine.getMinute());    			
                    if (mCamera.deviceType == 0 && !mCamera.playbackCloud) {
                        String strCmd = "videoplay";
                        sendCommand(strCmd, true);
                        strCmd = "audioplay";
                        sendCommand(strCmd, true);
                    }
                    else if (mCamera.deviceType == 1 && mC2cHandle.CoreLivePlay(mCamera.no, 1) == -1)
                    {
                        // When starting play on deviceType 1 fails, seeks to the first recorded
                        // minute instead; setSeekTime skips it if that is the minute already
                        // requested.
                        int nStartFirst = 0;
                        for (int i = 0; i < m_arrRecordTime.length; i++)
                        {
                            if (m_arrRecordTime[i] != 0)
                            {
                                nStartFirst = i;
                                break;
                            }
                        }

                        setSeekTime(nStartFirst / 60, nStartFirst % 60);
                    }
                } else {
                    // Pausing sends pause commands on deviceType 0 without cloud playback, or
                    // stops the live play on deviceType 1.
                    m_playStatus  = PS_STOP;
                    btnPlay.setBackgroundResource(R.drawable.pc_play_on);
                    if (mCamera.deviceType == 0 && !mCamera.playbackCloud) {
                        String strCmd = "videopause";
                        sendCommand(strCmd, false);
                        strCmd = "audiopause";
                        sendCommand(strCmd, false);
                    }
                    else if (mCamera.deviceType == 1) {
                        mC2cHandle.CoreLivePlay(mCamera.no, 0);
                    }
                }
            }
            else if (R.id.mediaFF == v.getId()) {
                // Fast-forward is refused with a toast when the current minute is an overlap
                // minute.
                if (isOverlapTime(m_moveTime)) {
                    Toast.makeText(getBaseContext(), getBaseContext().getString(R.string.MENUNAME_Search_NoOverlapMsg), Toast.LENGTH_SHORT).show();
                    return;
                }
                m_playStatus  = PS_FF;
                String strCmd = "fastforward";
                sendCommand(strCmd, true);
                btnPlay.setBackgroundResource(R.drawable.pc_pause_on);
            }
            else if (R.id.btnHome == v.getId()) {
            	finish();
            	return;
            }
            else if (R.id.btnCalendar == v.getId()) {
            	runCalendar();
            	return;
            }
            // Reached only for rewind, play and fast-forward; home and calendar return above. The
            // speaker icon shows on only while playing with audio enabled.
            if (m_playStatus != PS_PLAY) {
                EnableAudio(false);
            }
            else {
                if (m_bEnableAudio) {
                    EnableAudio(true);
                }
            }
        }
    };

    private final View.OnTouchListener ivTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            m_nUserTouch = 0;
            Rect rect=new Rect() ;
            viewTimeLine.getGlobalVisibleRect(rect);
            if (rect.contains((int)event.getX(), (int)event.getY()))
            {
            }
            return false;
        }
    };

    // Saves the current frame as a PNG in the Homeye folder with a green camera number and
    // timestamp drawn in its top-left corner, then asks the media scanner to index it.
    private void saveCapture() {
        Camera cam = mCamera;
        // deviceType 1 frames live on the matching entry of m_cameras, so that entry's bitmap is
        // captured.
        if (cam.deviceType == 1) {
            cam = findCameraByNo(cam.no);
        }
        if (cam == null || cam.bmVideo == null)
            return;

        // Works on a mutable RGB_565 copy so drawing the text leaves the live frame untouched.
        Bitmap bm = ((Bitmap) cam.bmVideo).copy(Bitmap.Config.RGB_565, true);
        Time cur = new Time();
        cur.setToNow();
        int fontSize;
        // Text size grows with frame width: below 320 gives 8, below 720 gives 20, else 30; a
        // 640-wide frame gets 20.
        if (cam.width < 320)
            fontSize = 8;
        else if (cam.width < 720)
            fontSize = 20;
        else
            fontSize = 30;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String dir = String.format("%s/%s", Environment.getExternalStorageDirectory().getPath(), "Homeye");
            if (makeDirectory(dir)) {
                // Camera numbers are shown from 1, so camera 0 appears as 01 in both the file name
                // and the overlay text.
                String path = String.format("%s/Playback_%02d_%s.png", dir, cam.no + 1, cur.format2445());
                Canvas canvas = new Canvas(bm);
                Paint p = new Paint();
                p.setTextSize(fontSize);
                p.setColor(Color.GREEN);
                String strText = String.format("#%02d_%s", cam.no + 1, cur.format3339(false));
                canvas.drawText(strText, 5.0f, 20.0f, p);

                File saveFile = new File(path);
                OutputStream out = null;
                try {
                    saveFile.createNewFile();
                    out = new FileOutputStream(saveFile);
                    if (bm.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                        Toast.makeText(getBaseContext(),
                                getString(R.string.MSG_Live_SavePath) + " : " + path, Toast.LENGTH_SHORT).show();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    if (out != null) {
                        try {
                            out.close();
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Sent even when compression failed.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));
            }
            else {
                Toast.makeText(getBaseContext(), R.string.MSG_Live_MakeFolderError, Toast.LENGTH_SHORT).show();
            }
        }
        else {
            Toast.makeText(getBaseContext(), R.string.MSG_Live_SaveDeviceError, Toast.LENGTH_SHORT).show();
        }
    }

    // Returns true when the directory already exists, otherwise the result of mkdirs.
    private boolean makeDirectory(String dir) {
        File makeDir = new File(dir);
        if (!makeDir.isFile())
            makeDir.delete();
        if (!makeDir.isDirectory())
            return makeDir.mkdirs();
        return true;
    }

    private void setAlignSecond(int nHour, int nMin, int nSec)
    {
    }

    // Opens the calendar for a result with the camera and the known month mask; the mask is also
    // put under the camera-year-month key only when it is known.
    private void runCalendar() {
        Intent cal = new Intent(this,  CalendarActivity.class);
        cal.putExtra("Camera", mCamera);
        cal.putExtra("MonthMask", mRecMonthMask);
        String strKey;
        strKey = String.format("%d_%04d%02d", mCamera.no, m_nYear, m_nMonth);
        if (mRecMonthMask != -1)
            cal.putExtra(strKey, mRecMonthMask);
        startActivityForResult(cal, CalendarCode);
        // Opening the calendar stops playback so a new day can be loaded: a camera's stream is
        // paused while the calendar covers the screen, and an NVR's stream is logged out.
        if (m_playStatus == PS_PLAY || (mCamera.deviceType == 0 && m_playStatus != PS_STOP)) {
            m_playStatus = PS_STOP;
            if (mCamera.deviceType == 1)
                mC2cHandle.CoreLiveLogout(mCamera.no);
            btnPlay.setBackgroundResource(R.drawable.pc_play_on);
        }
    }

    // Distance between the first two pointers, for example (0,0) and (30,40) give 50; it needs at
    // least two pointers.
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x*x + y*y);
    }

    // Registers this screen with CameraManager and sets m_curMask to the camera's bit, so camera 3
    // gives 8. After a recreate in any state but stopped, it restarts video and audio on
    // deviceType 0 with connectType 0.
    @Override
    protected void onResume() {
        Log.d(TAG, "PlaybackActivity onResume");
        mCamManager.setActivity(2);
        m_curMask = 1<<mCamera.no;

        if (mbSaveInstanceCreate && m_playStatus != PS_STOP) {
        	Log.d(TAG, "PlaybackActivity onResume mbSaveInstanceCreate=" + mbSaveInstanceCreate);
			if (mCamera.deviceType == 0  && mCamera.connectType == 0) {
				String strCmd = "videoplay";
				sendCommand(strCmd, true);
				strCmd = "audioplay";
				sendCommand(strCmd, true);
			}
		}
        super.onResume();
    }

    // Saves day, minute map, play state and seek points under the keys onCreate reads back, and
    // marks the exit so onDestroy keeps the streams running.
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "PlaybackActivity onSaveInstanceState");
        super.onSaveInstanceState(outState);
        mbSaveInstanceExit = true;
        outState.putInt("MoveTime", m_moveTime);
        outState.putInt("PrevSeekTime", m_nPrevSeekTime);
        outState.putBoolean("Audio", m_bEnableAudio);
        outState.putByteArray("arrRecordTime", m_arrRecordTime);
        outState.putInt("PlayStatus", m_playStatus);
        outState.putInt("Year", m_nYear);
        outState.putInt("Month", m_nMonth);
        outState.putInt("Day", m_nDay);
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "PlaybackActivity onStop " + mbSaveInstanceExit);

        super.onStop();
    }

    // Hides progress and pauses deviceType 0 streams; the 200 ms sleep on the UI thread gives the
    // pause commands time before the activity goes on pausing.
    @Override
    protected void onPause() {
        showProgress(false);
        if (mCamera.deviceType == 0) {
            Log.d(TAG, "PlaybackActivity onPause " + m_bShowProgress);
            String strCmd = "videopause";
            sendCommand(strCmd, false);
            strCmd = "audiopause";
            sendCommand(strCmd, false);
        }
        try
        {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    // Always sends "playback=0"; only a real exit, one not preceded by onSaveInstanceState, also
    // stops the streams. Then it stops the audio thread, the timer, the progress bar and the
    // watchdog.
    @Override
    protected void onDestroy() {
        if (mC2cHandle != null) {
            mC2cHandle.sendCommandStrtoCamera(mCamera.lineId, "0002", "playback=0");
            mCamera.playback = false;
        }

        Log.d(TAG, "PlaybackActivity onDestroy " + mbSaveInstanceExit);

        if( mbSaveInstanceExit == false )
        {
            bNowExiting = true;
            Log.d(TAG, "PlaybackActivity onDestroy mbSaveInstanceExit=" + mbSaveInstanceExit);
            if (mCamera.deviceType == 1) {
                mC2cHandle.CoreLiveLogout(mCamera.no);
            }
            else {
                String strCmd = "videostop";
                sendCommand(strCmd, false);
                strCmd = "audiostop";
                sendCommand(strCmd, false);
            }
        }
        audioThr.interrupt();
        audioThr.stopThread();
        timer.cancel();
        showProgress(false);
        mHandler.removeCallbacks(mRunnable);

        super.onDestroy();
    }
    
    // Shows or hides the bottom menus, the second top bar and the timeline together and tells the
    // video surface, so m_bShowMenu always matches what is on screen.
    private void showControl(boolean bShow)
    {
        m_bShowMenu = bShow;
        Log.d(TAG, "showControl................" + bShow);
        RelativeLayout rlplayctrl = (RelativeLayout)findViewById(R.id.llBottomMenu);
        RelativeLayout rlmenuTop2 = (RelativeLayout)findViewById(R.id.rlmenuTop2);
        LinearLayout rlplayctrl2 = (LinearLayout)findViewById(R.id.llBottomMenu2);
        ViewFlipper v = (ViewFlipper)findViewById(R.id.viewFlipper);
        if (!bShow)
        {
            rlplayctrl.setVisibility(View.GONE);
            v.setVisibility(View.GONE);
            rlmenuTop2.setVisibility(View.GONE);
            rlplayctrl2.setVisibility(View.GONE);
        } else {
            rlplayctrl.setVisibility(View.VISIBLE);
            rlplayctrl2.setVisibility(View.VISIBLE);
            v.setVisibility(View.VISIBLE);
            rlmenuTop2.setVisibility(View.VISIBLE);
        }

        if (mSurface != null)
            mSurface.showControl(bShow);    	
    }

    // C2C interface.
    public static void cbMoveTimeline(int time, int second)
    {
        // Records the time sent by the stream layer and posts command 4000 to mHandler; being
        // static, it works on whichever instance last created mHandler.
        Log.d(TAG, "Move TimeLine " + (time/60) + ":" + (time%60));
        try
        {
            m_moveTime = time;
            m_moveTimeSec = second;
            Message msg = mHandler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putInt("CMD", 4000);
            msg.setData(bundle);
            mHandler.sendMessage(msg);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    public static void cbCallCommand(int cmd)
    {
        // Only command 0 is handled; it flags a day change for the next watchdog tick.
        switch (cmd)
        {
        case 0:
            m_bDayChanged = true;
            break;
        }

    }

    public static void cbMultiCommand(String cmd, byte[] byCmd, int size)
    {
        try
        {
            // The first four characters are the command number. When size is over 4, the
            // parameters run from index 5 to the second-to-last character, so a 9-character cmd
            // gives the three characters at indexes 5 to 7. A cmd too short to parse is only
            // logged.
            int cmdNo = Integer.parseInt(cmd.substring(0, 4));
            String strParam = "";

            // extract param
            if (size > 4)
                strParam = cmd.substring(5, cmd.length() - 1);
            Message msg = mHandler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putInt("CMD", cmdNo);
            bundle.putString("PARAMS", strParam);
            if (byCmd != null)
                bundle.putByteArray("DATA", byCmd);
            msg.setData(bundle);
            mHandler.sendMessage(msg);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    // Rebuilds the timeline at the size the new orientation needs and makes a new gesture detector
    // for it; the activity itself is kept.
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SetTimelineSize(false);
        gestureScanner = new GestureDetector(this);
    }

    private void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    // custom timepicker
    static final int TIME_DIALOG_ID = 0;
    // Picked hour and minute become minutes of the day, for example 14:30 gives 870, and go
    // through setRecordingTime so the seek snaps to the next recorded minute.
    private TimePickerDialog.OnTimeSetListener m_TimeSetListener =
            new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            Log.d(TAG, "Playback onTimeSet!" + view.toString() + ", " + hourOfDay + ", " + minute);
            int time = hourOfDay * 60 + minute;
            m_bChangingMinute = true;
            setRecordingTime(time);
        }
    };

    // Builds a 24-hour time picker preset to the timeline's time; at minute 0 or below it returns
    // null.
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
        case TIME_DIALOG_ID:
            int time = viewTimeLine.getTime();
            if (time <= 0)
                break;
            Log.d(TAG, "Playback onCreateDialog! " + id + ",time=" + time);
            return new TimePickerDialog(this, 0, m_TimeSetListener, time / 60, time % 60, true);
        }
        return null;
    }

    public void buttonEvent(int Id)
    {
        switch (Id)
        {
        case R.id.buttonTime: 
            showDialog(TIME_DIALOG_ID);
            break;
        default:
            return;
        }
    }

    // Shifts the timeline by addTime minutes, clamped to 0 through 1439, and shows the result
    // zero-padded, so 605 shows "10:05".
    private void setTimeAdd(int addTime) {
        // set Time
        if (viewTimeLine != null) {
            Log.d(TAG, "setTime :" + (addTime/60) + ":" + (addTime%60));
            int time = viewTimeLine.getTime() + addTime;
            if (time <= 0)
                time = 0;
            if (time >= 1439)
                time = 1439;
            viewTimeLine.SetTime(time);

            String strHour = "";
            if ((time / 60) < 10)
                strHour += "0" + (time/60);
            else
                strHour += (time/60);
            String strMin = "";
            if ((time % 60) < 10)
                strMin += "0" + (time%60);
            else
                strMin += (time%60);

            btTimeButton.setText(strHour + ":" + strMin);
        }
    }

    // Clamps time to 0 through 1439, moves the timeline there and refreshes both the span and time
    // labels. Landing on an overlap minute while fast-forwarding turns the status into plain play.
    private void setTime(int time) {
        // set Time
        if (time <= 0)
            time = 0;
        if (time >= 1439)
            time = 1439;
        boolean bOverlap = isOverlapTime(time);
        if (bOverlap && m_playStatus == PS_FF) {
        	m_playStatus = PS_PLAY;
        }
        viewTimeLine.SetTime(time);

        String strHour = "";
        if ((time / 60) < 10)
            strHour += "0" + (time/60);
        else
            strHour += (time/60);
        String strMin = "";
        if ((time % 60) < 10)
            strMin += "0" + (time%60);
        else
            strMin += (time%60);

        btnAMPM.setText(viewTimeLine.getTimeRange() + "H");
        btTimeButton.setText(strHour + ":" + strMin);
    }

    // Shows the timeline's time as HH:MM without moving it, for example 75 shows "01:15".
    private void dispTime() {
        // set Time
        int time = viewTimeLine.getTime();
        String strHour = "";
        if ((time / 60) < 10)
            strHour += "0" + (time/60);
        else
            strHour += (time/60);
        String strMin = "";
        if ((time % 60) < 10)
            strMin += "0" + (time%60);
        else
            strMin += (time%60);

        btTimeButton.setText(strHour + ":" + strMin);
    }

    // A minute counts as overlapped when bit 0x40 of its byte in the timeline's map is set; nTime
    // must be inside the map.
    public boolean isOverlapTime(int nTime)
    {
        boolean bOverlap = false;
        // find overlap time
        byte [] byMinutes = viewTimeLine.GetDayMinutes();
        byte recType = byMinutes[nTime];
        if ((recType & 0x40) > 0)
        {
            bOverlap = true;
        }

        return bOverlap;
    }

    // Scans forward from nTime to minute 1439 for the first byte above 0 and returns its index, or
    // -1 when none is found.
    public int isRecordingTime(int nTime)
    {
        // find the next recorded minute
        byte [] byMinutes = viewTimeLine.GetDayMinutes();
        for (int i = nTime; i < 24 * 60; i++)
        {
            byte recType = byMinutes[i];
            // Java bytes are signed, so a value with the top bit set is negative and not counted
            // as recorded.
            if (recType > 0)
                return i;
        }
        return -1;
    }

    // Shows at most one overlap question at a time; the guard stays set until the user answers.
    public void OverlapTimeDialog()
    {
        Log.d(TAG, "Show OverlapTimeDialog.....");
        if (m_bShowOverlap == false) {
            m_bShowOverlap = true;
        }
        else
        {
            return;
        }

        String str = getString(R.string.MENUNAME_Search_Overlap);

        LinearLayout title=new LinearLayout(this);
        TextView tv=new TextView(this);
        tv.setText(str);
        tv.setTextAppearance(this, android.R.style.TextAppearance_DialogWindowTitle);
        tv.setPadding(20, 20, 20, 20);
        title.addView(tv);
        new AlertDialog.Builder(this)
        .setCustomTitle(title)
        .setPositiveButton(R.string.MENUNAME_YES, new DialogInterface.OnClickListener() {

            // Yes leaves m_nOverlapTime at 0, No sets it to 1, and both seek to the timeline's
            // current hour and minute.
            public void onClick(DialogInterface dialog, int whichButton) {
                m_nOverlapTime = 0;
                setSeekTime(viewTimeLine.getHour(), viewTimeLine.getMinute());
                m_bShowOverlap = false;
            }
        })
        .setNegativeButton(R.string.MENUNAME_NO, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                m_nOverlapTime = 1;
                setSeekTime(viewTimeLine.getHour(), viewTimeLine.getMinute());
                m_bShowOverlap = false;
            }
        })
        .create().show();
    }

    // Seeks playback to hour:min of the loaded day. Nothing happens when that is the minute last
    // requested, so repeated taps on the same minute send no commands. Otherwise the status
    // becomes play and frames are filtered until one with the requested time shows up.
    public void setSeekTime(int hour, int min) {
        if (m_nHour != hour || m_nMinute != min) {
            btnAMPM.setText(viewTimeLine.getTimeRange() + "H");
            m_nHour = hour;
            m_nMinute = min;
            m_bReadyUserSeekResult = true;
            mPlaySpeed = 0;
            Log.d(TAG, "rtsp send SeekTime " + hour + ":" + min);
            int nPrevStatus = m_playStatus;

            try
            {
            	// Sleeps 300 ms on the calling thread when something is already playing before the
            	// new seek is sent.
            	if (nPrevStatus == PS_FF || nPrevStatus == PS_REW || nPrevStatus == PS_PLAY) {
                	Thread.sleep(300);
            	}
        		m_playStatus = PS_PLAY;
        		mC2cHandle.sendCommandStrtoCamera(0, "0002", "LiveActivity=1");
            	// Without a loaded day only the state and button change; no seek command goes out.
            	if(m_nYear > 0 && m_nMonth > 0 && m_nDay > 0)
            	{
            		if (mCamera.deviceType == 0)
            		{
            			if(!mCamera.playbackCloud)
            			{
            				// Sends "read=" with a date and time to the camera, for example minute
            				// 870 gives time 14:30:00, and shows progress until frames arrive.
            				String strCmd = String.format("read=%04d-%02d-%02d %02d:%02d:00", m_nYear, m_nMonth, m_nDay, hour, min);
            				sendCommand(strCmd, true);
            			}
            			else
            			{
            				// Cloud playback opens VideoPlayerActivity on a stored file named by
            				// MAC address, date and time instead of streaming through C2CHandle.
            				m_moveTime = hour * 60 + min;
            				
            				String strUrl = 
            						String.format("https://s3.amazonaws.com/ictvod/%s/%04d%02d%02d%02d%02d00_0.flv", 
            								mCamera.mac.toUpperCase(), m_nYear, m_nMonth, m_nDay, hour, min);
            				Log.d(TAG, "VLC url" + strUrl);

            				VideoPlayerActivity.start(getApplicationContext(), strUrl, "Player", -1, true);
            			}
            		}
            		else
            		{
            			m_moveTime = hour * 60 + min;
            			// The recording window is one hour from the seek point, cut at 1439: a
            			// seek at 23:30 gives 1470, so the stop becomes 23:59.
            			int endTime = hour * 60 + min + 60;
            			if (endTime >= 1440)
            				endTime = 1439;
            			// NVR Live Logout
            			mC2cHandle.CoreLiveLogout(mCamera.no);
            			// m_nHour and m_nMinute already hold hour and min here, set at the top of
            			// this method.
            			String strUrl = String.format("recording?ch=%d&stream=0&start=%04d%02d%02d%02d%02d00&stop=%04d%02d%02d%02d%02d00", 
            					mCamera.no, m_nYear, m_nMonth, m_nDay, m_nHour, m_nMinute, m_nYear, m_nMonth, m_nDay, 
            					endTime/60, endTime%60);
            			showProgress(true);
            			mC2cHandle.CoreLiveLogin(mCamera.no, mCamera.privateIP, mCamera.id, mCamera.pw, mCamera.webPort,
            					mCamera.rtspPort, strUrl, mCamera.deviceType);
            		}
            	}
            	btnPlay.setBackgroundResource(R.drawable.pc_pause_on);
            	// Stored so a recreate can come back to this minute through the NoSeek path.
            	m_nPrevSeekTime = hour * 60 + min;
            }
            catch(Exception e)
            {
            	e.printStackTrace();
            }
        }
    }

    // Pans a zoomed picture with one finger, zooms with two, toggles the controls with a tap
    // outside the timeline, and resets zoom with a double tap outside it.
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {


        m_nUserTouch = 0;
        int act = event.getAction();
        int actCode = act & MotionEvent.ACTION_MASK;
        final int MY_DIP_VALUE = 30;
        int i = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
                MY_DIP_VALUE, getResources().getDisplayMetrics());
        switch (actCode) {
        case MotionEvent.ACTION_DOWN:
            posX1 = (int) event.getX();
            posY1 = (int) event.getY();
            Log.d(TAG, "mode=DRAG" );
            mode = DRAG;
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            mode = ZOOM;
            newDist = spacing(event);
            oldDist = spacing(event);
            Log.d("zoom", "mode=ZOOM" );
            break;
        case MotionEvent.ACTION_POINTER_UP:
            mode = NONE;
            break;
        case MotionEvent.ACTION_UP:
            mode = NONE;
            break;
        case MotionEvent.ACTION_MOVE:
            if (mode == DRAG) {
                posX2 = (int) event.getX();
                posY2 = (int) event.getY();
                // Moves only after a drag of more than 1.5 scale steps, then rebases the start
                // point so the next move is measured from here.
                if (Math.abs(posX2-posX1) > mSurface.getScaleStep() * 1.5) {
                    if (mSurface != null && mSurface.isScale()) {
                        mSurface.moveVideo(posX1-posX2, 0);
                        updateDrawing();
                    }
                    posX1 = posX2;
                }
                if (Math.abs(posY2-posY1) > mSurface.getScaleStep() * 1.5) {
                    if (mSurface != null && mSurface.isScale()) {
                        mSurface.moveVideo(0, posY1-posY2);
                        updateDrawing();
                    }
                    posY1 = posY2;
                }
            }
            else if (mode == ZOOM)
            {
                String strMsg;
                newDist = spacing(event);
                // Each change of more than 10 pixels between the fingers zooms one step, and the
                // new spacing becomes the reference for the next step.
                if (newDist - oldDist > 10f) {
                    strMsg = "zoom in";
                    Log.d(TAG, strMsg);
                    mSurface.upScale();
                    updateDrawing();
                    oldDist = newDist;
                }
                else if (oldDist - newDist > 10f) {
                    strMsg = "zoom out";
                    Log.d(TAG, strMsg);
                    mSurface.downScale();
                    updateDrawing();
                    oldDist = newDist;
                }
            }
            break;
        }

        Rect rect=new Rect() ;
        viewTimeLine.getGlobalVisibleRect(rect);
        // A tap outside the timeline toggles the controls only when the picture is not zoomed,
        // then feeds the double-tap check.
        if(rect.contains((int)event.getX(), (int)event.getY())==false )
            if (actCode == MotionEvent.ACTION_DOWN)
            {
                m_nUserTouch = 0;
                if (mSurface != null)
                {
                    if (mSurface.isScale() == false)
                    {
                        showControl(!m_bShowMenu);
                    }
                }

                // A second tap within 500 ms resets the zoom and clears the first tap; a later one
                // becomes the new first tap.
                if (firstTap == false) {
                    prevTime = SystemClock.uptimeMillis();
                    firstTap = true;
                    Log.d(TAG, "First Tap Event" );
                } else {
                    thisTime = SystemClock.uptimeMillis();
                    Log.d(TAG, "Second Tap Event " + prevTime + "," +thisTime);
                    if (thisTime > prevTime) {
                        if (thisTime - prevTime <= DOUBLE_CLICK_MAX_DELAY) {
                            if (mSurface != null)
                            {
                                if (mSurface.isScale())
                                {
                                    mSurface.defaultScale();
                                    updateDrawing();
                                }

                            }
                            Log.d(TAG, "Double Tap Event" );

                            firstTap = false;
                        } else {
                            prevTime = thisTime;
                        }
                    }
                }
            }


        // The gesture detector receives every event so onFling can still see swipes.
        return gestureScanner.onTouchEvent(event);
    }

    // Redraws the last frame only while stopped, since during playback each new frame redraws the
    // surface anyway.
    public void updateDrawing() 
    {
        Log.d(TAG,"updateDrawing m_playStatus =  " + m_playStatus);
        if (m_playStatus == PS_STOP)
        {
            Camera c = mCamera;
            if (mSurface != null) {
                if (c.bmVideo != null)
                    mSurface.setBitmap(c, m_cameras);
            }
        }
    }


   // Handles touches on the timeline. Lifting after a timeline button press seeks at once; lifting
   // inside the strip seeks too, unless within 500 ms of the last command, then only the label is
   // updated. Moving inside the strip updates the label.
   @Override
    public boolean onTouch(View v, MotionEvent event)
    {

        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            float x = event.getX();
            float y = event.getY();

           
            Log.d("SearchActivity", "onTouchEvent :  (" + x + "," + y + ")");
            if (viewTimeLine.CheckPressButton())
            {
                // 버튼을 누른것인지 체크
                Log.d("SearchActivity up", "onTouchEvent : CheckPressButton true ");
                viewTimeLine.SetButtonUp();
                m_bChangingMinute = true;
                setRecordingTime(viewTimeLine.getTime());
            }
            else
            {
                Log.d("SearchActivity up", "onTouchEvent : CheckPressButton false ");

                Rect rect=new Rect() ;
                viewTimeLine.getGlobalVisibleRect(rect);

                // x is checked against the strip's screen rectangle and y against its height
                // starting from 0.
                if (x >= rect.left && x <= rect.right && y >= 0 && y <= (rect.bottom - rect.top))
                {
                	Log.d(TAG, "onTouchEvent........." + viewTimeLine.getTime());
                    Log.d("SearchActivity", "onTouchEvent : Up");
                    long tmNowCmd = SystemClock.uptimeMillis();
                    if( tmNowCmd - m_tmLastCmd > 500 )
                    {
                        Log.d("SearchActivity", "onTouchEvent : Up -- 1");

                    	m_bChangingMinute = true;
                        setRecordingTime(viewTimeLine.getTime());
                        m_tmLastCmd = tmNowCmd;
                    }
                    else
                    {
                        Log.d("SearchActivity", "onTouchEvent : Up -- 2");

                        dispTime();
                    }
                }
            }
        }
        else if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            float x = event.getX();
            float y = event.getY();

            Rect rect=new Rect() ;
            viewTimeLine.getGlobalVisibleRect(rect);
            if (x >= rect.left && x <= rect.right && y >= 0 && y <= (rect.bottom - rect.top))
            {

            }
        }
        else if (event.getAction() == MotionEvent.ACTION_MOVE)
        {
            float x = event.getX();
            float y = event.getY();

            Rect rect=new Rect() ;
            viewTimeLine.getGlobalVisibleRect(rect);
            if (x >= rect.left && x <= rect.right && y >= 0 && y <= (rect.bottom - rect.top))
            {
                    dispTime();
            }

        }

        return false;
    }

    @Override
    public boolean onDown(MotionEvent arg0)
    {
        m_nUserTouch = 0;
        return false;
    }

    // A swipe starting on the timeline that moves more than 50 pixels sideways faster than 100
    // pixels per second seeks to the timeline's time, in either direction. Drifting more than 200
    // pixels vertically returns false.
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY)
    {
        boolean ret = true;
        final int SWIPE_MIN_DISTANCE = 50;
        final int SWIPE_THRESHOLD_VELOCITY = 100;
        final int SWIPE_MAX_OFF_PATH = 200;
        Log.d(TAG, "onFling[" + e1.getX() + "," + e1.getY() + "][" 
                + e2.getX() + "," + e2.getY() + "]" );
        Rect rect=new Rect() ;
        viewTimeLine.getGlobalVisibleRect(rect);

        if( (e1.getX() >= rect.left && e1.getX() <= rect.right && e1.getY() >= rect.top 
                && e1.getY() <= rect.bottom))
        {

            try
            {
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                    return false;
                }
                else if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    m_bChangingMinute = true;
                    setRecordingTime(viewTimeLine.getTime());
                }
                else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    m_bChangingMinute = true;
                    setRecordingTime(viewTimeLine.getTime());
                }
                else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                    // Bottom to Top 
                }
                else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                    // Top to Bottom
                }
            }
            catch (Exception e) {
            }
        }
        Log.d(TAG, "onFling.......");

        return ret;
    }

    @Override
    public void onLongPress(MotionEvent arg0)
    {
        Log.d(TAG, "SearchActivity onLongPress.........");

    }

    @Override
    public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
            float arg3)
    {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent arg0)
    {



    }  

    @Override
    public boolean onSingleTapUp(MotionEvent arg0)
    {
        return false;
    }

    // Moves the timeline to the first recorded minute at or after nTime, or back to m_moveTime
    // when nothing later is recorded, then seeks there. If that minute is an overlap minute it
    // asks about the overlap first.
    private void setRecordingTime(int nTime)
    {
        Log.d(TAG, "setRecordingTime \\\\"+ nTime);
        int recIndex = isRecordingTime(nTime);
        if (recIndex < 0)
        {
        	btnPlay.setBackgroundResource(R.drawable.pc_play_on);
            viewTimeLine.SetTime(m_moveTime);
        }
        else
        {
            viewTimeLine.SetTime(recIndex);
        }

        // The overlap dialog seeks only when answered, so the seek waits on the user.
        if (isOverlapTime(viewTimeLine.getTime()))
        {
            // Overlap 
            m_nOverlapTime = 0;
            OverlapTimeDialog();
        }
        else
        {
            m_nOverlapTime = 0;
            setSeekTime(viewTimeLine.getHour(), viewTimeLine.getMinute());
        }
        m_bChangingMinute = false;
        dispTime();
    }

    // Volume keys step the music stream with the system volume UI, the same stream set in
    // onCreate, then the key goes on to the base class.
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
        case KeyEvent.KEYCODE_VOLUME_UP:
            if (audioManager != null)
            {
                audioManager.adjustStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_RAISE,
                        AudioManager.FLAG_SHOW_UI);

                int curVol = audioManager.getStreamVolume(
                        AudioManager.STREAM_MUSIC);
                Log.d(TAG ,"Audio Volume value = " + curVol);
            }
            break;

        case KeyEvent.KEYCODE_VOLUME_DOWN:
            if (audioManager != null)
            {
                audioManager.adjustStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_LOWER,
                        AudioManager.FLAG_SHOW_UI);

                int curVol = audioManager.getStreamVolume(
                        AudioManager.STREAM_MUSIC);
                Log.d(TAG ,"Audio Volume value = " + curVol);
            }
            break;
        }
        return super.onKeyUp(keyCode, event);
    }

    // Timeline view that reports a selected minute back to this activity.
    class TimeLineViewWrapper extends TimeLineView
    {
        public TimeLineViewWrapper(Context context, int nViewHeight) {
            super(context, nViewHeight);

        }

        /**
         * Dragging along the timeline only updates the time label; the seek happens when the
         * finger lifts, in onTouch.
         */
        @Override
        public void onSelectTime(int nTime)
        {
            if (!m_bShowProgress)
            {
            	m_bChangingMinute = true;
                dispTime();
            }

        }

        @Override
        public boolean onTouchEvent(MotionEvent event) 
        {
            return super.onTouchEvent(event);
        }

    }


    // Sets the progress flag the watchdog and buttons read, passes it to the timeline, and shows
    // or hides the spinner; the timeout count resets only when a visible spinner is hidden.
    void showProgress(boolean visible) {
        m_bShowProgress = visible;
        ProgressBar pBar = (ProgressBar)findViewById(R.id.circle_progress_bar);
        if (viewTimeLine != null)
            viewTimeLine.setShowProgress(m_bShowProgress);
        if (visible) {
            m_nUserTouch = 0;
            pBar.setVisibility(View.VISIBLE);
        }
        else if(pBar.getVisibility() != View.GONE) {
            pBar.setVisibility(View.GONE);
            m_nShowProgressCount = 0;
        }
    }

    // Reads the spinner's visibility instead of m_bShowProgress.
    boolean isShowProgress(boolean visible) {
        ProgressBar pBar = (ProgressBar)findViewById(R.id.circle_progress_bar);
        return pBar.getVisibility() != View.GONE;
    }

    // Connection messages go to CameraManager unchanged.
    @Override
    public void C2CMessage(int line, int id, int value)
    {
    	mCamManager.C2CMessage(line, id, value);
    }
    @Override
    public void C2CVideoFrame(int line, int length, int codec)
    {
    }
    @Override
    public void C2CAudioFrame(int line, int length, int codec)
    {
    }

    // Counts how many times value can be halved before reaching 0 after the first shift, which is
    // the whole-number base-2 logarithm: 8 gives 3 and selects ">>>", while 0 and 1 give 0.
    private int getExponent(int value) {
		int i=0;
		int n = value;
	    while((n >>= 1) > 0) 
	         i++;
	    return i;
    }
    // Decoded frame callback for camera playback. It checks the line and day, builds the on-screen
    // time string, drops frames until a seek result arrives, moves the timeline to the frame's
    // minute, and copies the pixels into the camera's bitmap for the surface.
    @Override
    public void cbVideoBitmap(int camNo, byte[] bm, int w, int h, int nSize, int date, int time)
    {
        // Frames from another line, or with no time, make that line's video and audio play
        // commands go out with 0 and are dropped.
        if (camNo != mCamera.lineId || time == 0) {
            Log.d(TAG, "c2cmsg VideoFrame cbVideoBitmap Not same lineId=" + camNo + ",myLineId=" + mCamera.lineId);
            mC2cHandle.sendCommandtoCamera(camNo, C2CHandle.CMD_VIDEOPLAY, 0);
            mC2cHandle.sendCommandtoCamera(camNo, C2CHandle.CMD_AUDIOPLAY, 0);
            return;
        }
        // Date and time are packed as bytes: month in bits 8 to 15 and day in bits 0 to 7; hour
        // from bit 16 up, minute in bits 8 to 15 and second in the low byte. For example, time
        // 0x0E1E05 gives 14:30:05 and minute 870.
        int month = (date>>8)&0xFF;
        int day = (date & 0xFF);
        int hour = time>>16;
        int min = (time>>8)&0xFF;
        int pbTime = hour*60+min;
        

        try {

            // Playback that has run into another day is stopped through the UI thread, and the
            // frame is not drawn.
            if (m_playStatus != PS_STOP && m_nDay != day) {
                SendMsg2UI(handleEvent.Set_PlayCtrl_STOP, null);
                return;
            }

            if (m_playStatus == PS_FF || m_playStatus == PS_PLAY) {
                mCamera.strTime = String.format("%02d-%02d %02d:%02d:%02d %s",
                        month, day, hour, min, time&0xFF, arrPlaySpeed[getExponent(mPlaySpeed)]);
            }
            if (m_playStatus == PS_REW) {
                mCamera.strTime = String.format("%02d-%02d %02d:%02d:%02d %s",
                        month, day, hour, min, time&0xFF, arrBPlaySpeed[getExponent(mPlaySpeed)]);
            }
            // The requested minute has arrived, so the filter is lifted; until then frames are
            // skipped, and after more than 60 skipped frames the filter gives up.
            if (m_nHour == hour && m_nMinute == min) {
                m_bReadyUserSeekResult = false;
            }
            else if (m_bReadyUserSeekResult) {
                Log.d(TAG, "c2cmsg Playback cbVideoBitmap Skip time : " + mCamera.strTime);
                if (mSkipCount++ > 60) {
                	m_bReadyUserSeekResult = false;
                }
                return;
            }

            if(m_bShowProgress)
                SendMsg2UI(handleEvent.Show_Progress_Event, false);
            mSkipCount = 0;
            // The timeline follows the stream only when the minute changes, which limits the UI
            // messages to one per minute.
            if (m_moveTime != pbTime && m_nDay == day) {
                m_moveTime = pbTime;
                SendMsg2UI(handleEvent.Set_UI_TIME_Event, pbTime);
            }

            Camera c = mCamera;
            c.count++;
            // The bitmap is remade only when the frame size changes; copyPixelsFromBuffer needs bm
            // to hold at least 2 bytes per RGB_565 pixel.
            if (c.width != w || c.height != h) {
                c.bmVideo = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
                c.width = w;
                c.height = h;
                c.gcd = ViewInfo.gcd(c.width, c.height);
            }

            if (c.bmVideo != null) {
                ByteBuffer buffer = ByteBuffer.wrap(bm);
                ((Bitmap) c.bmVideo).copyPixelsFromBuffer(buffer);
            }

            
            if(mSurface != null)
            {
                if (c.bmVideo != null) {
                	mSurface.setBitmap(c, m_cameras);
                }
            }

        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

    }

    // Counts audio packets for the watchdog's log and queues them only while audio is enabled.
    @Override
    public void cbAudioData(int camNo, byte[] buff, int nSize)
    {
    	Camera c = mCamera;
        c.audioCount++;
        if (m_bEnableAudio && audioThr != null)
        {
            audioThr.putData(buff);
        }
    }

    // Replies to commands: every reply goes to CameraManager, then "0002" replies are read here. A
    // "day=" reply carries the minute map, a "done" reply carries the play speed, and "busy" or
    // "failed" hide the progress bar.
    @Override
    public void C2CCmdMessage(int line, String tag, String msg)
    {
        Log.d(TAG, "C2cCmd recv Playback Tag=" + tag + ", Msg : " + msg);

        // recv Response Message
        if (tag != null && msg != null) {
        	mCamManager.C2CCmdMessage(line, tag, msg);
            try {
            	if (tag.equals("0002")) {
                    String[] split = msg.split("=");
                    if (split[0].equals("day")) {
                        responseDayInfo(split[1]);
                    }
                    else if (msg.contains("done")) {
                    	// parse play speed from the third field
                    	String[] params = msg.split(":");
                    	if (params.length > 2) {
                        	// Keeps only the digits of the third colon-separated field, so a field
                        	// "4x" gives 4, which getExponent turns into ">>".
                        	mPlaySpeed = Integer.parseInt(params[2].replaceAll("[^0-9]", ""));
                    	}
                    }
                    else if (msg.contains("busy") || msg.contains("failed")){
                    	SendMsg2UI(handleEvent.Show_Progress_Event, false);
                    	Log.i(TAG, "playback command error :" + msg);
                    }
            	}
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    // Parses the "day=" reply: an 'A' reply clears the map and fills minutes from 0, a 'P' reply
    // fills minutes from 720. Characters from index 2 onward map '0' to 0 and anything else to 1,
    // so "A:1100" marks minutes 0 and 1. A reply starting with anything else is only logged.
    public void responseDayInfo(String msg)
    {
    	boolean bAM = false;
    	if( msg.charAt(0) == 'A' || msg.charAt(0) == 'P')
    	{
	        // 'A' fills the first half of the day, 'P' the second half
            if (msg.charAt(0) == 'A') {
                bAM = true;
                java.util.Arrays.fill(m_arrRecordTime, (byte)0);
            }
            Log.d(TAG, "send responseDayInfo bAM=" + bAM);
            int nOffset = bAM ? 0 : 720;
            // Writing stops at the end of the reply or the end of the array, whichever comes
            // first.
            for (int i = 2; i < msg.length() && i - 2 + nOffset < m_arrRecordTime.length; i++) {
                if (bAM)
                    m_arrRecordTime[i-2] = (byte)(msg.charAt(i)=='0'? 0:1);
                else 
                    m_arrRecordTime[i-2+720] = (byte)(msg.charAt(i)=='0'? 0:1);
            }
	        SendMsg2UI(handleEvent.Set_DayMinutes_Event, "");
    	}
    	else
    	{
    		
            Log.d(TAG, "C2cCmd send recv Error Code = " + msg);
    	}
    }
    // Frame callback for RTSP playback: finds the camera by line number, ignores frames for other
    // cameras or empty sizes, and draws the frame on the surface like cbVideoBitmap but with no
    // time filtering.
    @Override
    public void cbVideoBitmapRTSP(int line, byte[] bm, int w, int h, int nSize, int date, int time)
    {
        Camera c = findCameraByNo(line);
        
        if (c == null || w == 0 || h == 0)
        {
            Log.d(TAG, "cbVideoBitmapRTSP error 2 input...." + line + " cur:" + c + ",time=" + time + "," + w + "x" + h);
            return;
        }
        else if(mCamera.no != c.no)
        {
            Log.d(TAG, "cbVideoBitmapRTSP single view channel not same...." + line);
            return;
        }

        // A camera with position -1 has no slot on screen; unless it is deviceType 0 its live play
        // is turned off, and its frame is dropped.
        if (c.pos == -1) {
        	if (c.deviceType != 0)
        		mC2cHandle.CoreLivePlay(c.no, 0);
            return;
        }
        
        if (m_bShowProgress)
        	SendMsg2UI(handleEvent.Show_Progress_Event, false);

        // 데이타가 복구되었음을 다시 알려준다.
    	c.noVideoCount = 0;
        
        c.count++;
        // A change in size or buffer length, or a missing bitmap, rebuilds the bitmap and clears
        // the surface background before the copy.
        if (c.width != w || c.height != h || c.bmVideo == null || c.bitmapBuffSize != nSize) {
        	c.bmVideo = null;
            c.bmVideo = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            c.width = w;
            c.height = h;
            c.gcd = ViewInfo.gcd(c.width, c.height);
            c.bitmapBuffSize = nSize;
            mSurface.drawBackGround();
            Log.d(TAG, "VideoFrame cbVideoBitmapRTSP =" +  c.name + "," + c.count + "," + w + "x" + h);
        }

        if (c.bmVideo != null) {
            ByteBuffer buffer = ByteBuffer.wrap(bm);
            ((Bitmap) c.bmVideo).copyPixelsFromBuffer(buffer);
        }

        try {
            if(mSurface != null)
                mSurface.setBitmap(c, m_cameras);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

    }

    @Override
    public void cbAudioDataRTSP(int line, byte[] buff, int nSize)
    {

        // An unknown line gives null here; its audio is dropped, as its video is.
        Camera c = findCameraByNo(line);
        if (c == null)
            return;
        c.audioCount++;
        if (m_bEnableAudio && audioThr != null)
        {
            audioThr.putData(buff);
        }

    }


}
