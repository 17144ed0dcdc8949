/*
 * Scans for Bluetooth devices named LUFTRUM through the ItonSpp SDK and shows them in two lists.
 * Saved devices are the addresses kept in the "macs" preference set, and any other match goes in
 * the new list. A scan starts automatically 3 s after the views are built and again on each tap of
 * the scan button. Starttime hides the spinner 20 s after the latest scan. Tapping a row records
 * address, name and new-flag in fields and starts a connection. The SDK's read callback treats the
 * first data afterwards as success: it saves the address and opens either RenameActivity or
 * MainActivity.
 */
package com.example.luftrum;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.adapter.DeviceListAdapter;
import com.example.adapter.NewDeviceListAdapter;
import com.example.entity.DevicesListEntity;
import com.example.view.MyListView;
import com.example.view.SpotsProgressbar;
import com.lanmenex.sdk.SPPuart.ItonSpp;
import com.lanmenex.sdk.Uart.ItonUartCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 蓝牙搜索
 *
 */
public class BluetoothSearch extends Activity {

	// Debugging
	private static final String TAG = "BluetoothSearch";
	private static final boolean D = true;

	// Return Intent extra
	public static String EXTRA_DEVICE_ADDRESS = "device_address";

	// Member fields
	private BluetoothAdapter mBtAdapter;
	/**
	 * Holds the saved devices, and its rows are filled from mPaireddevices.
	 */
	private DeviceListAdapter mPairedDevicesAdapter;
	private NewDeviceListAdapter mNewDevicesAdapter;
	private TextView text;
	private ProgressDialog dialog;
	private LinearLayout ll_anim1, ll_anim2;
	private SharedPreferences sp;
	/**
	 * Rebuilt from the saved address set each time a LUFTRUM device is reported, so it never holds
	 * duplicates of one address.
	 */
	private ArrayList<DevicesListEntity> mPaireddevices = new ArrayList<DevicesListEntity>();

