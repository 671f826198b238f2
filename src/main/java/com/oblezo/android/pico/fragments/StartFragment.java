/*
 * Hosts one child screen in R.id.frame_layout, either a DialPadFragment or a VocaFragment.
 * handleBundle picks which one from the STATE enum in the bundle, or from the saved preference
 * when STATE is absent. It swaps the child in only when that choice differs from the current one,
 * and saves the choice back to the preference. A back-stack listener keeps currentFragment and
 * currentFragmentState matched to whatever child is shown after back navigation. Foreground and
 * background events are passed on to the current child.
 */
package com.oblezo.android.pico.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.oblezo.android.pico.R;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.voca.VocaFragment;
import com.oblezo.mvutil.Log;

import java.io.Serializable;

public class StartFragment extends BaseFragment
{
	public static final String STATE = "state";

	private static final String TAG = "StartFragment";

	/**
	 * Null means no child is shown yet. handleBundle compares this with the requested state, so
	 * asking for the state already shown changes nothing.
	 */
	private StartFragmentState currentFragmentState = null;
	private BaseFragment currentFragment;

	/**
	 * After each back-stack change, reads the child now in the frame and syncs both fields to it.
	 * A child of any other non-null type leaves the fields as they were.
	 */
	private final FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener()
	{
		@Override
		public void onBackStackChanged()
		{
			Fragment shown = getActivity().getSupportFragmentManager().findFragmentById(R.id.frame_layout);
			if (shown instanceof DialPadFragment)
			{
				currentFragment = (DialPadFragment) shown;
				currentFragmentState = StartFragmentState.DIALPAD;
			}
			else if (shown instanceof VocaFragment)
			{
				currentFragment = (VocaFragment) shown;
				currentFragmentState = StartFragmentState.VOCA;
			}
			else if (shown == null)
			{
				currentFragment = null;
				currentFragmentState = null;
			}
		}
	};

	public enum StartFragmentState
	{
		DIALPAD,
		VOCA,
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View res = initFragment(inflater, container, savedInstanceState, R.layout.start_fragment);

		// Added here and removed in onDestroyView, so the listener only reacts while this
		// fragment's view exists.
		getActivity().getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);

		Bundle bundle = getArguments();
		handleBundle(bundle);

		return res;
	}

	@Override
	public void onDestroyView()
	{
		getActivity().getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
		super.onDestroyView();
	}

	@Override
	public void handleBundle(Bundle bundle)
	{
		BaseFragment nextFrag = null;
		StartFragmentState fragmentState = null;

		if (bundle != null)
		{
			// A bundle carrying RemoteUID goes to the dial pad already on screen, before the state
			// check. This only happens when the dial pad is the current child.
			if ((currentFragment != null) && (bundle.getString("RemoteUID") != null) && (currentFragment instanceof DialPadFragment))
			{
				currentFragment.handleBundle(bundle);
			}

			Serializable s = bundle.getSerializable(STATE);
			if (s != null)
				fragmentState = (StartFragmentState) s;
		}

		Log.d(TAG, "fragmentState1: " + fragmentState);

		// Falls back to the saved preference. For example, if the arguments hold no STATE and the
		// preference is VOCA, then fragmentState becomes VOCA.
		if (fragmentState == null)
		{
			fragmentState = (StartFragmentState) Prefs2.getEnum(Prefs2.PEF.START_FRAGMENT_STATE);
		}

		Log.d(TAG, "fragmentState2: " + fragmentState);

		// Only a real change of state creates a new child, so repeating a request does not add
		// duplicate back-stack entries.
		if (currentFragmentState != fragmentState)
		{
			switch (fragmentState)
			{
				case DIALPAD:
					nextFrag = new DialPadFragment();
					Prefs2.setEnum(Prefs2.PEF.START_FRAGMENT_STATE, StartFragmentState.DIALPAD);
					break;
				case VOCA:
					nextFrag = new VocaFragment();
					Prefs2.setEnum(Prefs2.PEF.START_FRAGMENT_STATE, StartFragmentState.VOCA);
					break;
			}

			// The child receives the same bundle, STATE included, as its arguments.
			nextFrag.setArguments(bundle);
			this.currentFragment = nextFrag;

			FragmentManager fm = getActivity().getSupportFragmentManager();
			FragmentTransaction trans = fm.beginTransaction();
			// Because the replace is added to the back stack, a back press returns to the previous
			// child, and backStackListener then updates the fields.
			trans.replace(R.id.frame_layout, nextFrag, null).addToBackStack(null).commit();

			currentFragmentState = fragmentState;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return false;
	}

	@Override
	public Menu onMyPrepareOptionsMenu(Menu menu)
	{
		return menu;
	}

	@Override
	public void onForeground()
	{
		if (currentFragment != null)
		{
			currentFragment.onForeground();
		}
	}

	@Override
	public void onBackground()
	{
		if (currentFragment != null)
		{
			currentFragment.onBackground();
		}
	}

	@Override
	public boolean onMyOptionsItemSelected(MenuItem item)
	{
		return false;
	}
}
