package com.example.luftrum;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowPausedLooper;

import java.util.function.Supplier;

/** Runs the main looper until the app's worker threads have brought what a test waits for. */
public final class Wait {
	private Wait() {
	}

	/** Waits until value gives something other than null or false, and returns it. */
	public static <T> T until(Supplier<T> value) {
		ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			looper.idle();
			T got = value.get();
			if (got != null && !Boolean.FALSE.equals(got)) {
				return got;
			}
			looper.poll(50);
		}
		fail("timed out");
		return null;
	}
}
