package com.example.luftrum;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.example.fragment.ControlFragment;
import com.example.fragment.DataFragment;
import com.example.fragment.SettingFragment;

/**
 * The main screen: the Data, Control and Setting pages, swiped in that order.
 */
public class MainActivity extends FragmentActivity {
	// Data comes first: the first page hears setUserVisibleHint(true) before it is attached, and
	// DataFragment, unlike the other two, reads no field there.
	private static final int[] TITLES = { R.string.fragment_one, R.string.fragment_two,
			R.string.fragment_three };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				switch (position) {
				case 0:
					return new DataFragment();
				case 1:
					return new ControlFragment();
				default:
					return new SettingFragment();
				}
			}

			@Override
			public int getCount() {
				return TITLES.length;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return getString(TITLES[position]);
			}
		});
	}
}
