/*
 * Draws a translucent pad with a handle circle that follows the finger and stays clamped to the
 * pad's edge, and turns each touch into scaled calls on the listener. onTouchEvent stores the
 * handle offset in the two fields and invalidates. onDraw then paints the pad, the handle and the
 * centre text at that offset.
 */
package com.AldeNix.Widgets.Joystick;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round pad with a handle: dragging reports OnMoved(pan, tilt), each in -10..10 (tilt negative
 * is up); lifting reports OnReleased, then OnReturnedToCenter as the handle goes back.
 */
public class JoystickView extends View {
	static final int RANGE = 10;
	JoystickMovedListener mListener;
	String mCenterText = "";
	float mHandleX, mHandleY;
	final Paint mPadPaint = new Paint(Paint.ANTI_ALIAS_FLAG), mHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG),
			mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public JoystickView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPadPaint.setColor(0x80FFFFFF);
		mHandlePaint.setColor(0xFF1565C0);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
	}

	public void setOnJostickMovedListener(JoystickMovedListener listener) {
		mListener = listener;
	}

	public void setCenterText(String text) {
		mCenterText = text;
		invalidate();
	}

	/**
	 * Half the shorter side, so the pad fits a non-square view; this is 0 before layout.
	 */
	float radius() {
		return Math.min(getWidth(), getHeight()) / 2f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f, r = radius();
		canvas.drawCircle(cx, cy, r, mPadPaint);
		canvas.drawCircle(cx + mHandleX, cy + mHandleY, r / 3, mHandlePaint);
		// The baseline is lowered by a third of the text size so the text sits near the handle's
		// centre.
		canvas.drawText(mCenterText, cx + mHandleX, cy + mHandleY + mTextPaint.getTextSize() / 3, mTextPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float r = radius();
		// Before layout the radius is 0 and the scaling below divides by it, so the touch is not
		// taken.
		if (r <= 0)
			return false;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
			float d = (float) Math.hypot(dx, dy);
			// Touches outside the pad are pulled onto its rim along the same direction. With r
			// 100, a touch 200 right of centre becomes dx 100 and reports OnMoved(10, 0); dx 60,
			// dy -80 lies on the rim and reports (6, -8).
			if (d > r) {
				dx = dx * r / d;
				dy = dy * r / d;
			}
			mHandleX = dx;
			mHandleY = dy;
			if (mListener != null)
				mListener.OnMoved(Math.round(dx / r * RANGE), Math.round(dy / r * RANGE));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mListener != null)
				mListener.OnReleased();
			mHandleX = mHandleY = 0;
			if (mListener != null)
				mListener.OnReturnedToCenter();
			break;
		}
		invalidate();
		return true;
	}
}
