/*
 * Turns a bottom-tab view id into a new fragment. Each call builds a fresh instance, and an id
 * outside the four handled ones returns null.
 */
package com.ralvelix.shop;

import android.support.v4.app.Fragment;

import com.ralvelix.shop.fragment.HYBMainFragment;
import com.ralvelix.shop.fragment.ValueCardFragment;
import com.sydetia.pos.fragment.MposHomeFragment;
import com.talmevan.fragment.AccountFragment;

/**
 * fragment对象生成
 */
public class FragmentFactory {
	public static Fragment getInstanceByIndex(int index) {
		Fragment fragment = null;
		switch (index) {
		case R.id.rl_hyb:
			fragment = new HYBMainFragment();
			break;
		case R.id.rl_mpos:
			fragment = new MposHomeFragment();
			break;
		case R.id.rl_dz:
			fragment = new AccountFragment();
			break;
		case R.id.rl_setup:
			fragment = new ValueCardFragment();
			break;
		default:
			break;
		}
		return fragment;
	}
}
