/*
 * Shows the Bluetooth prompt screen. On creation it asks the system to switch Bluetooth on when
 * the adapter is off, and a tap on the pass text moves on to MainActivity.
 */
package com.example.luftrum;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

/**
 * 蓝牙的权限
 *
 */
public class BluetoothAsk extends Activity {

	private BluetoothAdapter mBtAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bluetooth_ask);

		// 获得蓝牙适配器
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		// getDefaultAdapter returns null on a device with no Bluetooth, so this call needs an
		// adapter to exist.
		if (!mBtAdapter.isEnabled()) {
			// The system dialog lets the user agree, while enable() asks for the adapter to be
			// switched on directly. The request code 1 identifies this request's result.
			Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// 打开蓝牙
			startActivityForResult(intent, 1);
			mBtAdapter.enable();
		}

		findViewById(R.id.tv_pass).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(BluetoothAsk.this, MainActivity.class));
				// Finishing removes this screen from the back stack, so Back from MainActivity
				// does not return to it.
				finish();
			}
		});
		// The scale shrinks to half size about the view's centre. It then reverses over 1.3 s per
		// run and repeats 10 times after the first run.
		Animation smallAnimation = new ScaleAnimation(1.0f, 0.5f, 1.0f, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		smallAnimation.setDuration(1300);
		smallAnimation.setRepeatCount(10);
		smallAnimation.setRepeatMode(Animation.REVERSE);
	}

}
