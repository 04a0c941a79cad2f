package org.videolan.vlc.gui.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Pans and pinch-zooms the drawing through mMatrix, redrawn from onDraw.
 */
public class ScaleSurfaceView extends SurfaceView implements
		SurfaceHolder.Callback {
	static final String TAG = "CanvasView";

	//pan확대/축소에 대한 제스처 구현
	
	// this matrix will be used to scale and move the drawing
	Matrix mMatrix = new Matrix();

	// the x,y translation of the drawing and the touch down point
	float mTouchX, mTouchY;
	float mTouchDownX;
	float mTouchDownY;

	// the x,y translation saved when a pan starts
	float mTouchBackupX;
	float mTouchBackupY;

	// these floats will be used to scale the canvas
	float mScaleFactor = 1.0f;

	ScaleGestureDetector mScaleDetector;

	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	int mode;
	public static final int None = 0;
	public static final int Pan = 1;
	public static final int Zoom = 2;

	// constructor
	public ScaleSurfaceView(Context context) {
		super(context);

		SurfaceHolder sh = getHolder();
		sh.addCallback(this);

		// the ScaleGestureDetector
		mScaleDetector = new ScaleGestureDetector(context,
				new ScaleListener());

		boundingBox.set(0, 0, 1024, 768);
		paint.setColor(Color.GREEN);
		paint.setStyle(Paint.Style.STROKE);

		setFocusable(true);

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// center the touch coordinates
		mTouchX = metrics.widthPixels / 2;
		mTouchY = metrics.heightPixels / 2;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// let the ScaleGestureDetector inspect all events.
		mScaleDetector.onTouchEvent(ev);
		// While a pinch is active, pan handling is skipped so both gestures don't move the
		// translation at once.
		if( mScaleDetector.isInProgress() ) {
			return true;
		}

		// getAction is not masked, so pointer down/up events with index bits match no case.
		final int action = ev.getAction();
		switch (action) {
		case MotionEvent.ACTION_UP:
			mode = None;
			// fall through: an up event also stores the pan start state
		case MotionEvent.ACTION_DOWN: {
			Log.d(TAG, "Touch down event");
			mTouchDownX = ev.getX();
			mTouchDownY = ev.getY();
			mTouchBackupX = mTouchX;
			mTouchBackupY = mTouchY;
			// After an up event the mode ends as Pan, not None.
			mode = Pan;
			break;
		}

		case MotionEvent.ACTION_MOVE: {
			if (mode == Pan) {
				Log.d(TAG, "Touch move event");
				float x = ev.getX();
				float y = ev.getY();
				float diffX = x - mTouchDownX;
				float diffY = y - mTouchDownY;

				mTouchX = mTouchBackupX + diffX;
				mTouchY = mTouchBackupY + diffY;

				CalculateMatrix(true);
			}
			break;
		}
		}

		return true;
	}

	float mZoomBackupX, mZoomBackupY;
	float mFocusStartX, mFocusStartY;

	// the Matrix will scale the image
	public void onDraw(Canvas canvas) {
		// Restoring to the saved count undoes the concat, even if drawing adds saves.
		int sc = canvas.getSaveCount();
		canvas.save();

		canvas.concat(mMatrix);

		canvas.drawColor(Color.BLACK);
		canvas.drawRect(boundingBox, paint);

		canvas.restoreToCount(sc);
	}

	// Calculate the mapping of original width and height of image to device
	// screen
	void CalculateMatrix(boolean force) {
		// Integer division: width 1081 gives sizeX 540.
		float sizeX = getWidth() / 2;
		float sizeY = getHeight() / 2;

		// The order matters: center moves to origin, scales, then lands on mTouchX/Y. Width 1080,
		// scale 2, mTouchX 540: x 540 maps to 540, x 640 to 740.
		mMatrix.reset();
		mMatrix.postTranslate(-sizeX, -sizeY);
		mMatrix.postScale(mScaleFactor, mScaleFactor);
		mMatrix.postTranslate(mTouchX, mTouchY);

		if (force)
			invalidate();
	}

	Rect boundingBox = new Rect();

	// The Scale Listener
	private class ScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScaleBegin( ScaleGestureDetector det ) {
			mode = Zoom;
			mFocusStartX = det.getFocusX();
			mFocusStartY = det.getFocusY();
			mZoomBackupX = mTouchX;
			mZoomBackupY = mTouchY;
			return super.onScaleBegin(det);
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			mode = None;
			super.onScaleEnd(detector);
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (mode == Zoom) {
				Log.d(TAG, "Touch scale event");
				// Calculate pinch event scale amount, restrict to the limits
				float sf = detector.getScaleFactor();
				mScaleFactor *= sf;
				// Clamps the cumulative zoom to 0.1 to 5.0, checked after each step.
				mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 5.0f));

				// Move the canvas along with the focus point
				float x = detector.getFocusX();
				float y = detector.getFocusY();
				float diffX = x - mFocusStartX;
				float diffY = y - mFocusStartY;

				// Only this event's factor is applied, not the cumulative mScaleFactor.
				diffX *= sf;
				diffY *= sf;

				mTouchX = mZoomBackupX + diffX;
				mTouchY = mZoomBackupY + diffY;

				CalculateMatrix(true);
			}

			return true;
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// SurfaceView skips onDraw by default; this enables it.
		setWillNotDraw(false);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
