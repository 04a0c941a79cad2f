/*
 * Draws camera frames onto a SurfaceView from a background DrawThread. It shows either one camera
 * with optional zoom, pan, recording dot and PTZ edge bands, or a grid of camera cells, each with
 * a label and a border. UI-side calls on the outer view store settings and forward them to the
 * thread, and setBitmap marks a frame as pending so the thread's loop draws it on its next pass.
 * The surface callbacks create and start the thread, gate drawing with m_bInit, and interrupt and
 * join the thread when the surface goes away. Layout comes from the shared ViewInfo, whose cell
 * rectangles are recomputed on size or mode changes and then fitted to each image's aspect ratio
 * before drawing.
 */
package com.garlerel.homeye;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

public class SurfaceDisplay extends SurfaceView implements SurfaceHolder.Callback {

/**
 * Does all Canvas drawing; its fields are written from the UI thread through the outer class's
 * forwarders and read by run(), with only nowDrawing and drawBackground declared volatile.
 */
class DrawThread extends Thread {
    Bitmap mImage;
    /**
     * bgImage is the placeholder drawn when a camera has no frame or is disconnected; bgLive is
     * loaded on first use by SingleDraw and then reused.
     */
    Bitmap bgImage = null;
    Bitmap bgLive = null;
    /**
     * Zoom level and pan counters; mLeft and mUp count pan steps and are reset to 0 whenever the
     * zoom returns to 0.
     */
    int mScaleStep = 0;
    int mLeft = 0;
    int mUp = 0;
    boolean bDrawRecStatus = false;
    boolean bIpMode = false;
    /**
     * Set by setBitmap and cleared by run() after one draw, so several setBitmap calls between
     * passes produce a single drawn frame.
     */
    volatile boolean nowDrawing = false;
    volatile boolean drawBackground = true;
    /**
     * In single view this gates the label bar, event colouring, recording dot and border; in the
     * grid it gates only the label.
     */
    boolean bShowControl = true;
    Paint bgPaint;

    /**
     * Assigns the outer class's mHolder, as DrawThread has no holder field of its own, loads the
     * placeholder bitmap and prepares the half-transparent cyan paint for PTZ edge bands.
     */
    public DrawThread(SurfaceHolder holder) {
        mHolder = holder;
        bgPaint = new Paint();
        bgPaint.setARGB(255, 44, 55, 55);
        bgImage = BitmapFactory.decodeResource(getResources(), R.drawable.nocamera);

        ptzEndPaint = new Paint();
        ptzEndPaint.setARGB(128, 0, 255, 255);
        ptzEndPaint.setStyle(Paint.Style.FILL);

    }

    /**
     * Destination of the last single-view frame after fitting and zoom; MultiDraw uses a local of
     * the same name, so only SingleDraw updates this, and it is null before the first single draw.
     */
    Rect newDest = null;

    public Rect getDisplayRect() {
        return newDest;
    }

    /**
     * The bitmap argument is not stored; the frame is read later from c.bmVideo, so this only
     * selects the camera and requests a redraw.
     */
    public void setBitmap(Camera c, Bitmap b) {
        curCamera = c;
        nowDrawing = true;
    }

    /**
     * While ptzEnd is null no PTZ edge bands are drawn.
     */
    String ptzEnd = null;
    Paint ptzEndPaint;

    public void setPtzEnd(String param) {
        ptzEnd = param;
    }

    public void showControl(boolean bShow) {
        bShowControl = bShow;

    }

    public void drawBackGround() {
        drawBackground = true;
    }

    public void drawRecStatus(boolean bDraw) {
        bDrawRecStatus = bDraw;
    }

    /**
     * Step 0 also recentres the image by clearing the pan counters.
     */
    public void setScale(int value) {
        mScaleStep = value;
        if (mScaleStep == 0) {
            mLeft = 0;
            mUp = 0;
        }
    }

    public void setMode(boolean bIp) {
        bIpMode = bIp;
    }

