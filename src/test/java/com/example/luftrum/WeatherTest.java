/*
 * Opens MainActivity and checks the weather shown on the Data page, the pager's first tab, for
 * cities fed in through the "location.city" system property. Each test starts a WeatherServer
 * before it runs and, afterwards, closes it and clears the property, so a city set in one test
 * cannot leak into the next. dataPageIn finds the page's fragment by the tag a
 * FragmentPagerAdapter gives position 0. weatherIn then waits until tv_pm is filled, which the
 * assertions take as the sign that an answer has been shown.
 */
package com.example.luftrum;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.standin.WeatherServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The Data page's weather: location, city code and weather, through the stand-in services. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
	private WeatherServer server;

	@Before
	public void startServices() throws Exception {
		server = new WeatherServer();
	}

	@After
	public void stopServices() {
		server.close();
		System.clearProperty("location.city");
	}

	/** Opens the main screen where the location service reports the given city. */
	private static View dataPageIn(String city) {
		// With null the property stays unset and the location reports no city, which
		// noCityIsToldFiveTimesThenUpdatesStop relies on.
		if (city != null) {
			System.setProperty("location.city", city);
		}
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		Fragment data = main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":0");
		return data.getView();
	}

	private static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	private static View weatherIn(String city) {
		View page = dataPageIn(city);
		// An empty tv_pm means nothing has been shown yet. Polling for up to Wait's ten seconds
		// covers the request made off the main thread.
		Wait.until(() -> !text(page, R.id.tv_pm).isEmpty());
		return page;
	}

	@Test
	public void weatherOfTheCityShowsAndRefreshes() {
		View page = weatherIn("北京市");
		// The shown city is the located one without its last character.
		assertEquals("北京", text(page, R.id.tv_city));
		assertEquals(page.getContext().getString(R.string.humidity) + "35%", text(page, R.id.tv_humidity));
		assertEquals("3级北风", text(page, R.id.tv_wind));
		assertEquals("晴", text(page, R.id.tv_realweather));
		assertEquals("2°/14°", text(page, R.id.tv_temperature_range));
		assertEquals("42", text(page, R.id.tv_pm));
		assertEquals(R.drawable.wd00, shadowOf(((ImageView) page.findViewById(R.id.iv_weatherImage))
				.getDrawable()).getCreatedFromResId());

		((TextView) page.findViewById(R.id.tv_realtemperature)).setText("");
		// tv_realtemperature was cleared just above, so this wait can succeed only once the
		// refresh click has written the temperature again.
		page.findViewById(R.id.iv_flush).performClick();
		Wait.until(() -> "12℃".equals(text(page, R.id.tv_realtemperature)));
	}

	@Test
	public void airQualityLevelsOfTheWeatherAnswer() {
		// Each row gives a city, the string expected in tv_level and the ARGB color expected as
		// rl_pm_back's background. Every row sets up a new activity.
		Object[][] cities = { { "北京市", R.string.optimal, 0xffafebd7 },
				{ "上海市", R.string.good, 0xffffc49c }, { "广州市", R.string.poor, 0xffff7f7f } };
		for (Object[] city : cities) {
			View page = weatherIn((String) city[0]);
			assertEquals(page.getContext().getString((Integer) city[1]), text(page, R.id.tv_level));
			// city[2] is a boxed Integer, so assertEquals(Object, Object) compares it with the
			// boxed int from getColor().
			assertEquals(city[2], ((ColorDrawable) page.findViewById(R.id.rl_pm_back).getBackground()).getColor());
		}
	}

	@Test
	public void anUnknownCityFailsTheWeatherRequestAndAPartAnswerShowsNothing() {
		// A city the server doesn't know is expected to fail the request and show the no_network
		// toast.
		dataPageIn("火星市");
		Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_network), ShadowToast.getTextOfLatestToast());

		// This answer lacks the realtime part.
		View page = dataPageIn("深圳市");
		// A part answer changes no field, so there is nothing to poll. The looper is run for one
		// second and tv_pm must still be empty.
		long answered = System.currentTimeMillis() + 1000;
		Wait.until(() -> System.currentTimeMillis() > answered);
		assertEquals("", text(page, R.id.tv_pm));
	}

	@Test
	public void noCityIsToldFiveTimesThenUpdatesStop() {
		dataPageIn(null);
		// Two minutes of looper time let the repeated fixes arrive. The count is exact: five
		// no_location toasts and no more.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertEquals(5, ShadowToast.shownToastCount());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_location), ShadowToast.getTextOfLatestToast());
	}
}
