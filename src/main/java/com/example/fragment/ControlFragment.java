/*
 * Runs a control screen for a device reached through the ItonSpp serial link, mirroring its state
 * and sending it fixed four-byte commands. Bytes that arrive are turned into hex and added to a
 * text buffer, which is read in 8-byte frames. Each frame sets the power switch, the air-quality
 * text in DataFragment, a PM count, a time value and the fan level. Clicks on the level, auto,
 * switch and centre controls write rows of the command table. The fields level, auto, colorIndex
 * and start are shared by both paths, and controlStall reads them to redraw the highlight and
 * background image.
 */
package com.example.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.example.luftrum.BluetoothSearch;
import com.example.luftrum.R;
import com.example.luftrum.StartActivity;
import com.lanmenex.sdk.SPPuart.ItonSpp;
import com.lanmenex.sdk.Uart.ItonUartCallBack;

public class ControlFragment extends Fragment implements OnClickListener {
	protected Context mContext;
	protected View mMainView;
	/**
	 * Holds the text of the chosen level checkbox ("1", "2" or "3"), or the empty string until a
	 * level has been picked or received.
	 */
	private String level = "";
	private ToggleButton switch2;
	private CheckBox ck_auto, cb_btncent, cb_btncentbg, ck_one, ck_two,
			ck_three;
	private ItonSpp itonSpp;

	private TextView tv_devicesname;
	/**
	 * Filled from the "luftrum" preferences, using the current StartActivity.macAddress as the key
	 * and "" when no name is stored.
	 */
	public static String devicename;
	private SharedPreferences sp;
	private Animation scaleAnimation, scaleAnimation2;
	private BtReceiver btReceiver;

