package com.example.achartengine;

import android.content.Context;

import com.example.fragment.DataFragment;

import org.achartengine.GraphicalView;

/**
 * The line of the latest dust readings on the Data page.
 */
public class AverageTemperatureChart implements IDemoChart {
	/**
	 * DataFragment keeps at most 180 readings and charts them clamped to 160.
	 */
	private static final int MAX_POINTS = 180;
	private static final double MAX_VALUE = 160;

	@Override
	public String getName() {
		return "灰尘颗粒数";
	}

	@Override
	public String getDesc() {
		return "最近的灰尘颗粒数曲线";
	}

	@Override
	public GraphicalView execute(Context context) {
		return new GraphicalView(context, DataFragment.values, MAX_POINTS, MAX_VALUE);
	}
}
