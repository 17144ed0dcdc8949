/*
 * Receives the events a transport reports: scan results, connection state, incoming data, signal
 * strength and service discovery. Every handler is empty, so a listener overrides only the events
 * it needs.
 */
package com.lanmenex.sdk.Uart;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

public abstract class ItonUartCallBack// 蓝牙操作回调
{
	public void itonFindSuccess(ArrayList<BluetoothDevice> devices) {
	}

	public void itonFindFailure() {
	}

	/**
	 * ItonWiFi passes its STATE_ codes here: 0 none, 1 connecting, 2 connected.
	 */
	public void itonDeviceStatue(int isConnect) {
	}

	/**
	 * Only the first length bytes are valid.
	 */
	public void itonRead(byte[] readBuffer, int length) {
	}

	public void itonRssi(int rssi) {
	}

	public void itonFindServiceSuccess() {
	}

	public void itonFindServiceFailure() {
	}
}
