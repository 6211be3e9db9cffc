/*
 * Maps pager positions 0 to 4 onto the five game-mode fragments, in the same order as the
 * activity's tabs. A fragment is created only when FragmentPagerAdapter calls getItem, and any
 * other position returns null.
 */
package com.belbevik.the_attack;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class CustomPagerAdapter extends FragmentPagerAdapter {

	public CustomPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		switch (position) {
		// Initialize fragment depending on position
		case 0:
			fragment = new SoloFragment();
			break;
		case 1:
			fragment = new MultiFragment();
			break;
		case 2:
			fragment = new OnlineFragment();
			break;
		case 3:
			fragment = new WifiFragment();
			break;
		case 4:
			fragment = new BTFragment();
			break;
		default:
			break;
		}
		return fragment;
	}

	@Override
	public int getCount() {
		// Define the number of fragment
		return 5;
	}

}