	@Override
	public void onAttach(Activity mActivity) {
		super.onAttach(mActivity);
		// The application context is kept, so the receiver registered in initView must also be
		// unregistered on it in onDestroyView.
		this.mContext = mActivity.getApplicationContext();
		sp = mContext.getSharedPreferences("luftrum", Context.MODE_PRIVATE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mMainView = inflater.inflate(R.layout.fragment_control, container,
				false);
		// initView reads mMainView and sp, so it must run after the inflate and after onAttach has
		// set sp.
		initView();
		// 放大：从0.1倍到原大小，以自身中心为缩放点
		scaleAnimation = new ScaleAnimation(0.1f, 1.0f, 0.1f, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		// Both animations scale around the view's centre over 800 ms, between 0.1 and full size.
		scaleAnimation.setDuration(800); // 设置动画效果的时间

		// 缩小
		scaleAnimation2 = new ScaleAnimation(1.0f, 0.1f, 1.0f, 0.1f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		scaleAnimation2.setDuration(800); // 设置动画效果的时间
		// 放大动画结束后隐藏背景
		scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The centre background is hidden again once the grow animation ends.
				cb_btncentbg.setVisibility(View.GONE);
			}
		});
		// The link object is read only when the view is created; if it is null then, onResume
		// installs no callback and start stays false.
		itonSpp = StartActivity.itonSpp;
		return mMainView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the registration in initView, so each created view registers and unregisters
		// one receiver.
		mContext.unregisterReceiver(btReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (itonSpp != null) {
			// runOnUiThread is used below because the callback updates views, which must be done
			// on the UI thread.
			itonSpp.itonCallback(new ItonUartCallBack() {

				@Override
				public void itonRead(final byte[] readBuffer, final int length) {
					// Reads go on after the fragment is detached; then there is no page to show them.
					Activity activity = getActivity();
					if (activity == null)
						return;
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// start goes true with every chunk of data, which lets clicks and
							// controlStall act again after a shutdown.
							strs += byte2hex(readBuffer, length);
							start = true;
							// Reads arrive in pieces and are appended as hex, so a frame of 8
							// bytes is complete at 16 characters. Each complete frame is parsed
							// and taken off the front of the buffer.
							while (strs.length() >= 16) {
								System.out.println("==标准：=>=" + strs + "\n");
								// Characters 4 and 5 are the two hex digits of byte 2. A 4 or C in
								// the high digit turns the switch on; any other digit turns it
								// off.
								if (strs.substring(4, 5).equals("C")) {
									switch2.setChecked(true);
								} else if (strs.substring(4, 5).equals("8")) {
									switch2.setChecked(false);
								} else if (strs.substring(4, 5).equals("4")) {
									switch2.setChecked(true);
								} else {
									switch2.setChecked(false);
								}
								// Character 5 is the low nibble of the same byte. Its value sets
								// colorIndex: 1 gives 0 ("g"), 2 gives 2 ("y"), and anything else
								// gives 1 ("r").
								if (strs.substring(5, 6).equals("1")) {
									DataFragment.tv_airQuality
											.setText(mContext
													.getString(R.string.optimal));
									DataFragment.tv_airQuality
											.setTextColor(Color
													.parseColor("#afebd7"));
									DataFragment.tv_airQuality1
											.setTextColor(Color
													.parseColor("#afebd7"));
									colorIndex = 0;
								} else if (strs.substring(5, 6).equals("2")) {
									DataFragment.tv_airQuality
											.setText(mContext
													.getString(R.string.good));
									DataFragment.tv_airQuality
											.setTextColor(Color
													.parseColor("#ffc49c"));
									DataFragment.tv_airQuality1
											.setTextColor(Color
													.parseColor("#ffc49c"));
									colorIndex = 2;
								} else {
									DataFragment.tv_airQuality
											.setText(mContext
													.getString(R.string.poor));
									DataFragment.tv_airQuality
											.setTextColor(Color
													.parseColor("#ff7f7f"));
									DataFragment.tv_airQuality1
											.setTextColor(Color
													.parseColor("#ff7f7f"));
									colorIndex = 1;
								}
								// Characters 6 to 9 are a big-endian 16-bit count; for example
								// "012C" gives 1*256 + 44 = 300, which is passed to DataFragment
								// as message 2.
								int pm25h = Integer.parseInt(
										strs.substring(6, 8), 16);
								int pm25l = Integer.parseInt(
										strs.substring(8, 10), 16);
								int pm = pm25h * 256 + pm25l;
								System.out.println("灰尘颗粒数=>=" + pm + "\n");
								Message msg2 = new Message();
								msg2.what = 2;
								Bundle b2 = new Bundle();
								b2.putInt("pm", pm);
								msg2.setData(b2);
								DataFragment.handler.sendMessage(msg2);

								int sytime_h = Integer.parseInt(strs.substring(10, 12), 16);
								// Byte 1 packs two values. For 0x52, high2 = 0x52 >> 6 = 1, low6 =
								// (0x52 << 2) & 0xFF = 0x48, and low = 0x48 >> 2 = 18, which
								// selects automatic level 2.
								int modeByte = Integer.parseInt(strs.substring(2, 4), 16);

								// 高2位为时间高位，低6位为档位
								byte high2 = (byte) (modeByte >> 6 & 0xff);
								byte low6 = (byte) (modeByte << 2 & 0xff);
								byte low = (byte) (low6 >> 2);

								// The top two bits of byte 1 sit above byte 5. With high2 = 1 and
								// byte 5 = 0x0A, the time shown is 256 + 10 = 266.
								sytime = String.valueOf(high2 * 256 + sytime_h);
								tv_sytime.setText(sytime);
								DataFragment.tv_sytime.setText(sytime);
								Log.i("aa", "-----------t------------" + high2);
								Log.i("aa", "-----------low------------" + low);
								System.out.println("---档位----"
										+ strs.substring(2, 4));
								// A level of zero means the device is off. Any other value calls
								// boot, which writes the power-on row again for each such frame.
								if (low != 0) {
									// 控制启停
									boot();
									auto = "";
									// One level at a time: the frame's level is checked below.
									ck_one.setChecked(false);
									ck_two.setChecked(false);
									ck_three.setChecked(false);
									if (low == 1) {
										Log.i("aa",
												"-----------------------1档");
										ck_one.setChecked(true);
										auto = "";
										level = ck_one.getText().toString();
										controlStall();
									}
									if (low == 2) {
										Log.i("aa",
												"-----------------------2档");
										ck_two.setChecked(true);
										auto = "";
										level = ck_two.getText().toString();
										controlStall();
									}
									if (low == 3) {
										Log.i("aa",
												"-----------------------3档");
										ck_three.setChecked(true);
										auto = "";
										level = ck_three.getText().toString();
										controlStall();
									}
									if (low == 17) {
										Log.i("aa",
												"-----------------------自动1档");
										ck_one.setChecked(true);
										ck_auto.setChecked(true);
										auto = "_a";
										level = ck_one.getText().toString();
										controlStall();
									}
									if (low == 18) {
										Log.i("aa",
												"-----------------------自动2档");
										ck_two.setChecked(true);
										ck_auto.setChecked(true);
										auto = "_a";
										level = ck_two.getText().toString();
										controlStall();
									}
									if (low == 19) {
										Log.i("aa",
												"-----------------------自动3档");
										ck_three.setChecked(true);
										ck_auto.setChecked(true);
										auto = "_a";
										level = ck_three.getText().toString();
										controlStall();
									}
								} else {
									// 关机
									shutdown();
									Log.i("aa", "-----------------------关机");
								}
								// Drops the parsed frame. Any leftover characters wait for the
								// next chunk.
								strs = strs.substring(16);
							}
						}
					});
				}
			});
			System.out.println("======onResume=====");
		}
	}

	// 广播接受者,接受蓝牙关闭的信息
	private class BtReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only the ACL-disconnect action is handled. It opens the device search screen in a
			// new task that stays out of the recents list.
			if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				Log.d("disconnected", "蓝牙断开！");
				// 跳转到蓝牙搜索页面
				Intent i = new Intent(mContext, BluetoothSearch.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivity(i);
			}
		}
	}

	private void initView() {
		// 监听蓝牙关闭的广播
		mContext.registerReceiver(btReceiver = new BtReceiver(), new IntentFilter(
				BluetoothDevice.ACTION_ACL_DISCONNECTED));

		tv_devicesname = (TextView) mMainView
				.findViewById(R.id.tv_devicesname);
		devicename = sp.getString(StartActivity.macAddress, "");
		tv_devicesname.setText(devicename);

		switch2 = (ToggleButton) mMainView.findViewById(R.id.switch2);
		// The switch stays disabled until boot or the centre button turns the device on. shutdown
		// disables it again.
		switch2.setEnabled(false);
		switch2.setOnClickListener(this);
		ck_auto = (CheckBox) mMainView.findViewById(R.id.ck_auto);
		imageView = (ImageView) mMainView.findViewById(R.id.iv_btnbg);
		cb_btncent = (CheckBox) mMainView.findViewById(R.id.cb_btncent);
		cb_btncentbg = (CheckBox) mMainView.findViewById(R.id.cb_btncentbg);
		ck_one = (CheckBox) mMainView.findViewById(R.id.ck_one);
		ck_two = (CheckBox) mMainView.findViewById(R.id.ck_two);
		ck_three = (CheckBox) mMainView.findViewById(R.id.ck_three);
		tv_sytime = (TextView) mMainView.findViewById(R.id.tv_sytime);

		ck_auto.setOnClickListener(this);

		cb_btncent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignored with no connection object or while its state is 0.
				if (itonSpp == null || itonSpp.itonGetCurrentState() == 0)
					return;
				// The checked state has already changed when this runs, so unchecked means the
				// user has just switched the device off.
				if (!cb_btncent.isChecked()) {
					itonSpp.itonWirte(bytes[0]);
					cb_btncentbg.setVisibility(View.GONE);
					cb_btncentbg.startAnimation(scaleAnimation2);// 为控件开启一个动画效果
					shutdown();
				} else {
					itonSpp.itonWirte(bytes[6]);
					switch2.setEnabled(true);
					cb_btncentbg.setVisibility(View.VISIBLE);
					cb_btncentbg.startAnimation(scaleAnimation);// 为控件开启一个动画效果
					System.out.println("------开机------");
				}
			}
		});
		ck_one.setOnClickListener(this);
		ck_two.setOnClickListener(this);
		ck_three.setOnClickListener(this);
	}

	/**
	 * 字节数组前length个字节转16进制字符串
	 */
	public static String byte2hex(byte[] b, int length) {
		// For example, bytes 0x0A and 0xF3 give "0a" and then "f3", which is returned as "0AF3". A
		// length of 0 returns "".
		String hs = "";
		for (int n = 0; n < length; n++) {
			// 字节转16进制数
			String stmp = Integer.toHexString(b[n] & 0xFF);
			if (stmp.length() == 1) {
				// 小于16时补0
				hs = hs + "0" + stmp;
			} else {
				hs = hs + stmp;
			}
		}
		return hs.toUpperCase();
	}

	// 控制命令
	private byte[][] bytes = {
			{ (byte) 0xf0, 0x00, (byte) 0xf0, 0x55 }, // 0.关机
			{ (byte) 0xf0, 0x01, (byte) 0xf1, 0x55 },
			{ (byte) 0xf0, 0x02, (byte) 0xf2, 0x55 },
			{ (byte) 0xf0, 0x03, (byte) 0xf3, 0x55 },
			{ (byte) 0xf0, 0x04, (byte) 0xf4, 0x55 }, // 4.自动
			{ (byte) 0xf0, 0x05, (byte) 0xf5, 0x55 },
			{ (byte) 0xf0, 0x06, (byte) 0xf6, 0x55 }, // 6.开机
			{ (byte) 0xf0, 0x07, (byte) 0xf7, 0x55 },
			{ (byte) 0xf0, 0x08, (byte) 0xf8, 0x55 },
			{ (byte) 0xf0, 0x09, (byte) 0xf9, 0x55 },
			{ (byte) 0xf0, 0x0a, (byte) 0xfa, 0x55 }
	};
	private String auto = "";
	/**
	 * It is set by incoming data and cleared by shutdown. While it is false, onClick and
	 * controlStall do nothing.
	 */
	private boolean start = false;// 是否开始接受信息

	/**
	 * 控制命令
	 */
	@Override
	public void onClick(final View v) {
		if (start) {
			auto = "";
			switch (v.getId()) {
			case R.id.ck_one:
				if (ck_auto.isChecked())
					ck_auto.setChecked(false);
				level = ((TextView) v).getText().toString();
				// The checkbox label is parsed as the row index, so the labels must stay "1", "2"
				// and "3".
				itonSpp.itonWirte(bytes[Integer.parseInt(level)]);
				break;
			case R.id.ck_two:
				if (ck_auto.isChecked())
					ck_auto.setChecked(false);
				if (!cb_btncent.isChecked()) {
					itonSpp.itonWirte(bytes[6]);
				}
				level = ((TextView) v).getText().toString();
				itonSpp.itonWirte(bytes[Integer.parseInt(level)]);
				break;
			case R.id.ck_three:
				if (ck_auto.isChecked())
					ck_auto.setChecked(false);
				if (!cb_btncent.isChecked()) {
					itonSpp.itonWirte(bytes[6]);
				}
				level = ((TextView) v).getText().toString();
				itonSpp.itonWirte(bytes[Integer.parseInt(level)]);
				break;
			case R.id.ck_auto:
				// With no level chosen, auto cannot be set, so the click's toggle is undone and
				// nothing is sent.
				if (level.isEmpty()) {
					ck_auto.setChecked(!ck_auto.isChecked());
					return;
				}
				if (!ck_auto.isChecked()) {
					auto = "";
					itonSpp.itonWirte(bytes[5]);
				} else {
					itonSpp.itonWirte(bytes[4]);
					auto = "_a";
				}
				break;
			case R.id.switch2:
				if (switch2.isChecked()) {
					itonSpp.itonWirte(bytes[7]);
				} else {
					itonSpp.itonWirte(bytes[8]);
				}
				break;
			}
			// The redraw runs 500 ms after the command, on the Handler of the thread that handled
			// the click.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					controlStall();
				}
			}, 500);
		}
	}

	private ImageView imageView;
	private String strs = "";
	/**
	 * Index into color: 0 is "g", 1 is "r" and 2 is "y", as set from character 5 of the last
	 * frame.
	 */
	private int colorIndex = 0; // 背景
	private String[] color = { "g", "r", "y" };
	public static String sytime;
	private TextView tv_sytime;

	/**
	 * Redraws the level highlight and the background image. The image is named "yuan_" + color +
	 * "_" + level + auto, e.g. "yuan_y_2_a". An empty level gives a name ending in "_".
	 */
	private void controlStall() {
		// The level text turns dark on only one checkbox, the one matching level. The others are
		// reset to white first.
		if (start) {

			ck_one.setTextColor(Color.WHITE);
			ck_two.setTextColor(Color.WHITE);
			ck_three.setTextColor(Color.WHITE);
			if (level.equals("1")) {
				ck_one.setTextColor(Color.parseColor("#FF475268"));
			} else if (level.equals("2")) {
				ck_two.setTextColor(Color.parseColor("#FF475268"));
			} else if (level.equals("3")) {
				ck_three.setTextColor(Color.parseColor("#FF475268"));
			}
			if (auto.equals("_a")) {
				ck_auto.setChecked(true);
				Log.i("aa", "-----------------------自动档位控制auto");
			}
			// If the device shows as off when the redraw runs, boot sends power-on and checks the
			// centre button.
			if (!cb_btncent.isChecked()) {
				boot();
				Log.i("aa", "-----------------------自动档位开机");
			}
			ck_auto.setTextColor(ck_auto.isChecked() ? Color
					.parseColor("#FF475268") : Color.WHITE);
			// The drawable is looked up by name at run time. With no matching name, getIdentifier
			// returns 0.
			imageView
					.setImageResource(getResources().getIdentifier(
							"yuan_" + color[colorIndex] + "_" + level + auto, "drawable",
							getActivity().getPackageName()));
		}
	}

	// 启动
	private void boot() {
		// Writes the power-on row and then updates the centre button and switch without clicking
		// them.
		itonSpp.itonWirte(bytes[6]);
		cb_btncent.setChecked(true);
		switch2.setEnabled(true);
	}

	// 关机
	private void shutdown() {
		// Clearing start makes the controls inert until the next data arrives.
		start = false;
		ck_auto.setChecked(false);
		ck_one.setChecked(false);
		ck_two.setChecked(false);
		ck_three.setChecked(false);
		switch2.setEnabled(false);
		cb_btncent.setChecked(false);
		// When off, the image name has only the colour part, for example "yuan_g", with no level
		// or auto suffix.
		imageView.setImageResource(getResources().getIdentifier(
				"yuan_" + color[colorIndex], "drawable", getActivity().getPackageName()));
		ck_two.setTextColor(Color.WHITE);
		ck_one.setTextColor(Color.WHITE);
		ck_three.setTextColor(Color.WHITE);
		ck_auto.setTextColor(Color.WHITE);
		System.out.println("------关机------");
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			devicename = sp.getString(StartActivity.macAddress, "");
			// tv_devicesname is null until initView has run, because the hint can arrive before
			// the view exists.
			if (tv_devicesname != null)
				tv_devicesname.setText(devicename);
		}
	}
}
