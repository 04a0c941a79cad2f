/*
 * Shows a month calendar for the camera passed in the launching intent, marks the days that have
 * recordings, and returns the chosen day to the caller. Marks come from one of three sources: a
 * "0002" command whose reply arrives in C2CCmdMessage, a background DynamodbMgr month query when
 * playbackCloud is set, or, for deviceType 1 with nvrType 1, a worker thread that reads a day bit
 * mask from CameraManager and caches it in mMapMarkDay. Each source posts Set_MarkDay_Event to
 * EventHandler, which applies the marks on the thread that owns that handler. myGsCalendar
 * restarts the fetch when the month changes and posts Finish_Event when a marked day is tapped.
 * The result intent carries the camera, an eight-digit date or "00000000" when no day was chosen,
 * and the cached mask for the shown month.
 */
package com.garlerel.homeye;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlerel.cloud.DynamodbMgr;
import com.norvevia.app.core.C2CEvent;
import com.norvevia.app.core.C2CHandle;

import java.util.Calendar;
import java.util.concurrent.ConcurrentHashMap;

    public class CalendarActivity extends Activity implements C2CHandle.Callback, C2CEvent, OnClickListener {

	TextView[] tvs;
	Button[] btns;
    myGsCalendar m_cal;
    gsCalendar.gsCalendarColorParam m_colorParams;

    int m_bCheckProgress = 0;
    /**
     * Pixel heights that createCalendar subtracts from the calendar height, picked by screen
     * density; a density not listed in its switch keeps the medium value.
     */
    private static final int LOW_DPI_STATUS_BAR_HEIGHT = 19;
    private static final int MEDIUM_DPI_STATUS_BAR_HEIGHT = 25;
    private static final int HIGH_DPI_STATUS_BAR_HEIGHT = 38;
    private static final int HIGH_DPI_STATUS_BAR_XHEIGHT = 50;
    private static final int HIGH_DPI_STATUS_BAR_XXHEIGHT = 76;
    Camera mCamera = null;
    public Button m_Button[] = null;
    /**
     * True when onCreate ran with a saved state bundle.
     */
    boolean m_bSaveInstance = false;
    int m_nCount = 0;
   
    /**
     * mRunnable posts itself on mHandler again every second; rescheduling is its only work, and it
     * stops only when onDestroy removes it.
     */
    private Handler mHandler = new Handler();
    private Runnable mRunnable;
    boolean m_bBackKey = false;


    C2CHandle mC2cHandle = null;
    private CameraManager mCamManager = null;

    /**
     * Day masks keyed by "<camera no>_<yyyy><mm>", e.g. camera 3 in March 2024 gives "3_202403";
     * bit i set means day i+1 has recordings. A concurrent map is used because the NVR worker
     * thread writes it while the main thread reads it.
     */
    ConcurrentHashMap<String, Integer> mMapMarkDay = new ConcurrentHashMap<String, Integer>();
    Integer mMarkDay = 0;
    /**
     * The month now shown, with months counted from 1; both the NVR mark handler and the Finish
     * result build their cache key from these.
     */
    int m_nYear = 0;
    int m_nMonth = 0;

    /**
     * Message codes for EventHandler; Show_Progress carries a Boolean in msg.obj.
     */
    interface handleEvent {
        int Set_MarkDay_Event = 0;
        int Finish_Event = 1;
        int Show_Progress = 2;
    }

    Handler EventHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                if (msg.what == CalendarActivity.handleEvent.Set_MarkDay_Event) {
                    try {
                        m_cal.clearMarkDay();
                        int nSelectYear = m_cal.getYear();
                        int nSelectMonth = m_cal.getMonth();
                        // Base date as yyMM00, e.g. March 2024 gives 24*10000 + 3*100 = 240300;
                        // adding the day number gives 240301 for day 1.
                        int nDate = ((nSelectYear % 100) * 10000) + (nSelectMonth * 100);

                    	// The camera reply is a string where character i equal to '1' marks day
                    	// i+1, so "0110" marks days 2 and 3.
                    	if (mCamera.deviceType == 0) {
	                            String str = (String) msg.obj;
	                            if (str != null) {
	                                for (int i = 0; i < str.length(); i++) {
	                                    if (str.charAt(i) == '1') {
	                                        Log.d("Homeye", "Calendar month RecordDate :" + (nDate + (i + 1)));
	                                        m_cal.addMarkDay(nDate + (i + 1));
	                                    }
	                                }
	                                m_cal.applyMarkday();
	                            }
                        }
                    	// For NVRs msg.obj is not read; the mask comes from the map under the
                    	// month now shown.
                    	if (mCamera.deviceType == 1) {
    	                        String strKey = String.format("%d_%04d%02d", mCamera.no,m_nYear,m_nMonth);	
    	                        // The shown month's own mask: a late reply for a month already left
    	                        // marks nothing of its own.
    	                        Integer val = mMapMarkDay.getOrDefault(strKey, 0);
    	                        mMarkDay = val;
    	                        // one bit per day of the month
    	                        for (int i = 0; i < 31; i++) {
    	                            // Only bits 0 to 30 are tested, one per possible day; e.g.
    	                            // mask 0x5 marks days 1 and 3.
    	                            if ((val & (1 << i)) > 0) {
    	                                m_cal.addMarkDay(nDate + (i + 1));
    	                            }
    	                        }
    	                        m_cal.applyMarkday();
                    	}
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Runs after the inner catch, so the progress bar is hidden even when marking
                    // threw.
                    SendMsg2UI(handleEvent.Show_Progress, false);
                } else if (msg.what == CalendarActivity.handleEvent.Finish_Event) {
                    Intent intent = new Intent();
                    intent.putExtra("Camera", mCamera);
                    intent.putExtra("Date", (String)(msg.obj));
                    String strKey = String.format("%d_%04d%02d", mCamera.no,m_nYear,m_nMonth);	
                    // -1 means no entry is cached for this month; the key is then left out of the
                    // result.
                    Integer nMask = -1;
                    if (mMapMarkDay.containsKey(strKey)) {
                    	nMask = mMapMarkDay.get(strKey);
                    }
                    if (nMask != -1) {
                    	 // onCreate reads a mask back from its extras under this same key, so a
                    	 // later launch with these extras can start from it.
                    	 intent.putExtra(strKey, nMask);
                    }
                    setResult(Activity.RESULT_OK, intent);
                    CalendarActivity.this.finish();
                } else if (msg.what == CalendarActivity.handleEvent.Show_Progress) {
                    Boolean bShow = (Boolean) msg.obj;
                    showProgress(bShow);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private void SendMsg2UI(int nEvent, Object obj) {
        Message msg = EventHandler.obtainMessage(nEvent, obj);
        EventHandler.sendMessage(msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // no title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (Build.VERSION_CODES.HONEYCOMB  <= Build.VERSION.SDK_INT && isTablet(CalendarActivity.this) )
        {
        }

        m_bBackKey = false;
        Log.d("Homeye", "CalendarActivity onCreate " + savedInstanceState);
        Calendar calendar = Calendar.getInstance();
        int nSelectYear = calendar.get(Calendar.YEAR);
        int nSelectMonth = calendar.get(Calendar.MONTH) + 1;

        // A restored state reopens the month that was on screen; CameraNo is only logged.
        if (savedInstanceState == null) {
            m_bSaveInstance = false;
        } else {
            m_bSaveInstance = true;
            int value = savedInstanceState.getInt("CameraNo");
            nSelectYear = savedInstanceState.getInt("Year");
            nSelectMonth = savedInstanceState.getInt("Month");
            Log.d("Homeye", "Calendar onCreate savedInstanceState == true CamNo = " + value);
        }
        setContentView(R.layout.calendar);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        LinearLayout mainlayout = (LinearLayout) findViewById(R.id.calendarlayout);

        ViewGroup.LayoutParams params = mainlayout.getLayoutParams();

        // Portrait takes 90% of the width and 80% of the height, landscape 60% and 90%; e.g.
        // 1080x1920 gives a 972x1536 layout.
        if (display.getWidth() < display.getHeight()) {
            params.width = display.getWidth() * 9 / 10;
            params.height = display.getHeight() * 4 / 5;
        } else {
            params.width = (display.getWidth() * 3 / 5);
            params.height = display.getHeight() * 9 / 10;
        }
        mainlayout.setLayoutParams(params);
        // mCamera is still null at this point; onSelectMonth checks for null before using it.
        createCalendar(nSelectYear, nSelectMonth, params.width, params.height);

        // c2c

        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry extras with a "Camera" parcelable; both are dereferenced
        // below without checks.
        mCamera = (Camera) bundle.getParcelable("Camera");
        m_nYear = nSelectYear;
        m_nMonth = nSelectMonth;
        if (mCamera.deviceType == 0) {
        }

        mCamManager = CameraManager.getInstance(getBaseContext());

        mRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    mHandler.postDelayed(mRunnable, 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        mHandler.postDelayed(mRunnable, 1000);

        // If C2CHandle.getInstance() returns null, no request is sent and the progress bar is not
        // shown.
        if (mCamera.deviceType == 0) {
            mC2cHandle = C2CHandle.getInstance();
            if (mC2cHandle != null) {
                if (mCamera.playbackCloud == false) {
                    // The callback is registered before the command is sent so the reply can reach
                    // C2CCmdMessage.
                    mC2cHandle.setCallback(this);
                    // E.g. March 2024 gives "month=2024-03-00"; the day field is always 00.
                    String cmd = String.format("month=%04d-%02d-00", nSelectYear, nSelectMonth);
                    mC2cHandle.sendCommandStrtoCamera(mCamera.lineId, "0002", cmd);
                    SendMsg2UI(handleEvent.Show_Progress, true);
                } else {
                    getCloudMonth(mCamera.mac.toUpperCase(), String.format("%04d%02d", nSelectYear, nSelectMonth));
                    SendMsg2UI(handleEvent.Show_Progress, true);
                }
            }
        } else if (mCamera.deviceType == 1) {
        	// A mask passed in the extras under this month's key seeds the cache after clearing
        	// it, so the worker only queries the device when that mask is missing, 0 or -1.
        	int nMarkData = -1;
        	if (mCamera.nvrType == 1 ) {
		        String strKey = String.format("%d_%04d%02d", mCamera.no,nSelectYear,nSelectMonth);
		        if(bundle.containsKey(strKey)) {
		        	nMarkData  = bundle.getInt(strKey);
                  }
		        mMapMarkDay.clear();
		        if (nMarkData != -1) {
		        	mMapMarkDay.put(strKey, nMarkData);
		        }
		        getNvrMonthThread(mCamera, nSelectYear, nSelectMonth);
        	}
        }

        // "00000000" as the date tells the caller that no day was picked.
        final ImageButton imageBtn = (ImageButton) findViewById(R.id.btnBack);
        imageBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("Camera", mCamera);
                intent.putExtra("Date", "00000000");
                setResult(Activity.RESULT_OK, intent);
                CalendarActivity.this.finish();
            }
        });
    }
    
    /**
     * The MAC and month (e.g. "202403") are handed to the worker through fields on the DynamodbMgr
     * singleton, set here on the calling thread and read back inside run(). The query result
     * string is posted as Set_MarkDay_Event, whose handler also hides the progress bar.
     */
    void getCloudMonth(String mac, String strMonth) {
        DynamodbMgr ddbMgr = DynamodbMgr.getInstance();
        ddbMgr.setDeviceID(mac);
        ddbMgr.setMonth(strMonth);
        Thread t1 = new Thread(new Runnable() {
            @Override
            public void run() {
                DynamodbMgr ddbMgr = DynamodbMgr.getInstance();
                String info = ddbMgr.queryMonthRecord(ddbMgr.sDeviceID, ddbMgr.sMonth);
                SendMsg2UI(CalendarActivity.handleEvent.Set_MarkDay_Event, info);
                SendMsg2UI(CalendarActivity.handleEvent.Show_Progress, false);
            }
        });
        t1.start();
    }


    /**
     * Starts a worker thread for one month's NVR mask. It takes the mask from mMapMarkDay when
     * present, otherwise asks CameraManager and caches the answer, then posts Set_MarkDay_Event,
     * whose handler reads the mask from the map for the month shown at that moment.
     */
    void getNvrMonthThread(Camera camera,int nSelectYear,int nSelectMonth) {
        class GetMonthClass implements Runnable {
            Camera cam;
            int year;
            int month;
            GetMonthClass(Camera camera,int nSelectYear,int nSelectMonth) {
                cam = camera;
                year =nSelectYear;
                month = nSelectMonth;
            }
            @Override
            public void run() {
            	String strKey = String.format("%d_%04d%02d", mCamera.no,year,month);
            	Integer nMask = -1;
            	if (mMapMarkDay.containsKey(strKey)) {
            		nMask = mMapMarkDay.get(strKey);
            	} 
            	// A cached 0 is treated like a missing entry, so a month with no known recordings
            	// is queried again on each visit.
            	if (nMask == 0 || nMask == -1)
            	{
            		nMask = mCamManager.getRecordDataInfo(mCamera, year, month, 0, null);
                    mMapMarkDay.put(strKey,nMask);
            	}
                Log.d("Homeye", String.format("nvr Recordinfo mask : %x", nMask));
                SendMsg2UI(CalendarActivity.handleEvent.Set_MarkDay_Event, nMask);
            }
        }
         Thread t = new Thread(new GetMonthClass(camera,nSelectYear,nSelectMonth));
        t.start();
    }


	public static boolean isHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
 
    /**
     * True for the large and xlarge screen size classes.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }


    /**
     * Shortens the text in proportion when nWidth is at least the display width minus 50 px; e.g.
     * displayW 670, nWidth 1000 and 20 characters keep 20*670/1000 = 13 characters.
     */
    private String getCropText(int nWidth, String timeText) {
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        int displayW = display.getWidth() - 50;
        if (displayW <= nWidth) {
            int nLen = (timeText.length() * displayW) / nWidth;
            timeText = timeText.substring(0, nLen);
        }
        return timeText;
    }

    public int GetDisplayWidth() {
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        return display.getWidth();
    }

    public void ClickItemCenter(View view) {
    }

    /**
     * Saves the calendar's year and month, which onCreate reads back to reopen the same month.
     */
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d("Homeye", "CalendarActivity onSaveInstanceState " + mCamera.no);
        outState.putInt("CameraNo", mCamera.no);
        outState.putInt("Year", m_cal.getYear());
        outState.putInt("Month", m_cal.getMonth());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Must run on the UI thread, which is why the other methods reach it through Show_Progress
     * messages.
     */
    void showProgress(boolean show) {
        ProgressBar bar = (ProgressBar) findViewById(R.id.circle_progress_bar);
        if (show) {
            bar.setVisibility(View.VISIBLE);
        } else {
            if (bar.getVisibility() != View.GONE)
                bar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Sets the "no day" result only once per press; the finishing itself is left to
    	// super.onKeyDown.
    	if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
    		m_bBackKey = true;
    		Log.d("Homeye", "CalendarActivity Backkey pressed!!! ");
            Intent intent = new Intent(); 
            intent.putExtra("Camera", mCamera);
            intent.putExtra("Date", "00000000");
            setResult(Activity.RESULT_OK, intent);
    	}
    	return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        Log.d("Homeye", "CalendarActivity " + "onPause " + m_bBackKey);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.d("Homeye", "CalendarActivity " + "onDestroy " + m_bBackKey);
        // Removes the pending self-posting runnable; without this it would keep rescheduling after
        // the activity is gone.
        mHandler.removeCallbacks(mRunnable);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
    }

    private void createCalendar(int nSelectYear, int nSelectMonth, int layWidth, int layHeight) {
        Log.d("CalendarActivity", "Calendar createCalendar");
        LinearLayout mainlayout = (LinearLayout) findViewById(R.id.calendar_lLayout);
        RelativeLayout topGroup = (RelativeLayout) findViewById(R.id.topGroup);
        RelativeLayout topGroup2 = (RelativeLayout) findViewById(R.id.topGroup2);
        RelativeLayout topGroup3 = (RelativeLayout) findViewById(R.id.topGroup3);

        // The calendar receives two text views; the third slot is null.
        tvs = new TextView[3];
        tvs[0] = (TextView) findViewById(R.id.tv1);
        tvs[1] = (TextView) findViewById(R.id.tv2);
        tvs[2] = null;

        // Only slots 2 and 3 hold buttons, the previous and next month controls; slots 0 and 1 are
        // null.
        btns = new Button[4];
        btns[0] = null;
        btns[1] = null;
        btns[2] = (Button) findViewById(R.id.btnPrevMonth);
        btns[3] = (Button) findViewById(R.id.btnNextMonth);

        m_cal = new myGsCalendar(this, mainlayout);
        m_colorParams = new gsCalendar.gsCalendarColorParam();
        // Colors are ARGB; alpha 0x00 makes the cell background fully transparent.
        m_colorParams.m_cellColor = 0x00FFFFFF;
        m_colorParams.m_textColor = Color.BLACK;
        m_colorParams.m_saturdayTextColor = 0xFF33CCFF;
        m_colorParams.m_lineColor = 0xA1A1A1A1;
        m_colorParams.m_topCellColor = Color.GRAY;
        m_colorParams.m_topTextColor = Color.BLACK;
        m_colorParams.m_topSundayTextColor = Color.BLACK;
        m_colorParams.m_topSaturdayTextColor = Color.BLACK;
        m_colorParams.m_markDayCellColor = Color.GRAY;
        m_cal.setColorParam(m_colorParams,isTablet(getBaseContext()));

        m_cal.setBackground(getResources().getDrawable(R.drawable.nvrlistback));

        // Rect.width() here is layWidth - 1, e.g. 972 gives 971.
        Rect rectangle = new Rect(0, 0, layWidth - 1, layHeight - 1);
        int contentViewTop = 0;

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);

        int statusBarHeight = MEDIUM_DPI_STATUS_BAR_HEIGHT;
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                statusBarHeight = LOW_DPI_STATUS_BAR_HEIGHT;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                statusBarHeight = MEDIUM_DPI_STATUS_BAR_HEIGHT;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                statusBarHeight = HIGH_DPI_STATUS_BAR_HEIGHT;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                statusBarHeight = HIGH_DPI_STATUS_BAR_XXHEIGHT;
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                statusBarHeight = HIGH_DPI_STATUS_BAR_XXHEIGHT;
                break;
        }

        Log.e("Homeye", String.format("%d x %d  %d %d", rectangle.width(), rectangle.height(), contentViewTop, statusBarHeight));
		// The height left is the rectangle height minus the status bar, 120 px and the three
		// header groups; e.g. 1535 at high density with headers of 0 leaves 1535 - 158 = 1377.
		m_cal.setCalendarSize(rectangle.width(),
                rectangle.height() - (statusBarHeight + 120 + topGroup.getHeight() + topGroup2.getHeight() + topGroup3.getHeight()));
        m_cal.setTopCellSize(80);
        m_cal.setControl(btns);
        m_cal.setViewTarget(tvs);
        m_cal.initCalendar(); // draw calendar
        m_cal.setYearMonth(nSelectYear, nSelectMonth);
    }

    /**
     * The static callbacks below only log what they receive.
     */
    public static void cbConnectResult(int nResult) {
        Log.d("Homeye", "cbConnectResult =" + nResult);
    }

    public static void cbDisconnectResult(int nReason) {
        Log.d("Homeye", "cbDisconnectResult =" + nReason);
    }

    public static void cbVideoData(int no, byte[] video, int length, int codecid, int frameType, int w, int h) {
        Log.d("Homeye", "Act cbVideoData =" + no + "," + length + "," + w + "x" + h + "," + codecid + "," + frameType);
    }

    public static void cbAudioData(int no, byte[] data, int length, int timestamp) {
        Log.d("Homeye", "cbRelayAudioData =" + no + "," + length);
    }

    /**
     * Drops the first five characters and logs the rest; a string shorter than five characters
     * throws StringIndexOutOfBoundsException.
     */
    public void parsingCmd(int no, String strCmd, int type) {

        String strParam = strCmd.substring(5);
        Log.d("Homeye", "parsingCmd param = " + strParam);
    }

    /**
     * Hands the day string to EventHandler so the marks are applied there rather than on the
     * calling thread.
     */
    public void responseMonthInfo(String str) {
        try {
            SendMsg2UI(handleEvent.Set_MarkDay_Event, str);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returning true consumes every touch that reaches the activity without being handled by a
     * view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public void C2CMessage(int no, int timestamp, int cameratype) {
        mCamManager.C2CMessage(no, timestamp, cameratype);
    }

    @Override
    public void C2CCmdMessage(int no, String tag, String extra) {
        Log.d("Homeye", "C2cCmd recv Calendar " + "Tag=" + tag + ", Msg : " + extra);
        if (tag == null || extra == null)
            return;
        mCamManager.C2CCmdMessage(no, tag, extra);
        try {
            if (tag.equals("0002")) {
                String[] values = extra.split("=");
                if (values[0].equals("month")) {
                    if (values[1].length() >= 31) {
                        responseMonthInfo(values[1]);
                        SendMsg2UI(handleEvent.Show_Progress, false);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calendar subclass whose month and day hooks drive the fetches and the result.
     */
    class myGsCalendar extends gsCalendar {
        Context context;

        public myGsCalendar(Context context, LinearLayout linearLayout) {
            super(context, linearLayout);
            this.context = context;
        }

        @Override
        public void onSelectMonth(int nSelectYear, int nSelectMonth) {
            super.onSelectMonth(nSelectYear, nSelectMonth);
            String strCmd = String.format("month=%04d-%02d-00", nSelectYear, nSelectMonth);
            if (mCamera != null)
            {
            	
                m_nYear = nSelectYear;
                m_nMonth= nSelectMonth;
                if(mCamera.deviceType == 0) {
                	if(mCamera.playbackCloud)
                	{
                		String strMonth = String.format("%04d%02d", nSelectYear,nSelectMonth);
                		getCloudMonth(mCamera.mac.toUpperCase(), strMonth);
                	}else
                	{
                        // A negative lineId or a missing handle sends nothing.
                        if(mCamera.lineId >= 0 && mC2cHandle != null)
                            mC2cHandle.sendCommandStrtoCamera(mCamera.lineId, "0002", strCmd);
                	}

            	   
                }else{
                    if(mCamera.deviceType == 1) {
                    	if (mCamera.nvrType == 1) {
                    		getNvrMonthThread(mCamera, nSelectYear, nSelectMonth);
                    	}
                    }
                }
                SendMsg2UI(handleEvent.Show_Progress, true);
            }
        }

        @Override
        public void onSelectDay(int nSelectYear, int nSelectMonth, int nSelectDay) {
            if (super.IsMarkDay(nSelectYear, nSelectMonth, nSelectDay)) {
                try {
                    String date = String.format("%04d%02d%02d", nSelectYear, nSelectMonth, nSelectDay);
                    SendMsg2UI(handleEvent.Finish_Event, date);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            super.onSelectDay(nSelectYear, nSelectMonth, nSelectDay);
        }
    }

    /**
     * This callback and the media callbacks below are left empty, since this screen acts only on
     * command replies.
     */
    @Override
    public void cbVideoBitmap(int lineid, byte[] bm, int w, int h, int len, int timestamp, int recordType) {
    }

    @Override
    public void C2CVideoFrame(int line_seq, int param, int timestamp) {

    }

    @Override
    public void C2CAudioFrame(int line_seq, int param, int timestamp) {

    }

    @Override
    public void cbAudioData(int lineID, byte[] audiodata, int len) {

    }

    @Override
    public void cbVideoBitmapRTSP(int index, byte[] bm, int w, int h, int len, int timestamp, int recordTime) {

    }

    @Override
    public void cbAudioDataRTSP(int mCamIndex, byte[] buff, int size) {

    }
}
