/*
 * Declares the operations a transport offers: scanning, connecting, reading, writing, GATT access
 * and signal strength. Every method here is an empty default that does nothing or returns 0, an
 * empty string or null. A subclass therefore overrides only what its transport supports, and a
 * call to a method that was not overridden quietly gets these defaults.
 */
package com.lanmenex.sdk.Uart;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.ArrayList;
import java.util.UUID;

// 蓝牙操作命令
public abstract class ItonUart {
	/**
	 * Both arguments are ignored, so a subclass must store the context and the callback itself.
	 */
	@SuppressWarnings("unused")
	public ItonUart(Context context, ItonUartCallBack itonUartCallBack) {
	}

	public void itonInit() {

	}

	public void itonFindDevice() {

	}

	public void itonFindDevice(String itonName) {

	}
	public void itonFindDevice(String itonName, String deviceMac) {

	}
	
	public void itonConnectDevice(BluetoothDevice device) {

	}

	public void itonConnectDevice(String ip) {

	}

	public void itonDisconnectDevice() {

	}

	/**
	 * 0 matches ItonWiFi's STATE_NONE.
	 */
	public int itonGetCurrentState() {
		return 0;
	}

	public String itonCurrentState() {
		return "";
	}

	public ArrayList<BluetoothDevice> itonGetDevices() {
		return null;
	}

	public byte[] itonRead() {
		return null;
	}

	public byte[] itonRead(byte[] readBuffer) {
		return null;
	}

	public void itonWirte(byte[] wirteBuffer) {

	}

	public void itonWirte(String wirteString) {

	}
 
	/**
	 * Takes a service, characteristic and descriptor UUID, such as the ones held in ItonUuid.
	 */
	public void itonWirteNotification(boolean enable ,UUID service_UUID, UUID characteristic_UUID ,UUID descriptor_UUID ) {
	}

	public void itonWirteCharacteristic(byte[] wirteBuffer, UUID service_UUID, UUID characteristic_UUID) {
	}

	public void itonReadCharacteristic(UUID service_UUID, UUID characteristic_UUID) {
	}
	
	/**
	 * Meant to replace the listener that receives later events.
	 */
	public void itonCallback(ItonUartCallBack itonUartCallBack) {

	}
	
	public void itonGetRssi() {

	}

	public void itonFindTime(long delay) {

	}

	public void itonAcceptService() {
		
	}

}
