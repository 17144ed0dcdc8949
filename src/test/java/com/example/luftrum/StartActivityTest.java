/*
 * Drives StartActivity through Robolectric the way the launcher starts it, then checks what the
 * activity does next. It asks to turn Bluetooth on and answers both results with a toast, finishes
 * when there is no adapter, opens the search or the main screen on a click, and connects by itself
 * to a saved address. Each test sets up the shadow Bluetooth adapter, and for the last one the
 * saved preferences, before calling launch(), so that state is in place when setup() runs. Waits
 * go through Wait.until, because some results arrive from worker threads.
 */
package com.example.luftrum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.example.standin.Purifier;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The start: the launcher's activity, its splash, the Bluetooth checks and its two ways on. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
	/**
	 * One address serves as the saved "mac" value, the remote device and the Purifier's device. It
	 * is also the key under which the device name is expected to be stored.
	 */
	static final String MAC = "00:11:22:33:44:55";

	/** The app's start as a launcher starts it; the README's start command runs this. */
	static StartActivity launch() {
		// If no activity in the package answers MAIN/LAUNCHER, resolveActivity returns null and
		// the next lines fail with a NullPointerException, so this also checks the manifest's
		// launcher entry.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(main, 0);
		Intent start = main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		// setup() runs create, start, post-create, resume and visible, so the checks below see the
		// activity as it is on screen.
		ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class, start);
		return controller.setup().get();
	}

	@Test
	public void launcherStartsTheStartPageAndAsksToEnableBluetooth() {
		// With the adapter off, the test expects a request for ACTION_REQUEST_ENABLE with request
		// code 1.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		StartActivity activity = launch();

		// The request may be started after setup returns, so it is polled rather than read once.
		IntentForResult request = Wait.until(() -> shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
		assertEquals(1, request.requestCode);
		// Both results go to the same request: OK should toast one string and CANCELED the other.
		// Each assert reads only the latest toast, so each result is checked right after it is
		// sent.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertEquals(activity.getString(R.string.bluetoothopen), ShadowToast.getTextOfLatestToast());
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertEquals(activity.getString(R.string.bluetoothnoopen), ShadowToast.getTextOfLatestToast());

		// The splash runs its animations, then offers the way on.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// Three seconds of looper time are taken to cover the whole splash. If its animations grow
		// longer, these visibility checks fail.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_pass).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.text).getVisibility());
	}

	@Test
	public void withoutAnAdapterItSaysSoAndFinishes() {
		// With Bluetooth unsupported, getDefaultAdapter returns null; the activity is expected to
		// show the nobluetooth toast and finish.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		StartActivity activity = launch();
		assertEquals(activity.getString(R.string.nobluetooth), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void passOpensTheMainScreenAndTheLowerPartTheSearch() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		StartActivity activity = launch();
		// Nothing saved: no connection is tried.
		assertEquals(0, StartActivity.itonSpp.itonGetCurrentState());
		// rl_click should open BluetoothSearch with "check" set to false. The default of true
		// makes a missing extra fail the check.
		activity.findViewById(R.id.rl_click).performClick();
		Intent search = shadowOf(activity).getNextStartedActivity();
		assertEquals(BluetoothSearch.class.getName(), search.getComponent().getClassName());
		assertFalse(search.getBooleanExtra("check", true));

		// A second launch gives a fresh activity for the tv_pass path, whose click should open
		// MainActivity and finish the start page.
		activity = launch();
		activity.findViewById(R.id.tv_pass).performClick();
		assertEquals(MainActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void autoConnectOpensTheMainScreenOnThePurifiersFirstFrame() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// The device is given a name, and the Purifier for it is made before launch so it exists
		// when the connection is tried.
		BluetoothDevice device = adapter.getRemoteDevice(MAC);
		shadowOf(device).setName("LUFTRUM");
		SharedPreferences sp = RuntimeEnvironment.getApplication()
				.getSharedPreferences("luftrum", Context.MODE_PRIVATE);
		// commit() writes synchronously, so the address is saved before launch() reads
		// preferences.
		sp.edit().putString("mac", MAC).commit();
		Purifier purifier = new Purifier(device);

		StartActivity activity = launch();
		// MainActivity is polled for because it comes only after the link is up. State 2 is the
		// value ItonSppTest also sees once connected.
		Intent main = Wait.until(() -> shadowOf(activity).getNextStartedActivity());
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(2, StartActivity.itonSpp.itonGetCurrentState());
		assertEquals("LUFTRUM", sp.getString(MAC, ""));
		// Closed only after all checks, so the link stays up while the state is read.
		purifier.close();
	}
}
