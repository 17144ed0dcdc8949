/*
 * Exercises ItonBLE through Robolectric's Bluetooth shadows. It covers scanning with name and
 * address filters, then connecting, finding the UART service, writing, enabling notifications,
 * reading, RSSI and disconnecting. Every callback becomes one entry in events, a copy-on-write
 * list because callbacks may come from other threads. nextEvent waits for the oldest entry and
 * removes it, so events are checked in arrival order. The constructor sets that callback, then
 * calls itonInit and sets the find time to 50 before any scan starts.
 */
package com.lanmenex.sdk.BLEuart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.example.luftrum.Wait;
import com.lanmenex.sdk.UUID.ItonUuid;
import com.lanmenex.sdk.Uart.ItonUartCallBack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The BLE transport under Robolectric's BLE shadows. */
@RunWith(RobolectricTestRunner.class)
public class ItonBLETest {
	private final List<Object> events = new CopyOnWriteArrayList<Object>();
	/**
	 * Built with a null callback; the one set in the constructor receives the events.
	 */
	private final ItonBLE ble = new ItonBLE(RuntimeEnvironment.getApplication(), null);
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

	public ItonBLETest() {
		// The callback given later replaces the constructor's for all events.
		ble.itonCallback(new ItonUartCallBack() {
			@Override
			public void itonFindSuccess(ArrayList<BluetoothDevice> devices) {
				// Copied so the event keeps the devices found at that moment. List equality then
				// compares it element by element, in order, with the expected Arrays.asList.
				events.add(new ArrayList<BluetoothDevice>(devices));
			}

			@Override
			public void itonFindFailure() {
				events.add("none");
			}

			@Override
			public void itonDeviceStatue(int isConnect) {
				events.add(isConnect);
			}

			@Override
			public void itonRead(byte[] readBuffer, int length) {
				// Only the first length bytes count, so the buffer is cut to them before it
				// becomes a string such as "[7]".
				events.add(Arrays.toString(Arrays.copyOf(readBuffer, length)));
			}

			@Override
			public void itonRssi(int rssi) {
				events.add("rssi " + rssi);
			}

			@Override
			public void itonFindServiceSuccess() {
				events.add("services");
			}
		});
		ble.itonInit();
		ble.itonFindTime(50);
	}

	private BluetoothDevice device(String address, String name) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	/**
	 * Fails after Wait's ten seconds if nothing arrives. Removing the event lets the next call see
	 * the one after it.
	 */
	private void nextEvent(Object expected) {
		Wait.until(() -> !events.isEmpty());
		assertEquals(expected, events.remove(0));
	}

	@Test
	public void scansWithItsFilters() {
		BluetoothDevice purifier = device("00:11:22:33:44:01", "LUFTRUM-1");
		BluetoothDevice phone = device("00:11:22:33:44:02", "phone");
		BluetoothDevice unnamed = device("00:11:22:33:44:03", null);
		// Six filter cases: none, a name part, a name and address part, an address matching no
		// named-filter device, an empty name with an address, and a null name with an address no
		// device has.
		Runnable[] finds = { () -> ble.itonFindDevice(), () -> ble.itonFindDevice("LUFT"),
				() -> ble.itonFindDevice("LUFT", "44:01"), () -> ble.itonFindDevice("LUFT", "44:02"),
				() -> ble.itonFindDevice("", "44:01"), () -> ble.itonFindDevice(null, "55:") };
		// With no filter, the purifier and the phone are found but not the unnamed device, and the
		// purifier only once although it is reported twice. An empty name acts like no name
		// filter, and a filter matching nothing gives "none".
		Object[] found = { Arrays.asList(purifier, phone), Arrays.asList(purifier),
				Arrays.asList(purifier), "none", Arrays.asList(purifier), "none" };
		for (int i = 0; i < finds.length; i++) {
			finds[i].run();
			for (BluetoothDevice device : Arrays.asList(purifier, phone, unnamed, purifier)) {
				// Each scan gets the same four reports, the purifier twice, through the single LE
				// scan callback the adapter shadow holds.
				shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -50, new byte[0]);
			}
			nextEvent(found[i]);
		}
	}

	@Test
	public void connectsWritesReadsAndDisconnects() {
		BluetoothDevice device = device("00:11:22:33:44:01", "LUFTRUM-1");
		// The GATT table is built by hand from ItonUuid: a main service with a writable TX, and an
		// RX that notifies and can be read, whose config descriptor takes the notification switch.
		BluetoothGattService service = new BluetoothGattService(ItonUuid.ITONUARTMAINSERVICE,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(ItonUuid.ITONUARTTX,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(ItonUuid.ITONUARTRX,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
				BluetoothGattCharacteristic.PERMISSION_READ);
		BluetoothGattDescriptor config = new BluetoothGattDescriptor(ItonUuid.ITONUARTUARTCONFIG,
				BluetoothGattDescriptor.PERMISSION_WRITE);
		rx.addDescriptor(config);
		service.addCharacteristic(tx);
		service.addCharacteristic(rx);

		ble.itonConnectDevice(device);
		// itonConnectDevice must already have called connectGatt, so the device shadow holds this
		// GATT.
		BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
		ShadowBluetoothGatt shadow = shadowOf(gatt);
		shadow.addDiscoverableService(service);
		// The service is added before the connection is reported, so discovery finds it.
		shadow.notifyConnection(device.getAddress());
		// Robolectric discovers services at once, real devices after the status.
		Wait.until(() -> events.size() == 2);
		// Status 2 and "services" may come in either order, so once both are in they are compared
		// as sets.
		assertEquals(new HashSet<Object>(Arrays.asList(2, "services")), new HashSet<Object>(events));
		events.clear();
		assertEquals(2, ble.itonGetCurrentState());

		ble.itonWirte(new byte[] { 1, 2 });
		// The write is expected to reach TX with its bytes unchanged.
		assertArrayEquals(new byte[] { 1, 2 }, shadow.getLatestWrittenBytes());
		shadow.allowCharacteristicNotification(rx);
		ble.itonWirteNotification(true, ItonUuid.ITONUARTMAINSERVICE, ItonUuid.ITONUARTRX,
				ItonUuid.ITONUARTUARTCONFIG);
		// Enabling notification writes ENABLE_NOTIFICATION_VALUE into the named descriptor of RX.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());

		rx.setValue(new byte[] { 7 });
		// The notification is raised by calling the GATT callback directly; the value set just
		// before is what itonRead gets.
		shadow.getGattCallback().onCharacteristicChanged(gatt, rx);
		nextEvent("[7]");
		rx.setValue(new byte[] { 8 });
		// A read is answered with RX's current value. Changing it to 8 first tells this answer
		// apart from the notification.
		ble.itonReadCharacteristic(ItonUuid.ITONUARTMAINSERVICE, ItonUuid.ITONUARTRX);
		nextEvent("[8]");
		shadow.setRssi(-60);
		ble.itonGetRssi();
		nextEvent("rssi -60");

		shadow.notifyDisconnection(device.getAddress());
		// A dropped link must report 0 and reset the state to 0.
		nextEvent(0);
		assertEquals(0, ble.itonGetCurrentState());
	}
}
