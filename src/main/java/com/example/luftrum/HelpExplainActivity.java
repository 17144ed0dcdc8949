/*
 * Shows the help screen from its layout; it holds no logic or state.
 */
package com.example.luftrum;

import android.app.Activity;
import android.os.Bundle;

/**
 * 帮助说明
 */
public class HelpExplainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_activity);
	}
}
