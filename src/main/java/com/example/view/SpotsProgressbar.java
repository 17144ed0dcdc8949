package com.example.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of spots, one of them lit and the lit one moving along, while the view is shown.
 */
public class SpotsProgressbar extends View {
	private static final int SPOTS = 5;
	private static final long STEP = 150;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int lit = 0;

	public SpotsProgressbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float radius = getHeight() / 2f;
		float gap = getWidth() / (float) (SPOTS + 1);
		for (int n = 0; n < SPOTS; n++) {
			paint.setColor(n == lit ? Color.WHITE : Color.GRAY);
			canvas.drawCircle(gap * (n + 1), radius, radius, paint);
		}
		if (getVisibility() == VISIBLE) {
			lit = (lit + 1) % SPOTS;
			postInvalidateDelayed(STEP);
		}
	}
}
