/*
 * Checks small helpers at the edges of their rules. ItonBtType is tried on each device type, and
 * ItonInputEvent on touches inside and just past a view's bounds and on two key codes.
 * DecelerateAccelerateInterpolator is checked at sample points, and the two fragments' hex and dip
 * conversions on fixed input.
 */
package com.lanmenex.sdk.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import com.example.fragment.ControlFragment;
import com.example.fragment.DataFragment;
import com.example.view.DecelerateAccelerateInterpolator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The helpers, where their rules can break. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	@Test
	public void bluetoothTypeTellsLeFromClassic() {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:01");
		// LE and dual both give 2 and classic gives 1. The same device is reused with only its
		// type changed.
		int[][] types = { { BluetoothDevice.DEVICE_TYPE_LE, 2 }, { BluetoothDevice.DEVICE_TYPE_DUAL, 2 },
				{ BluetoothDevice.DEVICE_TYPE_CLASSIC, 1 } };
		for (int[] type : types) {
			shadowOf(device).setType(type[0]);
			assertEquals(type[1], ItonBtType.itonBtType(device));
		}
	}

	@Test
	public void touchesInsideAViewAndTheEnterKey() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		// The bounds are left, top, right, bottom. True is expected at (50,40), and false at x =
		// 10, exactly on the left edge, and at y = 61, one past the bottom.
		int[] bounds = { 10, 20, 110, 60 };
		assertTrue(ItonInputEvent.isShouldHideInput(activity, touch(50, 40), bounds));
		assertFalse(ItonInputEvent.isShouldHideInput(activity, touch(10, 40), bounds));
		assertFalse(ItonInputEvent.isShouldHideInput(activity, touch(50, 61), bounds));

		// Robolectric's input method is never active, so only the answer to each key shows here.
		EditText field = new EditText(activity);
		// Only Enter is expected to return true; a letter key returns false.
		assertFalse(ItonInputEvent.onKeyHideInputMethod(field, KeyEvent.KEYCODE_A, null));
		assertTrue(ItonInputEvent.onKeyHideInputMethod(field, KeyEvent.KEYCODE_ENTER, null));
	}

	private static MotionEvent touch(float x, float y) {
		// An ACTION_DOWN at (x, y), with both times and the meta state 0.
		return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
	}

	@Test
	public void interpolatorIsSteepAtTheEndsAndFlatInTheMiddle() {
		DecelerateAccelerateInterpolator curve = new DecelerateAccelerateInterpolator();
		// Input and expected output: 0.25 gives 1/3, 0.5 gives 0.5, and both ends map to
		// themselves. The 1e-6 tolerance absorbs float rounding.
		float[][] points = { { 0, 0 }, { 0.25f, 1 / 3f }, { 0.5f, 0.5f }, { 1, 1 } };
		for (float[] point : points) {
			assertEquals(point[1], curve.getInterpolation(point[0]), 1e-6);
		}
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void hexAndPixels() {
		byte[] bytes = { 0x0A, (byte) 0xFF, 0x00 };
		// Only the first length bytes are converted, each to two upper-case digits: 0x0A gives
		// "0A", 0xFF gives "FF" with no sign extension, and 0x00 gives "00".
		assertEquals("0AFF", ControlFragment.byte2hex(bytes, 2));
		assertEquals("0AFF00", DataFragment.byte2hex(bytes, 3));
		// Under hdpi the density is 1.5, so 3 dp is 4.5 px, which the helper is expected to round
		// up to 5.
		assertEquals(5, DataFragment.dip2px(RuntimeEnvironment.getApplication(), 3));
	}
}
