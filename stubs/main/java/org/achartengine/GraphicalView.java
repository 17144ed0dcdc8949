/*
 * Stand-in for org.achartengine's GraphicalView, which no registry serves here: a plain View
 * that draws the values it is given as one line, with only what the app's chart calls.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class GraphicalView extends View {
	private final double[] values;
	private final int maxPoints;
	private final double maxValue;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * values are drawn left to right, maxPoints of them across the width and maxValue at the top.
	 */
	public GraphicalView(Context context, double[] values, int maxPoints, double maxValue) {
		super(context);
		this.values = values;
		this.maxPoints = maxPoints;
		this.maxValue = maxValue;
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(3);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float stepX = getWidth() / (float) Math.max(1, maxPoints - 1);
		for (int i = 1; i < values.length; i++) {
			canvas.drawLine((i - 1) * stepX, y(values[i - 1]), i * stepX, y(values[i]), paint);
		}
	}

	private float y(double value) {
		return (float) (getHeight() * (1 - value / maxValue));
	}
}
