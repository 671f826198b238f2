package com.oblezo.android.pico.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * A FragmentStatePagerAdapter that remembers the fragment instantiated at each position until it
 * is destroyed.
 */
public abstract class SmartFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
	private final SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

	public SmartFragmentStatePagerAdapter(FragmentManager fragmentManager) {
		super(fragmentManager);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		// Registered after super, so this is the instance the pager actually uses, whether new or
		// restored from saved state.
		registeredFragments.put(position, fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removed before super destroys it, so getRegisteredFragment never hands out a destroyed
		// fragment.
		registeredFragments.remove(position);
		super.destroyItem(container, position, object);
	}

	public Fragment getRegisteredFragment(int position) {
		// Null for a position that is not currently instantiated.
		return registeredFragments.get(position);
	}
}
