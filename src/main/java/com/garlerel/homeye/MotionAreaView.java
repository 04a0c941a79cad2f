package com.garlerel.homeye;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The camera picture with the motion area drawn on it. The area is kept in view pixels and
 * converted to and from the camera's 704x480 motion grid.
 */
public class MotionAreaView extends ImageView {
	static final int GRID_W = 704, GRID_H = 480;
	final Rect mRect = new Rect();
	final Paint mPaint = new Paint();

	public MotionAreaView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(4);
		mPaint.setColor(0xFFFF5722);
	}

	/** Corners in view pixels, in any order. */
	public void setDrawRectPos(int x1, int y1, int x2, int y2) {
		mRect.set(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2));
		invalidate();
	}

	/** Corners on the 704x480 grid. */
	public void setConvertRectPos(int x1, int y1, int x2, int y2) {
		// Example: grid x 352 on a 1080-wide view gives 352*1080/704 = 540. Before layout every
		// value maps to 0.
		setDrawRectPos(x1 * getWidth() / GRID_W, y1 * getHeight() / GRID_H, x2 * getWidth() / GRID_W, y2 * getHeight() / GRID_H);
	}

	/** The area on the 704x480 grid as "x1 y1 x2 y2". */
	public String getConvertRectPos() {
		// Kept at least 1 so there is no division by zero before layout.
		int w = Math.max(getWidth(), 1), h = Math.max(getHeight(), 1);
		return grid(mRect.left, w, GRID_W) + " " + grid(mRect.top, h, GRID_H) + " " + grid(mRect.right, w, GRID_W) + " "
				+ grid(mRect.bottom, h, GRID_H);
	}

	static int grid(int v, int size, int gridSize) {
		// Clamped to 0..gridSize-1, so the far edge maps to the last cell. Example: right edge
		// 1080 on a 1080-wide view gives 703, not 704.
		return Math.max(0, Math.min(gridSize - 1, v * gridSize / size));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!mRect.isEmpty())
			canvas.drawRect(mRect, mPaint);
	}
}
