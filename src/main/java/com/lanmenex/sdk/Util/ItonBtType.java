/*
 * Sorts a Bluetooth device into BLE-capable (2) or classic-only (1).
 */
package com.lanmenex.sdk.Util;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.os.Build;

public class ItonBtType {
	/**
	 * 判断设备是否支持BLE,支持返回2，不支持返回1
	 * 
	 * @return 蓝牙类型
	 */
	@SuppressLint("NewApi")
	public static int itonBtType(BluetoothDevice device) {
		// BluetoothDevice.getType exists only from API 18, so any older device counts as 1. A
		// dual-mode device counts as 2.
		if (Build.VERSION.SDK_INT >= 18) {
			if (device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL
					|| device.getType() == BluetoothDevice.DEVICE_TYPE_LE)
				return 2;
			else
				return 1;
		} else {
			return 1;
		}
	}
}