    /**
     * Moves the pan one step per call in the sign of each argument, then takes back a step that
     * would pull an edge of the zoomed rectangle inside the first cell. Example: with mLeft raised
     * to 5, if the zoomed rectangle's right edge now falls short of dst.width(), mLeft drops back
     * to 4. The check runs once per call, so it takes back one step only.
     */
    public void moveVideo(int nLeft, int nUp) {

        // mImage is refreshed here because getScaleRect reads its width to pick the zoom step
        // size.
        mImage = (Bitmap) curCamera.bmVideo;

        if (mImage == null) {
            return;
        }

        try {
            if (nLeft > 0) {
                mLeft++;
            } else if (nLeft < 0) {
                mLeft--;
            }

            if (nUp > 0) {
                mUp++;
            } else if (nUp < 0) {
                mUp--;
            }

            // The limits are tested against the raw first cell, not the aspect-fitted rectangle
            // that SingleDraw draws into.
            Rect dst = m_vi.rcList.get(0);
            Rect scaleRect = null;

            if (mScaleStep > 0) {
                scaleRect = getScaleRect(dst, mScaleStep);
            }

            if (mLeft != 0 || mUp != 0) {

                if (dst.width() > scaleRect.right)
                    mLeft--;
                if (scaleRect.left > 0)
                    mLeft++;
                if (dst.height() > scaleRect.bottom)
                    mUp--;
                if (scaleRect.top > 0)
                    mUp++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shrinks rc to the image's aspect ratio and centres it, with width and height divided by gcd
     * to their smallest ratio; with gcd 0 or more than four cells rc is returned as is. The
     * two-cell layout is width-driven, while the other layouts are height-driven for wide cells
     * and width-driven for tall ones.
     */
    private Rect optRect(Rect rc, int width, int height, int gcd) {
        Rect newRc;

        if (gcd == 0 || m_vi.nRects > 4) {
            newRc = rc;
        } else if (m_vi.nRects == 2)
        {
            newRc = new Rect();

            int nWidth = rc.width();
            int nHeight = rc.height();

            int top, right, bottom, left;
            // Example: 1280x720 with gcd 80 gives nwWidth 16 and nhHeight 9.
            int nhHeight = height / gcd;
            int nwWidth = width / gcd;

            if (nWidth > nHeight) {
                // Trace for a 1000x800 cell at 0,0 and a 16:9 image: remnants 8, newWidth 992,
                // newHeight 1000*9/16 = 562, giving left 4, right 996, top 119, bottom 680.
                int remnants = nWidth % nwWidth; // 나머지
                int newWidth = nWidth - remnants;
                int newHeight = (nWidth * nhHeight) / nwWidth;
                if (newHeight > nHeight)
                    newHeight = nHeight;

                left = rc.left + (remnants / 2);
                right = left + newWidth;
                top = rc.top + (nHeight - newHeight) / 2;
                bottom = top + newHeight - 1;

                newRc.set(left, top, right, bottom);
            } else {
                int remnants = nWidth % nwWidth; // 나머지
                int newWidth = nWidth - remnants;
                int newHeight = (nWidth * nhHeight) / nwWidth;

                left = rc.left + (remnants / 2);
                right = left + newWidth;
                top = rc.top + (nHeight - newHeight) / 2;
                bottom = top + newHeight - 1;

                newRc.set(left, top, right, bottom);
            }

        } else {
            newRc = new Rect();

            int nWidth = rc.width();
            int nHeight = rc.height();

            int top, right, bottom, left;
            int nhHeight = height / gcd;
            int nwWidth = width / gcd;

            if (nWidth > nHeight) {
                // Trace for a 1920x1000 cell at 0,0 and a 16:9 image: remnants 1, newHeight 999,
                // newWidth 999*16/9 = 1776, giving left 72, right 1847, top 0, bottom 999.
                int remnants = nHeight % nhHeight; // 나머지
                int newHeight = nHeight - remnants;
                int newWidth = (newHeight * nwWidth) / nhHeight;
                if (newWidth > nWidth)
                    newWidth = nWidth;

                left = rc.left + (rc.width() - newWidth) / 2;
                right = left + newWidth - 1;
                top = rc.top + (remnants / 2);
                bottom = top + newHeight;

                newRc.set(left, top, right, bottom);
            } else {
                // A tall cell keeps its full width and gets a height from the ratio, centred
                // vertically.
                int newWidth = nWidth;
                int newHeight = (nWidth * nhHeight) / nwWidth;

                left = rc.left;
                right = left + newWidth;
                top = rc.top + (nHeight - newHeight) / 2;
                bottom = top + newHeight - 1;

                newRc.set(left, top, right, bottom);
            }
        }

        return newRc;

    }

    /**
     * Grows rc by step*40*offset pixels on every side, where offset is 1 below 1280 px of image
     * width, 2 below 1920 and 3 from 1920 up. It then shifts the rectangle by the pan counters in
     * units of one ninetieth of the grown size. Example: a 1000x562 rect at 0,0 with step 2 and a
     * 1280-wide image grows by 160 to -160,-160,1160,722; stepW is 1320/90 = 14, so mLeft 1 moves
     * it 14 px left.
     */
    private Rect getScaleRect(Rect rc, int step) {
        Rect rcRet = new Rect(rc);
        int offset = 1;
        if (mImage != null) {
            if (mImage.getWidth() >= 1280 && mImage.getWidth() < 1920) {
                offset = 2;
            } else if (mImage.getWidth() >= 1920) {
                offset = 3;
            }
        }

        if (step > 0) {
            rcRet.left = rc.left - step * (40 * offset);
            rcRet.right = rc.right + step * (40 * offset);
            rcRet.top = rc.top - step * (40 * offset);
            rcRet.bottom = rc.bottom + step * (40 * offset);

            int stepW = (rcRet.width() / 90);
            int stepH = (rcRet.height() / 90);

            if (mLeft != 0 || mUp != 0) {
                // A positive mLeft moves the rectangle left, which brings more of the image's
                // right side into view; a positive mUp likewise moves it up.
                rcRet.set(rcRet.left + mLeft * stepW * -1, rcRet.top + mUp * stepH * -1,
                        rcRet.right + mLeft * stepW * -1, rcRet.bottom + mUp * stepH * -1);
            }

        }
        return rcRet;
    }

    /**
     * ptzEnd holds four comma-separated integers for the left, top, right and bottom edges; each
     * one equal to 1 paints a 20 px band along that edge of newDest. Any other count of parts
     * draws nothing. A non-numeric part throws NumberFormatException, which SingleDraw's catch
     * takes, so that frame's text overlays are skipped.
     */
    public void drawPtzEndBorder(Canvas c, String ptzEnd) {
        String[] params = ptzEnd.split(",");
        Rect rc = null;
        Paint p = ptzEndPaint;
        if (params.length == 4 && p != null) {
            if (Integer.parseInt(params[0]) == 1) {
                rc = new Rect(newDest.left, newDest.top, newDest.left + 20, newDest.bottom);
                c.drawRect(rc, p);
            }
            if (Integer.parseInt(params[1]) == 1) {
                rc = new Rect(newDest.left, newDest.top, newDest.right, newDest.top + 20);
                c.drawRect(rc, p);
            }
            if (Integer.parseInt(params[2]) == 1) {
                rc = new Rect(newDest.right - 20, newDest.top, newDest.right, newDest.bottom);
                c.drawRect(rc, p);
            }
            if (Integer.parseInt(params[3]) == 1) {
                rc = new Rect(newDest.left, newDest.bottom - 20, newDest.right, newDest.bottom);
                c.drawRect(rc, p);
            }
        }

    }

    /**
     * Draws one frame in single view: the background and bg_live image, the camera frame fitted
     * and zoomed, the PTZ bands, then the label bar, recording dot and border. A locked canvas is
     * posted in finally, and any exception is printed so the thread keeps running.
     */
    public void SingleDraw() {
        Canvas canvas = null;
        if (!m_bInit)
            return;
        try {
            canvas = mHolder.lockCanvas();
            Paint p = new Paint();

            synchronized (mHolder) {

                if (m_vi.viewMode == ViewInfo.view_single) {
                    Camera c = curCamera;
                    Rect dst = m_vi.rcList.get(0);
                    mImage = (Bitmap) c.bmVideo;
                    Bitmap bm;
                    // A missing frame or a disconnected camera falls back to the placeholder, and
                    // src covers whichever bitmap is chosen.
                    if (mImage == null || !c.connected) {
                        bm = bgImage;
                    } else
                        bm = mImage;

                    Rect src = new Rect(0, 0, bm.getWidth() - 1, bm.getHeight() - 1);

                    if (drawBackground) {
                        canvas.drawColor(bgPaint.getColor());

                        Rect bgDst = new Rect(0, 0, m_vi.maxWidth - 1, m_vi.maxHeight - 1);

                        if (bgLive == null) {
                            Drawable d = getResources().getDrawable(R.drawable.bg_live);
                            bgLive = ((BitmapDrawable) d).getBitmap();
                        }

                        if (bgLive != null) {
                            Rect bgSrc = new Rect(0, 0, bgLive.getWidth() - 1, bgLive.getHeight() - 1);
                            canvas.drawBitmap(bgLive, bgSrc, bgDst, p);
                        }
                    }

                    int dstW, dstH, gcd;

                    if (c == null || c.bmVideo == null) {
                        dstW = bgImage.getWidth();
                        dstH = bgImage.getHeight();
                        gcd = ViewInfo.gcd(dstW, dstH);
                    } else {
                        dstW = c.width;
                        dstH = c.height;
                        gcd = ViewInfo.gcd(dstW, dstH);
                    }

                    // Fitting passes the chosen bitmap's size, but the gcd comes from the camera's
                    // reported size, or from the placeholder when there is no frame.
                    newDest = optRect(dst, bm.getWidth(), bm.getHeight(), gcd);

                    if (mScaleStep > 0) {
                        newDest = getScaleRect(newDest, mScaleStep);
                    }

                    // For a rotated camera, a new 180-degree copy of bmVideo at c.width by
                    // c.height is built on every frame and drawn with bm's src rect.
                    synchronized (bm) {
                        Bitmap bm1 = bm;
                        if (c != null && c.rotation && c.bmVideo != null) {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(180);
                            bm1 = Bitmap.createBitmap((Bitmap) c.bmVideo, 0, 0, c.width, c.height,
                                    matrix, true);
                        }
                        canvas.drawBitmap(bm1, src, newDest, p);
                    }

                    if (ptzEnd != null) {
                        drawPtzEndBorder(canvas, ptzEnd);

                    }

                    /** text overlays **/
                    p.setColor(Color.WHITE);
                    int MY_DIP_VALUE = 20;
                    int pixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            MY_DIP_VALUE, getResources().getDisplayMetrics());
                    p.setTextSize(pixel);
                    // offset adds 10 px of left padding when 20 dip maps to 20 px or fewer, which
                    // happens at a screen density of 1 or lower.
                    int offset = 0;
                    if (pixel <= 20)
                        offset = 10;

                    // A null name or one containing "null" shows "No Camera"; otherwise the label
                    // is number and name plus a state or the resolution. A non-null strTime
                    // replaces all of that with name and time, and any zoom appends " (Zoom In)".
                    String str = null;
                    if (c.name == null || c.name.contains("null")) {
                        str = "No Camera";
                    } else {
                        if (c.connected) {
                            if (c.fps == 0) {
                                str = String.format("#%d. %s (waiting)", c.no, c.name);

                            } else {
                                str = String.format("#%d. %s (%dx%d)", c.no, c.name, c.width,
                                        c.height);

                            }

                        } else {
                            str = String.format("#%d. %s (disconnected)", c.no, c.name);

                        }
                    }
                    if (c.strTime != null) {
                        str = String.format("%s %s", c.name, c.strTime);
                    }
                    if (mScaleStep != 0) {
                        str = str + " (Zoom In)";
                    }
                    p.setTypeface(Typeface.DEFAULT_BOLD);
                    // The translucent bar runs from dst.left to x = dst.width(), starts at
                    // newDest.top and is 14 px taller than the text; with the recording dot shown,
                    // the text moves a further pixel/2 right to leave room for it.
                    if (bShowControl) {
                        Rect bounds = new Rect();
                        p.getTextBounds(str, 0, str.length(), bounds);
                        p.setColor(1059004191);//0X3f000000 + 0x1f1f1f);
                        Rect bgRect = new Rect(dst.left, newDest.top, dst.width(), newDest.top + 14
                                + bounds.height());
                        canvas.drawRect(bgRect, p);
                        p.setColor(Color.WHITE);
                        if (bShowControl) {
                            if (bDrawRecStatus)
                                canvas.drawText(str, newDest.left + pixel + offset, newDest.top
                                        + pixel, p);
                            else
                                canvas.drawText(str, newDest.left + (pixel / 2) + offset,
                                        newDest.top + pixel, p);
                        }
                    }

                    // Only a streaming camera, connected with fps above 0, gets the event
                    // colouring, the dot and the border; with events counted the label is redrawn
                    // in red and the dot is green, otherwise the dot is grey.
                    if (c.connected && c.fps != 0) {
                        if (bShowControl) {
                            if (c.countEvent > 0) {
                                p.setColor(Color.RED);
                                canvas.drawText(str, newDest.left + pixel + offset, newDest.top
                                        + pixel, p);
                                p.setColor(Color.GREEN);
                            } else {
                                p.setColor(Color.GRAY);
                            }
                            if (bDrawRecStatus) {
                                canvas.drawCircle(newDest.left + (pixel / 2) + offset, newDest.top
                                        + (pixel * 2 / 3), pixel / 3, p);
                            }

                            p.setColor(Color.WHITE);
                            p.setStrokeWidth(4);

                            // Only the top line is drawn startY px below dst.top.
                            canvas.drawLine(dst.left, dst.top + startY, dst.right, dst.top
                                    + startY, p);
                            canvas.drawLine(dst.left, dst.bottom, dst.right, dst.bottom, p);
                            canvas.drawLine(dst.left, dst.top, dst.left, dst.bottom, p);
                            canvas.drawLine(dst.right, dst.top, dst.right, dst.bottom, p);
                        }
                    } else {
                        p.setColor(Color.GRAY);
                    }

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (canvas != null) {
                mHolder.unlockCanvasAndPost(canvas);
            }
        }

    }

    /**
     * Scans mCameras in order and returns the first camera whose pos matches, or null, which
     * MultiDraw treats as an empty cell.
     */
    public Camera getCameraByPos(int pos) {
        for (int i = 0; i < mCameras.size(); i++) {
            if (mCameras.get(i).pos == pos) {
                return mCameras.get(i);
            }
        }
        return null;
    }

    /**
     * Draws every grid cell in turn: the placeholder or the frame fitted with optRect, a cropped
     * label bar and a white border. There is no catch here, so an exception passes up to run(),
     * whose catch sits outside its loop and ends the drawing thread; the finally still posts the
     * canvas.
     */
    public void MultiDraw() {
        if (m_vi.viewMode == ViewInfo.view_single // single mode
                || mCameras == null || !m_bInit)
            return;

        Canvas canvas = null;

        try {
            canvas = mHolder.lockCanvas();
            // Returning here still goes through finally, which skips the unlock because canvas is
            // null.
            if (canvas == null) {
                return;
            }

            Paint p = new Paint();
            synchronized (mHolder)
            {
                if (drawBackground) {
                    canvas.drawColor(bgPaint.getColor());
                }

                for (int i = 0; i < m_vi.nRects; i++) {
                    int dstW, dstH, gcd;

                    Camera c = getCameraByPos(i);

                    if (c == null || !c.connected) {
                        dstW = bgImage.getWidth();
                        dstH = bgImage.getHeight();
                        gcd = ViewInfo.gcd(dstW, dstH);
                    } else {
                        // 현재 위치에 카메라가 있을 경우에다가..
                        if (c != null)
                            if (c.bmVideo == null) {
                                // A connected camera without a frame gets the placeholder stored
                                // in bmVideo, and its width and height are overwritten with the
                                // placeholder's size.
                                c.bmVideo = bgImage;
                                c.width = ((Bitmap) c.bmVideo).getWidth();
                                c.height = ((Bitmap) c.bmVideo).getHeight();
                            }
                        dstW = c.width;
                        dstH = c.height;
                        // The ratio divisor is computed once per camera, cached in c.gcd and
                        // reused for as long as it is nonzero.
                        if (c.gcd == 0) {
                            c.gcd = ViewInfo.gcd(c.width, c.height);
                        }
                        gcd = c.gcd;
                    }

                    Bitmap bm;
                    if (c == null || !c.connected)
                        bm = bgImage;
                    else
                        bm = (Bitmap) c.bmVideo;

                    Rect dst = m_vi.rcList.get(i);
                    Rect src = new Rect(0, 0, bm.getWidth() - 1, bm.getHeight() - 1);
                    // Unlike SingleDraw, fitting here uses the camera's reported size, and the
                    // result stays local to this cell.
                    Rect newDest = optRect(dst, dstW, dstH, gcd);

                    if (c != null && c.rotation && c.bmVideo != null) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(180);
                        bm = Bitmap.createBitmap((Bitmap) c.bmVideo, 0, 0, c.width, c.height,
                                matrix, true);
                    }
                    canvas.drawBitmap(bm, src, newDest, p);

                    /** text overlays **/
                    p.setColor(Color.WHITE);
                    // Grid labels use 15 dip text, smaller than the 20 dip of the single view, and
                    // drawTextBg crops them to the cell.
                    int MY_DIP_VALUE = 15;
                    int pixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            MY_DIP_VALUE, getResources().getDisplayMetrics());
                    p.setTextSize(pixel);

                    String str = null;
                    if (c == null || c.name == null || c.name.contains("null")) {
                        str = "No Camera";
                    } else {
                        if (c.connected) {
                            if (c.fps == 0) {
                                str = String.format("#%d. %s (waiting)", c.no, c.name);

                            } else {
                                str = String.format("#%d. %s (%dx%d)", c.no, c.name, c.width,
                                        c.height);

                            }
                        } else {
                            str = String.format("#%d. %s (disconnected)", c.no, c.name);

                        }
                    }
                    p.setTypeface(Typeface.DEFAULT_BOLD);
                    if (bShowControl)
                        drawTextBg(str, canvas, dst, newDest, p, pixel);

                    p.setColor(Color.WHITE);
                    p.setStrokeWidth(4);
                    canvas.drawLine(dst.left, dst.top, dst.right, dst.top, p);
                    canvas.drawLine(dst.left, dst.bottom, dst.right, dst.bottom, p);
                    canvas.drawLine(dst.left, dst.top, dst.left, dst.bottom, p);
                    canvas.drawLine(dst.right, dst.top, dst.right, dst.bottom, p);

                }

            }
        } finally {
            if (canvas != null) {
                mHolder.unlockCanvasAndPost(canvas);
            }
        }

    }

    /**
     * Cuts str in proportion when it is at least as wide as the room, keeping length * drawWidth /
     * textWidth characters; for example, 30 characters measuring 600 px in 400 px of room keep 20.
     * Text that fits is returned unchanged.
     */
    private String getCropText(int drawWidth, int textWidth, String str) {
        if (drawWidth <= textWidth && str.length() > 0) // 크롭이다. 뒤를 자른다.
        {
            int c = str.length() * drawWidth / textWidth; // 전체 캐릭터 수 * 화면에 나오는 길이 / 출력할 길이
            if (c <= 0)
                c = 0;
            str = str.substring(0, c);
        }
        return str;
    }

    /**
     * Paints a bar across the top of the cell, 8 px taller than the text, then draws the label
     * cropped to the cell width less pixel, with its baseline pixel below the cell top. The x
     * indent is pixel with the recording dot and pixel/2 without it; newDest is not read.
     */
    private void drawTextBg(String str, Canvas canvas, Rect dst, Rect newDest, Paint p, int pixel) {
        Rect bounds = new Rect();
        p.getTextBounds(str, 0, str.length(), bounds);
        p.setColor(1059004191);
        Rect bgRect = new Rect(dst.left, dst.top, dst.left + dst.width(), dst.top + 8
                + bounds.height());
        canvas.drawRect(bgRect, p);
        p.setColor(Color.WHITE);

        str = getCropText(dst.width() - pixel, bounds.width(), str);

        if (bDrawRecStatus)
            canvas.drawText(str, dst.left + pixel, dst.top + pixel, p);
        else
            canvas.drawText(str, dst.left + (pixel / 2), dst.top + pixel, p);

    }

    /**
     * Draws only the translucent bar, starting at newDest.top and ending at x = dst.width(), and
     * leaves the paint set to the bar colour.
     */
    private void drawTextBg(String str, Canvas canvas, Rect dst, Rect newDest, Paint p) {
        Rect bounds = new Rect();
        p.getTextBounds(str, 0, str.length(), bounds);
        p.setColor(1059004191);
        Rect bgRect = new Rect(dst.left, newDest.top, dst.width(), newDest.top + 8
                + bounds.height());
        canvas.drawRect(bgRect, p);
    }

    /**
     * Polls until interrupted: when a frame is pending it draws the view for the current mode and
     * sleeps 20 ms, otherwise it sleeps 33 ms. While m_bInit is false it loops without sleeping
     * and logs each pass. An interrupt during sleep throws InterruptedException, which the outer
     * catch takes, ending the thread; surfaceDestroyed stops it this way.
     */
    @Override
    public void run() {
        try {
            while (!isInterrupted()) {

                if (!m_bInit) {
                    Log.d("HomeCamSurf", "surface m_bInit..........." + m_bInit);
                    continue;
                }

                if (nowDrawing) {
                    if (m_vi.viewMode == ViewInfo.view_single) {
                        SingleDraw();
                    } else {
                        MultiDraw();
                    }

                    // Clearing after the draw also clears a request raised while this pass was
                    // drawing.
                    nowDrawing = false;
                    Thread.sleep(20);
                } else {
                    Thread.sleep(33);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}

private DrawThread mThread;
private SurfaceHolder mHolder;
private String TAG = "HomeCamSurf";
/**
 * Offset of the drawing area inside the surface; surfaceChanged subtracts it from the surface
 * size, and setViewMode overwrites it.
 */
public int startX = 0;
public int startY = 0;
int m_nMaxWidth;
int m_nMaxHeight;

/**
 * Only registers this view for surface callbacks; the draw thread is created later, in
 * surfaceCreated.
 */
public SurfaceDisplay(Context context, AttributeSet attrs) {
    super(context, attrs);

    Log.d("HomeCam", "SurfaceDisplay()");
    mHolder = getHolder();
    mHolder.addCallback(this);

    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inSampleSize = 2;

}

/**
 * Layout shared with the draw thread, holding the mode, the cell rectangles, the cell count and
 * the maximum size, and updated through setViewInfo.
 */
volatile ViewInfo m_vi = new ViewInfo();

public ViewInfo getViewInfo() {
    return m_vi;
}

/**
 * A new DrawThread is made on every surface creation, so its zoom, pan, PTZ, recording and
 * show-control settings start at their defaults; m_bInit is set after start, and run() spins until
 * it is.
 */
@Override
public void surfaceCreated(SurfaceHolder holder) {
    Log.d("HomeCamSurf", "surfaceCreated()");

    mThread = new DrawThread(mHolder);
    mThread.start();

    m_bInit = true;
}

/**
 * m_bInit is cleared first so the draw methods return early. The loop body runs once, since retry
 * is cleared before join, and an exception from join breaks out. mThread is then nulled, so the
 * forwarders do nothing until the next surfaceCreated.
 */
@Override
public void surfaceDestroyed(SurfaceHolder holder) {
    Log.d("HomeCamSurf", "surfaceDestroyed()");

    m_bInit = false;

    boolean retry = true;

    while (retry) {
        try {
            mThread.interrupt();
            retry = false;

            mThread.join();
        } catch (Exception e) {
            e.printStackTrace();
            break;
        }
    }
    mThread = null;
}

/**
 * Read by the draw thread; true from surfaceCreated until surfaceDestroyed.
 */
volatile boolean m_bInit = false;

public void setPtzEnd(String param) {
    if (mThread != null) {
        mThread.setPtzEnd(param);
    }
}

/**
 * Kept on the view; only the running thread's own copy affects drawing.
 */
boolean mShowControl = true;

public void showControl(boolean bShow) {
    mShowControl = bShow;
    if (mThread != null) {
        mThread.showControl(bShow);
    }
}

/**
 * Picks the landscape dual mode for a wide surface and the portrait one otherwise, lays out the
 * area right of startX and below startY, and requests a redraw if the current camera already has a
 * frame.
 */
@Override
public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    Log.d("HomeyeSurf", "surfaceChanged() " + width + "x" + height + ", " + startX + "/" + startY);

    if (width > height) {
        if (m_vi.viewMode == ViewInfo.view_dual) {
            m_vi.viewMode = ViewInfo.view_dual_h;
        }
    } else {
        if (m_vi.viewMode == ViewInfo.view_dual_h) {
            m_vi.viewMode = ViewInfo.view_dual;
        }
    }
    m_vi.setViewInfo(m_vi.viewMode, startX, startY, width - startX, height - startY);

    m_nMaxWidth = width - startX;
    m_nMaxHeight = height - startY;

    if (mCurCamera != null && mCurCamera != null && mCurCamera.bmVideo != null && mThread != null) {
        mThread.setBitmap(mCurCamera, (Bitmap) mCurCamera.bmVideo);
    }
}

public void drawBackGround() {
    if (mThread != null) {
        mThread.drawBackGround();
    }
}

/**
 * Reuses the last offset and size; before the first surfaceChanged or setViewMode these are 0, so
 * the call is ignored.
 */
public void setViewMode(int viewMode) {
    setViewMode(viewMode, startX, startY, m_nMaxWidth, m_nMaxHeight);
}

/**
 * A zero width or height is ignored. The dual and 3L/3H modes are swapped to the form that matches
 * the area's shape, the zoom is reset to 0 and a background repaint is requested.
 */
public void setViewMode(int viewMode, int x, int y, int w, int h) {
    if (w == 0 || h == 0)
        return;

    startX = x;
    startY = y;
    m_nMaxWidth = w;
    m_nMaxHeight = h;

    // switch between the portrait and landscape variants of a mode
    if (m_nMaxWidth > m_nMaxHeight) {
        if (viewMode == ViewInfo.view_dual) {
            viewMode = ViewInfo.view_dual_h;
        } else if (viewMode == ViewInfo.view_3L) {
            viewMode = ViewInfo.view_3H;
        }
    } else {
        if (viewMode == ViewInfo.view_dual_h) {
            viewMode = ViewInfo.view_dual;
        } else if (viewMode == ViewInfo.view_3H) {
            viewMode = ViewInfo.view_3L;
        }
    }

    m_vi.setViewInfo(viewMode, startX, startY, m_nMaxWidth, m_nMaxHeight);

    mScaleStep = 0;

    if (mThread != null) {
        mThread.setScale(mScaleStep);
        mThread.drawBackGround();
    }

}

/**
 * mCameras is the grid's camera list, searched by pos; mCurCamera is the camera passed to
 * setBitmap, and curCamera is the one the draw thread last accepted.
 */
List<Camera> mCameras;
Camera curCamera;
Camera mCurCamera = null;

/**
 * Replaces the camera list and the current camera, then requests a draw; no draw is requested
 * while there is no thread.
 */
public void setBitmap(Camera c, List<Camera> cams) {

    mCameras = cams;
    mCurCamera = c;

    if (mCurCamera != null && mThread != null) {
        mThread.setBitmap(mCurCamera, (Bitmap) mCurCamera.bmVideo);
    }
}

int mScaleStep = 0;

/**
 * Ignored outside single view, the only view where zoom applies.
 */
public void setScale(int step) {
    if (m_vi.viewMode == ViewInfo.view_single) {
        mScaleStep = step;
        if (mThread != null) {
            mThread.setScale(step);
        }
    }
}

public boolean isScale() {
    return mScaleStep != 0;
}

/**
 * Caps the zoom at MAX_SCALE - 1 = 29; the step is raised only when a thread exists to receive it,
 * so both copies stay equal.
 */
public void upScale() {
    if (mScaleStep < MAX_SCALE - 1) {
        if (mThread != null) {
            mThread.setScale(++mScaleStep);
        }
    }
}

/**
 * Stops at 0, and like upScale changes the step only when a thread exists.
 */
public void downScale() {

    if (mScaleStep > 0) {
        if (mThread != null) {
            mThread.setScale(--mScaleStep);
        }
    }
}

public int getScaleStep() {
    return mScaleStep;
}

public void defaultScale() {
    mScaleStep = 0;
    if (mThread != null) {
        mThread.setScale(mScaleStep);
    }
}

/**
 * Panning is passed on only while zoomed, and the thread moves at most one step per axis per call.
 */
public void moveVideo(int nLeft, int nUp) {
    String str = String.format("moveVideo %d, %d, %d",
            mScaleStep, nLeft, nUp);
    Log.d("HomeCamSurf", str);

    if (mScaleStep > 0) {
        if (mThread != null) {
            mThread.moveVideo(nLeft, nUp);
        }
    }
}

/**
 * MAX_SCALE bounds the zoom steps reachable through upScale to 0..29.
 */
final int MAX_SCALE = 30;
final int SCALE_STEP_DIP = 40;

public void drawRecStatus(boolean bDraw) {
    if (mThread != null) {
        mThread.drawRecStatus(bDraw);
    }
}

/**
 * Returns the rectangle of the last single-view frame, which is null before the first one; without
 * a thread an empty rect is returned.
 */
public Rect getDisplayRect() {
    if (mThread != null)
        return mThread.getDisplayRect();
    else
        return new Rect(0, 0, 0, 0);
}
}
