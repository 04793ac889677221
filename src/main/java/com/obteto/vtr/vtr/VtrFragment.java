/*
 * Shows a pull-to-refresh list fed by VtrManager, with a second list of active items placed inside
 * the list header and a two-tab strip that switches the manager's sort key. The manager delivers
 * batches through DataLoadSuccessful and ActiveDataLoadSuccessful, which append them to the two
 * adapters. A socket.io connection opened in onCreateView and closed in onDestroyView pushes
 * events that reload both adapters or update online state. User actions either emit socket events
 * carrying a vtrid or send HTTP POSTs on AsyncTasks that read the shared currentuid and reason
 * fields. The lifecycle order matters: onAttach sets parent, onCreate builds the main adapter, and
 * onCreateView builds the views and the socket that the action methods use.
 */
package com.obteto.vtr.vtr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.obteto.vtr.JSONParser;
import com.obteto.vtr.MainActivity;
import com.obteto.vtr.Model;
import com.obteto.vtr.PullToRefreshListView;
import com.obteto.vtr.R;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static adapter, manager and listView fields are shared by every instance. Each onCreate or
 * onCreateView replaces them, so static readers always see the most recently created instance's
 * objects.
 */
public class VtrFragment extends Fragment implements VtrManager.DataLoadListener, VtrManager.ActiveDataLoadListener {
	/**
	 * Assigned in onCreate rather than onCreateView, so the same adapter outlives view re-creation
	 * and is re-bound to each new listView.
	 */
	public static VtrAdapter adapter = null;
	static VtrManager manager = null;
	View v;
	/**
	 * Assigned in onCreateView. It stays null until the first view of any instance has been built.
	 */
	public static PullToRefreshListView listView = null;
	ListView activeListView;
	VtrListViewFooter mFooter;
	VtrActiveAdapter activeAdapter;
	ViewPager pager;
	PagerAdapter pageradapter;
	PagerSlidingTabStrip tabs;
	private static final int REQUEST_LOGIN = 0;
	private static final int TYPING_TIMER_LENGTH = 600;
	boolean joined = false;
	Context context;
	/**
	 * The id is stored under the "vtrid" key of the arguments bundle, which the framework keeps
	 * when it re-creates the fragment.
	 */
	public static VtrFragment newInstance(int vtrid){
		VtrFragment f = new VtrFragment();
		Bundle b = new Bundle();
		b.putInt("vtrid", vtrid);
		f.setArguments(b);
		return f;
	}
	@Override
	public void onAttach(Activity activity) {
		// The cast throws ClassCastException unless the host is a MainActivity. parent is set
		// before onCreate and is what refreshAdapter and the socket listeners use to reach the UI
		// thread.
		parent = (MainActivity) activity;
		super.onAttach(activity);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// VtrManager is a per-process singleton reached through getInstance. The list adapter
		// starts empty, and later batches are appended to it by DataLoadSuccessful.
		manager = VtrManager.getInstance(getActivity());
		adapter = new VtrAdapter(getActivity(), R.layout.endless_list_row,new ArrayList<Model.VtrItem>());
		adapter.reFresh();
	}
	public void reset(){
		adapter.reFresh();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.vtr_fragment, container, false);
		listView = (PullToRefreshListView) v.findViewById(R.id.vtrlist);
		// The active list is looked up inside the pull-to-refresh header view, so it scrolls
		// together with the main list.
		activeListView = (ListView) listView.getHeaderView().findViewById(R.id.vtractivelist);
		activeAdapter = new VtrActiveAdapter(getActivity(), R.layout.endless_list_row,new ArrayList<Model.VtrItem>());
		activeListView.setAdapter(activeAdapter);
		activeAdapter.reFresh();
		// The footer holds the loading indicator and message that loadStarted and loadComplete
		// switch between.
		mFooter = new VtrListViewFooter(getActivity());
		listView.setAdapter(adapter);
		listView.onRefreshComplete();
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				adapter.reFresh();
				activeAdapter.reFresh();
				listView.onRefreshComplete();
				listView.postDelayed(new Runnable() {
					@Override
					public void run() {
					}
				}, 2000);
			}
		});
		tabs = (PagerSlidingTabStrip) v.findViewById(R.id.tabs);
		tabs.indicatorColor=-6356965;
		tabs.indicatorHeight=5;
		pageradapter= new PagerAdapter(getChildFragmentManager());
		pager=(ViewPager ) v.findViewById(R.id.pager);
		pager.setAdapter(pageradapter);
		// Converts 4 dp to pixels for the current screen; at density 2.0 this gives 8.0, and the
		// cast truncates any fraction.
		final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		pager.setPageMargin(pageMargin);
		tabs.setViewPager(pager);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i2) {
			}
			@Override
			public void onPageSelected(int position) {
				// Tab 0 selects sort "updated" and tab 1 selects "date". Any other position keeps
				// the current sort, yet both lists are still reloaded and the tab strip redrawn.
				if (position==0){
					VtrManager.getInstance(getActivity()).setSort("updated");
				}
				if (position==1){
					VtrManager.getInstance(getActivity()).setSort("date");
				}
				refreshAdapter();
				tabs.notifyDataSetChanged();
			}

			@Override
			public void onPageScrollStateChanged(int i) {
			}
		});
		// Live updates from the server over socket.io
		try {
			// forceNew gives each view creation its own connection instead of reusing a shared
			// manager. The login token travels as a query parameter, and path replaces the
			// client's default endpoint path.
			IO.Options opts = new IO.Options();
			opts.forceNew=true;
			opts.upgrade=true;
			opts.query="token="+MainActivity.token;
			opts.path="/chat";
			socket = IO.socket(getString(R.string.vtrSocketUrl),opts);
			// Both connection failures go to onError. The "refresh" event and the four response
			// events share onRefresh, which reloads both lists.
			socket.on("connect_error", onError);
			socket.on("connect_timeout", onError);
			socket.on("refresh",onRefresh);
			socket.on("resp_ottvolt",onRefresh);
			socket.on("resp_nemvoltott",onRefresh);
			socket.on("resp_lemond",onRefresh);
			socket.on("resp_bunti",onRefresh);
			socket.on("online",online);
			socket.on("offline",offline);
			socket.on("notify",notify);
			// Each time "connect" fires, a "join" carrying device "mobile" is emitted, so the
			// server is told the client type after every connection.
			socket.on("connect", new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					Log.e("socketio","socket connected");
					JSONObject obj = new JSONObject();
					try {
						obj.put("device","mobile");
						socket.emit("join",obj);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			// connect() returns before the connection is up. Action methods check
			// socket.connected(), so any action taken before then is dropped.
			socket.connect();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return v;
	}
	/**
	 * The work is posted to the UI thread through parent, and nothing happens while parent is
	 * null. The try covers only the posting; an exception thrown by reFresh occurs later on the UI
	 * thread, outside this block.
	 */
	public void refreshAdapter(){
		try{
			if (parent !=null) {
				parent.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.reFresh();
						activeAdapter.reFresh();
					}
				});
			}
		}catch (Exception e){}
	}
	public void joinapp(){
	}
	/**
	 * Created anew in each onCreateView and null before the first one runs.
	 */
	public Socket socket;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	/**
	 * The pager supplies the two tab titles and each page is a blank Fragment. The lists
	 * themselves sit outside the pager and are re-sorted when the page changes.
	 */
	public  class PagerAdapter extends FragmentPagerAdapter {
		private final String[] TITLES = { "Legfrissebb", "Dátum"};
		public PagerAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public CharSequence getPageTitle(int position) {
			// position must be 0 or 1; any other value throws ArrayIndexOutOfBoundsException.
			return TITLES[position];
		}
		@Override
		public int getCount() {
			return TITLES.length;
		}
		@Override
		public Fragment getItem(int position) {
			Fragment f = new Fragment();
			return f;
		}
	}
	private MainActivity parent;
	/**
	 * Returns true whenever an active network is reported, even one still connecting.
	 * getActivity() must be non-null, which is why onError checks isAdded() first.
	 */
	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return (ni != null);
	}
	/**
	 * DataLoadSuccessful calls this with an empty message once an empty batch arrives.
	 */
	public void loadComplete(String message) {
		mFooter.hideLoadingView();
		mFooter.setLoadCompleteMessage(message);
	}
	public void loadStarted() {
		mFooter.setLoadCompleteMessage(getString(R.string.loading));
		mFooter.showLoadingView();
	}
	@Override
	public void DataLoadSuccessful(final ArrayList<Model.VtrItem> data) {
		if (data.isEmpty()) {
			if (adapter.data.size() > 1) {
				loadComplete("");
			} else {
				Model.VtrItem EMPTY = new Model.VtrItem();
				data.add(EMPTY);
				loadComplete("");
			}
		}
		// new Handler() binds to the calling thread's Looper, so the caller must be on a Looper
		// thread, and the append runs on that thread after this method returns. The caller must
		// not change data in the meantime, since the same list is captured.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			public void run() {
				adapter.add(data);
				adapter.notifyDataSetChanged();
			}
		});
	}
	@Override
	public void ActiveDataLoadSuccessful(final ArrayList<Model.VtrItem> data) {
		Handler handler = new Handler();
		handler.post(new Runnable() {
			public void run() {
				activeAdapter.add(data);
				activeAdapter.notifyDataSetChanged();
			}
		});
	}
	/**
	 * Detaching and attaching re-runs onDestroyView and onCreateView, so the socket is
	 * disconnected and a new one is built. commit() applies the change asynchronously.
	 */
	public void reFreshView(){
		getFragmentManager().beginTransaction().detach(this).attach(this).commit();
	}
	@Override
	public void DataLoadFailure() {
		showError(getActivity().getResources().getString(R.string.lang16));
	}
	@Override
	public void ActiveDataLoadFailure() {

	}

	@Override
	public void onResume() {
		super.onResume();
		// Registration here and removal in onPause are paired, so the manager holds this fragment
		// only between onResume and onPause.
		VtrManager.getInstance(getActivity()).registerListener(this);
		VtrManager.getInstance(getActivity()).registerActiveListener(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		VtrManager.getInstance(getActivity()).unregisterListener(this);
		VtrManager.getInstance(getActivity()).unregisterActiveListener(this);
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// the socket made with this view goes with it
		socket.disconnect();
	}

	/**
	 * Sends {"vtrid": id} only while connected; when not connected the action is dropped with no
	 * queue or error. The server's resp_ottvolt reply reaches onRefresh. With a non-null key the
	 * put cannot throw, so the catch is not reached.
	 */
	public void ottVolt(int id){
		JSONObject obj = new JSONObject();
		try {
			obj.put("vtrid",id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (socket.connected()) {
			socket.emit("ottvolt", obj);
		}
	}
	/**
	 * Same pattern as ottVolt with event "nemvoltott", whose resp_nemvoltott reply also reloads
	 * the lists.
	 */
	public void nemVoltOtt(int id){
		JSONObject obj = new JSONObject();
		try {
			obj.put("vtrid",id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (socket.connected()) {
			socket.emit("nemvoltott", obj);
		}
	}
	/**
	 * The uid goes into the shared currentuid, which the task reads later on its background
	 * thread. A second call made before the first task reads it changes the uid that the first
	 * task sends.
	 */
	public void ajanlom(int uid){
		currentuid=uid;
		new ajanlomAjax().execute();
	}
	/**
	 * Holds the last reason typed in a dialog. It is cleared on cancel and after a request is
	 * sent.
	 */
	String currentindok = "";
	int currentuid = 0;
	/**
	 * Opens a reason dialog on the UI thread. OK needs at least 5 characters: "abcd" keeps the
	 * dialog open with a warning, while "abcde" starts the task and closes it. The text is passed
	 * as the task argument, so the task does not read currentindok.
	 */
	public void nemajanlom(int uid){
		currentuid=uid;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
				final View dialogView = View.inflate(getActivity(), R.layout.input_dialog, null);
				final TextView mess = (TextView) dialogView.findViewById(R.id.message);
				mess.setText("Kérlek, indokold meg");
				((TextView) dialogView.findViewById(R.id.submessage)).setText("Amit itt megadsz indokot csak és kizárólag az adminisztrátorok fogják látni, vendégek nem.");
				((TextView) dialogView.findViewById(R.id.title)).setText("Indoklás");
				dialogView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						EditText inputfield = (EditText) dialogView.findViewById(R.id.input);
						currentindok = inputfield.getText().toString();
						if (currentindok.length()<5){
							mess.setText("Az indoklás túl rövid!");
						} else {
							new nemajanlomAjax().execute(currentindok);
							alertDialog.dismiss();
						}
					}
				});
				dialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						currentindok = "";
						alertDialog.dismiss();
					}
				});
				alertDialog.setView(dialogView);
				alertDialog.show();
			}
		});
	}
	/**
	 * Sends without a dialog, using the uid stored in currentuid.
	 */
	public void megisajanlom(int uid){
		currentuid=uid;
		new megisajanlomAjax().execute();
	}
	/**
	 * Same dialog and 5-character rule as nemajanlom, but it starts megsemajanlomAjax.
	 */
	public void megsemajanlom(int uid){
		currentuid=uid;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
				final View dialogView = View.inflate(getActivity(), R.layout.input_dialog, null);
				final TextView mess = (TextView) dialogView.findViewById(R.id.message);
				mess.setText("Kérlek, indokold meg");
				((TextView) dialogView.findViewById(R.id.submessage)).setText("Amit itt megadsz indokot csak és kizárólag az adminisztrátorok fogják látni, vendégek nem.");
				((TextView) dialogView.findViewById(R.id.title)).setText("Indoklás");
				dialogView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						EditText inputfield = (EditText) dialogView.findViewById(R.id.input);
						currentindok = inputfield.getText().toString();
						if (currentindok.length()<5){
							mess.setText("Az indoklás túl rövid!");
						} else {
							new megsemajanlomAjax().execute(currentindok);
							alertDialog.dismiss();
						}
					}
				});
				dialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						currentindok = "";
						alertDialog.dismiss();
					}
				});
				alertDialog.setView(dialogView);
				alertDialog.show();
			}
		});
	}
	/**
	 * Same pattern as ottVolt with event "lemond"; its resp_lemond reply reloads the lists.
	 */
	public void lemond(int id){
		JSONObject obj = new JSONObject();
		try {
			obj.put("vtrid",id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (socket.connected()) {
			socket.emit("lemond", obj);
		}
	}
	/**
	 * Same pattern with event "bunti"; its resp_bunti reply reloads the lists.
	 */
	public void bunti(int id){
		JSONObject obj = new JSONObject();
		try {
			obj.put("vtrid",id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (socket.connected()) {
			socket.emit("bunti", obj);
		}
	}
	/**
	 * Same pattern with event "bunti2".
	 */
	public void bunti2(int id){
		JSONObject obj = new JSONObject();
		try {
			obj.put("vtrid",id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (socket.connected()) {
			socket.emit("bunti2", obj);
		}
	}
	/**
	 * Same pattern with event "nemirok".
	 */
	public void nemirok(int id){
		JSONObject obj = new JSONObject();
		try {
			obj.put("vtrid",id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (socket.connected()) {
			socket.emit("nemirok", obj);
		}
	}
	/**
	 * Runs on the socket's thread and assumes at least one argument. isAdded() is checked before
	 * isNetworkConnected() because that call needs an attached activity. The error dialog appears
	 * only while some network is reported, so errors while offline stay silent.
	 */
	private Emitter.Listener onError = new Emitter.Listener() {
		@Override
		public void call(final Object... args) {
			// an error that comes after the page has left its activity is dropped
			Activity activity = getActivity();
			if (activity != null) activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.e("ERROR", args[0].toString());
					if (isAdded() && isNetworkConnected()) {
						DataLoadFailure();
					}
				}
			});
		}
	};
	private Emitter.Listener onLog = new Emitter.Listener() {
		@Override
		public void call(final Object... args) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
				}
			});
		}
	};

	/**
	 * The post here leads to refreshAdapter, which posts again, so the reload runs one UI message
	 * later. Before attach, parent is null and the event is ignored.
	 */
	private Emitter.Listener onRefresh = new Emitter.Listener() {
		@Override
		public void call(final Object... args) {
			try {
				if (parent != null) {
					parent.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								refreshAdapter();
							}catch (Exception e1){}
						}
					});
				}
			}catch (Exception e){}
		}
	};
	private Emitter.Listener onAlert = new Emitter.Listener() {
		@Override
		public void call(final Object... args) {
		}
	};
	private Emitter.Listener onResp_ottvolt = new Emitter.Listener() {
		@Override
		public void call(final Object... args) {
		}
	};
	private Emitter.Listener onResp_nemvoltott = new Emitter.Listener() {
		@Override
		public void call(final Object... args) {
		}
	};
	private Emitter.Listener onResp_lemond = new Emitter.Listener() {
		@Override
		public void call(final Object... args) {
		}
	};
	private Emitter.Listener onResp_bunti = new Emitter.Listener() {
		@Override
		public void call(final Object... args) {
		}
	};
	/**
	 * args[0] must be a JSONObject. A missing "device" or "username" key defaults to an empty
	 * string before the adapter updates that user's online state.
	 */
	private Emitter.Listener online = new Emitter.Listener() {
		@Override
		public void call(final Object... args) {
			try {
				if (parent != null) {
					parent.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							JSONObject data = (JSONObject) args[0];
							String ondevice = "";
							String username = "";
							try {
								if (data.has("device")) {
									ondevice = data.getString("device");
								}
								if (data.has("username")) {
									username = data.getString("username");
								}
								adapter.adjustOnline(username,ondevice);
							} catch (JSONException e1) {
							}
						}
					});
				}
			}catch (Exception e){}
		}
	};
	/**
	 * Sets the flag on MainActivity's pager adapter only when the event's username equals the
	 * current user's becenev. A missing key gives "", which then must equal becenev to match.
	 */
	private Emitter.Listener notify = new Emitter.Listener() {
		@Override
		public void call(final Object... args) {
			try {
				if (parent != null) {
					parent.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							JSONObject data = (JSONObject) args[0];
							String username = "";
							try {
								if (data.has("username")) {
									username = data.getString("username");
								}
								if (username.equals(MainActivity.User.becenev)) {
									MainActivity.pageradapter.notifyflag=true;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				}
			}catch (Exception e){}
		}
	};
	/**
	 * Like online, it also passes "utoljara_activef_vtr" when present, or "" when absent.
	 */
	private Emitter.Listener offline = new Emitter.Listener() {
		@Override
		public void call(final Object... args) {
			try {
				if (parent != null) {
					parent.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							JSONObject data = (JSONObject) args[0];
							String ondevice = "";
							String username = "";
							String utoljara_active = "";
							try {
								if (data.has("device")) {
									ondevice = data.getString("device");
								}
								if (data.has("username")) {
									username = data.getString("username");
								}
								if (data.has("utoljara_activef_vtr")) {
									utoljara_active = data.getString("utoljara_activef_vtr");
								}
								adapter.adjustOffline(username,ondevice,utoljara_active);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				}
			}catch (Exception e){}
		}
	};
	/**
	 * Runs on a background thread. It is skipped and returns null when the token is null or the
	 * literal text "null", or when no network is present. Otherwise it posts usertoken and u to
	 * ajanlomUrl. Any exception is logged and also yields null, and onPostExecute ignores the
	 * result.
	 */
	class ajanlomAjax extends AsyncTask<String, String, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... args) {
			JSONObject json = null;
			try {
				if (MainActivity.token!=null && !MainActivity.token.equals("null")) {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("usertoken", MainActivity.token));
					params.add(new BasicNameValuePair("u",""+currentuid));
					if (MainActivity.isNetworkConnected()) {
						JSONParser jsonParser = new JSONParser();
						json = jsonParser.makeHttpRequest(parent.getString(R.string.ajanlomUrl), "POST", params);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return json;
		}
		protected void onPostExecute(JSONObject json) {
		}
	}
	/**
	 * Posts the same usertoken and u fields to ajanlomUrl under the same token and network checks.
	 */
	class megisajanlomAjax extends AsyncTask<String, String, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... args) {
			JSONObject json = null;
			try {
				if (MainActivity.token!=null && !MainActivity.token.equals("null")) {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("usertoken", MainActivity.token));
					params.add(new BasicNameValuePair("u",""+currentuid));
					if (MainActivity.isNetworkConnected()) {
						JSONParser jsonParser = new JSONParser();
						json = jsonParser.makeHttpRequest(parent.getString(R.string.ajanlomUrl), "POST", params);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return json;
		}
		protected void onPostExecute(JSONObject json) {
		}
	}
	/**
	 * Adds the reason from args[0] as "indoklas". currentindok is cleared only after a request was
	 * actually made.
	 */
	class nemajanlomAjax extends AsyncTask<String, String, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... args) {
			JSONObject json = null;
			try {
				if (MainActivity.token!=null && !MainActivity.token.equals("null")) {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("usertoken", MainActivity.token));
					params.add(new BasicNameValuePair("u",""+currentuid));
					params.add(new BasicNameValuePair("indoklas",args[0]));
					if (MainActivity.isNetworkConnected()) {
						JSONParser jsonParser = new JSONParser();
						json = jsonParser.makeHttpRequest(parent.getString(R.string.nemajanlomUrl), "POST", params);
						currentindok="";
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return json;
		}
		protected void onPostExecute(JSONObject json) {
		}
	}
	/**
	 * Sends usertoken, u and indoklas to nemajanlomUrl and clears currentindok after the request.
	 */
	class megsemajanlomAjax extends AsyncTask<String, String, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... args) {
			JSONObject json = null;
			try {
				if (MainActivity.token!=null && !MainActivity.token.equals("null")) {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("usertoken", MainActivity.token));
					params.add(new BasicNameValuePair("u",""+currentuid));
					params.add(new BasicNameValuePair("indoklas",args[0]));
					if (MainActivity.isNetworkConnected()) {
						JSONParser jsonParser = new JSONParser();
						json = jsonParser.makeHttpRequest(parent.getString(R.string.nemajanlomUrl), "POST", params);
						currentindok="";
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return json;
		}
		protected void onPostExecute(JSONObject json) {
		}
	}
	/**
	 * Callable from any thread because the dialog is built on the UI thread, but getActivity()
	 * must be non-null at the moment of the call. The dialog has a fixed title and one OK button
	 * that dismisses it.
	 */
	public void showError(final String message) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
				final View dialogView = View.inflate(getActivity(), R.layout.dialog, null);

				final TextView mess = (TextView) dialogView.findViewById(R.id.message);
				mess.setText(message);
				((TextView) dialogView.findViewById(R.id.title)).setText("Figyelem");
				dialogView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						alertDialog.dismiss();
					}
				});
				alertDialog.setView(dialogView);
				alertDialog.show();
			}
		});
	}
}
