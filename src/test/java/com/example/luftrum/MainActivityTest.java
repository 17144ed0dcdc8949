/*
 * Tests the main screen's three pages against a Purifier object bound to the device over the app's
 * SPP link. Each test saves a name for one address, points the StartActivity statics at it with a
 * fresh ItonSpp and then builds the activity. Tests that need the link call connect, then click
 * controls and wait until the Data page shows the dust count given to the purifier just before the
 * click. Status frames are pushed by setting the purifier's fields and calling report, and dust
 * readings can also be fed straight to the Data page's handler.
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
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.fragment.DataFragment;
import com.example.standin.Purifier;
import com.lanmenex.sdk.SPPuart.ItonSpp;
import com.lanmenex.sdk.UUID.ItonUuid;
import com.lanmenex.sdk.Uart.ItonUartCallBack;

import org.achartengine.GraphicalView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The main screen's pages, driven by the stand-in purifier over the app's SPP link. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static final String MAC = "00:11:22:33:44:55";
	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences sp = app.getSharedPreferences("luftrum", Context.MODE_PRIVATE);
	private BluetoothDevice device;
	private Purifier purifier;
	private ActivityController<MainActivity> controller;
	private MainActivity main;
	private ViewPager pager;

	@Before
	public void openMainScreen() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(MAC);
		sp.edit().putString(MAC, "客厅").commit();
		// The pages read the address and the link from these statics, so they are set before the
		// activity is built.
		StartActivity.macAddress = MAC;
		StartActivity.itonSpp = new ItonSpp(app, new ItonUartCallBack() {
		});
		// itonInit takes the default adapter, which the link needs before itonConnectDevice.
		StartActivity.itonSpp.itonInit();
		// The Purifier is made before the activity so that it is in place when a connect is made.
		purifier = new Purifier(device);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		pager = (ViewPager) main.findViewById(R.id.pager);
	}

	@After
	public void unplug() throws Exception {
		// The Purifier is closed after each test so that nothing it holds is left behind for the
		// next one.
		purifier.close();
	}

	private View page(int position) {
		// FragmentPagerAdapter tags each page it adds as android:switcher:<pager id>:<position>,
		// which is how a page is found here.
		return main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
	}

	private View control(int id) {
		return page(1).findViewById(id);
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private boolean checked(int id) {
		return ((CompoundButton) control(id)).isChecked();
	}

	private int background() {
		// The background is identified by the drawable resource it was created from, so it can be
		// compared with R.drawable ids.
		return shadowOf(((ImageView) control(R.id.iv_btnbg)).getDrawable()).getCreatedFromResId();
	}

	/** Connects, and waits for the purifier's first frame (it starts switched off). */
	private void connect() {
		StartActivity.itonSpp.itonConnectDevice(device);
		// The first frame from the switched-off purifier shows the optimal air quality, which
		// marks the link as up.
		Wait.until(() -> main.getString(R.string.optimal).equals(text(DataFragment.tv_airQuality)));
	}

	/**
	 * Clicks, and waits until the Data page shows the purifier's answer (marked by its dust count)
	 * and the rest of what should be shown.
	 */
	private void click(int id, java.util.function.Supplier<Boolean> shown) {
		// Pre-incrementing gives the purifier a new dust count before each click: from 4, the mark
		// is "5". A stale frame therefore cannot match, and the wait ends only on the answer that
		// came after the click.
		String mark = String.valueOf(++purifier.dust);
		control(id).performClick();
		Wait.until(() -> mark.equals(text(DataFragment.tv_airQuality1)) && shown.get());
	}

	@Test
	public void threePagesAndTheControlPageShowsTheSavedName() {
		// There are three pages, titled in order from the string resources.
		assertEquals(3, pager.getAdapter().getCount());
		int[] titles = { R.string.fragment_one, R.string.fragment_two, R.string.fragment_three };
		for (int i = 0; i < 3; i++) {
			assertEquals(main.getString(titles[i]), pager.getAdapter().getPageTitle(i));
		}
		// The Control page shows the name saved for the current address.
		assertEquals("客厅", text(control(R.id.tv_devicesname)));
		// Swiped one page at a time.
		pager.setCurrentItem(1);
		pager.setCurrentItem(2);
		assertTrue(page(2).isShown());
	}

	@Test
	public void commandsReachThePurifierOnlyOnceItHasSpoken() {
		// With no link yet, these clicks must not reach the purifier, which stays switched off.
		control(R.id.cb_btncent).performClick();
		control(R.id.ck_two).performClick();
		assertFalse(purifier.power);

		connect();
		// Switched off, levels are not sent: the purifier answers power-on still at level 1.
		control(R.id.ck_two).performClick();
		// Power on is answered at level 1, so ck_one is checked and the level-1 background is
		// shown.
		click(R.id.cb_btncent, () -> purifier.power && checked(R.id.ck_one));
		assertEquals(R.drawable.yuan_g_1, background());
		click(R.id.ck_two, () -> purifier.level == 2 && checked(R.id.ck_two));
		// Choosing level 2 unchecks level 1; the levels act as one choice.
		assertFalse(checked(R.id.ck_one));
		click(R.id.ck_auto, () -> purifier.auto && background() == R.drawable.yuan_g_2_a);
		click(R.id.ck_auto, () -> !purifier.auto);
		click(R.id.switch2, () -> purifier.sw);
		// Switching off clears the level choice and brings back the plain background.
		click(R.id.cb_btncent, () -> !purifier.power);
		assertFalse(checked(R.id.ck_two));
		assertEquals(R.drawable.yuan_g, background());
	}

	@Test
	public void statusFramesShowOnBothPages() throws Exception {
		connect();
		// A mode with no level powers on but chooses none, and auto cannot be set then.
		purifier.power = true;
		purifier.level = 4;
		// report sends the purifier's current fields as a status frame.
		purifier.report();
		Wait.until(() -> checked(R.id.cb_btncent));
		control(R.id.ck_auto).performClick();
		// The click on auto is refused because no level is chosen.
		assertFalse(checked(R.id.ck_auto));

		purifier.level = 2;
		purifier.auto = true;
		purifier.sw = true;
		purifier.grade = 2;
		purifier.dust = 300;
		purifier.minutes = 300;
		// The argument given to report here is not explained by this test; the frame it sends is
		// still read as a status frame.
		purifier.report(3);
		// The remaining time of 300 shows on both the Data and the Control page.
		Wait.until(() -> "300".equals(text(DataFragment.tv_sytime)));
		assertEquals("300", text(control(R.id.tv_sytime)));
		assertEquals(main.getString(R.string.good), text(DataFragment.tv_airQuality));
		assertEquals(0xffffc49c, DataFragment.tv_airQuality.getCurrentTextColor());
		assertEquals("300", text(DataFragment.tv_airQuality1));
		// A dust count of 300 shows an AQI of 350, which matches the 300-to-350 band checked
		// later.
		assertEquals("350", text(DataFragment.tvPm));
		assertTrue(checked(R.id.switch2) && checked(R.id.ck_two) && checked(R.id.ck_auto));
		assertEquals(R.drawable.yuan_y_2_a, background());

		purifier.grade = 3;
		purifier.sw = false;
		purifier.auto = false;
		purifier.level = 3;
		purifier.report();
		// Grade 3 gives the poor air-quality text and a different background set.
		Wait.until(() -> background() == R.drawable.yuan_r_3);
		assertEquals(main.getString(R.string.poor), text(DataFragment.tv_airQuality));
		assertFalse(checked(R.id.switch2));

		purifier.power = false;
		purifier.report();
		Wait.until(() -> !checked(R.id.cb_btncent));
		// Switched off, switch2 is disabled and the background drops its level.
		assertFalse(control(R.id.switch2).isEnabled());
		assertEquals(R.drawable.yuan_r, background());

		// Two frames in one read are both taken, and so are the frames after them.
		purifier.power = true;
		purifier.dust = 111;
		byte[] first = purifier.frame();
		purifier.dust = 222;
		// The test lays each frame in 8 bytes: the first frame at the start, padded to 16, and the
		// second copied in at offset 8.
		byte[] both = Arrays.copyOf(first, 16);
		System.arraycopy(purifier.frame(), 0, both, 8, 8);
		// Bytes written to this feeder arrive on the socket's input stream as one read.
		OutputStream link = shadowOf(device.createRfcommSocketToServiceRecord(ItonUuid.SPP_UUID))
				.getInputStreamFeeder();
		link.write(both);
		link.flush();
		Wait.until(() -> "222".equals(text(DataFragment.tv_airQuality1)));
		purifier.dust = 333;
		purifier.report();
		// A frame sent after the pair is also shown, so the pair left no partial data that would
		// spoil the next read.
		Wait.until(() -> "333".equals(text(DataFragment.tv_airQuality1)));
	}

	/**
	 * Sends a what=2 message carrying "pm" to the Data page's handler, as a dust reading.
	 */
	private static void dust(int pm) {
		Message msg = new Message();
		msg.what = 2;
		Bundle data = new Bundle();
		data.putInt("pm", pm);
		msg.setData(data);
		DataFragment.handler.sendMessage(msg);
		// Idling the main looper handles the message before the next assertions run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void dataPageKeepsTheClockTheAqiAndTheChart() {
		// The clock shows hours and minutes as two digits each.
		Wait.until(() -> text(page(0).findViewById(R.id.tv_flush)).matches("\\d\\d:\\d\\d"));
		// Each band runs from the AQI at its lower edge to the one at its upper edge.
		int[][] bands = { { 35, 50 }, { 36, 51 }, { 50, 68 }, { 100, 131 }, { 130, 171 },
				{ 200, 250 }, { 300, 350 }, { 351, 400 }, { 400, 433 }, { 600, 600 } };
		for (int[] band : bands) {
			// Each pair is a dust count and its expected AQI, e.g. 35 gives 50 and 600 gives 600.
			dust(band[0]);
			assertEquals(band[0] + "", text(DataFragment.tv_airQuality1));
			assertEquals(band[1] + "", text(DataFragment.tvPm));
		}
		// Charted values are clamped to 160.
		assertEquals(160, DataFragment.values[DataFragment.values.length - 1], 0);
		assertTrue(DataFragment.layout.getChildAt(0) instanceof GraphicalView);
		// The loop brings the series to 179 points.
		while (DataFragment.values.length < 179) {
			dust(10);
		}
		dust(10);
		// The reading that would make the 180th point empties the series instead, and the next
		// reading starts it again at one point.
		assertEquals(0, DataFragment.values.length);
		dust(20);
		assertEquals(1, DataFragment.values.length);

		// Paging away and back makes the page anew, with still one clock running.
		long clocks = clocks();
		pager.setCurrentItem(1);
		pager.setCurrentItem(2);
		pager.setCurrentItem(1);
		// Waiting for the thread count to come back to its earlier value shows that the old page's
		// clock stopped and only the new one runs.
		Wait.until(() -> clocks() == clocks);
	}

	/** Threads running the Data page's code, as its clock does. */
	private static long clocks() {
		// Threads are counted by whether any stack frame belongs to one of DataFragment's inner
		// classes.
		return Thread.getAllStackTraces().keySet().stream().filter(thread -> Arrays.stream(
				thread.getStackTrace()).anyMatch(frame -> frame.getClassName().startsWith(
						DataFragment.class.getName() + "$"))).count();
	}

	@Test
	public void aLostLinkOpensTheSearch() {
		// A dropped ACL link makes the main screen open the search.
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
		Wait.until(() -> true);
		assertEquals(BluetoothSearch.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// Also once the screen has been made anew, as on a rotation.
		controller.recreate();
		main = controller.get();
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
		Wait.until(() -> true);
		assertEquals(BluetoothSearch.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theLinkOutlivesTheScreenAndNoLinkIsIgnored() throws Exception {
		connect();
		// Destroying the screen leaves the link in StartActivity.itonSpp open.
		controller.pause().stop().destroy();
		purifier.report();
		// The sleep lets this frame be read while the old callback is still set.
		Thread.sleep(500);
		List<Integer> read = new CopyOnWriteArrayList<Integer>();
		// A callback set later receives the reads that follow, since ItonSpp takes the current one
		// for each event.
		StartActivity.itonSpp.itonCallback(new ItonUartCallBack() {
			@Override
			public void itonRead(byte[] readBuffer, int length) {
				read.add(length);
			}
		});
		purifier.report();
		Wait.until(() -> !read.isEmpty());

		// With no link at all, the power click does nothing, and switch2 stays disabled.
		StartActivity.itonSpp = null;
		main = Robolectric.setupActivity(MainActivity.class);
		control(R.id.cb_btncent).performClick();
		assertFalse(control(R.id.switch2).isEnabled());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void settingPageRenamesChangesPurifierAndOpensHelpAndAbout() {
		connect();
		pager.setCurrentItem(1);
		pager.setCurrentItem(2);
		TextView name = (TextView) page(2).findViewById(R.id.mtv_name);
		assertEquals("客厅", text(name));
		// The edited name is saved under the address once the Setting page is left.
		name.setText("书房");
		pager.setCurrentItem(1);
		assertEquals("书房", sp.getString(MAC, ""));

		page(2).findViewById(R.id.tv_change_purifier).performClick();
		assertEquals(BluetoothSearch.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Changing purifier stops the link, so its state is STATE_NONE, which is 0.
		assertEquals(0, StartActivity.itonSpp.itonGetCurrentState());

		Object[][] screens = { { R.id.ll_help, HelpExplainActivity.class, R.string.helpernote1 },
				{ R.id.ll_about, ABoutUsActivity.class, R.string.aboutnote } };
		for (Object[] screen : screens) {
			page(2).findViewById((Integer) screen[0]).performClick();
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertEquals(((Class<?>) screen[1]).getName(), intent.getComponent().getClassName());
			Activity shown = Robolectric.buildActivity(((Class<? extends Activity>) screen[1]), intent)
					.setup().get();
			ArrayList<View> found = new ArrayList<View>();
			shown.getWindow().getDecorView().findViewsWithText(found,
					main.getString((Integer) screen[2]), View.FIND_VIEWS_WITH_TEXT);
			// Each help or about screen shows its note text in exactly one view.
			assertEquals(1, found.size());
		}
	}
}
