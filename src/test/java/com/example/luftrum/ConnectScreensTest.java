/*
 * Drives the connection screens under Robolectric: the search screen lists the saved purifiers
 * from preferences and the newly found devices named LUFTRUM, a row click connects over SPP and
 * opens either the rename screen or the main screen, the rename screen saves a name, and the
 * Bluetooth screen asks for the adapter to be enabled. Every test starts from two saved addresses,
 * only one of them named, and from cleared StartActivity statics, since those statics outlive a
 * single test.
 */
package com.example.luftrum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.standin.Purifier;
import com.lanmenex.sdk.UUID.ItonUuid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

/** Device search, connecting from its list, renaming, and the Bluetooth screen. */
@RunWith(RobolectricTestRunner.class)
public class ConnectScreensTest {
	/**
	 * SAVED is saved and found, GONE is saved but never found, NEW is found and unsaved, and OTHER
	 * is found under a name other than LUFTRUM.
	 */
	static final String SAVED = "00:11:22:33:44:01", GONE = "00:11:22:33:44:02",
			NEW = "00:11:22:33:44:03", OTHER = "00:11:22:33:44:04";
	private Context app = RuntimeEnvironment.getApplication();
	private SharedPreferences sp = app.getSharedPreferences("luftrum", Context.MODE_PRIVATE);
	private BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

	@Before
	public void savedPurifiers() {
		shadowOf(adapter).setEnabled(true);
		// The statics are reset so that a link or address left by an earlier test cannot change
		// the flow.
		StartActivity.itonSpp = null;
		StartActivity.macAddress = "";
		// The "macs" set holds the saved addresses, and a key equal to an address holds that
		// purifier's name.
		sp.edit().putStringSet("macs", new HashSet<String>(Arrays.asList(SAVED, GONE)))
				.putString(SAVED, "客厅").commit();
	}

	private BluetoothDevice device(String address, String name) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	/** Opens the search and lets discovery find the given devices. */
	private BluetoothSearch searchFinding(BluetoothDevice... found) {
		// Discovery results are broadcast after setup, as the screen's receiver would hear them.
		BluetoothSearch search = Robolectric.setupActivity(BluetoothSearch.class);
		for (BluetoothDevice device : found) {
			app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
					.putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		}
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		Wait.until(() -> true);
		return search;
	}

