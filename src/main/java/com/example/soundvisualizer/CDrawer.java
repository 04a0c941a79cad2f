/*
 * Shows a live audio waveform on a SurfaceView, drawn by a background thread that runs the canvas
 * loop. The view creates that thread in surfaceCreated, passes size changes to it in
 * surfaceChanged, and stops and joins it in surfaceDestroyed, so a thread lives only while its
 * surface exists. Callers feed samples through the thread's setBuffer and a level through
 * setLevel. The draw loop reads both, guarding the sample array with the surface holder's lock.
 */
package com.example.soundvisualizer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class CDrawer extends SurfaceView implements SurfaceHolder.Callback {
    private CDrawThread		mDrawThread;
    private SurfaceHolder	mHolder;
    private Context		    mContext;
    /**
     * Kept here so a level set before the surface exists, or before a new draw thread replaces the
     * old one, is handed to the thread in surfaceCreated.
     */
    private int mAudioLevel = 0;

    private int		mWidth;
    private int		mHeight;

    private Boolean isCreated = false;

    public CDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        System.out.println("CDrawer()");
        mHolder = getHolder();
        mContext = context;
        mHolder.addCallback(this);
        setFocusable(true);

    }

    public void setLevel(int level){
        mAudioLevel = level;
        if(mDrawThread != null){
            mDrawThread.setLevel(level);
        }
    }

    /**
     * mDrawThread is assigned only in surfaceCreated, so this needs that callback to have run
     * first.
     */
    public void SetRun(Boolean bRun) {
        mDrawThread.setRun(bRun);
    }

    public CDrawThread getThread() {
        return mDrawThread;
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mWidth = width;
        mHeight	= height;
        mDrawThread.setSurfaceSize(width, height);
        Log.d("CDrawThread", String.format("surfaceChanged %d,  %d, %d", format, width, height));
    }

    public void surfaceCreated(SurfaceHolder holder) {
        System.out.println("surfaceCreated");
        // A new thread is made each time the surface is created, because a Java Thread cannot be
        // started twice and the previous one was joined in surfaceDestroyed.
        mDrawThread = new CDrawThread(mHolder, mContext, new Handler() {
            @Override
            public void handleMessage(Message m) {
            }
        });
        mDrawThread.setLevel(mAudioLevel);
        mDrawThread.setName( "" + System.currentTimeMillis() );
        Log.d( "CDrawer", "onCreate mDrawThread....." + mDrawThread.getName() );
        // A fresh thread's m_bRun starts true and nothing here changes it before this check, so
        // the thread is started.
        if (mDrawThread.getRun()) {
            isCreated = true;
            mDrawThread.start();
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        boolean retry = true;
        while (retry) {
            try {
                // setRun(false) comes before interrupt because an interrupt that lands in the
                // loop's Thread.sleep is caught inside run and clears the interrupt flag, so the
                // loop then ends through the m_bRun check instead. Joining before returning keeps
                // the thread off the canvas once the holder tears the surface down.
                mDrawThread.setRun(false);
                mDrawThread.interrupt();
                Thread.sleep(100);
                mDrawThread.join();
                retry = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public class CDrawThread extends Thread {
        private SurfaceHolder		mSurfaceHolder;
        private Paint		mLinePaint;
        private Paint		mCenterLinePaint;
        private Paint 		mLevelLinePaint;
        private Paint		mBackPaint;
        private short[] 	mBuffer;
        private Bitmap		mBackgroundImage;
        private int			mPaintCounter = 0;
        private Boolean		m_bRun = true;
        private Boolean		m_bDead = false;
        private Boolean		m_bSleep = false;
        private int 		m_iScaler = 8;
        /**
         * Written by setLevel from the caller's thread and read by the draw loop each frame.
         */
        private volatile int 	mLevel = 0;

        public void setLevel(int level){
            mLevel = level;
            Log.d("CDrawThread", "doDraw setLevel=" + level );
        }

        public int getLevel(){
            return mLevel;
        }

        /**
         * Steps the scaler by 2 and wraps past 20 to 1: starting from 8 it returns 10, 12, up to
         * 20, then 1, 3, up to 19, then 1 again.
         */
        public int ChangeSensitivity() {
            m_iScaler += 2;
            if (m_iScaler > 20){
                m_iScaler = 1;
            }
            return m_iScaler;
        }

        public Boolean GetDead() {
            return m_bDead;
        }

        public Boolean GetSleep() {
            return m_bSleep;
        }

        public void SetSleeping(Boolean bSleep) {
            m_bSleep = bSleep;
        }

        public void doDraw(Canvas canvas) {
            if (mBuffer != null) {
                int i;
                int iBuffIdx = 0;
                int iX = 0;
                int iPlotY = 0;
                int height = canvas.getHeight();
                short iMax = 32767;
                int iWidth = canvas.getWidth();
                iMax = (short) (iMax / height);				// sample units per pixel of height
                iX = 0;
                iPlotY = height / 2;
                canvas.drawColor(mBackPaint.getColor());
                canvas.drawLine(0, height / 2, iWidth, height / 2, mCenterLinePaint);

                int level = getLevel();
                if(level > 0 && level <= 50){
                    // Level lines are drawn only for 1..50, so the offset stays within half the
                    // height; e.g. height 404 gives factor 4.0 and level 25 gives 100 px.
                    float factor = (float) ((float)(height-4) / 100.0);
                    int y = (int)(factor * level);
                    canvas.drawLine(0, iPlotY+ y, iWidth, iPlotY+ y, mLevelLinePaint);
                    canvas.drawLine(0, iPlotY- y, iWidth, iPlotY- y, mLevelLinePaint);
                }

                iBuffIdx = 0;
                // One sample per pixel column from index 0, stopping at the last column or the end
                // of the buffer, whichever comes first; a 2048-sample buffer on a 1080 px wide
                // canvas plots only the first 1079 samples.
                while (iX < (iWidth - 1) && iBuffIdx >= 0 && iBuffIdx < mBuffer.length) {
                    // With height 400, iMax is 81, so a sample of 8100 maps to 100, which is 100
                    // px above the center line, and -8100 lands 100 px below it.
                    i = (mBuffer[iBuffIdx] / iMax);
                    // Clamped to half the height so the trace stays on the canvas.
                    if (i >= height / 2) {
                        i = height / 2;
                    } else if (i <= height / 2 * -1) {
                        i = height / 2 * -1;
                    }
                    // Each segment joins the previous point's y, starting from the center, to this
                    // sample's y one pixel to the right.
                    canvas.drawLine(iX, iPlotY, iX + 1, ((height / 2) - i), mLinePaint);
                    iBuffIdx++;
                    iPlotY = (height / 2) - i;
                    iX++;
                }
            }
        }

        public Boolean getRun() {
            return m_bRun;
        }

        public CDrawThread(SurfaceHolder surfaceHolder, Context context, Handler handler) {
            DisplayMetrics		dm = getResources().getDisplayMetrics();
            // One density-independent pixel in pixels; the trace uses it as its stroke width and
            // the center and level lines use twice that.
            int					iLen = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm);
            mSurfaceHolder = surfaceHolder;
            mLinePaint = new Paint();
            mLinePaint.setAntiAlias(true);
            mLinePaint.setStrokeWidth(iLen);
            mLinePaint.setARGB(255, 255, 0, 0);
            mCenterLinePaint = new Paint();
            mCenterLinePaint.setAntiAlias(true);
            mCenterLinePaint.setStrokeWidth(iLen * 2);
            mCenterLinePaint.setARGB(255, 192, 192, 192);
            mLevelLinePaint = new Paint();
            mLevelLinePaint.setAntiAlias(true);
            mLevelLinePaint.setARGB(255, 0, 255, 0);
            mLevelLinePaint.setStrokeWidth(iLen * 2);

            mBackPaint = new Paint();
            mBackPaint.setARGB(255, 0, 0, 0);
            // Starts as 2048 zeros, so a flat trace on the center line shows until setBuffer
            // supplies data.
            mBuffer = new short[2048];
            mBackgroundImage = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        @Override
        public void run() {
            // Runs until interrupted or until setRun(false); only the latter path sets m_bDead,
            // which GetDead then reports.
            while (!this.isInterrupted()) {
                if (m_bRun == false) {
                    m_bDead = true;
                    System.out.println("Goodbye Drawthread");
                    break;
                }
                Canvas c = null;
                try {
                    c = mSurfaceHolder.lockCanvas(null);
                    if( c == null ) {
                        // lockCanvas gives null while the surface is not ready; the loop retries
                        // at once without sleeping.
                        continue;
                    }
                    // Held while drawing so setBuffer cannot replace or refill mBuffer mid-frame.
                    synchronized (mSurfaceHolder) {
                        if (c != null) {
                            doDraw(c);
                        }
                    }
                    // A short pause between frames; an interrupt arriving here is caught below and
                    // the loop goes on to its next check.
                    Thread.sleep(5);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (c != null) {
                        // Every canvas that was locked is posted, even when drawing threw.
                        mSurfaceHolder.unlockCanvasAndPost(c);
                    }
                }
            }
        }

        public void setBuffer(short[] buffer) {
            // Takes the holder lock the draw loop holds while doDraw reads the array.
            synchronized (mSurfaceHolder) {
                // A new array is made only when the length changes; otherwise samples are copied
                // into the existing one, so the caller's array is never held by the thread.
                if (mBuffer.length != buffer.length) {
                    mBuffer = new short[buffer.length];
                }
                System.arraycopy(buffer, 0, mBuffer, 0, buffer.length);
            }
        }

        public void setRun(Boolean bRun) {
            m_bRun = bRun;
        }

        public void setSurfaceSize(int width, int height) {
            synchronized (mSurfaceHolder) {
                // Rescaled under the same holder lock the draw loop holds.
                mBackgroundImage = Bitmap.createScaledBitmap(mBackgroundImage, width, height, true);
            }
        }
    }
}
