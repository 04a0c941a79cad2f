/*
 * Shows live video from direct cameras and NVR channels in a single or multi-tile layout, and lets
 * the user page, zoom, talk, capture and steer PTZ. Streams start and stop through the C2CHandle
 * singleton, either by line commands (connectType 0) or by CoreLive login, play and logout calls.
 * Frames and audio come back on the C2CEvent callbacks, get copied into each Camera's bitmap or
 * queued to an AudioThread, and are drawn by the SurfaceDisplay. A one-second timer on mHandler
 * counts frames, drives the progress spinner, reconnects silent cameras and reclaims the C2C
 * callback. All of this shares mCameras, mCurCamera and the static view modes.
 */
package com.garlerel.homeye;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.format.Time;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.AldeNix.Widgets.Joystick.JoystickMovedListener;
import com.AldeNix.Widgets.Joystick.JoystickView;
import com.norvevia.app.core.C2CEvent;
import com.norvevia.app.core.C2CHandle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;
import org.videolan.vlc.gui.video.VideoPlayerActivity;

public class LiveActivity extends Activity implements C2CHandle.Callback, C2CEvent, View.OnClickListener {
    /**
     * Touch modes for ivTouchListener: DRAG is set on the first finger down, ZOOM on a second
     * finger in single view only, and NONE again when a finger lifts.
     */
    static final int NONE = 0, DRAG = 1, ZOOM = 2;

    /**
     * The view that renders every camera bitmap. It is static, so it is shared across instances of
     * this activity, and onCreate reassigns it from the layout each time.
     */
    static SurfaceDisplay mSurface = null;
    /**
     * Current layout and the layout that a double tap returns to. Being static, the values outlive
     * one instance; onSaveInstanceState also hands them to CameraManager, and onResume reads them
     * back after recreation.
     */
    static int m_curViewMode = ViewInfo.view_single, m_prevViewMode = ViewInfo.view_quad;

    static final String P2PSERVER = "p2p.server.example";
    String TAG = "Homeye LiveA";

    /**
     * Multi Camera
     */
    ArrayList<Camera> mCameras = null;
    /**
     * Cameras on the current page, rebuilt by setCamerasPos on each layout change. In multi view
     * the timer adds up their frame counts and shows the spinner when the sum is zero.
     */
    ArrayList<Camera> mSelectedCameras = null; //Multi View Mode

    /**
     * The camera in focus. In single view it is the one playing with audio; in multi view
     * setCamerasPos starts the page from its number. Many methods dereference it without a null
     * check, so it must be set before the timer and listeners run.
     */
    Camera mCurCamera = null;
    /**
     * The camera that had focus before a double tap opened single view; the next double tap makes
     * it current again.
     */
    Camera mPrevCamera = null;

    /**
     * Drag anchor and latest position. posX1 and posY1 move up to the new point only once a move
     * passes the threshold, so small moves add up until one step is taken.
     */
    int posX1 = 0, posX2 = 0, posY1 = 0, posY2 = 0;
    /**
     * Finger spacing at the last zoom step. A zoom step fires each time the spacing moves 10
     * pixels away from it, and the reference then moves to the new spacing.
     */
    float oldDist = 1f;
    float newDist = 1f;

    /**
     * Set while a horizontal swipe crosses the threshold and consumed on finger up, so a swipe
     * pages once no matter how many move events it produces.
     */
    boolean m_bReserveNextView = false;
    boolean m_bReservePrevView = false;

    /**
     * audio playback thread
     */
    AudioThread mAudioThr = null;

    /**
     * Instance State save activity flag
     */
    boolean mbSaveInstanceExit = false;
    /**
     * True when this instance was rebuilt from saved state. While set, setCamerasPos returns at
     * once and the Get_Nvr_Cameras branch skips its quad reset, so the restored layout is not
     * overwritten; onResume clears it for direct cameras and that handler clears it for NVRs.
     */
    boolean mbSaveInstanceCreate = false;
    boolean mbPlay = false;
    /**
     * Shared C2CHandle. This activity registers itself as its callback; if another screen takes
     * the callback, the timer takes it back while this screen is not paused.
     */
    private C2CHandle mC2cHandle;
    private String mC2cLoginAcc;
    private String mC2cLoginPwd;
    /**
     * PTZ Control menu
     */
    boolean mbShowPtzCtrl = false;
    /**
     * HomeKey touch
     */
    boolean mbHomeKeyPressed = false;

    /**
     * Sleep mode
     */
    boolean mbSleepMode = false;

    /**
     * NVR Mode
     */
    boolean m_bNVRMode = false;

    /**
     * PTZ Control detail menu
     **/
    final int NONECTRL = 0;
    /**
     * Panel codes for showPtzDetailCtrl: each of these toggles its own panel and closes the other
     * three, while NONECTRL closes all four.
     */
    final int ZOOMCTRL = 1;
    final int FOCUSCTRL = 2;
    final int IRISCTRL = 3;
    final int PRESETCTRL = 4;
    int mPtzDetailMode = ZOOMCTRL;

    /**
     * retry change Viewmode
     **/
    boolean retrySetViewMode = false;

    /**
     * ui control
     */
    int m_nUserTouch = 0;
    /**
     * m_bShowMenu records whether the control bar is showing and each first-finger down on the
     * video flips it unless the picture is zoomed; m_bShowResolution is whether the resolution bar
     * is open, and a tap on the video closes it.
     */
    boolean m_bShowMenu = true, m_bShowResolution = true;

    /**
     * Whether the spinner is showing. While it is, the timer counts seconds in
     * m_nShowProgressCount, and the frame callbacks post a hide request on each frame.
     */
    Boolean m_bShowProgress = false;
    /**
     * Seconds the spinner has stayed up. With the post-increment test against 15 in the timer,
     * values 0 through 15 pass, so the screen gives up on the 17th consecutive tick; showProgress
     * resets it when the spinner actually hides.
     */
    int m_nShowProgressCount = 0;
    /**
     * Area passed to SurfaceDisplay.setViewMode. dpWidth and dpHeight are the display size, dpY is
     * the rlLive panel height in portrait and 0 in landscape, and dpX stays 0.
     */
    int dpX = 0, dpY = 0, dpWidth = 0, dpHeight = 0;
    boolean bPortrait = false;

    // ---------------------------=Zoom In/Zoom Out=----------------------------
    int mTouchMode = NONE;
    /**
     * Double-tap state: mFirstTap marks that one tap is pending and mPrevTime holds its uptime;
     * mThisTime holds the second tap's uptime.
     */
    boolean mFirstTap = false;
    long mPrevTime = 0, mThisTime = 0;

    // ---------------------------=Milliseconds of double clicks =----------------------------
    final int DOUBLE_CLICK_MAX_DELAY = 300;

    // ---------------------------=Audio Control Menu=----------------------------
    private RelativeLayout mHorizontalScrollView = null;
    boolean mbEnableAudio = true;
    boolean mbEnableMic = false;
    boolean mbTwowayOpen = false;
    /**
     * Countdown for bringing the speaker back after talking. It starts at -1 so nothing fires
     * until enableBiAudio(false) sets it to 0; the timer's post-decrement then fires once and
     * keeps it negative afterwards.
     */
    int mEnableAudioTimer = -1;


    private ImageButton mBtnCapture;
    private ImageButton mBtnPtz;
    private ImageButton mBtnMic;
    private ImageButton mBtnSpeaker;
    private ImageButton mBtnMultiView;
    private ImageButton mBtnResolution;
    private ImageButton mBtnPlayback;
    private ImageButton mBtnHome;

    /**
     * Microphone capture format: 8000 Hz, one channel, 16-bit PCM samples.
     */
    private final int RECORDER_SAMPLERATE = 8000;
    private final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    private final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    private AudioRecord mAudioRecorder = null;
    private Thread mAudioRecordingThread = null;
    /**
     * Samples per microphone read. At 8000 Hz, 800 samples are 100 ms of sound; the AudioRecord
     * buffer is 800 × 2 = 1600 bytes, and u-law encoding turns each read into an 800-byte packet.
     */
    int BufferElements2Rec = 800;
    int BytesPerElement = 2; // 2 bytes in 16bit format

    /**
     * Set in onPause and cleared in onResume. The frame callbacks drop frames while it is set, and
     * the mic loop sleeps. mActivityPausedCount counts timer ticks spent paused; after more than 5
     * the callbacks stop the stream that keeps sending.
     */
    private Boolean mbActivityPaused = false;
    private int mActivityPausedCount = 0;

    /**
     * Created during construction on the main thread, so the timer Runnable posted to it runs on
     * the main thread and may touch views.
     */
    private Handler mHandler = new Handler();

    private TextView mTvLog0;
    private TextView mTvLog1;

    private Runnable mTimerRunnable;

    /**
     * Sampled each tick to append the CPU percentage to the throughput text.
     */
    CPULoad mCpuInfo = new CPULoad();

    /**
     * Singleton shared with other screens: it supplies the camera lists, receives each forwarded
     * C2C message and keeps the view modes across recreation.
     */
    CameraManager mCamManager = null;
    /**
     * Once true, the timer returns without rescheduling and the mic thread leaves its loop. Set by
     * resultReturnMain and onDestroy.
     */
    boolean mbExiting = false;
    /**
     * Running sum of camera fps inside one timer pass; reconnectCamera reads the sum so far to
     * decide on the spinner, and it is zeroed after the loop.
     */
    int mTotalFps = 0;
    int playbackMode = 0;
    /**
     * Holds this activity as a callback so the timer can compare it with what C2CHandle currently
     * has registered.
     */
    C2CHandle.Callback mCallback = null;