	private static View row(Activity activity, int list, int position) {
		ListView view = (ListView) activity.findViewById(list);
		// A row is built fresh with no convertView, so it shows the adapter's current data.
		return view.getAdapter().getView(position, null, view);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Clicks a row; a real link takes a while, so it comes up after the click's work is done. */
	private static void connect(Activity activity, int list, int position, BluetoothDevice device)
			throws Exception {
		// Blocking must act on the socket the app's connect thread will use, so it is taken from
		// the same device with the same SPP UUID.
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(ItonUuid.SPP_UUID);
		shadowOf(socket).blockConnect();
		ListView view = (ListView) activity.findViewById(list);
		view.performItemClick(row(activity, list, position), position, position);
		// While the connect is held, the click must already have shown the progress dialog.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		shadowOf(socket).unblockConnect();
	}

	@Test
	public void searchListsSavedAndNewPurifiers() {
		// The saved purifier is found before a new one, and stays connectable.
		BluetoothSearch search = searchFinding(device(SAVED, "LUFTRUM"), device(OTHER, "phone"),
				device(NEW, "LUFTRUM"));
		// The saved list has one row for each saved address, found or not.
		ListView paired = (ListView) search.findViewById(R.id.paired_devices);
		assertEquals(2, paired.getAdapter().getCount());
		for (int i = 0; i < 2; i++) {
			View row = row(search, R.id.paired_devices, i);
			assertEquals(String.valueOf(i + 1), text(row, R.id.tv_num));
			// The order of the saved rows is not fixed, so each row is recognised by the address
			// at the end of its model text.
			boolean saved = text(row, R.id.tv_model).endsWith(SAVED);
			// A saved purifier that discovery found is connectable (kconn); one that was not found
			// shows bconn.
			assertEquals(search.getString(saved ? R.string.kconn : R.string.bconn), text(row, R.id.tv_status));
			// A saved row shows the saved name, and without one it shows the address.
			assertEquals(saved ? "客厅" : GONE, text(row, R.id.tv_devicename));
		}
		// Only NEW is listed as new: SAVED is already in the saved list and OTHER is left out by
		// its name.
		assertEquals(1, ((ListView) search.findViewById(R.id.new_devices)).getAdapter().getCount());
		View fresh = row(search, R.id.new_devices, 0);
		assertEquals("LUFTRUM", text(fresh, R.id.tv_devicename));
		// The new row's model text is the model1 string followed by the address.
		assertEquals(search.getString(R.string.model1) + NEW, text(fresh, R.id.tv_model));

		search.findViewById(R.id.tv_back).performClick();
		assertEquals(MainActivity.class.getName(),
				shadowOf(search).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void searchStartsByItselfAndOnScan() {
		BluetoothSearch search = Robolectric.setupActivity(BluetoothSearch.class);
		// Discovery is not started within setup itself but a little later, which the wait below
		// allows for.
		assertFalse(adapter.isDiscovering());
		Wait.until(() -> adapter.isDiscovering());
		adapter.cancelDiscovery();
		View spinner = search.findViewById(R.id.progressBar1);
		search.findViewById(R.id.textview_scan).performClick();
		// A scan click shows the spinner and starts discovery at once, with no wait.
		assertEquals(View.VISIBLE, spinner.getVisibility());
		assertTrue(adapter.isDiscovering());
	}

	@Test
	public void aNewPurifierIsConnectedThenRenamed() throws Exception {
		BluetoothDevice device = device(NEW, "LUFTRUM");
		BluetoothSearch search = searchFinding(device);
		// The Purifier is made before the click so that the connect has a peer.
		Purifier purifier = new Purifier(device);
		connect(search, R.id.new_devices, 0, device);
		// The dialog is kept before waiting because a later dialog could replace the latest one.
		Dialog dialog = ShadowDialog.getLatestDialog();

		Intent rename = Wait.until(() -> shadowOf(search).getNextStartedActivity());
		assertEquals(RenameActivity.class.getName(), rename.getComponent().getClassName());
		// The rename screen is given the address and the device's name as extras.
		assertEquals(NEW, rename.getStringExtra("macAddress"));
		assertEquals("LUFTRUM", rename.getStringExtra("devicesname"));
		Wait.until(() -> !dialog.isShowing());
		assertEquals(NEW, sp.getString("mac", ""));
		// A connected new purifier becomes the chosen "mac" and joins the saved set.
		assertTrue(sp.getStringSet("macs", null).contains(NEW));
		purifier.close();
	}

	@Test
	public void aSavedPurifierIsConnectedStraightToTheMainScreen() throws Exception {
		BluetoothDevice device = device(SAVED, "LUFTRUM");
		BluetoothSearch search = searchFinding(device);
		Purifier purifier = new Purifier(device);
		// A saved purifier skips the rename screen and goes straight to the main screen.
		connect(search, R.id.paired_devices, savedRow(search), device);
		Intent main = Wait.until(() -> shadowOf(search).getNextStartedActivity());
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(SAVED, sp.getString("mac", ""));
		purifier.close();
	}

	private static int savedRow(Activity search) {
		return text(row(search, R.id.paired_devices, 0), R.id.tv_model).endsWith(SAVED) ? 0 : 1;
	}

	@Test
	public void renameNeedsANameThenSavesIt() {
		RenameActivity rename = Robolectric.buildActivity(RenameActivity.class, new Intent(app,
				RenameActivity.class).putExtra("macAddress", NEW).putExtra("devicesname", "LUFTRUM"))
				.setup().get();
		// The rename screen shows the name it was given in the devicesname extra.
		assertEquals("LUFTRUM", ((TextView) rename.findViewById(R.id.tv_name)).getText().toString());
		rename.findViewById(R.id.tv_ok).performClick();
		// With the new name empty, OK only shows the putnewname toast and the screen stays open.
		assertEquals(rename.getString(R.string.putnewname), ShadowToast.getTextOfLatestToast());
		assertFalse(rename.isFinishing());

		((EditText) rename.findViewById(R.id.et_newname)).setText("卧室");
		rename.findViewById(R.id.tv_ok).performClick();
		assertEquals(rename.getString(R.string.reok), ShadowToast.getTextOfLatestToast());
		// The new name is stored under the address key, the same key the device lists read.
		assertEquals("卧室", sp.getString(NEW, ""));
		assertEquals(MainActivity.class.getName(),
				shadowOf(rename).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void bluetoothScreenAsksToEnableAndCanBeSkipped() {
		shadowOf(adapter).setEnabled(false);
		BluetoothAsk ask = Robolectric.setupActivity(BluetoothAsk.class);
		// A disabled adapter makes the screen ask for enabling through an activity-for-result
		// request.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
				shadowOf(ask).getNextStartedActivityForResult().intent.getAction());
		// The pass button skips enabling and goes on to the main screen.
		ask.findViewById(R.id.tv_pass).performClick();
		assertEquals(MainActivity.class.getName(),
				shadowOf(ask).getNextStartedActivity().getComponent().getClassName());
	}
}
