/*
 * Draws a day timeline of per-minute recording status and lets the user move a current-minute
 * marker along it. The constructor and screenUpdate derive the bar's pixel geometry from the
 * display size and a given view height. drawTimeImg then maps each bar pixel to a minute inside a
 * window of m_nDispTimeRange hours centred on nCurrentTimeMin, and colours it from the 1440-entry
 * TimeData array. Touch drags, SetTime and the repeating mButtonTimer runnable change
 * nCurrentTimeMin, and each redraw reads it together with TimeData and the layout fields.
 */
package com.garlerel.homeye;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class TimeLineView extends View implements View.OnTouchListener, GestureDetector.OnGestureListener {
	
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	Context context;

	/**
	 * Full display size from the default Display, not the view's own measured size; it sets the
	 * horizontal extent of rect.
	 */
	int windowWidth = 0;
	int windowHeight = 0;
		
	//==============================================
	// TimeLine	
    //==============================================
	Rect rect = null;
	Rect rectAxis = null;

	/**
	 * Stroke width of every status-bar segment, so the bar is this many pixels thick, centred on
	 * its y position; tick and label y positions are also offset by it.
	 */
	private int nLineDepth = 30;																//TimeLine Depth
	private int nLineUnderMargin = 5;
	private int nTimeTableMargin = 20;
	private int nDisplayMargin = 5;
	private int nTimeLineWidthMargin = 20;
	private int nRectTopMargin = 5;
	private int nRectBottomMargin = 5;

	/**
	 * Scaled by the integer quotient of the display width and Standard_width or Standard_height,
	 * so it only grows in whole multiples.
	 */
	private int StandardTimeLineWidthMargin = 50;

	private final int Standard_width = 480;
	private final int Standard_height = 800;
	
	/**
	 * Layout values below are written by both the constructor and screenUpdate and read by drawing
	 * and touch code; nLineWidth ends up as the drawable pixel count of the bar.
	 */
	private int nTimeLineHeight = 0;
	private int nLineStartPoint = 0;
	private int nLineEndPoint = 0;
	private int nLineWidth = 0;
  
	// current time in minutes of the day
	private int nCurrentTimeMin = 0;

	/**
	 * Read only by DispTimeToRealTime and RealTimeToDispTime; drawTimeImg centres its window on
	 * nCurrentTimeMin and does not use it.
	 */
	private int m_nPageCurrent = 0;
	//==============================================
	// display Time Value  
    //==============================================  
	private int m_nDispTimeRange = 6;																//Time Range setting
	/**
	 * Inner padding, 3% of the line width at each end, between nLineStartPoint and the first drawn
	 * pixel.
	 */
	private int nLineStartMargin = 0;
	private int nLineEndMargin = 0;
	
	/**
	 * One status byte per minute of the day, indexed by minute 0..1439; drawTimeImg maps 0 and 3
	 * to the no-record colour, 1 to recording, 2 to event and 8 to emergency.
	 */
	public byte[] TimeData;
	
	private GestureDetector gestureScanner;
	
    // Time table position set
    private int TABLE_TOP_MARGIN = 10;
    private int BAR_TOP_MARGIN = 20;
	
	public TimeLineView(Context con, int nViewHeight) {
		super(con);
		context = con;

		WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		windowWidth = display.getWidth();
		windowHeight = display.getHeight();

// time scale setting
		if(windowWidth < windowHeight)
		{
			// Integer division first: a 720 px portrait width gives 720/480 = 1 and a margin of
			// 50, 1080 gives 2 and 100, and anything under 480 gives 0.
			nTimeLineWidthMargin = StandardTimeLineWidthMargin*(windowWidth/Standard_width);
			Log.d("Set Value" , " 1111");
		}
		else
		{
			nTimeLineWidthMargin = StandardTimeLineWidthMargin*(windowWidth/Standard_height);
			Log.d("Set Value" , " 2222");
		}

		nTimeLineHeight = nViewHeight;
		// Both vertical insets are a tenth of the view height; nTimeTableMargin also sets the
		// label text size in drawTimeImg.
		nTimeTableMargin = nTimeLineHeight*1/10;
		nLineUnderMargin = nTimeLineHeight*1/10;
		
		// 결과좌표 체크
		rect = new Rect(nTimeLineWidthMargin, nRectTopMargin, windowWidth-nTimeLineWidthMargin, nTimeLineHeight-nRectTopMargin-nRectBottomMargin);
		// rectAxis spans the line set up below; touch hit-testing uses this rectangle.
		rectAxis = new  Rect(rect.left+nDisplayMargin, rect.top+nTimeTableMargin, rect.left+rect.width()-nDisplayMargin, rect.bottom-nLineUnderMargin);
	  
		// Worked example for a 720 px width with margin 50: the line runs from 55 to 665 (610 px),
		// each 3% pad is 18, so nLineWidth becomes 574.
		nLineStartPoint = rect.left+nDisplayMargin;
		nLineEndPoint = rect.left+rect.width()-nDisplayMargin;
		nLineWidth = nLineEndPoint - nLineStartPoint;
		
		nLineStartMargin = (int)(nLineWidth*0.03);
		nLineEndMargin = (int)(nLineWidth*0.03);
		nLineWidth = nLineWidth-nLineStartMargin-nLineEndMargin;
		
		// Allocated only here; screenUpdate and SetDayMinutes keep the same array.
		TimeData = new byte [24*60];
	  
	  // gesture setting
	  gestureScanner = new GestureDetector(this);
	}
	

	/**
	 * Called after every time change from touch handling and RealTimeAdd; here it only logs.
	 */
	public void onSelectTime(int nTime){
		Log.d("NVRViewer", "TimeLine self");
	}

//===================================
// screenUpdate
//===================================	
public void screenUpdate(int nViewHeight){

	// Repeats the constructor's layout math with a new height, so the two must stay in step;
	// TimeData is left untouched.
	WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	Display display = windowManager.getDefaultDisplay();
	windowWidth = display.getWidth();
	windowHeight = display.getHeight();
	    
// time scale setting
	if(windowWidth < windowHeight)
	{
		nTimeLineWidthMargin = StandardTimeLineWidthMargin*(windowWidth/Standard_width);
		Log.d("Set Value" , " 1111");
	}
	else
	{
		nTimeLineWidthMargin = StandardTimeLineWidthMargin*(windowWidth/Standard_height);
		Log.d("Set Value" , " 2222");
	}
	
	nTimeLineHeight = nViewHeight;
	nTimeTableMargin = nTimeLineHeight*1/10;
	nLineUnderMargin = nTimeLineHeight*1/10;
	
	// 결과좌표 체크
	rect = new Rect(nTimeLineWidthMargin, nRectTopMargin, windowWidth-nTimeLineWidthMargin, nTimeLineHeight-nRectTopMargin-nRectBottomMargin);
	rectAxis = new  Rect(rect.left+nDisplayMargin, rect.top+nTimeTableMargin, rect.left+rect.width()-nDisplayMargin, rect.bottom-nLineUnderMargin);
  
	nLineStartPoint = rect.left+nDisplayMargin;
	nLineEndPoint = rect.left+rect.width()-nDisplayMargin;
	nLineWidth = nLineEndPoint - nLineStartPoint;
	
	nLineStartMargin = (int)(nLineWidth*0.03);
	nLineEndMargin = (int)(nLineWidth*0.03);
	nLineWidth = nLineWidth-nLineStartMargin-nLineEndMargin;
	
    invalidate();

    Log.d("NVRViewer", "TimeLineView screenUpdate...........");
    // Redraws again with the unchanged current minute.
    SetTime(getTime());
}  
	
//===================================
// getTime
//===================================	
public int getTime(){
	return nCurrentTimeMin;
}	

//===================================
// getHour
//===================================
public int getHour(){
	// Example: minute 605 gives hour 10 and minute 5.
	return nCurrentTimeMin/60;
}

//===================================
// getMinute
//===================================
public int getMinute(){
	return nCurrentTimeMin%60;
}
  
//===================================
// getViewRect
//===================================	  
  public Rect getViewRect(){
	 // Returns the field itself, so callers see a new Rect only after the next screenUpdate.
	 return rect; 
  }

//===================================
// getTimeRange
//===================================	  
public int getTimeRange(){
	return m_nDispTimeRange;
}
  
//===================================
// setTimeRange
//===================================  
public void setTimeRange(int nRange){
	// Any value is stored; the conversion methods divide by m_nDispTimeRange*60, so it must be
	// nonzero before they run.
	m_nDispTimeRange = nRange;
	invalidate();
}
  
//===================================
// SetTime
//===================================  
  public void SetTime(int time){
	  // Stored without range checking, unlike the touch and timer paths, which clamp to 0..1439.
	  nCurrentTimeMin = time;
	  
	  invalidate();
  }
  
  /**
   * Returns the live array, so writes by the caller show on the next draw.
   */
  public byte[] GetDayMinutes(){
	  return TimeData;
  }
  
  public void SetDayMinutes(byte[] data){
	// data must hold at least 1440 entries or arraycopy throws; the relayout then redraws with the
	// new statuses.
	System.arraycopy(data,0,TimeData,0,1440);
	screenUpdate(nTimeLineHeight);
	}
  
//===========
//===========
public boolean checkTouchAxis(Rect rc, float x, float y) {
	// Left and right edges count as inside, top and bottom edges do not.
	if (x >= rc.left && x <= rc.right && y > rc.top && y < rc.bottom)
		return true;
	return false;
}


//***********************************************************
//************************************** Disp time value       
  public int DispTimeToRealTime(int DispTime)
  {
      // Converts a pixel offset on the bar to a minute of the day. The page start is
      // m_nPageCurrent pages of m_nDispTimeRange hours. For example, page 0, range 6 and a 360 px
      // line give 1 minute per pixel, so 90 px maps to minute 90. The result is clamped to
      // 0..1439.
      int nRealTime = m_nPageCurrent*m_nDispTimeRange*60 + m_nDispTimeRange*60*DispTime/nLineWidth;
      if(nRealTime <= 0) nRealTime = 0;
      else if(nRealTime >= 1440) nRealTime = 1439;
      return nRealTime;
  }
  
  public int RealTimeToDispTime(int realTime)
  {
      // Inverse of DispTimeToRealTime: with page 0, range 6 and a 360 px line, minute 90 maps to
      // 90 px; results are clamped to 0..nLineWidth.
      int nDispTime = nLineWidth*(realTime-m_nPageCurrent*m_nDispTimeRange*60)/(m_nDispTimeRange*60); 
      if(nDispTime <= 0) nDispTime = 0;
      else if(nDispTime >= nLineWidth) nDispTime = nLineWidth;
      return nDispTime;
  }

@Override
protected void onDraw(Canvas canvas){
	super.onDraw(canvas);
	drawTimeImg(canvas);
}


protected void drawTimeImg(Canvas canvas){
	int nTimeRange = m_nDispTimeRange;
	// Window of nTimeRange hours centred on the current minute, e.g. minute 600 with range 6 gives
	// 420..780; either end may fall outside the day.
	int nStartTime = nCurrentTimeMin-nTimeRange*60/2;
	int nEndTime = nCurrentTimeMin+nTimeRange*60/2;

	Log.d("TimeLine", "nCurrentTimeMin : " + nCurrentTimeMin + "- nStartTime : " + nStartTime + " - nEndTime : " + nEndTime);	

	// One entry per bar pixel: DispIndex holds the minute shown there and DispTimeValue its
	// status, both -1 where the minute is outside 0..1439.
	int[] DispIndex = new int [nLineWidth];
	byte[] DispTimeValue = new byte [nLineWidth];

	for(int i=0;i<DispIndex.length;i++)
	{
		// Pixel to minute offset within the window: with range 6 and nLineWidth 574, pixel 287
		// gives 360*287/574 = 180, the centre minute.
		int nTimeIndex = (int)((nTimeRange*60*i)/(float)nLineWidth);

			if((nTimeIndex + nStartTime)  < 0){
				DispIndex[i] = -1;
			}
			else if ((nTimeIndex + nStartTime) >= 1440){
				DispIndex[i]= -1;
			}
			else{
				DispIndex[i] = nTimeIndex + nStartTime;
			}
			
			if((nTimeIndex + nStartTime) < 0)
				DispTimeValue[i] = -1;
			else if ((nTimeIndex + nStartTime) >= 1440)
				DispTimeValue[i] = -1;
			else
				DispTimeValue[i] = TimeData[nTimeIndex + nStartTime];
	}

	//Current time draw Red line
    Paint paintCurrentTime = new Paint();
    paintCurrentTime.setAntiAlias(true);
    paintCurrentTime.setStyle(Paint.Style.FILL);
    paintCurrentTime.setColor(Color.argb(255,255,0,0));   
    paintCurrentTime.setTypeface(Typeface.DEFAULT_BOLD);
    paintCurrentTime.setStrokeWidth(4);
	
    // Time Progress Draw
    Paint paintLine = new Paint();
    paintLine.setAntiAlias(true);
    paintLine.setStrokeWidth(3);
    paintLine.setColor(Color.argb(255,100,100,100));
    paintLine.setTypeface(Typeface.DEFAULT_BOLD);
	         
	// Time Text draw
    Paint paintText = new Paint();
    paintText.setAntiAlias(true);
    paintText.setStyle(Paint.Style.FILL);
    paintText.setColor(Color.argb(255,100,100,100));
    paintText.setTextSize(nTimeTableMargin*2);
    paintText.setTypeface(Typeface.DEFAULT_BOLD);// Bold type

    // Marks which hour labels are already drawn; when the line is wider than the window's minute
    // count several adjacent pixels share one minute.
    byte[] TextTimeIndex = new byte [24];
    for(int i=0;i<24;i++){
    	TextTimeIndex[i] = 0;
    }

  for(int i=0;i<DispIndex.length;i++)
	{
		// The -1 entries give -1 % 60, so no tick is drawn outside the day.
		if((DispIndex[i]%60) == 0 ){  // hour tick
			int nStartPointY = rectAxis.top + TABLE_TOP_MARGIN + BAR_TOP_MARGIN + nLineDepth;
			int nEndPointY = nStartPointY + 10;
			// Tick sits just below the bar; its end x uses nLineEndMargin, which equals
			// nLineStartMargin, so the tick is vertical.
			canvas.drawLine(nLineStartPoint + nLineStartMargin + i, nStartPointY , nLineStartPoint + nLineEndMargin + i, nEndPointY, paintLine);
			
			int hour = DispIndex[i] / 60;
			if(TextTimeIndex[hour] == 0)// draw each hour label only once
			{
				paintText.setTextSize(nTimeTableMargin*2);
				paintText.setTypeface(Typeface.DEFAULT_BOLD);
				// Shifts the label left by half the table margin so it sits roughly centred on its
				// tick.
				int nTextPointX = nLineStartPoint + nLineStartMargin + i - nTimeTableMargin/2;
				int nTextPointY = rectAxis.top + TABLE_TOP_MARGIN + BAR_TOP_MARGIN + nLineDepth + 30;
				canvas.drawText(String.valueOf(hour), nTextPointX, nTextPointY, paintText);
				
				TextTimeIndex[hour] = 1;				
			}
		}
		
	}

	// for no record hour
    Paint paintNoRec = new Paint();
    paintNoRec.setAntiAlias(true);	    
    // Each pixel is drawn as a 1 px horizontal line with this stroke width, giving a vertical slab
    // nLineDepth tall.
    paintNoRec.setStrokeWidth(nLineDepth);
    paintNoRec.setColor(Color.argb(255,21,39,46));    
    
    // for record data
    Paint paintRec = new Paint();
    paintRec.setAntiAlias(true);	    
    paintRec.setStrokeWidth(nLineDepth);
    paintRec.setColor(Color.argb(255,68,171,227));

    // for event data
    Paint paintEvent = new Paint();
    paintEvent.setAntiAlias(true);	    
    paintEvent.setStrokeWidth(nLineDepth);
    paintEvent.setColor(Color.argb(255,171,242,0));
    
    // for emergency data
    Paint paintEmergency = new Paint();
    paintEmergency.setAntiAlias(true);	    
    paintEmergency.setStrokeWidth(nLineDepth);
    paintEmergency.setColor(Color.argb(255,255,0,0));
    
    // for no data
    Paint paintNoData = new Paint();
    paintNoData.setAntiAlias(true);	    
    paintNoData.setStrokeWidth(nLineDepth);
    // Fully transparent, so minutes outside the day and unknown codes leave the background
    // showing.
    paintNoData.setColor(Color.argb(0,0,0,0));
    
    int nHeightUp  = TABLE_TOP_MARGIN + BAR_TOP_MARGIN;
    int nPositionX = nLineStartPoint + nLineStartMargin;
    // Centre line of the status bar, below the table top by the two fixed margins.
    int nPositionY = rectAxis.top + nHeightUp;
    
    for(int i=0;i<DispTimeValue.length;i++)
    {
    	// Codes 0 and 3 share the no-record colour; -1 and any other value use the transparent
    	// paint.
    	if(DispTimeValue[i] == 0)
    	{
    		canvas.drawLine(nPositionX + i,nPositionY,nPositionX + i +1,nPositionY, paintNoRec);
    	}
    	else if(DispTimeValue[i] == 1)	// normal recording
    	{
    		canvas.drawLine(nPositionX + i,nPositionY,nPositionX + i +1,nPositionY, paintRec);
    	}
    	else if(DispTimeValue[i] == 2)	// event recording
    	{
    		canvas.drawLine(nPositionX + i,nPositionY,nPositionX + i +1,nPositionY, paintEvent);
    	}    	
    	else if(DispTimeValue[i] == 3)
    	{
    		canvas.drawLine(nPositionX + i,nPositionY,nPositionX + i +1,nPositionY, paintNoRec);
    	}    	
    	else if(DispTimeValue[i] == 8)    	// emergency record
    	{
    		canvas.drawLine(nPositionX + i,nPositionY,nPositionX + i +1,nPositionY, paintEmergency);
    	}
    	else if(DispTimeValue[i] == -1)
    	{
    		canvas.drawLine(nPositionX + i,nPositionY,nPositionX + i +1,nPositionY, paintNoData);
    	}
    	else{
    		canvas.drawLine(nPositionX + i,nPositionY,nPositionX + i +1,nPositionY, paintNoData);
    	}
    }
    // draw current time marker
	int nStartPointY = rectAxis.top + TABLE_TOP_MARGIN;
    int nEndPointY = nStartPointY + BAR_TOP_MARGIN + nLineDepth;


	for(int i=0;i<DispIndex.length;i++) {
		// Only the first pixel showing the current minute gets the marker; with no such pixel
		// nothing is drawn.
		if(DispIndex[i] != nCurrentTimeMin)
			continue;

		int nBaseX = nLineStartPoint + nLineStartMargin + i;
		int nBaseY = nStartPointY;
		// Three lines form a downward-pointing triangle, 40 px wide and 18 px high, whose tip is
		// at the marker's top.
		canvas.drawLine(nBaseX - 20, nBaseY - 18, nBaseX, nBaseY, paintCurrentTime);
		canvas.drawLine(nBaseX, nBaseY, nBaseX + 20, nBaseY - 18, paintCurrentTime);
		canvas.drawLine(nBaseX - 20, nBaseY - 18, nBaseX + 20, nBaseY - 18, paintCurrentTime);

		canvas.drawLine(nBaseX, nStartPointY , nLineStartPoint + nLineEndMargin + i, nEndPointY, paintCurrentTime);
		break;
	}

}

  	public void SetPlayTime(int nTime)
  	{

  	}


//===========================================================
//=========== Drag & Gesture operation
//===========================================================
 
    //===========================
    // Set Timer
    //===========================
    private final int BUTTONPRESS_INIT = 800;
    
    /**
     * Hold-to-step state: the direction (-1, 0 or 1), the current repeat delay, and how many steps
     * ran since the last SetButtonUp.
     */
    private int m_nbtnPressingType = 0;
    private int m_nButtonTimerInterval = BUTTONPRESS_INIT;
    private int m_nButtonTimerCount = 0;
    private boolean m_bShowProgress = false;
    /**
     * Touch x and current minute captured at the start of a drag; -1 means no drag in progress.
     */
    private int m_nDragStartValueX = -1;
    private int m_nDragStartCurrentTime = -1;

    /**
     * Created on the constructing thread, so mButtonTimer runs on that thread's looper.
     */
    private Handler m_hTimer = new Handler();
    
    /**
     * True once the repeat timer has stepped at least once since the last SetButtonUp.
     */
    public boolean CheckPressButton(){
    	if( m_nButtonTimerCount == 0) return false;
    	return true;
    }
    
    public void SetButtonUp(){
    	m_nbtnPressingType = 0;
    	m_nButtonTimerInterval = BUTTONPRESS_INIT;
    	m_nButtonTimerCount = 0;

    	// Removing the pending callback is what stops the self-reposting timer; resetting the
    	// fields alone would not.
    	m_hTimer.removeCallbacks(mButtonTimer);
    	
    	invalidate();
    }
    
    
    private void RealTimeAdd(int time){
    	// Steps that would leave 0..1439 are dropped entirely, with no call to onSelectTime; no
    	// redraw is requested here.
    	if((nCurrentTimeMin + time >= 0) && (nCurrentTimeMin + time <= 1439))
    	{
    		nCurrentTimeMin = nCurrentTimeMin + time;
    		onSelectTime(nCurrentTimeMin);
    	}
    }
    
    
	/**
	 * Steps one minute per run in the pressed direction and reposts itself; with direction 0 it
	 * changes nothing but still reposts.
	 */
	private Runnable mButtonTimer = new Runnable(){
        public void run() 
        {
        	if(m_nbtnPressingType == -1)
        	{
        		Log.d("TimeLine", "===TimerBtn === m_btnPressingType == -1");
        		RealTimeAdd(-1);
        		m_nButtonTimerCount ++;
        	}
        	else if(m_nbtnPressingType == 1)
        	{
        		Log.d("TimeLine", "===TimerBtn === m_btnPressingType == +1");
        		RealTimeAdd(1);
        		m_nButtonTimerCount ++;
        	}
            
        	// Repeats speed up: the first two steps wait 800 ms, then 200 ms, and after ten steps
        	// 100 ms.
        	if(m_nButtonTimerCount > 2)
        	{
        		m_nButtonTimerInterval = 200;
        	}
            
        	if(m_nButtonTimerCount > 10)
        	{
        		m_nButtonTimerInterval = 100;
        	}
        	m_hTimer.postDelayed(mButtonTimer, m_nButtonTimerInterval);
        }
	 };

	 
    //======================== Gesture =============================
    public void setShowProgress(boolean bShow){
    	m_bShowProgress = bShow;
    }
	@Override
	public boolean onTouchEvent(MotionEvent e) 
	{

		// While progress is shown, touches are still consumed but ignored.
		if(m_bShowProgress == false)
		{
			float x = e.getX();
			float y = e.getY();

			switch(e.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Touch
					if(checkTouchAxis(rectAxis, x,  y))
					{
						// Keeps an existing drag start, so a second down event does not restart
						// the drag.
						if(m_nDragStartValueX < 0)
						{
							m_nDragStartValueX = (int)x;
							m_nDragStartCurrentTime = nCurrentTimeMin;
						}

						onSelectTime(nCurrentTimeMin);
						invalidate();
					}
					break;

				case MotionEvent.ACTION_MOVE:
					if(checkTouchAxis(rectAxis, x,  y)){
						if(m_nDragStartValueX >= 0)
						{
							// Dragging left moves time forward: with range 6 and nLineWidth 574, a
							// 100 px drag gives 36000/574 = 62 minutes, measured from the drag's
							// starting minute, then clamped.
							int nAbs = Math.abs(m_nDragStartValueX - (int)x);
							int nTimeAddValue = m_nDispTimeRange*60*nAbs/nLineWidth;
							int realtime = m_nDragStartCurrentTime;
							if((m_nDragStartValueX - (int)x) > 0) realtime = realtime + nTimeAddValue;
							else realtime = realtime - nTimeAddValue;

							if(realtime < 0) realtime = 0;
							else if(realtime > 1439) realtime = 1439;
							nCurrentTimeMin = realtime;

						}
					}
					else{
						// Leaving the axis ends the drag; moving back in does not resume it until
						// a new down event.
						m_nDragStartValueX = -1;
						m_nDragStartCurrentTime = -1;
					}

					onSelectTime(nCurrentTimeMin);
					invalidate();

					break;

				case MotionEvent.ACTION_CANCEL:
					m_nDragStartValueX = -1;
					m_nDragStartCurrentTime = -1;
					break;

				case MotionEvent.ACTION_UP:
					Log.d("TimeLine", "ACTION_UP : ");
					// The drag state is cleared only when the finger lifts inside the axis.
					if(checkTouchAxis(rectAxis, x,  y)){
						m_nDragStartValueX = -1;
						m_nDragStartCurrentTime = -1;
					}
					onSelectTime(nCurrentTimeMin);
					invalidate();
					break;
			}
		}

		return true;
	}
	
	
	/**
	 * This and the gesture callbacks below do no work and return fixed values; the time changes
	 * come from onTouchEvent.
	 */
	@Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2,final float velocityX, float velocityY) {
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }
    
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) 
    {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) 
    {
    	return false;
    }

}
