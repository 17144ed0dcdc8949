/*
 * Holds the UUIDs the SDK uses to address Bluetooth services, characteristics and descriptors.
 * These are a custom UART service with its send and receive characteristics, the standard Device
 * Information service with its characteristics, and the serial port profile UUID. The fields are
 * public and static but not final, so any code can reassign them, and every later reader sees the
 * new value.
 */
package com.lanmenex.sdk.UUID;

import java.util.UUID;

//蓝牙的各种UUID
public class ItonUuid {

	/**
	 * 0x2902 is the standard Client Characteristic Configuration descriptor, which is written to
	 * switch notifications on or off.
	 */
	public static UUID ITONUARTUARTCONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"); //Uart配置
	public static UUID ITONUARTRX = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb"); //Uart接收
	public static UUID ITONUARTMAINSERVICE = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb"); //Uart连接
	public static UUID ITONUARTTX = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb"); //Uart发送命令

	//============================configuration information service==============================
	public static UUID deviceInformation = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"); 	//DeviceInformation
	/**
	 * The standard Device Information characteristics that can be read from the 0x180A service
	 * above.
	 */
	public static UUID devicedeviceName = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");  	//DeviceName
	public static UUID devicedevicever = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb"); 		//Device_ Hardware_ Ver
	public static UUID devicedeviceadd = UUID.fromString("00002a23-0000-1000-8000-00805f9b34fb"); 		//Device_Address
	public static UUID devicedevicefver = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb"); 		//Device_ Firmware_ Ver
	public static UUID devicedeviceasver = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb"); 		//Device_Applicaton_Ver
	//============================modular information service==================================

	public static UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
}
