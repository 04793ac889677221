/*
 * Inflates the settings layout and fills it from the static MainActivity.User, so that object must
 * be loaded before the page is created; the rank is rendered from HTML.
 */
package com.obteto.vtr;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidquery.AQuery;

/**
 * The last tab: the signed-in user that CheckToken loads (MainActivity.User): nickname, rank and
 * avatar.
 */
public class SettingsFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.settings_fragment, container, false);
		((TextView) v.findViewById(R.id.becenev)).setText(MainActivity.User.becenev);
		((TextView) v.findViewById(R.id.rang)).setText(Html.fromHtml(MainActivity.User.ranghtml));
		// Only an avatar string longer than one character is loaded, with AQuery's memory and file
		// caches on; otherwise the layout's own image stays.
		if (MainActivity.User.avatar.length() > 1) {
			new AQuery(v).id(R.id.avatar).image(MainActivity.User.avatar, true, true);
		}
		return v;
	}
}
