/*
 * Drives ItonSpp's classic Bluetooth link through Robolectric and a Purifier peer and checks its
 * status reports. A connect reports 1, then 2 on success or 0 on failure, and a dropped link
 * reports 0. statuses collects every itonDeviceStatue value in a copy-on-write list, because the
 * values arrive from the link's threads. statusesBecome waits until the whole list equals the
 * expected one. init enables the adapter and makes an RFCOMM socket for the SPP UUID before
 * itonInit.
 */
package com.lanmenex.sdk.SPPuart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.example.luftrum.Wait;
import com.example.standin.Purifier;
import com.lanmenex.sdk.UUID.ItonUuid;
import com.lanmenex.sdk.Uart.ItonUartCallBack;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The SPP link's error paths: a failed connect, a lost link, writes without a link, stop(). */
@RunWith(RobolectricTestRunner.class)
public class ItonSppTest {
	private final List<Integer> statuses = new CopyOnWriteArrayList<Integer>();
	private final ItonSpp spp = new ItonSpp(RuntimeEnvironment.getApplication(), new ItonUartCallBack() {
		@Override
		public void itonDeviceStatue(int isConnect) {
			statuses.add(isConnect);
		}
	});
	private BluetoothDevice device;
	private BluetoothSocket socket;

	@Before
	public void init() throws IOException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice("00:11:22:33:44:55");
		// Closing this socket makes ItonSpp's connect fail, and its output sink is where the
		// writes test looks for bytes.
		socket = device.createRfcommSocketToServiceRecord(ItonUuid.SPP_UUID);
		spp.itonInit();
	}

	private void statusesBecome(Integer... expected) {
		// Comparing the whole list makes an extra or missing report fail the wait, not only a late
		// one.
		Wait.until(() -> statuses.equals(Arrays.asList(expected)));
	}

	@Test
	public void aFailedConnectReportsNone() throws IOException {
		// Robolectric's socket fails to connect once closed.
		socket.close();
		spp.itonConnectDevice(device);
		statusesBecome(1, 0);
		assertEquals(0, spp.itonGetCurrentState());
	}

	@Test
	public void aLostLinkReportsNone() throws IOException {
		Purifier purifier = new Purifier(device);
		spp.itonConnectDevice(device);
		statusesBecome(1, 2);
		assertEquals(2, spp.itonGetCurrentState());
		// Closing the peer drops the link, which must add a single 0 after 1, 2.
		purifier.close();
		statusesBecome(1, 2, 0);
		assertEquals(0, spp.itonGetCurrentState());
	}

	@Test
	public void writesNeedALinkAndStopEndsItQuietly() throws IOException {
		// Any bytes would do here; the checks only look at whether something reached the socket.
		byte[] power = { (byte) 0xf0, 0x06, (byte) 0xf6, 0x55 };
		spp.itonWirte(power);
		// Nothing may reach the socket before a link exists.
		assertEquals(0, shadowOf(socket).getOutputStreamSink().available());
		Purifier purifier = new Purifier(device);
		spp.itonConnectDevice(device);
		statusesBecome(1, 2);
		// stop() sets the state to 0 but reports no status. The final list check confirms this,
		// even after the peer closes.
		spp.stop();
		assertEquals(0, spp.itonGetCurrentState());
		spp.itonWirte(power);
		assertEquals(0, shadowOf(socket).getOutputStreamSink().available());
		purifier.close();
		assertEquals(Arrays.asList(1, 2), statuses);
	}
}