    /**
     * Builds the screen in a fixed order: wires all buttons, reads the camera from the intent,
     * loads the camera list, starts audio playback and the C2C callback, then either starts the
     * chosen camera or restores saved state, and finally starts the one-second timer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCallback = this;

        // Keeps the display awake while live video is on screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Android requires window features before setContentView; requesting one afterwards
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.live);
        mbSaveInstanceExit = false;

        mBtnHome = (ImageButton) findViewById(R.id.btnHome);
        mBtnHome.setOnClickListener(imgButtonHandler);
        findViewById(R.id.btnHelp).setOnClickListener(imgButtonHandler);
        mBtnPlayback = (ImageButton) findViewById(R.id.btnPlayback);
        mBtnPlayback.setOnClickListener(imgButtonHandler);
        mBtnPtz = (ImageButton) findViewById(R.id.btnPtz);
        // mCurCamera is still null at this point because it is read from the intent further down,
        // so the PTZ button's visibility is settled by the timer, which sets it from ptzcfg on
        // each tick in single view.
        if (mCurCamera != null) {
            if (!mCurCamera.ptzcfg)
                mBtnPtz.setVisibility(View.GONE);
        }
        mBtnPtz.setOnClickListener(imgButtonHandler);

        findViewById(R.id.BtnPtzHome).setOnClickListener(imgButtonHandler);
        findViewById(R.id.btnPtz2).setOnClickListener(imgButtonHandler);
        findViewById(R.id.btnZoom).setOnClickListener(imgButtonHandler);
        findViewById(R.id.btnFocus).setOnClickListener(imgButtonHandler);
        findViewById(R.id.btnIris).setOnClickListener(imgButtonHandler);
        findViewById(R.id.btnPresetMenu).setOnClickListener(imgButtonHandler);

        // Zoom, focus and iris buttons take touch events rather than clicks so that pressing sends
        // a start command and releasing sends a stop command.
        findViewById(R.id.btnZoomPlus).setOnTouchListener(buttonTouchListener);
        findViewById(R.id.btnZoomMinus).setOnTouchListener(buttonTouchListener);
        findViewById(R.id.btnFocusPlus).setOnTouchListener(buttonTouchListener);
        findViewById(R.id.btnFocusMinus).setOnTouchListener(buttonTouchListener);
        findViewById(R.id.btnIrisPlus).setOnTouchListener(buttonTouchListener);
        findViewById(R.id.btnIrisMinus).setOnTouchListener(buttonTouchListener);

        findViewById(R.id.btnPresetGo).setOnClickListener(imgButtonHandler);
        findViewById(R.id.btnPresetSet).setOnClickListener(imgButtonHandler);
        findViewById(R.id.btnPresetLeft).setOnClickListener(imgButtonHandler);
        findViewById(R.id.btnPresetRight).setOnClickListener(imgButtonHandler);

        // Limits the preset number to digits forming a value from 1 to 255.
        EditText et = (EditText) findViewById(R.id.edPresetNo);
        et.setFilters(new InputFilter[] { filterInteger });

        // Joystick moves send pan/tilt commands; returning to center sends a zero command to stop
        // movement.
        joystick = (JoystickView) findViewById(R.id.joystickView);
        joystick.setOnJostickMovedListener(joystickListener);
        joystick.setCenterText("P/T");

        mBtnCapture = (ImageButton) findViewById(R.id.btnCapture);
        mBtnCapture.setOnClickListener(imgButtonHandler);
        // The mic is push-to-talk: buttonTouchListener turns it on at press and off at release.
        // The speaker toggles on release.
        mBtnMic = (ImageButton) findViewById(R.id.btnMic);
        mBtnMic.setOnTouchListener(buttonTouchListener);
        mBtnSpeaker = (ImageButton) findViewById(R.id.btnSpeaker);
        mBtnSpeaker.setOnTouchListener(buttonTouchListener);
        if (mbEnableAudio)
            mBtnSpeaker.setBackgroundResource(R.drawable.btn_speaker_on);
        else
            mBtnSpeaker.setBackgroundResource(R.drawable.btn_speaker_mute);
        mBtnMultiView = (ImageButton) findViewById(R.id.btnMulti);
        mBtnMultiView.setOnClickListener(imgButtonHandler);
        // Layout buttons act on finger up in buttonTouchListener.
        View v = findViewById(R.id.btnView1);
        v.setOnTouchListener(buttonTouchListener);
        v = findViewById(R.id.btnView2);
        v.setOnTouchListener(buttonTouchListener);
        v = findViewById(R.id.btnView3);
        v.setOnTouchListener(buttonTouchListener);
        v = findViewById(R.id.btnView4);
        v.setOnTouchListener(buttonTouchListener);
        mBtnResolution = (ImageButton) findViewById(R.id.btnResolution);
        mBtnResolution.setOnTouchListener(buttonTouchListener);
        // D1/HD/FHD serve direct cameras and Sub/Main serve NVR channels; all end in
        // setLiveResolution through imgButtonHandler.
        v = findViewById(R.id.btnD1);
        v.setOnClickListener(imgButtonHandler);
        v = findViewById(R.id.btnHd);
        v.setOnClickListener(imgButtonHandler);
        v = findViewById(R.id.btnFhd);
        v.setOnClickListener(imgButtonHandler);

        findViewById(R.id.btnSub).setOnClickListener(imgButtonHandler);
        findViewById(R.id.btnMain).setOnClickListener(imgButtonHandler);

        // Reads the chosen camera from the "CameraObj" extra; pos 0 places it in the first tile.
        // On a fresh start the code below searches mCameras for the entry with the same number and
        // name and switches mCurCamera to it, so later changes land on the list entry.
        mCurCamera = (Camera) this.getIntent().getExtras().getParcelable("CameraObj");
        mCurCamera.pos = 0;

        // deviceType 1 puts the screen in NVR mode, where paging does not skip disconnected
        // channels.
        m_bNVRMode = (mCurCamera.deviceType == 1);
        mCamManager = CameraManager.getInstance(getBaseContext());

        if (mCurCamera != null)
            Log.d(TAG, "Live Camera: " + mCurCamera.toString());

        // Direct cameras come from CameraManager at once. NVR channels load on a background thread
        // whose result arrives as Get_Nvr_Cameras; after recreation that load happens further
        // down, only for nvrType 1.
        if (mCurCamera.deviceType == 0)
            mCameras = mCamManager.getCameras();
        else {
            if (savedInstanceState == null)
                getNvrCamerasThread(mCurCamera, true);
        }
        mSurface = (SurfaceDisplay) findViewById(R.id.imageVideo);
        mSurface.setOnTouchListener(ivTouchListener);

        // Playback thread for camera audio; it lives until onDestroy stops it.
        mAudioThr = new AudioThread();
        mAudioThr.start();

        // The callback is registered before the "LiveActivity=1" command goes out, so replies
        // reach this activity.
        mC2cHandle = C2CHandle.getInstance();
        mC2cHandle.setCallback(this);
        mC2cHandle.sendCommandStrtoCamera(0, "0000", "LiveActivity=1");

        // Fresh start: every other camera gets pos -1 (no tile) and the matching camera gets pos
        // 0, sub resolution and playback. m_curViewMode was just set to single, so the branch with
        // audio off at the multi-view test is not taken here.
        if (savedInstanceState == null) {
            m_curViewMode = ViewInfo.view_single;
            if (mCameras != null) {
                for (int i = 0; i < mCameras.size(); i++) {
                    Camera c = mCameras.get(i);
                    // The match needs both the same number and the same name; a camera that shares
                    // the number but not the name is left untouched.
                    if (c != null && mCurCamera.no != c.no) {
                        c.pos = -1;
                    } else if (mCurCamera.no == c.no && mCurCamera.name.equals(c.name)) {
                        c.pos = 0;
                        mCurCamera = c;
                        setLiveResolution(c, 1);

                        if (mCameras.size() > 1 && m_curViewMode != ViewInfo.view_single) {
                            avplay(mCurCamera, true, false);
                        } else
                            avplay(mCurCamera, true, true);
                    }
                }
            }
        } else {
            // Recreated after a configuration change: mbSaveInstanceCreate holds off setCamerasPos
            // until onResume has restored the layout.
            mbSaveInstanceCreate = true;

            mCurCamera = (Camera) savedInstanceState.getParcelable("CameraObj");
            mPrevCamera = (Camera) savedInstanceState.getParcelable("PrevCameraObj");

            // For direct cameras the list entry is found by line id and given the saved line,
            // status and resolution when the numbers match; NVR channels are reloaded instead.
            Camera c = null;
            if (mCurCamera.deviceType == 0)
                c = findCameraByLine(mCurCamera.lineId);
            else if (mCurCamera.deviceType == 1) {
                if (mCurCamera.nvrType == 1) {
                    getNvrCamerasThread(mCurCamera, false);
                }
            }
            mbShowPtzCtrl = savedInstanceState.getBoolean("PtzCtrl");

            if (c != null) {
                if (c.no == mCurCamera.no) {
                    c.lineId = mCurCamera.lineId;
                    c.status = mCurCamera.status;
                    c.liveResolution = savedInstanceState.getInt("Resolution");
                }
                mCurCamera = c;
            }

            mbEnableAudio = savedInstanceState.getBoolean("Audio");

            // Restores the resolution icon with the same mapping setLiveResolution uses: 1 is D1
            // or Sub, 2 is HD or Main, 3 is full.
            switch (mCurCamera.liveResolution) {
                case 1:
                    if (mCurCamera.deviceType == 0)
                        mBtnResolution.setBackgroundResource(R.drawable.btn_d1);
                    else
                        mBtnResolution.setBackgroundResource(R.drawable.btn_sub_on);
                    break;
                case 2:
                    if (mCurCamera.deviceType == 0)
                        mBtnResolution.setBackgroundResource(R.drawable.btn_hd);
                    else
                        mBtnResolution.setBackgroundResource(R.drawable.btn_main_on);
                    break;
                case 3: // StdCh1
                    mBtnResolution.setBackgroundResource(R.drawable.btn_full);
                    break;
            }
        }
        /**
         * Live View Update Timer
         */
        mTimerRunnable = new Runnable() {
            // One timer pass per second; it reschedules itself at the end, so the early return on
            // mbExiting ends the chain.
            @Override
            public void run() {
                if (mbExiting) return;
                if (m_bShowProgress) {
                    // Example: with the spinner up from the start, ticks 1 to 16 see 0 to 15 and
                    // pass; tick 17 sees 16, shows the toast, returns the camera list and closes
                    // the screen.
                    if (m_nShowProgressCount++ > 15) // 15 second error
                    {
                        SendMsg2UI(handleEvent.Show_Toast_Msg_Event, getBaseContext().getString(R.string.LIVE_NOT_RESPONSE));
                        resultReturnMain();
                        finish();
                    }
                }

                // setViewMode sets this when rlLive had no height yet; the retry runs once the
                // layout has had a second to be measured.
                if (retrySetViewMode) {
                    retrySetViewMode = false;
                    setViewMode(m_curViewMode == ViewInfo.view_single);
                }
                if (m_curViewMode == ViewInfo.view_single) {
                    // count holds frames since the last tick because the loop below zeroes it. A
                    // connected camera with no frames raises noVideoCount each tick; the spinner
                    // appears on the fourth silent tick (values 0, 1, 2 pass, 3 fires). Each frame
                    // resets noVideoCount to 0.
                    if (mCurCamera.connected && mCurCamera.count == 0) {
                        if (mCurCamera.noVideoCount++ > 2) {
                            if (!m_bShowProgress)
                                SendMsg2UI(handleEvent.Show_Progress_Event, true);
                        }
                    } else if (!mCurCamera.connected) {
                        if (!m_bShowProgress) {
                            Log.d("Homeye", "CurCamera :" + mCurCamera.name + ",connected :  " + mCurCamera.connected);
                            SendMsg2UI(handleEvent.Show_Progress_Event, true);
                        }
                    }
                    if (mSurface != null)
                        mSurface.setPtzEnd(null);

                    if (mCurCamera != null) {
                        if (!mCurCamera.ptzcfg) {
                            mBtnPtz.setVisibility(View.GONE);
                        } else
                            mBtnPtz.setVisibility(View.VISIBLE);
                    }
                } else {
                    // In multi view the spinner appears only when every selected camera produced
                    // no frames in the last second.
                    if (mSelectedCameras != null) {
                        int nTotalCount = 0;
                        for (int i = 0; i < mSelectedCameras.size(); i++) {
                            nTotalCount += mSelectedCameras.get(i).count;
                            Log.d("Homeye", "Camera Count : " + mSelectedCameras.get(i).name + " = " + mSelectedCameras.get(i).count + ", Total=" + nTotalCount);
                        }

                        if (nTotalCount == 0) {
                            if (!m_bShowProgress)
                                SendMsg2UI(handleEvent.Show_Progress_Event, true);
                        }
                    }
                }

                /**
                 * resolution Fps
                 */
                if (mCameras != null) {
                    // For each camera, count becomes fps and restarts at zero, and totalBytes
                    // feeds the KB/s text, so both describe the last second. A disconnected camera
                    // that still has a tile gets its last bitmap redrawn and, after a long
                    // silence, a reconnect.
                    for (Camera c : mCameras) {
                        if (mTvLog1 != null) {
                            String str = String.format("CPU (%.1f%%)", mCpuInfo.getUsage() * 100.0f);
                            String strMsg = String.format("%d KBytes/s ,%s", c.totalBytes / 1000, str);
                            SendMsg2UI(handleEvent.Show_Msg_1_Event, strMsg);
                            c.totalBytes = 0;
                        }
                        c.fps = c.count;
                        mTotalFps += c.fps;
                        c.count = 0;
                        if (c != null && !c.connected && c.pos != -1) {
                            if (mSurface != null)
                                if (c.noVideoCount > 0)
                                    mSurface.setBitmap(c, mCameras);

                            if (mC2cHandle != null) {
                                // Post-increment against 30: values 0 to 30 pass, so the reconnect
                                // happens on the 32nd silent tick, after which the count starts
                                // over.
                                if (c.noVideoCount++ > 30) {
                                    c.noVideoCount = 0;
                                    reconnectCamera(c);
                                }
                            }
                        }
                    }
                }
                mTotalFps = 0;
                // If another screen registered its own callback and this one is in front, take the
                // callback back and announce this screen again.
                if (mC2cHandle != null) {
                    if (mC2cHandle.getCallback() != mCallback && mbActivityPaused == false) {
                        mC2cHandle.setCallback(mCallback);
                        mC2cHandle.sendCommandStrtoCamera(0, "0000", "LiveActivity=1");
                    }
                }

                // mEnableAudioTimer counts down one per tick; on the tick it passes zero (talk has
                // just ended), speaker output comes back on if neither speaker nor mic is active.
                if (mEnableAudioTimer-- == 0) {
                    if (!mbEnableAudio && !mbEnableMic) {
                        mbEnableAudio = true;
                    }
                }

                // Paused ticks accumulate here; the frame callbacks stop a stream once this
                // exceeds 5.
                if (mbActivityPaused)
                    mActivityPausedCount++;
                else
                    mActivityPausedCount = 0;
                mHandler.postDelayed(this, 1000);
            }
        };
        // First tick one second after creation.
        mHandler.postDelayed(mTimerRunnable, 1000);
        Log.d(TAG, TAG + "OnCreate() " + ((savedInstanceState == null) ? "false" : "true"));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        // In landscape the rlLive panel is hidden, and setViewMode then uses a zero top offset.
        if (display.getWidth() > display.getHeight()) {
            RelativeLayout rlLive = (RelativeLayout) findViewById(R.id.rlLive);
            rlLive.setVisibility(View.GONE);
        }
        // Shows the NVR PTZ buttons or the direct-camera home button, based on
        // mCurCamera.deviceType.
        enablePtzCtrl();
    }


    /**
     * Loads NVR channels off the main thread. The worker replaces mCameras itself, then posts
     * Get_Nvr_Cameras so the main thread lays out and starts the channels; bReload is passed
     * through to CameraManager.getNvrCameras.
     */
    void getNvrCamerasThread(Camera cam, boolean bReload) {
        // Loads the NVR channel list in the background
        class ConnectTest implements Runnable {
            Camera c;
            boolean bReload = false;

            ConnectTest(Camera c, boolean bReload) {
                this.c = c;
                this.bReload = bReload;
            }

            @Override
            public void run() {
                mCameras = mCamManager.getNvrCameras(c, bReload);
                SendMsg2UI(handleEvent.Get_Nvr_Cameras, null);
            }
        }

        Thread t = new Thread(new ConnectTest(cam, bReload));
        t.start();
    }

    /**
     * Streams are stopped here only when leaving by the home key or with the screen off. For other
     * pauses, such as an activity on top, they keep sending and the frame callbacks stop them
     * after more than 5 paused ticks.
     */
    @Override
    protected void onPause() {
        Log.d(TAG, TAG + "OnPause()");
        mbActivityPaused = true;
        PowerManager pm = (PowerManager) getBaseContext().getSystemService(Context.POWER_SERVICE);
        // A screen that is off at pause time means sleep; onResume and onDestroy read this flag.
        if (!pm.isScreenOn()) {
            mbSleepMode = true;
        }

        // Direct cameras are stopped only if they hold a tile; NVR channels of nvrType 1 are
        // stopped whatever their tile.
        if ((mbHomeKeyPressed || mbSleepMode) && mCameras != null) {
            for (int i = 0; i < mCameras.size(); i++) {
                Camera c = mCameras.get(i);
                if (c.deviceType == 0) {
                    if (c.lineId >= 0 && c.connected && c.pos != -1)
                        avplay(c, false, false);
                } else if (c.deviceType == 1) {
                    if (c.nvrType == 1) {
                        if (c.lineId >= 0 && c.connected)
                            avplay(c, false, false);
                    }
                }
            }
        }

        super.onPause();
    }

    /**
     * The spinner shows at once and the first frame hides it.
     */
    @Override
    protected void onResume() {
        Log.d(TAG, TAG + "onResume()");
        SendMsg2UI(handleEvent.Show_Progress_Event, true);
        mbActivityPaused = false;
        mCamManager.setActivity(CameraManager.ACTIVITY_LIVE);
        mC2cHandle.sendCommandStrtoCamera(0, "0000", "LiveActivity=1");
        // After recreation (not after home or sleep) the view modes come back from CameraManager
        // and the layout is rebuilt, which restarts the page's streams. Otherwise each connected
        // camera with a tile is played again, with audio only in single view or when there is one
        // camera.
        if (mbSaveInstanceCreate && mbHomeKeyPressed == false && mbSleepMode == false) {
            if (mbShowPtzCtrl) {
                showPtzControl();
            }
            m_curViewMode = mCamManager.getCurViewMode();
            m_prevViewMode = mCamManager.getPrevViewMode();
            if (m_curViewMode == ViewInfo.view_single) {
                setViewMode(true);
            } else
                setViewMode(false);
        } else {
            // An NVR list still loading leaves nothing to restart; the Get_Nvr_Cameras handler
            // starts the channels when it arrives.
            if (mCameras == null) {
                super.onResume();
                return;
            }

            for (int i = 0; i < mCameras.size(); i++) {
                Camera c = mCameras.get(i);
                if (c.lineId >= 0 && c.connected && c.pos != -1) {
                    if (mCameras.size() > 1 && m_curViewMode != ViewInfo.view_single) {
                        avplay(c, true, false);
                    } else
                        avplay(c, true, true);
                }
            }

        }
        mbHomeKeyPressed = false;
        mbSleepMode = false;

        // For NVRs the flag stays set until the Get_Nvr_Cameras handler clears it, so that handler
        // keeps the restored layout.
        if (mCurCamera.deviceType == 0)
            mbSaveInstanceCreate = false;

        super.onResume();
    }

    @Override
    protected void onStart() {
        Log.d(TAG, TAG + "onStart()");
        super.onStart();
    }

    /**
     * Thumbnails are written each time the screen stops being visible.
     */
    @Override
    protected void onStop() {
        Log.d(TAG, TAG + "onStop()");
        saveThumbnail();
        super.onStop();
    }

    /**
     * When leaving by the home key nothing of this screen is stored. Otherwise the view modes go
     * to CameraManager and the camera state into the bundle, and mbSaveInstanceExit tells
     * onDestroy to leave streams running for the new instance.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, TAG + "onSaveInstanceState()");
        if (mbHomeKeyPressed) {
            super.onSaveInstanceState(outState);
        } else {
            mCamManager.setViewMode(m_curViewMode, m_prevViewMode);
            mbSaveInstanceExit = true;

            outState.putBoolean("Audio", mbEnableAudio);
            outState.putInt("ViewMode", m_curViewMode);
            outState.putInt("Resolution", mCurCamera.liveResolution);
            outState.putBoolean("PtzCtrl", mbShowPtzCtrl);
            outState.putParcelable("CameraObj", mCurCamera);
            outState.putParcelable("PrevCameraObj", mPrevCamera);

            super.onSaveInstanceState(outState);
        }
    }

    /**
     * Android calls this before onPause when the user leaves by their own action, such as the home
     * key; onPause and onSaveInstanceState read the flag.
     */
    @Override
    public void onUserLeaveHint() {
        mbHomeKeyPressed = true;
        super.onUserLeaveHint();
    }

    /**
     * Streams stop and "LiveActivity=0" goes out only when no new instance will take over, that is
     * when neither save flag is set. Audio playback, the mic and the timer always stop.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, TAG + "onDestroy() mbSaveInstanceExit=" + mbSaveInstanceExit);

        PowerManager pm = (PowerManager) getBaseContext().getSystemService(Context.POWER_SERVICE);
        if (!pm.isScreenOn()) {
            mbSaveInstanceExit = false;
        }

        // Direct cameras are stopped only if they hold a tile; NVR channels are stopped if
        // connected.
        if (!mbSaveInstanceExit && !mbSaveInstanceCreate) {
            if (mCameras != null) {
                for (int i = 0; i < mCameras.size(); i++) {
                    Camera c = mCameras.get(i);

                    if (c.deviceType == 0) {
                        if (c.connected && c.pos != -1)
                            avplay(c, false, false);
                    } else {
                        if (c.connected) {
                            avplay(c, false, false);
                        }
                    }
                }
                if (mC2cHandle != null)
                    mC2cHandle.sendCommandStrtoCamera(0, "0000", "LiveActivity=0");

            }
        }

        // The playback thread is interrupted and told to stop before the mic is released.
        mAudioThr.interrupt();
        mAudioThr.stopThread();

        mbExiting = true; // ends the mic thread
        stopAudioRecording(mCurCamera);
        try {
            Thread.sleep(10);

            mAudioThr = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Removing the pending Runnable ends the one-second timer chain.
        mHandler.removeCallbacks(mTimerRunnable);
        super.onDestroy();
    }


    /**
     * Pages forward by one page of camera numbers, wrapping to 1. In single view the old stream
     * stops and the new one starts with audio; in multi view setCamerasPos lays out a page
     * beginning at the new camera.
     */
    private void shiftViewNext() {
        ArrayList<Camera> cameras = null;

        if (mCurCamera.deviceType == 0)
            cameras = mCamManager.getCameras();
        else
            cameras = mCameras;

        if (cameras.size() == 1)
            return;

        showControl(true); // Show Channel Selected interface
        int maxCamera = getMaxCameraFromViewMode(m_curViewMode);
        Camera c;
        int nextNo = mCurCamera.no;

        // Example: 6 cameras in quad, current number 1: 1 + 4 ≤ 6 gives 5; from 5, 5 + 4 > 6 wraps
        // to 1. In single view with 3 cameras, 3 + 1 > 3 wraps to 1.
        if (mCurCamera.no + maxCamera > cameras.size()) {
            nextNo = 1;
        } else {
            nextNo = mCurCamera.no + maxCamera;
        }
        // ----------------=NVR mode: don't check the connection=----------------
        if (m_bNVRMode == false) {
            // For direct cameras, steps page by page until a connected one is found, trying at
            // most as many times as there are cameras; if none is connected, the last one tried is
            // used.
            int count = 0; // Infinite loop of prevention
            do {
                c = findCameraByNo(nextNo);
                if (c.no + maxCamera > cameras.size()) {
                    nextNo = 1;
                } else {
                    nextNo = c.no + maxCamera;
                }

                if (c.deviceType == 0 && c.connected == true)
                    break;

                count++;
            } while (count < cameras.size());
        } else {
            c = findCameraByNo(nextNo);
        }
        Log.d("Homeye", "c2c shiftViewNext " + mCurCamera.name + " -> " + c.name);
        // The old camera gets pos -1 so its late frames are dropped by the callbacks. An NVR
        // channel is resumed with CoreLivePlay and logged in again when that returns -1.
        if (m_curViewMode == ViewInfo.view_single) {
            mCurCamera.pos = -1;
            if (mCurCamera.deviceType == 0)
                avplay(mCurCamera, false, false);
            else if (mCurCamera.deviceType == 1) {
                mC2cHandle.CoreLivePlay(mCurCamera.no, 0);
            }

            mCurCamera = c;
            mCurCamera.pos = 0;

            if (mCurCamera.deviceType == 0)
                avplay(mCurCamera, true, true);
            else if (c.deviceType == 1) {
                int ret = mC2cHandle.CoreLivePlay(c.no, 1); // Try again play
                if (ret == -1) {
                    mC2cHandle.CoreLiveLogin(c.no, c.privateIP, c.id, c.pw, c.webPort, c.rtspPort, getLiveSubUrl(c), c.deviceType);
                }

                if (c.liveResolution == 1)
                    mBtnResolution.setBackgroundResource(R.drawable.btn_sub_on);
                else if (c.liveResolution == 2)
                    mBtnResolution.setBackgroundResource(R.drawable.btn_main_on);
            }
        } // Multi View mode setting Camera Position
        else {
            mCurCamera = c;
            setCamerasPos(mCurCamera, maxCamera);
        }

        // Spinner until the first frame of the new page arrives.
        if (mCurCamera.connected)
            SendMsg2UI(handleEvent.Show_Progress_Event, true);
    }

    /**
     * Starts or stops one camera. For a line connection it needs a valid line and connected set; a
     * failed video command marks the camera offline and skips the audio command. Other connections
     * log in to start and log out to stop, and connected follows the result.
     */
    private void avplay(Camera c, boolean vidEnable, boolean audEnable) {
        if (c.connectType == 0) {
            if (c.lineId >= 0 && c.connected) {
                if (mC2cHandle.sendCommandtoCamera(c.lineId, C2CHandle.CMD_VIDEOPLAY, vidEnable ? 1 : 0) == -1) {
                    c.connected = false;
                    c.status = "Offline";
                } else
                    mC2cHandle.sendCommandtoCamera(c.lineId, C2CHandle.CMD_AUDIOPLAY, audEnable ? 1 : 0);
            }
        } else {
            int webPort = c.webPort;
            int rtspPort = c.rtspPort;
            String ip = c.privateIP;
            String id = c.id;
            String pw = c.pw;
            Log.d("Homeye", "NVR 1 " + c.no + "," + webPort + "," + rtspPort + "," + ip + "," + id + "," + pw + "," + c.deviceType + "," + c.liveResolution);
            // NVR channels use the parent recorder's address and credentials; an RTSP port of 0
            // becomes 554, the standard RTSP port, and resolution 0 becomes 1 (sub stream).
            if (c.deviceType == 1) {
                if (c.parent != null) {
                    webPort = c.parent.webPort;
                    rtspPort = (c.parent.rtspPort == 0) ? 554 : c.parent.rtspPort;
                    ip = c.parent.privateIP;
                    id = c.parent.id;
                    pw = c.parent.pw;
                    c.deviceType = 1;
                    if (c.liveResolution == 0) c.liveResolution = 1;
                }
            }

            Log.d("Homeye", "NVR 2 " + webPort + "," + rtspPort + "," + ip + "," + id + "," + pw + "," + c.deviceType + "," + vidEnable);

            // A login result of 0 or more means playing. A failed logout (negative) leaves
            // connected as it was.
            if (vidEnable) {
                c.connected = mC2cHandle.CoreLiveLogin(c.no, ip, id, pw, webPort, rtspPort, getLiveSubUrl(c), c.deviceType) >= 0;
            } else
                c.connected = (mC2cHandle.CoreLiveLogout(c.no) < 0) ? c.connected : false;
        }
    }

    /**
     * Builds the stream path from deviceType and liveResolution. Example: NVR channel 3 at
     * resolution 1 gives "ch3_sub.264?ptype=tcp" and at 2 gives "ch3.264"; direct cameras map 1,
     * 2, 3 to StdCh3, StdCh2, StdCh1. Any other combination falls back to "StdCh3".
     */
    private String getLiveSubUrl(Camera c) {
        String str = "StdCh3";
        if (c.deviceType == 0) {
            switch (c.liveResolution) {
                case 1:
                    str = "StdCh3";
                    break;
                case 2:
                    str = "StdCh2";
                    break;
                case 3:
                    str = "StdCh1";
                    break;
            }
        } else if (c.deviceType == 1) {
            switch (c.liveResolution) {
                case 1:
                    str = "ch" + String.format("%d_sub.264?ptype=tcp", c.no);
                    break;
                case 2:
                    str = "ch" + String.format("%d.264", c.no);
                    break;
            }
        }
        return str;
    }

    /**
     * Mirror of shiftViewNext: pages backward, and in single view swaps streams the same way; in
     * multi view it relays out from the new camera.
     */
    private void shiftViewPrev() {
        ArrayList<Camera> cameras = null;

        if (mCurCamera.deviceType == 0)
            cameras = mCamManager.getCameras();
        else
            cameras = mCameras;

        if (cameras.size() == 1)
            return;

        showControl(true); // Show Channel Selected interface
        int maxCamera = getMaxCameraFromViewMode(m_curViewMode);

        int nextNo = mCurCamera.no;
        // Pages backward. For example, with 4 cameras, 2 per page and no 1, it jumps to 4+1-2 = 3;
        // from no 2 (2-2 < 1) it goes to 1; from no 3 it goes to 1. With fewer cameras than a
        // page holds, it stays at 1.
        if (mCurCamera.no - maxCamera < 1) {
            if (mCurCamera.no == 1) {
                nextNo = Math.max(1, cameras.size() + 1 - maxCamera);
            } else
                nextNo = 1;
        } else {
            nextNo = mCurCamera.no - maxCamera;
        }

        Camera c;
        // ----------------=NVR mode: don't check the connection=----------------
        if (m_bNVRMode == false) {
            // Same connection search as shiftViewNext, applying the backward step from each camera
            // tried.
            int count = 0;
            do {
                c = findCameraByNo(nextNo);

                if (c.no - maxCamera < 1) {
                    if (c.no == 1) {
                        nextNo = Math.max(1, cameras.size() + 1 - maxCamera);
                    } else
                        nextNo = 1;
                } else {
                    nextNo = c.no - maxCamera;
                }

                if (c.deviceType == 0 && c.connected == true)
                    break;

                count++;
            } while (count < mCameras.size());
        } else {
            c = findCameraByNo(nextNo);
        }

        Log.d("Homeye", "c2c shiftViewPrev " + mCurCamera.name + " -> " + c.name);
        if (m_curViewMode == ViewInfo.view_single) {
            mCurCamera.pos = -1;
            if (mCurCamera.deviceType == 0)
                avplay(mCurCamera, false, false);
            else if (mCurCamera.deviceType == 1) {
                mC2cHandle.CoreLivePlay(mCurCamera.no, 0);
            }

            mCurCamera = c;
            mCurCamera.pos = 0;

            if (mCurCamera.deviceType == 0)
                avplay(mCurCamera, true, true);
            else if (c.deviceType == 1) {
                int ret = mC2cHandle.CoreLivePlay(c.no, 1); // Try again play
                if (ret == -1) {
                    mC2cHandle.CoreLiveLogin(c.no, c.privateIP, c.id, c.pw, c.webPort, c.rtspPort, getLiveSubUrl(c), c.deviceType);
                }

                if (c.liveResolution == 1)
                    mBtnResolution.setBackgroundResource(R.drawable.btn_sub_on);
                else if (c.liveResolution == 2)
                    mBtnResolution.setBackgroundResource(R.drawable.btn_main_on);
            }
        } // Multi View mode setting Camera Position
        else {
            mCurCamera = c;
            setCamerasPos(mCurCamera, maxCamera);
        }

        if (mCurCamera.connected)
            SendMsg2UI(handleEvent.Show_Progress_Event, true);
    }

    /**
     * Get the distance between the first two touch points
     */
    private float spacing(MotionEvent event) {
        // Needs at least two pointers; it is only called after ACTION_POINTER_DOWN has put the
        // listener in ZOOM mode.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Handles all touches on the video: drag pans a zoomed picture or reserves a page change,
     * pinch scales in single view, a tap toggles the controls, and a double tap resets zoom or
     * switches between single and multi view.
     */
    private final View.OnTouchListener ivTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int act = event.getAction();
            // Masking removes the pointer index bits, so second-finger down and up events match
            // their action constants.
            int actCode = act & MotionEvent.ACTION_MASK;
            int MY_DIP_VALUE = 30;
            // Swipe threshold of 30 dp in pixels; at a density of 2.0 that is 60 pixels.
            int pixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MY_DIP_VALUE, getResources().getDisplayMetrics());
            switch (actCode) {
                case MotionEvent.ACTION_DOWN: // first dot down
                    posX1 = (int) event.getX();
                    posY1 = (int) event.getY();
                    Log.d(TAG, "mode=DRAG");
                    mTouchMode = DRAG;
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    Log.d(TAG, "OnTouch Event ACTION_UP | ACTION_POINTER_UP");

                    // Page changes happen once per gesture, at finger up, from the flag set while
                    // moving.
                    if (m_bReserveNextView) {
                        shiftViewNext();
                        m_bReserveNextView = false;
                    } else if (m_bReservePrevView) {
                        shiftViewPrev();
                        m_bReservePrevView = false;
                    }

                    mTouchMode = NONE;
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (mTouchMode == DRAG) {
                        posX2 = (int) event.getX();
                        posY2 = (int) event.getY();

                        // A move must exceed 1.5 scale steps to count. When zoomed it pans by the
                        // difference; otherwise a move beyond 30 dp reserves a page change:
                        // leftward (x decreasing) means next, rightward means previous.
                        if (Math.abs(posX2 - posX1) > mSurface.getScaleStep() * 1.5) {
                            if (mSurface != null) {
                                if (mSurface.isScale())
                                    moveVideoDrawing(posX1 - posX2, 0); // Move in the x direction
                                else if (Math.abs(posX2 - posX1) > pixel) {
                                    if (posX2 < posX1) {
                                        // One-way movement
                                        m_bReserveNextView = true;
                                    } else // other direction
                                        m_bReservePrevView = true;
                                }
                            }
                            posX1 = posX2;
                        }

                        if (Math.abs(posY2 - posY1) > mSurface.getScaleStep() * 1.5) {
                            if (mSurface != null) {
                                if (mSurface.isScale())
                                    moveVideoDrawing(0, posY1 - posY2); // Move in the y direction
                            }
                            posY1 = posY2;
                        }
                    } // Zoom in/Zoom out
                    else if (mTouchMode == ZOOM) {
                        // Each 10-pixel change in finger spacing gives one scale step and becomes
                        // the new reference, so one long pinch yields several steps.
                        newDist = spacing(event);
                        if (newDist - oldDist >= 10) {
                            Log.d(TAG, "zoom in");
                            //------------=Digital zoom=-------------
                            upScaleDrawing();
                            oldDist = newDist;
                        } else if (oldDist - newDist >= 10) {
                            Log.d(TAG, "zoom out");
                            //------------=Digital zoom=-------------
                            downScaleDrawing();
                            oldDist = newDist;
                        }
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    Log.d(TAG, "OnTouch Event ACTION_POINTER_DOWN");
                    // Pinch zoom is only armed in single view; in multi view a second finger
                    // leaves the mode as it was.
                    if (m_curViewMode == ViewInfo.view_single) {
                        mTouchMode = ZOOM;
                        newDist = spacing(event);
                        oldDist = spacing(event); // Digital zoom
                        Log.d("zoom", "mode=ZOOM");
                    }
                    break;
            }

            // On the first finger of each gesture: restart the idle count, flip the control bar
            // unless zoomed, and close an open resolution bar.
            if (actCode == MotionEvent.ACTION_DOWN) {
                m_nUserTouch = 0;

                if (mSurface != null) {
                    if (!mSurface.isScale()) // During zoom interface control does not appear
                        showControl(!m_bShowMenu);
                }

                if (m_bShowResolution) {
                    showResolution(false);
                }

                //---------------=Double Tap Max Time Check=-----------
                if (mFirstTap == false) {
                    // First tap of a possible double tap: remember when it happened.
                    mPrevTime = SystemClock.uptimeMillis();
                    mFirstTap = true;
                    Log.d("Homeye", "First Tap Event");
                } else {
                    mThisTime = SystemClock.uptimeMillis();
                    Log.d("Homeye", "Second Tap Event " + mPrevTime + "," + mThisTime);
                    if (mThisTime > mPrevTime) {
                        if (mbShowPtzCtrl != true) {
                            // Example: taps at 1000 and 1250 ms are a double tap; at 1000 and 1400
                            // ms the second becomes the new first tap. Double taps are ignored
                            // while the PTZ panel is open.
                            if (mThisTime - mPrevTime <= DOUBLE_CLICK_MAX_DELAY) {
                                //----------=Digital zoom=-----------
                                if (mSurface != null && mSurface.isScale())
                                    mSurface.defaultScale();
                                else
                                    setFocusCamera(event);

                                mFirstTap = false;
                                Log.d(TAG, "Double Tap Event");
                            } else {
                                mPrevTime = mThisTime;
                            }
                        }
                    }
                }
            }

            // Consuming every event keeps the view receiving the rest of the gesture.
            return true;
        }
    };

    /**
     * UI handler events
     */
    interface handleEvent {
        /**
         * Message codes for EventHandler. Threads outside the main thread post these through
         * SendMsg2UI so toasts, text and the spinner change on the main thread.
         */
        int Show_Msg_0_Event = 0;
        int Show_Msg_1_Event = 1;
        int Show_Msg_2_Event = 2;
        int Start_Play_Event = 3;
        int Stop_Play_Event = 4;
        int Get_WiFiScanResult_Event = 5;
        int Show_Toast_Msg_Event = 6;
        int Show_Progress_Event = 7;
        int Get_Nvr_Cameras = 8;
        int Get_PTZ_END = 9;
    }


    /**
     * Created on the main thread, so every message is handled there; any exception is caught and
     * printed so one bad message does not stop later ones.
     */
    private Handler EventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int event = msg.what;
            try {
                if (event == handleEvent.Show_Msg_0_Event) {
                    if (mTvLog0 != null)
                        mTvLog0.setText((String) msg.obj);
                } else if (event == handleEvent.Show_Msg_1_Event) {
                    if (mTvLog1 != null)
                        mTvLog1.setText((String) msg.obj);
                } else if (event == handleEvent.Start_Play_Event) {

                } else if (event == handleEvent.Stop_Play_Event) {

                } else if (event == handleEvent.Get_WiFiScanResult_Event) {
                    if (mWifiConnectState == WifiConnectState.getScanResult) {
                        Boolean isExist = (Boolean) msg.obj;
                        Log.d(TAG, "handleEvent.Get_WiFiScanResult_Event isExist " + isExist);
                    }
                } else if (event == handleEvent.Show_Toast_Msg_Event) {
                    String str = (String) msg.obj;
                    Log.d(TAG, "handleEvent.Show_Toast_Msg_Event, message to show is " + str);
                    Toast.makeText(LiveActivity.this, str, Toast.LENGTH_LONG).show();
                } else if (event == handleEvent.Show_Progress_Event) {
                    Boolean bShow = (Boolean) msg.obj;
                    showProgress(bShow);
                } else if (event == handleEvent.Get_Nvr_Cameras) {
                    // NVR channels have arrived. After recreation this only clears the flag
                    // because onResume already restored the layout. On a fresh start it switches
                    // to quad, makes the first channel current, and starts each connected channel
                    // without audio when there is more than one.
                    if (mCameras != null) {
                        Log.d("Homeye", "NVR handleEvent get nvr cameras...." + mbSaveInstanceCreate);
                        if (mbSaveInstanceCreate) {
                            mbSaveInstanceCreate = false;
                        } else {
                            m_curViewMode = ViewInfo.view_quad;
                            m_prevViewMode = ViewInfo.view_single;
                            setViewMode(false);

                            for (int i = 0; i < mCameras.size(); i++) {
                                Camera c = mCameras.get(i);
                                if (i == 0)
                                    mCurCamera = c;
                                // Initial tiles cycle 0 to 3, e.g. six channels get 0, 1, 2, 3, 0,
                                // 1; setViewMode then reassigns pos through setCamerasPos.
                                c.pos = i % 4;
                                c.connectType = 1;
                                if (c.connected && c.pos != -1) {
                                    if (mCameras.size() > 1 && m_curViewMode != ViewInfo.view_single) {
                                        avplay(c, true, false);
                                    } else
                                        avplay(c, true, true);
                                }

                                setViewMode(false);
                            }
                        }
                    }
                } else if (event == handleEvent.Get_PTZ_END) {

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Callable from any thread: the message is queued and EventHandler handles it later, in order,
     * on the main thread.
     */
    private void SendMsg2UI(int event, Object msg) {
        Message message = EventHandler.obtainMessage(event, msg);
        EventHandler.sendMessage(message);
    }

    /**
     * The SurfaceDisplay transform is changed and the current camera redrawn at once, so the
     * change shows without waiting for the next frame.
     */
    private void moveVideoDrawing(int LtRt, int UpDn) {
        mSurface.moveVideo(LtRt, UpDn);
        mSurface.setBitmap(mCurCamera, mCameras);
    }

    private void upScaleDrawing() {
        mSurface.upScale();
        mSurface.setBitmap(mCurCamera, mCameras);
    }

    private void downScaleDrawing() {
        mSurface.downScale();
        mSurface.setBitmap(mCurCamera, mCameras);
    }

    /**
     * Turns C2C sub-event codes 1 to 16 into readable names; any other code gives "unknown".
     */
    public String C2CSubMessage(int code) {
        String subEvent = "unknown";

        switch (code) {
            case 1:
                subEvent = "C2C_ERROR_OCCUR";
                break;
            case 2:
                subEvent = "C2C_UNAUTHORIZED";
                break;
            case 3:
                subEvent = "C2C_INVALID_ACCOUNT";
                break;
            case 4:
                subEvent = "C2C_SRV_DISCONNECT";
                break;
            case 5:
                subEvent = "C2C_SRV_NO_RESP";
                break;
            case 6:
                subEvent = "C2C_NEED_AUTH";
                break;
            case 7:
                subEvent = "C2C_PROCESSING";
                break;
            case 8:
                subEvent = "C2C_REMOTE_BUSY";
                break;
            case 9:
                subEvent = "C2C_REMOTE_UNREACHED";
                break;
            case 10:
                subEvent = "C2C_REMOTE_NO_RESP";
                break;
            case 11:
                subEvent = "C2C_LOCAL_BUSY";
                break;
            case 12:
                subEvent = "C2C_MESSAGE_TOO_LARGE";
                break;
            case 13:
                subEvent = "C2C_FORBIDDEN";
                break;
            case 14:
                subEvent = "C2C_TIMEOUT";
                break;
            case 15:
                subEvent = "C2C_RELAY_FAIL";
                break;
            case 16:
                subEvent = "C2C_RELAY_NO_RESP";
                break;
        }

        return subEvent;
    }

    /**
     * C2C connect Control
     */
    @Override
    public void C2CMessage(int cameraID, int event, int value) {
        // The message is forwarded to CameraManager first; this screen then reacts only for
        // cameras that hold a tile.
        mCamManager.C2CMessage(cameraID, event, value);

        Camera c = findCameraByLine(cameraID);
        if (c != null) {
            if (c.pos != -1) {
                switch (event) {
                    // The current resolution is sent before play, so the stream starts at the
                    // chosen size; audio starts only in single view.
                    case 8: // channel connected
                    {
                        mC2cHandle.sendCommandtoCamera(c.lineId, C2CHandle.CMD_RESOLUTION, c.liveResolution);
                        if (m_curViewMode == ViewInfo.view_single) {
                            avplay(c, true, true);
                        } else
                            avplay(c, true, false);
                    }
                    break;
                    case 10: // disconnected
                    {
                        if (c != null) {
                            c.connected = false;
                            c.status = "Offline";
                        }
                    }
                    break;
                    case 12: // stream stopped
                    {
                        if (c != null) {
                            c.connected = false;
                            c.status = "TERMINATED";
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Frame sizes add up in totalBytes, which the timer turns into the KB/s figure each second.
     */
    @Override
    public void C2CVideoFrame(int cameraID, int len, int codec) {
        Camera c = findCameraByLine(cameraID);
        if (c != null) {
            if (c.lineId == cameraID) {
                c.totalBytes += len;
            }
        }
    }

    @Override
    public void C2CAudioFrame(int cameraID, int len, int codec) {
        Camera c = findCameraByLine(cameraID);
        if (c != null) {
            if (c.lineId == cameraID) {
                c.totalBytes += len;
            }
        }
    }

    /**
     * Returns the channel argument as is.
     */
    public int JPushFFMPEGVideo(byte[] buf, int len, int can, int att, int fcnt, int stat, int chn) {
        return chn;
    }

    /**
     * Video out render
     */
    @Override
    public void cbVideoBitmap(int cameraID, byte[] buff, int width, int height, int nSize, int date, int time) {
        // Frames arrive by line id. A frame is drawn only if its time value is 0 or less, the
        // screen is in front, and the camera holds a tile and, in single view, is the current one;
        // in other cases the stream is stopped or the frame only logged.
        Camera cur = findCameraByLine(cameraID);

        if (cur != null && time <= 0) {
            if (mbActivityPaused) {
                Log.d(TAG, "cbVideoBitmap error 1 input...." + cameraID);

                // Frames still arriving after more than 5 paused seconds stop that stream.
                if (mActivityPausedCount > 5) {
                    avplay(cur, false, false);
                }
            } else {
                if (cur.pos == -1 || (mCurCamera.no != cur.no && m_curViewMode == ViewInfo.view_single)) {
                    avplay(cur, false, false);
                    Log.d(TAG, "cbVideoBitmap error 3 input...." + cameraID + ",pos:" + cur.pos + ",No:" + mCurCamera.no + "," + cur.no);
                    return;
                }
                if (m_bShowProgress) {
                    synchronized (m_bShowProgress) {
                        SendMsg2UI(handleEvent.Show_Progress_Event, false);
                    }
                }

                cur.noVideoCount = 0;
                cur.count++;

                // The RGB_565 bitmap is rebuilt when the size changes; copyPixelsFromBuffer throws
                // if the buffer is smaller than the bitmap, so a 640×480 frame needs 614400 bytes.
                if (cur.width != width || cur.height != height || cur.bmVideo == null || cur.bitmapBuffSize != nSize) {
                    cur.bmVideo = null;
                    cur.bmVideo = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                    cur.width = width;
                    cur.height = height;
                    // The greatest common divisor gives the aspect ratio: 1280×720 gives 80, that
                    // is 16:9.
                    cur.gcd = ViewInfo.gcd(cur.width, cur.height);
                    cur.bitmapBuffSize = nSize;
                    mSurface.drawBackGround();
                }

                if (cur.bmVideo != null) {
                    // Pixels are copied into the existing bitmap, so the camera object keeps one
                    // bitmap between frames of the same size.
                    ByteBuffer buffer = ByteBuffer.wrap(buff);
                    ((Bitmap) cur.bmVideo).copyPixelsFromBuffer(buffer);
                }

                try {
                    if (mSurface != null)
                        mSurface.setBitmap(cur, mCameras);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            Log.d(TAG, "cbVideoBitmap error 2 input...." + cameraID + " cur:" + cur + ",time=" + time);
        }
    }

    /**
     * Audio out render
     */
    @Override
    public void cbAudioData(int cameraID, byte[] buff, int nSize) {
        // Audio is played only in single view with the speaker on; a packet is accepted when its
        // line matches or the camera is the current one.
        Camera cur = findCameraByLine(cameraID);

        if (cur != null) {
            if (cur.lineId == cameraID || mCurCamera.no == cur.no) {
                if (mbEnableAudio && m_curViewMode == ViewInfo.view_single) { // only Single View Mode Audio Output
                    if (mAudioThr != null)
                        mAudioThr.putData(buff);
                }
            }
        }
    }


    /**
     * Returns the camera list to the caller under "CameraAll" and stops the timer; callers finish
     * the activity themselves, or the back key does.
     */
    private void resultReturnMain() {
        mbExiting = true;
        Intent i = new Intent();
        i.putParcelableArrayListExtra("CameraAll", mCameras);
        setResult(RESULT_OK, i); /* return the camera list to the main screen */
    }

    private void runHelpActivity() {
        Intent i = new Intent(this, HelpActivity.class);
        i.putExtra("Mode", 1);
        startActivity(i);
    }

    /**
     * Mode 1 picks cloud playback (VideoPlayerActivity), others local playback; NVR nvrType 1
     * always uses PlaybackActivity. The live stream is stopped and this screen closed.
     */
    private void runPlayback(int mode) {
        mCurCamera.playbackCloud = (mode == 1);
        Class c = (mCurCamera.playbackCloud) ? VideoPlayerActivity.class : PlaybackActivity.class;
        if (mCurCamera.deviceType == 1 && mCurCamera.nvrType == 1)
            c = PlaybackActivity.class;
        Intent i = new Intent(this, c);
        i.putExtra("Camera", mCurCamera);
        startActivity(i);
        avplay(mCurCamera, false, false);
        finish();
    }

    /**
     * Offers local or cloud playback; OK runs only for choice 0 or 1, and Cancel stores -1.
     */
    private void ChoicePlayback() {
        playbackMode = 0;

        new AlertDialog.Builder(this).setTitle("Choice Playback Mode").setSingleChoiceItems(R.array.choice_playback, playbackMode, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                playbackMode = whichButton;
            }
        }).setPositiveButton(R.string.MENUNAME_OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (playbackMode == 0 || playbackMode == 1) {
                    runPlayback(playbackMode);
                }
            }
        }).setNegativeButton(R.string.MENUNAME_CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                playbackMode = -1;
            }
        }).create().show();
    }

    /**
     * Swaps the main menu with the layout bar and highlights the button for m_curViewMode; both
     * dual layouts share button 2 and both three-tile layouts share button 3.
     */
    private void showViewMode(boolean bShow) {
        LinearLayout lmenu;
        LinearLayout lvmode;

        lmenu = (LinearLayout) findViewById(R.id.menuLive);
        lvmode = (LinearLayout) findViewById(R.id.menuViewMode);

        if (bShow) {
            lmenu.setVisibility(View.GONE);
            lvmode.setVisibility(View.VISIBLE);
        } else {
            lvmode.setVisibility(View.GONE);
            lmenu.setVisibility(View.VISIBLE);
        }

        ImageButton v1 = (ImageButton) findViewById(R.id.btnView1);
        ImageButton v2 = (ImageButton) findViewById(R.id.btnView2);
        ImageButton v3 = (ImageButton) findViewById(R.id.btnView3);
        ImageButton v4 = (ImageButton) findViewById(R.id.btnView4);

        switch (m_curViewMode) {
            case ViewInfo.view_single:
                v1.setBackgroundResource(R.drawable.btn_channel_layout_1_selected);
                v2.setBackgroundResource(R.drawable.btn_channel_layout_2_unselected);
                v3.setBackgroundResource(R.drawable.btn_channel_layout_3_unselected);
                v4.setBackgroundResource(R.drawable.btn_channel_layout_4_unselected);
                break;
            case ViewInfo.view_dual:
            case ViewInfo.view_dual_h:
                v2.setBackgroundResource(R.drawable.btn_channel_layout_2_selected);
                v1.setBackgroundResource(R.drawable.btn_channel_layout_1_unselected);
                v3.setBackgroundResource(R.drawable.btn_channel_layout_3_unselected);
                v4.setBackgroundResource(R.drawable.btn_channel_layout_4_unselected);
                break;
            case ViewInfo.view_3L:
            case ViewInfo.view_3H:
                v3.setBackgroundResource(R.drawable.btn_channel_layout_3_selected);
                v1.setBackgroundResource(R.drawable.btn_channel_layout_1_unselected);
                v2.setBackgroundResource(R.drawable.btn_channel_layout_2_unselected);
                v4.setBackgroundResource(R.drawable.btn_channel_layout_4_unselected);
                break;
            case ViewInfo.view_quad:
                v4.setBackgroundResource(R.drawable.btn_channel_layout_4_selected);
                v1.setBackgroundResource(R.drawable.btn_channel_layout_1_unselected);
                v2.setBackgroundResource(R.drawable.btn_channel_layout_2_unselected);
                v3.setBackgroundResource(R.drawable.btn_channel_layout_3_unselected);
                break;
        }
    }

    /**
     * Opens the direct or NVR resolution bar in place of the main menu; on close it restores the
     * menu and sets the resolution icon from liveResolution.
     */
    private void showResolution(boolean bShow) {
        LinearLayout lmenu;
        LinearLayout lvmode;
        LinearLayout lvNvrResolution;

        lmenu = (LinearLayout) findViewById(R.id.menuLive);
        lvmode = (LinearLayout) findViewById(R.id.menuResolution);
        lvNvrResolution = (LinearLayout) findViewById(R.id.menuNvrResolution);

        m_bShowResolution = bShow;
        if (bShow) {
            lmenu.setVisibility(View.GONE);
            if (mCurCamera.deviceType == 0)
                lvmode.setVisibility(View.VISIBLE);
            else
                lvNvrResolution.setVisibility(View.VISIBLE);
        } else {
            if (mCurCamera.deviceType == 0)
                lvmode.setVisibility(View.GONE);
            else
                lvNvrResolution.setVisibility(View.GONE);
            lmenu.setVisibility(View.VISIBLE);

            if (mCurCamera.deviceType == 0) {
                if (mCurCamera.liveResolution == 1)
                    mBtnResolution.setBackgroundResource(R.drawable.btn_d1);
                else if (mCurCamera.liveResolution == 2) //already setted Main stream resolution
                {
                    mBtnResolution.setBackgroundResource(R.drawable.btn_hd);
                } else if (mCurCamera.liveResolution == 3) {
                    mBtnResolution.setBackgroundResource(R.drawable.btn_full);
                }
            } else {
                if (mCurCamera.liveResolution == 1)
                    mBtnResolution.setBackgroundResource(R.drawable.btn_sub_on);
                else if (mCurCamera.liveResolution == 2) { //already setted Main stream resolution
                    mBtnResolution.setBackgroundResource(R.drawable.btn_main_on);
                }
            }
        }
    }

    /**
     * Does nothing while the PTZ panel is open. Otherwise it shows or hides the control strip,
     * shows the layout bar in multi view, and tells the SurfaceDisplay.
     */
    private void showControl(boolean bShow) {
        if (mbShowPtzCtrl) {
            return;
        }

        m_bShowMenu = bShow;

        Log.d(TAG, "showControl................" + bShow);

        mHorizontalScrollView = (RelativeLayout) findViewById(R.id.horizontalScrollView1);
        if (bShow == false) {
            mHorizontalScrollView.setVisibility(View.GONE);
            showViewMode(false);
        } else {
            mHorizontalScrollView.setVisibility(View.VISIBLE);
            if (m_curViewMode != ViewInfo.view_single)
                showViewMode(true);
            else
                showViewMode(false);
        }
        if (mSurface != null) {
            mSurface.showControl(bShow);
        }
    }

    /**
     * Speaker stays hidden in both states; playback becomes INVISIBLE rather than GONE, so its
     * space is kept. PTZ is touched only for cameras with ptzcfg.
     */
    private void ShowSingleModeCtrl(boolean bShow) {
        if (bShow == true) {
            mBtnCapture.setVisibility(View.VISIBLE);
            mBtnMic.setVisibility(View.VISIBLE);
            mBtnSpeaker.setVisibility(View.GONE);
            mBtnResolution.setVisibility(View.VISIBLE);
            mBtnPlayback.setVisibility(View.VISIBLE);
            if (mCurCamera.ptzcfg)
                mBtnPtz.setVisibility(View.VISIBLE);
            mBtnMultiView.setVisibility(View.VISIBLE);
        } else {
            mBtnCapture.setVisibility(View.GONE);
            mBtnMic.setVisibility(View.GONE);
            mBtnSpeaker.setVisibility(View.GONE);
            mBtnResolution.setVisibility(View.GONE);
            if (mCurCamera.ptzcfg)
                mBtnPtz.setVisibility(View.GONE);
            mBtnMultiView.setVisibility(View.GONE);
            mBtnPlayback.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Linear search returning the first match, or null when the list is missing or no camera has
     * that number.
     */
    private Camera findCameraByNo(int no) {
        if (mCameras != null) {
            for (int i = 0; i < mCameras.size(); i++) {
                if (mCameras.get(i).no == no)
                    return mCameras.get(i);
            }
        }
        return null;
    }

    /**
     * Maps a tile index to its camera; pos -1 belongs to cameras without a tile.
     */
    private Camera findCameraByPos(int pos) {
        if (mCameras != null) {
            for (int i = 0; i < mCameras.size(); i++) {
                if (mCameras.get(i).pos == pos)
                    return mCameras.get(i);
            }
        }
        return null;
    }

    /**
     * Double-tap switch. In multi view the tile under the finger opens single view for that
     * camera, remembering the previous layout and camera; outside any tile nothing happens. In
     * single view the two layouts swap back and the previous camera returns.
     */
    private void setFocusCamera(MotionEvent event) {
        int viewMode = m_curViewMode;
        Camera c = null;

        ViewInfo vi = mSurface.getViewInfo();
        if (m_curViewMode != ViewInfo.view_single) {
            // Tile rectangles come from the SurfaceDisplay in touch coordinates; rectangle i is
            // shown for the camera whose pos is i.
            for (int i = 0; i < vi.nRects; i++) {
                if (vi.rcList.get(i).contains((int) event.getX(), (int) event.getY())) {
                    c = findCameraByPos(i);
                    if (c != null) {
                        Log.d("Homeye", "c2c setFocusCamera " + c.name);
                        if (c.deviceType == 1) {
                            if (c.liveResolution == 1)
                                mBtnResolution.setBackgroundResource(R.drawable.btn_sub_on);
                            else
                                mBtnResolution.setBackgroundResource(R.drawable.btn_main_on);
                        }
                    }
                    break;
                }
            }

            if (c == null) {
                return;
            }
            m_prevViewMode = m_curViewMode;
            m_curViewMode = ViewInfo.view_single;
            mPrevCamera = mCurCamera;
            mCurCamera = c;

            setViewMode(true);
        } else {
            viewMode = m_curViewMode;
            m_curViewMode = m_prevViewMode;
            m_prevViewMode = viewMode;

            mCurCamera = (mPrevCamera != null) ? mPrevCamera : mCurCamera;

            // Before returning to multi view, every connected camera not at resolution 1 is
            // stopped, set to 1 and restarted.
            for (int i = 0; i < mCameras.size(); i++) {
                Camera c1 = mCameras.get(i);
                if (c1 != null && c1.connected && c1.liveResolution != 1) {
                    avplay(c1, false, false);
                    c1.liveResolution = 1;
                    mBtnResolution.setBackgroundResource(R.drawable.btn_sub_on);
                    avplay(c1, true, true);
                }
            }

            setViewMode(false);
        }

        if (mCurCamera != null && mPrevCamera != null)
            Log.d("Homeye", "setFocusCamera :" + m_curViewMode + ", " + mCurCamera.name + ", " + mPrevCamera.name);
    }

    /**
     * Linear search by line id; null when the list is missing or no camera uses that line.
     */
    private Camera findCameraByLine(int line) {
        if (mCameras == null)
            return null;
        Iterator<Camera> it = mCameras.iterator();
        while (it.hasNext()) {
            Camera c = it.next();
            if (c.lineId == line)
                return c;
        }
        return null;
    }

    /**
     * Reconnect
     */
    private void reconnectCamera(Camera c) {

        // Shows the spinner when nothing produced frames in this tick so far, stops any old call,
        // and places a new one by uid.
        Log.d(TAG, "Live reconnectCamera..." + c.name + ", " + c.lineId + ",connected=" + c.connected);
        if (mTotalFps == 0)
            SendMsg2UI(handleEvent.Show_Progress_Event, true);

        if (c.lineId >= 0)
            mC2cHandle.CPlatformCallStop(c.lineId);

        // The new line id replaces the old one; callers treat a negative id as no line.
        c.lineId = mC2cHandle.CPlatformCallOut(c.uid, "root", "admin");
    }

    /**
     * Process a keycode
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back also returns the camera list; the default handling then closes the screen.
        Log.d(TAG, "Live onKeyDown....keyCode=" + keyCode);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            resultReturnMain();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Closes the resolution bar and updates the icon. Line connections just send the new
     * resolution. Other connections return early if nothing changes; otherwise the stream is
     * stopped and the caller must restart it with avplay so the new path is used.
     */
    void setLiveResolution(Camera c, int res) {
        showResolution(false);

        switch (res) {
            case 1:
                if (mCurCamera.deviceType == 0)
                    mBtnResolution.setBackgroundResource(R.drawable.btn_d1);
                else
                    mBtnResolution.setBackgroundResource(R.drawable.btn_sub_on);
                break;
            case 2:
                if (mCurCamera.deviceType == 0)
                    mBtnResolution.setBackgroundResource(R.drawable.btn_hd);
                else
                    mBtnResolution.setBackgroundResource(R.drawable.btn_main_on);
                break;
            case 3: // StdCh1
                mBtnResolution.setBackgroundResource(R.drawable.btn_full);
                break;
        }

        if (c.connectType == 0) {
            if (c.lineId >= 0)
                mC2cHandle.sendCommandtoCamera(c.lineId, C2CHandle.CMD_RESOLUTION, res);
        } else {
            if (c.liveResolution == res)
                return;
            Log.d("Homeye", "RTSP setLiveResolution  avplay stop:" + c.no);
            avplay(c, false, false);
        }
        // Stored after any stop, so a later restart builds its path from the new value.
        c.liveResolution = res;
    }

    /**
     * Recomputes the video area, applies the layout, shows or hides single-view buttons, then
     * rebuilds the page from mCurCamera.
     */
    void setViewMode(boolean bSingle) {
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        dpWidth = display.getWidth();
        dpHeight = display.getHeight();

        RelativeLayout rlLive = (RelativeLayout) findViewById(R.id.rlLive);

        // Portrait puts the video below rlLive; a height of 0 means the panel is not measured yet,
        // so the timer retries on its next tick.
        if (display.getWidth() < display.getHeight()) {
            dpY = rlLive.getHeight();
            bPortrait = true;
            if (dpY == 0)
                retrySetViewMode = true;
        } else {
            bPortrait = false;
            dpY = 0;
        }
        // Single view uses the full display height; multi view subtracts the top offset.
        if (bSingle)
            mSurface.setViewMode(m_curViewMode, 0, dpY, dpWidth, dpHeight);
        else
            mSurface.setViewMode(m_curViewMode, dpX, dpY, dpWidth, (dpHeight - dpY));

        ShowSingleModeCtrl(bSingle);

        int maxCamera = getMaxCameraFromViewMode(m_curViewMode);
        setCamerasPos(mCurCamera, maxCamera);

        if (mbShowPtzCtrl != true) {
            if (bSingle != true)
                showViewMode(true);
            else
                showViewMode(false);
        }
    }

    /**
     * Unknown modes give 0 cameras.
     */
    int getMaxCameraFromViewMode(int viewMode) {
        int maxCamera = 0;
        switch (viewMode) {
            case ViewInfo.view_single:
                maxCamera = 1;
                break;
            case ViewInfo.view_dual:
            case ViewInfo.view_dual_h:
                maxCamera = 2;
                break;
            case ViewInfo.view_3L:
            case ViewInfo.view_3H:
                maxCamera = 3;
                break;
            case ViewInfo.view_quad:
                maxCamera = 4;
                break;
        }
        return maxCamera;
    }

    /**
     * Stops direct cameras other than curCam, clears every pos, then places cameras from list
     * index curCam.no − 1 onward, so camera numbers must match list order starting at 1.
     */
    void setCamerasPos(Camera curCam, int maxCamera) {
        if (mbSaveInstanceCreate)
            return;

        int idx = 0;
        for (int i = 0; i < mCameras.size(); i++) {
            Camera c = mCameras.get(i);
            if (curCam.no != c.no && c.deviceType == 0) {
                avplay(c, false, false);
            }
            c.pos = -1;
        }

        if (mSelectedCameras == null)
            mSelectedCameras = new ArrayList<Camera>();
        mSelectedCameras.clear();

        // The page is cut at the end of the list. Example: 6 cameras, quad, camera 5: 6 − 5 = 1 <
        // 4, so 2 tiles hold cameras 5 and 6; from camera 3 it is 4 tiles, cameras 3 to 6.
        if (mCameras.size() - curCam.no < maxCamera)
            maxCamera = mCameras.size() - curCam.no + 1;
        for (int i = 0; i < maxCamera; i++) {
            int camIdx = (curCam.no - 1 + i) % (mCameras.size());
            Camera c = mCameras.get(camIdx);
            if (c.deviceType == 1 && m_bNVRMode == false) // NVR mode keeps the last image
                c.bmVideo = null;

            // Stops if the walk wraps back to camera 1 after at least two tiles are placed.
            if (idx > 1 && c.no == 1)
                return;
            mSelectedCameras.add(c);
            // Tiles are numbered by idx in placement order; direct cameras restart at resolution 1
            // with audio only in single view.
            if (c.pos == -1) {
                c.pos = idx++;
                if (c.deviceType == 0) {
                    setLiveResolution(c, 1);
                    if (m_curViewMode != ViewInfo.view_single)
                        avplay(c, true, false);
                    else
                        avplay(c, true, true);
                } else {
                    // A connected NVR channel not at resolution 1 is restarted at 1; at 1 it is
                    // simply resumed.
                    if (c.connected) {
                        if (c.liveResolution != 1) {
                            avplay(c, false, false);
                            c.liveResolution = 1;
                            mBtnResolution.setBackgroundResource(R.drawable.btn_sub_on);
                            avplay(c, true, true);
                        } else
                            mC2cHandle.CoreLivePlay(c.no, 1);

                    }
                }
                mSurface.setBitmap(c, mSelectedCameras);
            }
        }
    }

    /**
     * Keeps preset numbers from 1 to 255. Returning null accepts the input, "" rejects it.
     * Example: "25" then "6" gives 256 and is rejected; a leading "0" gives 0 and is rejected.
     */
    protected InputFilter filterInteger = new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            // Text already 4 characters long accepts nothing more; the candidate value appends the
            // new text to the end whatever the cursor position.
            if (dest.length() <= 3) {
                String str = dest.toString() + source.toString();

                for (int k = start; k < end; k++) {
                    if (!Character.isDigit(source.charAt(k))) {
                        return "";
                    }
                }

                if (str == null) {
                    return "1";
                }
                try {
                    int input = Integer.parseInt(str);
                    if (input > 255) {
                        return "";
                    } else if (input < 1) {
                        return "";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            } else {
                return "";
            }
        }

    };

    /**
     * Wi-Fi steps; EventHandler compares the state only with getScanResult.
     */
    public enum WifiConnectState {
        idle,
        waitScanResult,
        waitConnectServiceResult,
        getScanResult,
        getConnectResult,
        ready2ConnectIPCam,
        alreadyConnectIPCam;
    }

    WifiConnectState mWifiConnectState;

    /**
     * Required by View.OnClickListener; this screen's buttons use imgButtonHandler and
     * buttonTouchListener instead.
     */
    @Override
    public void onClick(View v) {
    }

    /**
     * Maps the button to a type from 11 to 16 and swaps its icon; only NVR channels get the JSON
     * command, so for direct cameras just the icon changes.
     */
    void SendZFItoNVR(int id, boolean on) {
        int type = 0;
        switch (id) {
            case R.id.btnZoomPlus: {
                type = 11;
                ImageButton ib = (ImageButton) findViewById(id);
                ib.setBackgroundResource(on ? R.drawable.btn_zoom_plus_on : R.drawable.btn_zoom_plus_off);
                break;
            }
            case R.id.btnZoomMinus: {
                type = 12;
                ImageButton ib = (ImageButton) findViewById(id);
                ib.setBackgroundResource(on ? R.drawable.btn_zoom_minus_on : R.drawable.btn_zoom_minus_off);
                break;
            }
            case R.id.btnFocusPlus: {
                type = 13;
                ImageButton ib = (ImageButton) findViewById(id);
                ib.setBackgroundResource(on ? R.drawable.btn_focus_plus_on : R.drawable.btn_focus_plus_off);
                break;
            }
            case R.id.btnFocusMinus: {
                type = 14;
                ImageButton ib = (ImageButton) findViewById(id);
                ib.setBackgroundResource(on ? R.drawable.btn_focus_minus_on : R.drawable.btn_focus_minus_off);
                break;
            }

            case R.id.btnIrisPlus: {
                type = 15;
                ImageButton ib = (ImageButton) findViewById(id);
                ib.setBackgroundResource(on ? R.drawable.btn_iris_on : R.drawable.btn_iris_off);
                break;
            }

            case R.id.btnIrisMinus: {
                type = 16;
                ImageButton ib = (ImageButton) findViewById(id);
                ib.setBackgroundResource(on ? R.drawable.btn_iris_s_on : R.drawable.btn_iris_s_off);
                break;
            }
        }

        if (mCurCamera.deviceType == 1) {
            JSONObject obj = PtzCtrl.getZFI_CommandRNA(mCurCamera.no, type, on);
            SendHttpPtzCmdtoNvr(mCurCamera, obj);
        }
    }

    /**
     * Press/release pairs: mic on while held, speaker toggled on release, resolution bar on
     * release, layout change on release, and zoom/focus/iris started on press and stopped on
     * release or cancel.
     */
    private final View.OnTouchListener buttonTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int act = event.getAction();
            int actCode = act & MotionEvent.ACTION_MASK;
            Log.d(TAG, "buttonTouchListener = " + actCode);
            switch (actCode) {
                case MotionEvent.ACTION_DOWN:
                    Log.d(TAG, "buttonTouchListener = Down");
                    if (v.getId() == R.id.btnMic) {
                        // When the camera's biaudio is already set, talking is refused with a
                        // toast.
                        if (mCurCamera.biaudio != true) {
                            if (mbEnableMic == false) {
                                mbEnableMic = !mbEnableMic;
                                enableBiAudio(mbEnableMic);
                            }
                        } else {
                            SendMsg2UI(handleEvent.Show_Toast_Msg_Event, getBaseContext().getString(R.string.LIVE_ALREADY_USED_BIAUDIO));
                        }
                    } else if (v.getId() == R.id.btnSpeaker) {
                        mBtnSpeaker.setBackgroundResource(R.drawable.btn_speaker_hover);
                    } else if (v.getId() == R.id.btnResolution) {
                        if (mCurCamera.deviceType == 0) {
                            if (mCurCamera.liveResolution == 1)
                                mBtnResolution.setBackgroundResource(R.drawable.btn_d1_on);
                            else if (mCurCamera.liveResolution == 2)
                                mBtnResolution.setBackgroundResource(R.drawable.btn_hd_on);
                            else if (mCurCamera.liveResolution == 3)
                                mBtnResolution.setBackgroundResource(R.drawable.btn_full_on);
                        } else {
                            if (mCurCamera.liveResolution == 1)
                                mBtnResolution.setBackgroundResource(R.drawable.btn_sub_on);
                            else if (mCurCamera.liveResolution == 2)
                                mBtnResolution.setBackgroundResource(R.drawable.btn_main_on);
                        }
                    } else {
                        switch (v.getId()) {
                            case R.id.btnZoomPlus:
                            case R.id.btnZoomMinus:
                            case R.id.btnFocusPlus:
                            case R.id.btnFocusMinus:
                            case R.id.btnIrisPlus:
                            case R.id.btnIrisMinus:
                                SendZFItoNVR(v.getId(), true);
                                break;
                        }
                    }
                    break;

                // Extra fingers and moves only log; nothing changes.
                case MotionEvent.ACTION_POINTER_DOWN:
                    Log.d(TAG, "buttonTouchListener = ACTION_POINTER_DOWN");
                    break;

                case MotionEvent.ACTION_MOVE:
                    Log.d(TAG, "buttonTouchListener = Move");
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_POINTER_UP:
                    Log.d(TAG, "buttonTouchListener = ACTION_UP");
                    if (v.getId() == R.id.btnMic) {
                        if (mCurCamera.biaudio != true) {
                            if (mbEnableMic) {
                                mbEnableMic = !mbEnableMic;
                                enableBiAudio(mbEnableMic);
                            }
                        }
                    } else if (v.getId() == R.id.btnSpeaker) {
                        // The speaker cannot be toggled while talking; line connections also get
                        // the matching audio play command.
                        if (mbEnableMic == false) {
                            mbEnableAudio = !mbEnableAudio;
                            if (mbEnableAudio)
                                mBtnSpeaker.setBackgroundResource(R.drawable.btn_speaker_on);
                            else
                                mBtnSpeaker.setBackgroundResource(R.drawable.btn_speaker_mute);

                            if (mCurCamera.lineId >= 0) {
                                if (mCurCamera.connectType == 0)
                                    mC2cHandle.sendCommandtoCamera(mCurCamera.lineId, C2CHandle.CMD_AUDIOPLAY, mbEnableAudio ? 1 : 0);
                            }
                        }
                    } else if (v.getId() == R.id.btnResolution) {
                        showResolution(true);
                    } else {
                        switch (v.getId()) {
                            case R.id.btnView1:
                                // The previous layout is saved only when leaving a multi layout,
                                // so a double tap can return to it.
                                if (m_curViewMode != ViewInfo.view_single) {
                                    m_prevViewMode = m_curViewMode;
                                }
                                m_curViewMode = ViewInfo.view_single;
                                setViewMode(true);
                                break;
                            case R.id.btnView2:
                                m_curViewMode = ViewInfo.view_dual;
                                setViewMode(false);
                                break;
                            case R.id.btnView3:
                                m_curViewMode = ViewInfo.view_3L;
                                setViewMode(false);
                                break;
                            case R.id.btnView4:
                                m_curViewMode = ViewInfo.view_quad;
                                setViewMode(false);
                                break;
                            case R.id.btnZoomPlus:
                            case R.id.btnZoomMinus:
                            case R.id.btnFocusPlus:
                            case R.id.btnFocusMinus:
                            case R.id.btnIrisPlus:
                            case R.id.btnIrisMinus:
                                SendZFItoNVR(v.getId(), false);
                                break;
                        }
                    }
                    break;
            }
            return true;
        }
    };

    /**
     * Click actions: PTZ panels, home and help, resolution choice, capture, playback and preset
     * buttons.
     */
    View.OnClickListener imgButtonHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnPtz2: {
                    showPtzControl();
                }
                break;
                case R.id.btnZoom: {
                    showPtzDetailCtrl(ZOOMCTRL);
                }
                break;
                case R.id.btnFocus: {
                    showPtzDetailCtrl(FOCUSCTRL);
                }
                break;
                case R.id.btnIris: {
                    showPtzDetailCtrl(IRISCTRL);
                }
                break;
                case R.id.btnPresetMenu: {
                    showPtzDetailCtrl(PRESETCTRL);
                }
                break;
                case R.id.BtnPtzHome: {
                    // The PTZ home command goes only to line connections with a valid line.
                    if (mCurCamera.connectType == 0) {
                        if (mCurCamera.lineId >= 0) {
                            mC2cHandle.sendCommandStrtoCamera(mCurCamera.lineId, "0004", "home");
                        }
                    }
                }
                break;
                case R.id.btnHome: {
                    resultReturnMain();
                    finish();
                }
                break;
                case R.id.btnHelp: {
                    runHelpActivity();
                }
                break;
                case R.id.btnD1:
                case R.id.btnHd:
                case R.id.btnFhd:
                case R.id.btnSub:
                // D1 and Sub map to 1, HD and Main to 2, FHD to 3.
                case R.id.btnMain: {
                    int res = 1;
                    switch (v.getId()) {
                        case R.id.btnD1:
                            res = 1;
                            break;
                        case R.id.btnHd:
                            res = 2;
                            break;
                        case R.id.btnFhd:
                            res = 3;
                            break;
                        case R.id.btnSub:
                            res = 1;
                            break;
                        case R.id.btnMain:
                            res = 2;
                            break;
                    }

                    setLiveResolution(mCurCamera, res);
                    // Non-line connections were stopped by setLiveResolution and must be restarted
                    // to use the new stream path.
                    if (mCurCamera.connectType != 0)
                        avplay(mCurCamera, true, true);
                }
                break;
                case R.id.btnPtz: {
                    showPtzControl();
                }
                break;
                case R.id.btnMic: {
                    mbEnableMic = !mbEnableMic;
                    enableBiAudio(mbEnableMic);
                }
                break;
                case R.id.btnSpeaker: {
                    if (mbEnableMic == false) {
                        mbEnableAudio = !mbEnableAudio;
                        if (mbEnableAudio)
                            mBtnSpeaker.setBackgroundResource(R.drawable.btn_speaker_on);
                        else
                            mBtnSpeaker.setBackgroundResource(R.drawable.btn_speaker_mute);
                        if (mCurCamera.lineId >= 0) {
                            if (mCurCamera.connectType == 0)
                                mC2cHandle.sendCommandtoCamera(mCurCamera.lineId, C2CHandle.CMD_AUDIOPLAY, mbEnableAudio ? 1 : 0);
                        }
                    }
                }
                break;
                case R.id.btnMulti: {
                    // Opens the layout bar so the user picks a layout; m_curViewMode is set to
                    // single meanwhile.
                    m_curViewMode = ViewInfo.view_single; //Single View Mode
                    showViewMode(true);
                }
                break;
                case R.id.btnResolution:
                    showResolution(true);
                    break;
                case R.id.btnCapture:
                    saveCapture();
                    break;
                case R.id.btnPlayback: {
                    // Playback needs a connected camera not already in playback; direct cameras
                    // must also have storage.
                    if (mCurCamera.connected == false) {
                        SendMsg2UI(handleEvent.Show_Toast_Msg_Event, getBaseContext().getString(R.string.MAIN_CAM_DISCONNECTED));
                        return;
                    }

                    if (mCurCamera.playback == true) {
                        SendMsg2UI(handleEvent.Show_Toast_Msg_Event, getBaseContext().getString(R.string.LIVE_ALREADY_USED_PLAYBACK));
                        return;
                    }

                    if (mCurCamera.deviceType == 1)
                        runPlayback(0);
                    else {
                        if (mCurCamera.useStorage) {
                            runPlayback(0); //Use SDcard Mode
                        } else
                            SendMsg2UI(handleEvent.Show_Toast_Msg_Event, getBaseContext().getString(R.string.LIVE_NOT_EXIST_SDCARD));
                    }
                }
                break;
                case R.id.btnPresetLeft: {
                    shiftPresetNo(false);
                    break;
                }
                case R.id.btnPresetRight: {
                    shiftPresetNo(true);
                    break;
                }
                case R.id.btnPresetGo: {
                    SendPresetCommand(false);
                    break;
                }
                case R.id.btnPresetSet: {
                    SendPresetCommand(true);
                    break;
                }
            }
        }
    };

    /**
     * Each call starts its own thread for a blocking HTTP GET to ptz.cgi with the camera
     * credentials; host lookup failures are caught and printed.
     */
    void SendHttpPtzCmd(Camera c, String cmd) {
        // Sends the PTZ command over HTTP on a background thread
        class SendPtzCmdViaHttp implements Runnable {
            Camera c = null;
            String cmdPtz = "";

            SendPtzCmdViaHttp(Camera c, String cmd) {
                this.c = c;
                this.cmdPtz = cmd;
            }

            @Override
            public void run() {
                try {
                    // Sets a missing RTSP port to 554 on the camera object as a side effect.
                    c.rtspPort = (c.rtspPort == 0) ? 554 : c.rtspPort;
                    // Resolves the host first so an unknown address ends the attempt before the
                    // request.
                    InetAddress.getByName(c.privateIP);
                    String url = "http://" + c.privateIP + ":" + c.webPort + "/ptz.cgi?" + cmdPtz;
                    String strRet = CHttpUtil.HttpGetRequest(url, c.id, c.pw);
                    Log.i("Homeye", "sendPtzCmdHttp: " + url);
                    if (strRet.length() <= 20) {
                        if (strRet == null) {
                            Log.i("Homeye", "Ptz not supported: ");
                        }
                    }
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
            }
        }
        Thread t = new Thread(new SendPtzCmdViaHttp(c, cmd));
        t.start();
    }

    /**
     * A null command does nothing. Otherwise a new thread posts the JSON to /goform/frmPTZ on the
     * NVR with the channel number; any exception is caught and printed.
     */
    void SendHttpPtzCmdtoNvr(Camera c, JSONObject objCmd) {
        if (objCmd != null) {
            // Sends the PTZ command to the NVR on a background thread
            class SendPtzCmdViaHttp implements Runnable {
                Camera c = null;
                JSONObject objCmd;

                SendPtzCmdViaHttp(Camera c, JSONObject cmd) {
                    this.c = c;
                    this.objCmd = cmd;
                }

                @Override
                public void run() {
                    String strUrl, subPage;
                    if (objCmd != null) {
                        try {
                            strUrl = "http://" + c.privateIP + ":" + c.webPort;
                            subPage = "/goform/frmPTZ";
                            String strRet;
                            // Blocking request, so it stays on the worker thread.
                            strRet = CHttpUtil.HttpPostJSONRequestPtzOperation(strUrl, subPage, c.id, c.pw, c.no, objCmd);
                            Log.i("Homeye", "sendPtzCmdHttp2: " + strUrl + " " + objCmd.toString());

                            if (strRet.length() <= 20) {
                                if (strRet == null) {
                                    Log.i("Homeye", "Ptz not supported: ");
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            Thread t = new Thread(new SendPtzCmdViaHttp(c, objCmd));
            t.start();
        }
    }

    JoystickView joystick;
    /**
     * Each move picks the command form by camera: line command for direct line connections, HTTP
     * for other direct connections, JSON for NVR channels. The rotation flag goes into the
     * command.
     */
    private JoystickMovedListener joystickListener = new JoystickMovedListener() {

        @Override
        public void OnMoved(int pan, int tilt) {
            Log.d("Homeye", "Pan/Tilt :" + Integer.toString(pan) + "," + Integer.toString(tilt));
            // One command per move event; on the HTTP path each one starts a new thread.
            if (mCurCamera.deviceType == 0) {
                String ptzCmd;
                if (mCurCamera.connectType == 0) {
                    ptzCmd = PtzCtrl.getPanTiltCommand(mCurCamera.rotation, pan, tilt);
                    if (mC2cHandle != null && ptzCmd != null) {
                        mC2cHandle.sendCommandStrtoCamera(mCurCamera.lineId, "0004", ptzCmd);
                    }
                } else {
                    ptzCmd = PtzCtrl.getPanTiltCommandICT(mCurCamera.rotation, pan, tilt);
                    if (ptzCmd != null) {
                        SendHttpPtzCmd(mCurCamera, ptzCmd);
                    }
                }
            } else if (mCurCamera.deviceType == 1) {
                JSONObject obj = PtzCtrl.getPanTiltCommandRNA(mCurCamera.no, mCurCamera.rotation, pan, tilt);
                SendHttpPtzCmdtoNvr(mCurCamera, obj);
            }
        }

        @Override
        public void OnReleased() {
            Log.d("Homeye", "Pan/Tilt OnReleased :");
        }

        // Returning to center sends the same command with zero pan and tilt.
        @Override
        public void OnReturnedToCenter() {
            Log.d("Homeye", "Pan/Tilt OnReturnedToCenter :");
            if (mCurCamera.deviceType == 0) {
                String ptzCmd;
                if (mCurCamera.connectType == 0) {
                    ptzCmd = PtzCtrl.getPanTiltCommand(mCurCamera.rotation, 0, 0);
                    if (mC2cHandle != null && ptzCmd != null) {
                        mC2cHandle.sendCommandStrtoCamera(mCurCamera.lineId, "0004", ptzCmd);
                    }
                } else {
                    ptzCmd = PtzCtrl.getPanTiltCommandICT(mCurCamera.rotation, 0, 0);
                    if (ptzCmd != null) {
                        SendHttpPtzCmd(mCurCamera, ptzCmd);
                    }
                }
            } else {
                JSONObject obj = PtzCtrl.getPanTiltCommandRNA(mCurCamera.no, mCurCamera.rotation, 0, 0);
                SendHttpPtzCmdtoNvr(mCurCamera, obj);
            }
        }


    };

    /**
     * NVR channels get zoom, focus, iris and preset buttons and no home button; direct cameras the
     * reverse.
     */
    private void enablePtzCtrl() {
        boolean bEnableNvr = false;
        if (mCurCamera.deviceType == 1)
            bEnableNvr = true;

        findViewById(R.id.btnZoom).setVisibility(bEnableNvr ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnFocus).setVisibility(bEnableNvr ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnIris).setVisibility(bEnableNvr ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnPresetMenu).setVisibility(bEnableNvr ? View.VISIBLE : View.GONE);

        findViewById(R.id.BtnPtzHome).setVisibility(bEnableNvr ? View.GONE : View.VISIBLE);
    }

    /**
     * Works like radio buttons: the chosen panel toggles and its icon follows, while the other
     * three panels close and their icons switch off.
     */
    private void showPtzDetailCtrl(int nMode) {
        if (nMode == NONECTRL) {
            findViewById(R.id.rlCenterZoomCtrl).setVisibility(View.GONE);
            findViewById(R.id.rlCenterFocusCtrl).setVisibility(View.GONE);
            findViewById(R.id.rlCenterIrisCtrl).setVisibility(View.GONE);
            findViewById(R.id.rlCenterPresetCtrl).setVisibility(View.GONE);

            findViewById(R.id.btnZoom).setBackgroundResource(R.drawable.btn_zoom_off);
            findViewById(R.id.btnFocus).setBackgroundResource(R.drawable.btn_focus_off);
            findViewById(R.id.btnIris).setBackgroundResource(R.drawable.btn_iris_off);
            findViewById(R.id.btnPresetMenu).setBackgroundResource(R.drawable.btn_prst_off);
        } else if (nMode == ZOOMCTRL) {
            View v = findViewById(R.id.rlCenterZoomCtrl);
            if (v.getVisibility() == View.VISIBLE) {
                v.setVisibility(View.GONE);
                findViewById(R.id.btnZoom).setBackgroundResource(R.drawable.btn_zoom_off);
            } else {
                v.setVisibility(View.VISIBLE);
                findViewById(R.id.btnZoom).setBackgroundResource(R.drawable.btn_zoom_on);
            }

            findViewById(R.id.rlCenterFocusCtrl).setVisibility(View.GONE);
            findViewById(R.id.rlCenterIrisCtrl).setVisibility(View.GONE);
            findViewById(R.id.rlCenterPresetCtrl).setVisibility(View.GONE);

            findViewById(R.id.btnFocus).setBackgroundResource(R.drawable.btn_focus_off);
            findViewById(R.id.btnIris).setBackgroundResource(R.drawable.btn_iris_off);
            findViewById(R.id.btnPresetMenu).setBackgroundResource(R.drawable.btn_prst_off);
        } else if (nMode == FOCUSCTRL) {
            View v = findViewById(R.id.rlCenterFocusCtrl);
            if (v.getVisibility() == View.VISIBLE) {
                v.setVisibility(View.GONE);
                findViewById(R.id.btnFocus).setBackgroundResource(R.drawable.btn_focus_off);
            } else {
                v.setVisibility(View.VISIBLE);
                findViewById(R.id.btnFocus).setBackgroundResource(R.drawable.btn_focus_on);
            }

            findViewById(R.id.rlCenterZoomCtrl).setVisibility(View.GONE);
            findViewById(R.id.rlCenterIrisCtrl).setVisibility(View.GONE);
            findViewById(R.id.rlCenterPresetCtrl).setVisibility(View.GONE);

            findViewById(R.id.btnZoom).setBackgroundResource(R.drawable.btn_zoom_off);
            findViewById(R.id.btnIris).setBackgroundResource(R.drawable.btn_iris_off);
            findViewById(R.id.btnPresetMenu).setBackgroundResource(R.drawable.btn_prst_off);
        } else if (nMode == IRISCTRL) {
            View v = findViewById(R.id.rlCenterIrisCtrl);
            if (v.getVisibility() == View.VISIBLE) {
                v.setVisibility(View.GONE);
                findViewById(R.id.btnIris).setBackgroundResource(R.drawable.btn_iris_off);
            } else {
                v.setVisibility(View.VISIBLE);
                findViewById(R.id.btnIris).setBackgroundResource(R.drawable.btn_iris_on);
            }

            findViewById(R.id.rlCenterZoomCtrl).setVisibility(View.GONE);
            findViewById(R.id.rlCenterFocusCtrl).setVisibility(View.GONE);
            findViewById(R.id.rlCenterPresetCtrl).setVisibility(View.GONE);

            findViewById(R.id.btnZoom).setBackgroundResource(R.drawable.btn_zoom_off);
            findViewById(R.id.btnFocus).setBackgroundResource(R.drawable.btn_focus_off);
            findViewById(R.id.btnPresetMenu).setBackgroundResource(R.drawable.btn_prst_off);
        } else if (nMode == PRESETCTRL) {
            View v = findViewById(R.id.rlCenterPresetCtrl);
            if (v.getVisibility() == View.VISIBLE) {
                v.setVisibility(View.GONE);
                findViewById(R.id.btnPresetMenu).setBackgroundResource(R.drawable.btn_prst_off);
            } else {
                v.setVisibility(View.VISIBLE);
                findViewById(R.id.btnPresetMenu).setBackgroundResource(R.drawable.btn_prst_on);
            }

            findViewById(R.id.rlCenterZoomCtrl).setVisibility(View.GONE);
            findViewById(R.id.rlCenterFocusCtrl).setVisibility(View.GONE);
            findViewById(R.id.rlCenterIrisCtrl).setVisibility(View.GONE);

            findViewById(R.id.btnZoom).setBackgroundResource(R.drawable.btn_zoom_off);
            findViewById(R.id.btnFocus).setBackgroundResource(R.drawable.btn_focus_off);
            findViewById(R.id.btnIris).setBackgroundResource(R.drawable.btn_iris_off);
        }
    }

    /**
     * Only NVR channels receive presets from the text field; empty text sends nothing.
     */
    private void SendPresetCommand(boolean bSet) {
        EditText et = (EditText) findViewById(R.id.edPresetNo);
        if (et.getText().toString().length() > 0) {
            int idx = Integer.parseInt(et.getText().toString());
            if (mCurCamera.deviceType == 1) {
                JSONObject obj = PtzCtrl.getPresetCommandRNA(mCurCamera.no, idx, bSet);
                SendHttpPtzCmdtoNvr(mCurCamera, obj);
            }
        }
    }

    /**
     * Preset path for direct cameras; the preset index is sent plus one, and only as a recall,
     * never a set.
     */
    private void sendPresetCommand(int presetNo) {
        String ptzCmd;
        boolean bSet = false;
        if (mCurCamera.connectType == 0) {
            ptzCmd = PtzCtrl.getPresetCommand(presetNo + 1, bSet);
            if (mC2cHandle != null && ptzCmd != null) {
                mC2cHandle.sendCommandStrtoCamera(mCurCamera.lineId, "0004", ptzCmd);
            }
        } else {
            ptzCmd = PtzCtrl.getPresetCommandICT(presetNo + 1, bSet);
            if (ptzCmd != null) {
                SendHttpPtzCmd(mCurCamera, ptzCmd);
            }
        }
    }

    /**
     * Steps the preset number, wrapping within 1 to 255; empty text is left alone.
     */
    private void shiftPresetNo(boolean bNext) {
        EditText et = (EditText) findViewById(R.id.edPresetNo);
        if (et.getText().toString().length() > 0) {
            int idx = Integer.parseInt(et.getText().toString());
            // Example: 255 + 1 = 256, 256 % 256 = 0, becomes 1; 1 − 1 = 0, becomes 255.
            if (bNext) {
                idx += 1;
                idx %= 256;
                if (idx == 0)
                    idx = 1;
            } else {
                idx -= 1;
                idx %= 256;
                if (idx == 0)
                    idx = 255;
            }
            et.setText(Integer.toString(idx));
        }
    }

    /**
     * Toggles the PTZ panel. Closing restores the main menu and closes detail panels; opening fits
     * the joystick over the picture and hides the main menu.
     */
    private void showPtzControl() {
        FrameLayout l = (FrameLayout) findViewById(R.id.ptzWidgetsLL);
        LinearLayout lmenu = (LinearLayout) findViewById(R.id.menuLive);

        if (l.getVisibility() == View.VISIBLE) {
            l.setVisibility(View.GONE);
            lmenu.setVisibility(View.VISIBLE);
            mbShowPtzCtrl = false;
            showPtzDetailCtrl(NONECTRL);
        } else {
            mbShowPtzCtrl = true;
            FrameLayout ljoy = (FrameLayout) findViewById(R.id.ptzJoystick);
            JoystickView joystickV = (JoystickView) findViewById(R.id.joystickView);

            joystickV.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            FrameLayout.LayoutParams paramPtz = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            if (mSurface != null) {
                Rect dispRect = mSurface.getDisplayRect();

                if (dispRect != null) {
                    // The left and top offsets are used for the right and bottom too, so the
                    // joystick area fits a picture centered in the surface.
                    paramPtz.setMargins(dispRect.left, dispRect.top, dispRect.left, dispRect.top);
                    ljoy.setLayoutParams(paramPtz);
                }
            }

            l.setVisibility(View.VISIBLE);

            if (mCurCamera.deviceType == 0) {
                if (mCurCamera.connectType == 1)
                    findViewById(R.id.BtnPtzHome).setVisibility(View.GONE);
                else
                    findViewById(R.id.BtnPtzHome).setVisibility(View.VISIBLE);
            }
            lmenu.setVisibility(View.GONE);
        }
    }

    /**
     * Save a capture of the current camera image.
     */
    private void saveCapture() {
        // Saves a JPEG of the current frame with a green camera number and time stamp to the
        // Homeye folder on external storage, then asks the media scanner to index it.
        Camera cam = mCurCamera;
        if (cam != null) {
            if (cam.bmVideo == null)
                return;

            Bitmap bm = null;
            try {
                // A mutable copy is drawn on, so the stamp never lands on the live bitmap.
                bm = ((Bitmap) cam.bmVideo).copy(Bitmap.Config.RGB_565, true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            Time cur = new Time();
            cur.setToNow();

            int fontSize = 8;

            // Font size grows with frame width: below 320 it is 8, below 720 it is 20, otherwise
            // 30.
            if (cam.width < 320)
                fontSize = 8;
            else if (cam.width < 720)
                fontSize = 20;
            else
                fontSize = 30;

            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                String dir = String.format("%s/%s", Environment.getExternalStorageDirectory().getPath(), "Homeye");
                // The file name joins the camera number and the compact Time.format2445 stamp.
                String path = String.format("%s/%d_%s.jpg", dir, cam.no, cur.format2445());
                new File(dir).mkdirs();

                OutputStream out = null;
                try {
                    Canvas canvas = new Canvas(bm);
                    Paint p = new Paint();
                    p.setTextSize(fontSize);
                    p.setColor(Color.GREEN);

                    // The stamp shows the number plus one, two digits: camera 2 gives "#03".
                    String strText = String.format("#%02d_%s", cam.no + 1, cur.format3339(false));
                    canvas.drawText(strText, 5, 20, p);

                    File saveFile = new File(path);
                    saveFile.createNewFile();

                    out = new FileOutputStream(saveFile);
                    if (bm.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                        Toast.makeText(getBaseContext(), getString(R.string.MSG_Live_SavePath) + " : " + path, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The scanner broadcast is sent whether or not the write succeeded.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));

            } else {
                Toast.makeText(getBaseContext(), R.string.MSG_Live_SaveDeviceError, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Rounds the corners with a 12-pixel radius: an opaque rounded rectangle is drawn first, then
     * SRC_IN paints the bitmap only where that shape has pixels. ARGB_8888 is needed for
     * transparent corners.
     */
    public Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = 12;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps source pixels only where the destination is already opaque.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Writes a 704×480 rounded PNG for each camera that had frames in the last second and a
     * bitmap, replacing any earlier thumbnail.
     */
    private void saveThumbnail() {
        if (mCameras != null) {
            for (int i = 0; i < mCameras.size(); i++) {
                Camera cam = mCameras.get(i);
                if (cam.fps == 0) {
                    continue;
                }

                if (cam.bmVideo == null)
                    continue;

                // Scaled first so rotation and rounding work on the fixed size; cameras with the
                // rotation flag are turned 180 degrees.
                Bitmap bm = Bitmap.createScaledBitmap((Bitmap) cam.bmVideo, 704, 480, true);
                if (cam.rotation == true) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(180);
                    bm = Bitmap.createBitmap(bm, 0, 0, 704, 480, matrix, true);
                }

                bm = getRoundedCornerBitmap(bm);
                Time cur = new Time();
                cur.setToNow();

                String state = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(state)) {
                    String dir = null;
                    // Direct cameras share the Homeye folder; NVR channels go into a subfolder
                    // named after the parent recorder's IP and web port.
                    if (cam.deviceType == 0)
                        dir = String.format("%s/%s", Environment.getExternalStorageDirectory().getPath(), "Homeye");
                    else
                        dir = String.format("%s/%s/%s_%d", Environment.getExternalStorageDirectory().getPath(), "Homeye", cam.parent.privateIP, cam.parent.webPort);

                    File d1 = new File(dir);
                    if (d1.isDirectory() == false) {
                        if (!d1.isFile())
                            d1.delete();
                        d1.mkdirs();
                    }

                    String path = String.format("%s/%d_thumbnail.png", dir, cam.no);

                    OutputStream out = null;
                    File saveFile = new File(path);
                    try {
                        // An existing thumbnail is deleted so the new file starts empty.
                        if (saveFile.isFile())
                            saveFile.delete();

                        saveFile.createNewFile();

                        out = new FileOutputStream(saveFile);

                        if (bm.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                            Log.d("NVRViewer", getString(R.string.MSG_Live_SavePath) + " : " + path);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));
                } else {
                    // Unmounted storage ends the whole loop, not just this camera.
                    return;
                }
            }
        }
    }

    // --------------------------=Microphone control=--------------------------------
    private boolean startAudioRecording(Camera c) {
        // Called from enableBiAudio, so the one-second wait runs on the caller's thread. Creates
        // the recorder if none exists, starts it, and starts a thread that streams mic audio; it
        // always returns true.
        boolean isSuccess = true;

        try {
            Log.d(TAG, "Homeye AudioStartRecording..........");

            // Ten sleeps of 100 ms add up to one second.
            int delay = 10;
            while (delay-- > 0) {
                Thread.sleep(100);
            }
            try {
                if (mAudioRecorder == null)
                    mAudioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RECORDER_SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING, BufferElements2Rec * BytesPerElement);
            } catch (Exception ex) {
                Log.e(TAG, "Live Mic AudioRecord initialize error " + ex.getMessage());
            }

            if (mAudioRecorder != null)
                mAudioRecorder.startRecording();

            // The sending loop reads mCurCamera each pass, so switching camera redirects the mic.
            mCurCamera = c; // Save Current Camera

            mAudioRecordingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        sendAudioData(mCurCamera);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }, "AudioRecorder Thread");

            mAudioRecordingThread.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * ByteBuffer writes big-endian. Example: 1 gives {0,0,0,1}, and LITTLE_ENDIAN gives {1,0,0,0}.
     */
    public byte[] IntToBytes(int Value, int Order) {
        ByteBuffer buff = ByteBuffer.allocate(4);
        buff.putInt(Value);
        return ChangeByteOrder(buff.array(), Order);
    }

    private byte[] ChangeByteOrder(byte[] value, int Order) {
        int idx = value.length;
        byte[] Temp = new byte[idx];
        // BIG_ENDIAN returns the input as is; LITTLE_ENDIAN reverses it; any other value gives an
        // all-zero array of the same length.
        if (Order == BIG_ENDIAN) Temp = value;
        else if (Order == LITTLE_ENDIAN) {
            for (int i = 0; i < idx; i++) Temp[i] = value[idx - (i + 1)];
        }
        return Temp;
    }

    /**
     * Low byte first, so 0x1234 becomes 0x34, 0x12; the input array is zeroed as it is read.
     */
    private byte[] short2byte(short[] sData) {
        int shortArrsize = sData.length;
        byte[] bytes = new byte[shortArrsize * 2];

        for (int i = 0; i < shortArrsize; i++) {
            bytes[i * 2] = (byte) (sData[i] & 0x00FF);
            bytes[(i * 2) + 1] = (byte) (sData[i] >> 8);
            sData[i] = 0;
        }
        return bytes;
    }

    /**
     * Values for the Order argument of IntToBytes and ChangeByteOrder.
     */
    public static final int BIG_ENDIAN = 1;
    public static final int LITTLE_ENDIAN = 2;

    /**
     * Loops until mbExiting or an exception: sleeps 100 ms while paused or with the mic off,
     * otherwise reads 800 samples, encodes them to 800 u-law bytes and sends them on the current
     * camera's line.
     */
    private void sendAudioData(Camera c) throws InterruptedException {
        byte[] ulaw;
        short[] samples = new short[BufferElements2Rec];
        byte[] sendData = new byte[BufferElements2Rec];
        while (true) {
            if (mbActivityPaused || mbEnableMic == false) {
                Thread.sleep(100);
            } else {
                int sendSize = 0;
                try {
                    // A blocking read of 100 ms of sound; an exception here, as after the recorder
                    // is released, ends the loop.
                    mAudioRecorder.read(samples, 0, BufferElements2Rec);
                    ulaw = short2G711(samples, false);
                    System.arraycopy(ulaw, 0, sendData, sendSize, BufferElements2Rec);
                    sendSize += BufferElements2Rec;

                    // Only line connections receive mic audio; for others the packet is encoded
                    // and dropped.
                    if (mCurCamera.connectType == 0)
                        mC2cHandle.SendAudio(mCurCamera.lineId, sendData, sendSize);
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
            if (mbExiting)
                break;
        }
    }

    /**
     * One G.711 byte per 16-bit sample; the flag selects A-law, otherwise u-law, which
     * sendAudioData uses.
     */
    private byte[] short2G711(short[] sData, boolean alaw) {
        int shortArrsize = sData.length;
        byte[] bytes = new byte[shortArrsize];

        for (int i = 0; i < shortArrsize; i++) {
            if (alaw)
                bytes[i] = (byte) G711org.linear2alaw(sData[i]);
            else
                bytes[i] = (byte) G711org.linear2ulaw(sData[i]);
        }
        return bytes;
    }

    /**
     * Releases the recorder and drops the thread reference without waiting; the thread ends on
     * mbExiting or on its next failed read.
     */
    private void stopAudioRecording(Camera c) {
        try {
            Log.d(TAG, "stopAudioRecording..........");
            c.enableMic = false;
            if (mAudioRecorder != null) {
                mAudioRecorder.stop();
                mAudioRecorder.release();
                mAudioRecorder = null;
                mAudioRecordingThread = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overlay shown while talking.
     */
    private void showCenterMessage(boolean bEnable) {
        Log.d("Homeye", "show Center Message............" + bEnable);
        RelativeLayout l = (RelativeLayout) findViewById(R.id.rlCenterMessage);

        if (bEnable) {
            l.setVisibility(View.VISIBLE);
        } else {
            l.setVisibility(View.GONE);
        }
    }

    /**
     * Turning on mutes the speaker flag, sends "biaudio=1" on line connections and starts
     * recording the first time. Turning off sends "biaudio=0" and arms the speaker timer; the
     * recorder keeps running and the send loop just sleeps.
     */
    private void enableBiAudio(boolean bEnable) {
        mbEnableMic = bEnable;
        if (mbEnableMic) {
            mbEnableAudio = false; //Audio down
            mCurCamera.enableMic = true;

            if (mCurCamera.connectType == 0 && mCurCamera.lineId >= 0)
                mC2cHandle.sendCommandStrtoCamera(mCurCamera.lineId, "0000", "biaudio=1");

            // The recorder is created once and reused for later presses.
            if (mAudioRecorder == null)
                startAudioRecording(mCurCamera);

            mBtnMic.setBackgroundResource(R.drawable.btn_mic_on);
            mBtnSpeaker.setBackgroundResource(R.drawable.btn_speaker_mute);
            showCenterMessage(true);
        } else {
            // The next timer tick sees 0 and turns the speaker back on if neither flag is set.
            mEnableAudioTimer = 0;
            mCurCamera.enableMic = false;

            if (mCurCamera.connectType == 0 && mCurCamera.lineId >= 0)
                mC2cHandle.sendCommandStrtoCamera(mCurCamera.lineId, "0000", "biaudio=0");

            mBtnMic.setBackgroundResource(R.drawable.btn_mic_off);
            mBtnSpeaker.setBackgroundResource(R.drawable.btn_speaker_on);
            showCenterMessage(false);
        }
    }

    // --------------------------=Microphone Control Function=--------------------------------

    void showProgress(boolean visible) {
        // Sets the flag, shows or hides the bar, and resets the error count only when the bar
        // actually goes from shown to hidden.
        ProgressBar pBar = (ProgressBar) findViewById(R.id.circle_progress_bar);

        synchronized (m_bShowProgress) {
            m_bShowProgress = visible;
        }

        if (visible)
            pBar.setVisibility(View.VISIBLE);
        else {
            if (pBar.getVisibility() != View.GONE) {
                pBar.setVisibility(View.GONE);
                m_nShowProgressCount = 0;
            }
        }
    }

    /**
     * Frames arrive by camera number; zero width or height is dropped. A channel not in focus in
     * single view is paused, long pauses stop the stream, and a channel without a tile is stopped;
     * otherwise it works like cbVideoBitmap.
     */
    @Override
    public void cbVideoBitmapRTSP(int cameraNo, byte[] buff, int width, int height, int nSize, int date, int time) {
        Camera cur = findCameraByNo(cameraNo);

        if (cur != null && width != 0 && height != 0) {
            if (m_curViewMode == ViewInfo.view_single && mCurCamera.no != cur.no) // Single channel mode
            {
                Log.d(TAG, "cbVideoBitmapRTSP single view channel not same...." + cameraNo);
                if (cur.deviceType == 1)
                    mC2cHandle.CoreLivePlay(cur.no, 0);
            } else if (mbActivityPaused) {
                Log.d(TAG, "cbVideoBitmapRTSP error 1 input...." + cameraNo + ", cur:" + cur.no);
                if (mActivityPausedCount > 5)
                    avplay(cur, false, false);
            } else {
                if (cur.pos == -1) {
                    if (cur.deviceType == 0)
                        avplay(cur, false, false);
                    else
                        mC2cHandle.CoreLivePlay(cur.no, 0);

                    Log.d(TAG, "cbVideoBitmapRTSP error 3 input...." + cameraNo);
                } else {
                    if (m_bShowProgress) {
                        synchronized (m_bShowProgress) {
                            SendMsg2UI(handleEvent.Show_Progress_Event, false);
                        }
                    }

                    cur.noVideoCount = 0;
                    cur.count++;

                    // Same rebuild rule as cbVideoBitmap: a new RGB_565 bitmap whenever size,
                    // buffer size or bitmap changes.
                    if (cur.width != width || cur.height != height || cur.bmVideo == null || cur.bitmapBuffSize != nSize) {
                        cur.bmVideo = null;
                        cur.bmVideo = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

                        Log.d(TAG, "VideoFrame cbVideoBitmapRtsp =" + cur.name + "," + cur.count + ", new:" + width + "x" + height + " org:" + cur.width + "x" + cur.height);

                        cur.width = width;
                        cur.height = height;
                        cur.gcd = ViewInfo.gcd(cur.width, cur.height);
                        cur.bitmapBuffSize = nSize;

                        mSurface.drawBackGround();
                    }

                    try {
                        if (cur.bmVideo != null) {
                            ByteBuffer buffer = ByteBuffer.wrap(buff);
                            ((Bitmap) cur.bmVideo).copyPixelsFromBuffer(buffer);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    try {
                        if (mSurface != null)
                            mSurface.setBitmap(cur, mCameras);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } else {
            Log.d(TAG, "cbVideoBitmapRTSP error 2 input...." + cameraNo + " cur:" + cur + ",time=" + time + "," + width + "x" + height);
        }
    }

    /**
     * Plays audio only for the current camera in single view with the speaker on.
     */
    @Override
    public void cbAudioDataRTSP(int cameraNo, byte[] buff, int nSize) {
        Camera cur = findCameraByNo(cameraNo);
        Log.d(TAG, "cbAudioDataRTSP...." + cameraNo + " size=" + nSize);
        if (cur != null && mCurCamera != null) {
            if (mCurCamera.no == cur.no) {
                if (mbEnableAudio && m_curViewMode == ViewInfo.view_single) {
                    if (mAudioThr != null)
                        mAudioThr.putData(buff);
                }
            }
        }
    }

    /**
     * Handles text replies: ignores empty or very short messages, forwards the rest to
     * CameraManager, and for the current camera's line refreshes mCurCamera, closes on privacy and
     * posts any ptzEnd value.
     */
    @Override
    public void C2CCmdMessage(int cameraID, String cmd, String msg) {
        Log.d("Homeye", "C2cCmd LiveA send recv line=" + cameraID + " Tag=" + cmd + ", Msg : " + msg);
        if (cmd == null || msg == null) {
            return;
        }

        // Example: " ok " trims to 2 characters and is dropped.
        if (msg.trim().length() < 4) {
            return;
        }

        mCamManager.C2CCmdMessage(cameraID, cmd, msg);

        // mCurCamera is replaced by the list entry for the line, which CameraManager has already
        // updated.
        if (cameraID == mCurCamera.lineId) {
            mCurCamera = findCameraByLine(cameraID);

            if (mCurCamera.privacy == true) {
                SendMsg2UI(handleEvent.Show_Toast_Msg_Event, getBaseContext().getString(R.string.LIVE_SET_PRIVACY_OTHER));
                finish();
            }

            if (msg.contains("ptzEnd")) {
                // Takes the text after the "ptzEnd=" prefix, assuming the message starts with it:
                // "ptzEnd=3" gives "3".
                String strParam = msg.substring("ptzEnd=".length());
                Log.d("Homeye", "c2cCmd:" + msg);
                SendMsg2UI(handleEvent.Get_PTZ_END, strParam);
            }

        }
    }
}
