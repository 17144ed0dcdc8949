/*
 * Shows the about-us screen from its layout; it holds no logic or state.
 */
package com.example.luftrum;

import android.app.Activity;
import android.os.Bundle;

/**
 * 关于我们
 */
public class ABoutUsActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_us_activity);
	}
}