	/**
	 * Keyed by address, so finding the same new device again replaces its entry instead of adding
	 * a second row.
	 */
	Map<String, DevicesListEntity> map = new HashMap<String, DevicesListEntity>();
	/**
	 * Taken from the tapped row's tag. A value of 1 sends a successful connection to the rename
	 * screen and adds the address to the saved set.
	 */
	private int newDevices = 0;
	private ItonSpp itonSpp;
	private String devicesName = "";
	private SpotsProgressbar progressBar1;
	private boolean check = true;
	private String address;
	/**
	 * Counts Starttime calls, so each timer can tell whether a later scan has superseded it.
	 */
	private int scans;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bluetooth_search);

		// 获取蓝牙适配器
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		if (getIntent() != null) {
			// getBooleanExtra yields false when the launching intent carries no "check" extra.
			check = getIntent().getBooleanExtra("check", false);
		}

		// This store holds "mac" (last connected address), "macs" (saved addresses) and a device
		// name keyed by each address.
		sp = getSharedPreferences("luftrum", MODE_PRIVATE);

		dialog = new ProgressDialog(this);
		initView();

	}

	/**
	 * 启动线程刷新
	 */
	void Starttime() {
		// Hides the spinner 20 seconds after the latest call; an earlier call's timer leaves it.
		final int scan = ++scans;
		// The wait runs off the main thread so the UI does not block. Only the visibility change
		// is posted back, because views may only be touched on the main thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(20000);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Example: scans at 0 s and 10 s set scans to 1 then 2. The first
							// timer fires at 20 s, sees 1 ≠ 2 and does nothing, and the second
							// hides the spinner at 30 s.
							if (progressBar1 != null && scan == scans) {
								progressBar1.setVisibility(View.GONE);
							}
						}
					});

				} catch (InterruptedException e) {
					// If the sleep is interrupted, this timer never hides the spinner.
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		ll_anim1 = (LinearLayout) findViewById(R.id.ll_anim1);
		ll_anim2 = (LinearLayout) findViewById(R.id.ll_anim2);
		Animation a1 = AnimationUtils.loadAnimation(BluetoothSearch.this, R.anim.translate);
		Animation a2 = AnimationUtils.loadAnimation(BluetoothSearch.this, R.anim.translate3);
		// 设置加载动画
		ll_anim1.startAnimation(a1);
		ll_anim2.startAnimation(a2);
		progressBar1 = (SpotsProgressbar) findViewById(R.id.progressBar1);
		// Initialize array adapters. One for already paired devices and
		// one for newly discovered devices
		mPairedDevicesAdapter = new DeviceListAdapter(this);
		mNewDevicesAdapter = new NewDeviceListAdapter(this);

		// Find and set up the ListView for paired devices
		MyListView pairedListView = (MyListView) findViewById(R.id.paired_devices);
		pairedListView.setAdapter(mPairedDevicesAdapter);
		pairedListView.setOnItemClickListener(mDeviceClickListener);

		// Find and set up the ListView for newly discovered devices
		MyListView newDevicesListView = (MyListView) findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(mNewDevicesAdapter);
		newDevicesListView.setOnItemClickListener(mDeviceClickListener);

		// Reuses the SDK instance held statically by StartActivity when one exists, otherwise
		// creates one for this screen.
		itonSpp = StartActivity.itonSpp;
		if (itonSpp == null) {
			itonSpp = new ItonSpp(this, null);
		}
		itonSpp.itonCallback(new ItonUartCallBack() {

			@Override
			public void itonDeviceStatue(int isConnect) {
				String deviceState = "";
				// 0 means disconnected, 1 connecting, and any other value connected. The result is
				// only logged.
				if (isConnect == 0) {
					deviceState = "断开";
				} else if (isConnect == 1) {
					deviceState = "正在连接";
				} else {
					deviceState = "连接";
				}

				System.out.println("-------状态------>" + deviceState);
			}

			@Override
			public void itonRead(byte[] readBuffer, final int length) {
				super.itonRead(readBuffer, length);
				// 在连接成功后把MAC存入
				if (awaitingConnection) {
					System.out.println("==========连接成功！===========");
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					awaitingConnection = false;
					// commit() writes synchronously, so the address is stored before this screen
					// finishes.
					sp.edit().putString("mac", address).commit();
					if (newDevices == 1) {
						startActivity(new Intent(BluetoothSearch.this, RenameActivity.class).putExtra("macAddress", address).putExtra("devicesname", devicesName));
						finish();
						newDevices = 0;
						Set<String> mac = sp.getStringSet("macs", null);
						if (mac == null) {
							// With no saved set yet, the first new device starts one.
							mac = new HashSet<String>();
						} else {
							// 复制一份，直接修改返回的集合不会被保存
							mac = new HashSet<String>(mac);
						}
						mac.add(address);
						sp.edit().putStringSet("macs", mac).commit();
					} else {
						startActivity(new Intent(BluetoothSearch.this, MainActivity.class).putExtra(EXTRA_DEVICE_ADDRESS, address));
						finish();
					}
					// StartActivity.macAddress still holds the previous address here, because it
					// is replaced only after this check. If no name is stored under it, the tapped
					// row's name is saved under the new address.
					String devicename = sp.getString(StartActivity.macAddress, "");
					if (devicename.isEmpty()) {
						sp.edit().putString(address, devicesName).commit();
					}
					StartActivity.macAddress = address;
				}

			};

			@Override
			public void itonFindSuccess(ArrayList<BluetoothDevice> devices) {
				super.itonFindSuccess(devices);
				for (BluetoothDevice device : devices) {
					// A null set means no device has been saved yet, so every match goes to the
					// new list.
					Set<String> macSets = sp.getStringSet("macs", null);
					System.out.println("=========搜索到的设备=========" + device.getAddress() + "====" + device.getName());
					// The name must equal "LUFTRUM" exactly. A device with a null name is skipped
					// without an exception because the constant is on the left.
					if (!"LUFTRUM".equals(device.getName())) {
						continue;
					}
					List<String> macs = null;
					if (macSets != null) {
						// 把集合变成List集合
						macs = new ArrayList<String>(macSets);
						// 循环遍历MAC，并且把连接过的和新设备添加到列表当中
						mPaireddevices.clear();
						// The paired list is rebuilt from every saved address for each matching
						// device. Each saved address that this scan found as LUFTRUM is marked
						// connectable.
						for (int i = 0; i < macs.size(); i++) {
							String str = macs.get(i);
							System.out.println("====连接过的设备===="+str);
							DevicesListEntity dl = new DevicesListEntity();
							dl.setAddress(str);
							dl.setModel(getString(R.string.model1));
							dl.setName(str);
							dl.setStatus(getString(R.string.bconn));
							// Each saved row starts as bconn and becomes kconn only if this scan
							// reported its address with the LUFTRUM name.
							for (BluetoothDevice found : devices) {
								if (found.getAddress().equals(str) && "LUFTRUM".equals(found.getName())) {
									System.out.println("======可连接判断====="+found.getAddress()+"====="+str);
									dl.setStatus(getString(R.string.kconn));
								}
							}
							dl.setIsNew(0);
							mPaireddevices.add(dl);
							// Posted once per saved address, each time handing the adapter the
							// same list object.
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									mPairedDevicesAdapter.setData(mPaireddevices);
								}
							});
						}
						// 添加新的搜索到的设备
						if (!macs.contains(device.getAddress())) {
							System.out.println("======不存在的MAC====>"+device.getAddress());
							DevicesListEntity dl = new DevicesListEntity();
							dl.setAddress(device.getAddress());
							dl.setModel(getString(R.string.model1));
							dl.setName(device.getName());
							dl.setStatus(getString(R.string.kconn));
							dl.setIsNew(1);
							map.put(device.getAddress(), dl);
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// The new-device adapter also receives the paired list
									// alongside the map.
									mNewDevicesAdapter.setData(map, mPaireddevices);
								}
							});
						}
					} else {
						DevicesListEntity dl = new DevicesListEntity();
						dl.setAddress(device.getAddress());
						dl.setModel(getString(R.string.model1));
						dl.setName(device.getName());
						dl.setStatus(getString(R.string.kconn));
						// 判断是新安装的还是已经连接过的
						dl.setIsNew(1);
						map.put(device.getAddress(), dl);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mNewDevicesAdapter.setData(map, mPaireddevices);
							}
						});
						System.out.println("=====刚安装======>"+dl.getAddress());
					}
				}
			}
		});
		// The callback is registered before initialisation, so results from any scan reach it.
		itonSpp.itonInit();
		findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(BluetoothSearch.this, MainActivity.class));
				finish();
			}
		});
		findViewById(R.id.textview_scan).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				System.out.println("====显示状态====>"+progressBar1.getVisibility());
				// 检测此时是否需要开启线程来进行旋转器的显示与隐藏
				if (!(progressBar1.getVisibility() == View.VISIBLE)) {
					System.out.println("====没有显示====>"+progressBar1.getVisibility());
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							progressBar1.setVisibility(View.VISIBLE);
						}
					});
				}

				// Bumping the scan counter first makes any earlier 20 s timer leave the spinner
				// alone.
				Starttime();
				itonSpp.itonFindDevice();
			}
		});

		// Runs the first scan 3 s after the views are built, on a background thread, followed by
		// the spinner timer.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(3 * 1000);
					itonSpp.itonFindDevice();
					Starttime();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	// 标记是否正在等待连接结果
	private boolean awaitingConnection = false;
	// The on-click listener for all devices in the ListView
	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
			// Cancel discovery because it's costly and we're about to connect
			mBtAdapter.cancelDiscovery();

			// Get the device MAC address, which is the last 17 chars in the
			// View
			TextView textview = (TextView) v.findViewById(R.id.tv_model);
			TextView tv_devicename = (TextView) v.findViewById(R.id.tv_devicename);
			String info = textview.getText().toString();
			// A colon-separated MAC address is 17 characters long, so the row text must end with
			// one. Text shorter than 17 characters makes substring throw.
			String addres = info.substring(info.length() - 17);

			BluetoothDevice device = mBtAdapter.getRemoteDevice(addres);
			// The tag must be an Integer: unboxing a missing tag throws.
			newDevices = (Integer) textview.getTag();
			System.out.println("=======新设备的名字=========>"+tv_devicename.getText().toString());
			devicesName = tv_devicename.getText().toString();
			// Raised before connecting, so the read callback treats the next data as this
			// connection's success.
			awaitingConnection = true;

			itonSpp.itonConnectDevice(device);
			// Kept for the read callback, which saves it and passes it to the next screen.
			address = addres;
			dialog.setMessage(getString(R.string.conning));
			// The read callback dismisses this dialog once data arrives.
			dialog.show();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Make sure we're not doing discovery anymore
		if (mBtAdapter != null) {
			// Stops any discovery still running when this screen is destroyed.
			mBtAdapter.cancelDiscovery();
		}
	}

}
