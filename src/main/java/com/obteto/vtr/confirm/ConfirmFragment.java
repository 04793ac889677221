package com.obteto.vtr.confirm;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obteto.vtr.JSONParser;
import com.obteto.vtr.MainActivity;
import com.obteto.vtr.Model;
import com.obteto.vtr.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The confirmations page: the list that ConfirmListManager loads, the advertiser's answers to it
 * and the recommendations that follow them.
 */
public class ConfirmFragment extends Fragment implements ConfirmListManager.DataLoadListener {
	public static ConfirmListAdapter adapter = null;
	/**
	 * Kept across the page's instances: CheckToken hides the list before the pager has made the
	 * page that shows it. A new main screen starts from reset(), which clears them.
	 */
	static boolean listHidden = false;
	static boolean disabled = false;
	View v;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new ConfirmListAdapter(getActivity(), R.layout.endless_list_row, new ArrayList<Model.Hirdeto>(), this);
		adapter.reFresh();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.confirm_fragment, container, false);
		((ListView) v.findViewById(R.id.confirmlist)).setAdapter(adapter);
		showState();
		return v;
	}

	public void reset() {
		listHidden = false;
		disabled = false;
		showState();
		adapter.reFresh();
	}

	public void hidelist() {
		listHidden = true;
		showState();
	}

	public void showdisabled() {
		disabled = true;
		showState();
	}

	private void showState() {
		if (v != null) {
			v.findViewById(R.id.confirmlist).setVisibility(listHidden ? View.GONE : View.VISIBLE);
			v.findViewById(R.id.disabled).setVisibility(disabled ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		ConfirmListManager.getInstance(getActivity()).registerListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		ConfirmListManager.getInstance(getActivity()).unregisterListener(this);
	}

	@Override
	public void DataLoadSuccessful(ArrayList<Model.Hirdeto> data) {
		// an empty answer on an empty list shows the placeholder row (a Hirdeto without becenev)
		if (data.isEmpty() && adapter.data.isEmpty()) {
			data = new ArrayList<Model.Hirdeto>();
			data.add(new Model.Hirdeto());
		}
		adapter.add(data);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void DataLoadFailure() {
		showError(getString(R.string.lang16));
	}

	public void SendConfirm(String mid, String status) {
		new Send().execute(getString(R.string.getUrl), "GET", "mode", "confirm", "token", MainActivity.token, "mid", mid, "status", status);
	}

	public void ajanlom(String uid) {
		new Send().execute(getString(R.string.ajanlomUrl), "POST", "usertoken", MainActivity.token, "u", uid);
	}

	public void nemajanlom(String uid, String indok) {
		new Send().execute(getString(R.string.nemajanlomUrl), "POST", "usertoken", MainActivity.token, "u", uid, "indoklas", indok);
	}

	/**
	 * Sends one request (url, method, then name and value pairs) and reloads the list when the
	 * answer is in.
	 */
	class Send extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			for (int i = 2; i + 1 < args.length; i += 2) {
				params.add(new BasicNameValuePair(args[i], args[i + 1]));
			}
			new JSONParser().makeHttpRequest(args[0], args[1], params);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			adapter.reFresh();
		}
	}

	/**
	 * The activity's own error dialog, shown on the UI thread.
	 */
	public void showError(final String message) {
		final MainActivity activity = (MainActivity) getActivity();
		if (activity == null) return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.showError(message);
			}
		});
	}
}
