/*
 * Checks the single-choice device list adapter under Robolectric: what each row shows, and how one
 * radio button per list is kept checked and written to preferences under "mac". The rows are built
 * through getView and kept for reuse, so each check also covers rebinding a recycled row.
 */
package com.example.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.example.entity.DevicesListEntity;
import com.example.luftrum.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The single-choice device list. */
@RunWith(RobolectricTestRunner.class)
public class SingDeviceListAdapterTest {
	static final String A = "00:11:22:33:44:01", B = "00:11:22:33:44:02";
	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences sp = app.getSharedPreferences("luftrum", Context.MODE_PRIVATE);
	/**
	 * getView needs a parent; a plain ListView is enough for inflating rows.
	 */
	private final ListView parent = new ListView(app);
	/**
	 * One kept row per position, passed back to getView as the convertView on each later call.
	 */
	private final View[] rows = new View[2];

	private SingDeviceListAdapter adapter() {
		ArrayList<DevicesListEntity> devices = new ArrayList<DevicesListEntity>();
		for (String address : new String[] { A, B }) {
			DevicesListEntity device = new DevicesListEntity();
			device.setAddress(address);
			device.setName("LUFTRUM");
			device.setStatus(app.getString(R.string.kconn));
			devices.add(device);
		}
		SingDeviceListAdapter adapter = new SingDeviceListAdapter(app);
		adapter.setData(devices);
		return adapter;
	}

	private boolean checked(SingDeviceListAdapter adapter, int position) {
		// Storing the returned row means text() reads whatever row getView produced last for that
		// position.
		rows[position] = adapter.getView(position, rows[position], parent);
		return ((RadioButton) rows[position].findViewById(R.id.rb_light)).isChecked();
	}

	/**
	 * Reads from rows filled by checked, so checked must run for a position before text reads it.
	 */
	private String text(int position, int id) {
		return ((TextView) rows[position].findViewById(id)).getText().toString();
	}

	@Test
	public void rowsShowTheDevicesAndOneCanBeChosen() {
		// A saved name keyed by address must replace the device's own name in that row.
		sp.edit().putString(A, "客厅").commit();
		SingDeviceListAdapter adapter = adapter();
		// With both checks false the || evaluates both sides, so both rows are filled before text
		// reads them.
		assertFalse(checked(adapter, 0) || checked(adapter, 1));
		assertEquals("1", text(0, R.id.tv_num));
		assertEquals(app.getString(R.string.kconn), text(0, R.id.tv_status));
		assertEquals("客厅", text(0, R.id.tv_devicename));
		assertEquals("LUFTRUM", text(1, R.id.tv_devicename));
		assertEquals(B, text(1, R.id.tv_model));

		rows[1].findViewById(R.id.rb_light).performClick();
		assertEquals(B, sp.getString("mac", ""));
		assertTrue(checked(adapter, 1) && !checked(adapter, 0));
		rows[0].findViewById(R.id.rb_light).performClick();
		assertEquals(A, sp.getString("mac", ""));
		assertTrue(checked(adapter, 0) && !checked(adapter, 1));
	}

	@Test
	public void withAutoConnectTheSavedRowShowsChecked() {
		// auto_connect alone checks nothing; the row is checked only once "mac" matches its
		// address, and it is read again when the row is rebuilt.
		sp.edit().putBoolean("auto_connect", true).commit();
		SingDeviceListAdapter adapter = adapter();
		assertFalse(checked(adapter, 0) || checked(adapter, 1));
		sp.edit().putString("mac", B).commit();
		assertTrue(checked(adapter, 1) && !checked(adapter, 0));
	}
}
