/*
 * A single activity switches between a login screen and a tabbed main screen, choosing by whether
 * a login token is saved in the default preferences. Logging in posts the credentials and GCM
 * registration id, saves the returned token, and opens the main screen, which starts CheckToken.
 * CheckToken loads the user record, rebuilds the pager for that user's rank, and then starts the
 * guided tour and the version check. Static fields (token, User, the fragments, the pager and its
 * adapter) hold state that other classes read. Local push broadcasts, connectivity changes and
 * finished downloads drive list refreshes, offline prompts and a self-update whose package
 * signature is checked before install.
 */
package com.obteto.vtr;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.obteto.vtr.confirm.ConfirmFragment;
import com.obteto.vtr.confirm.ConfirmListAdapter;
import com.obteto.vtr.confirm.ConfirmListManager;
import com.obteto.vtr.search.SearchFragment;
import com.obteto.vtr.vtr.VtrFragment;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.PointTarget;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.gcm.GCMRegistrar;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import io.socket.client.Socket;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing both picker listeners lets a date pick lead straight to a time pick, and then to
 * the confirmation request, all handled in this activity.
 */
public class MainActivity extends ActionBarActivity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
	
	public static final String DATEPICKER_TAG = "datepicker";
    public static final String TIMEPICKER_TAG = "timepicker";
	/**
	 * Request code checked in onActivityResult; a result with this code refreshes the VTR list.
	 */
	public static final int VTRACT = 111;

    /**
     * Assigned in onCreate; isNetworkConnected and several dialogs read it, so they must not run
     * before onCreate has set it.
     */
    static Context context;
    /**
     * Default preferences holding the keys "token", "run", "notify" and "nevershowmain" used
     * below.
     */
    static SharedPreferences shared;
    /**
     * GCM registration id, sent with the login request as "regid".
     */
    static String regId;
    
    JSONParser jsonParser = new JSONParser();
    static PullToRefreshListView listView;

	ListViewFooter mFooter;
	
	/**
	 * Counts clicks through the guided tour; showcase sets it to 0 and each click advances it.
	 */
	int showcasestage = 0;
    
    AlertDialogManager alert = new AlertDialogManager();
    NetReceiver netreceiver = new NetReceiver();
    DownloadReceiver downloadreceiver = new DownloadReceiver();
    IntentFilter intentFilter = new IntentFilter();
	/**
	 * Stays 0 if the version resource fails to parse, so any server version above 0 then counts as
	 * newer.
	 */
	static int appversion = 0;
	static String apk = null;
	static String apkbeta = null;
	/**
	 * Chooses the beta package name for download and install; this class only ever assigns true,
	 * so once set it stays set for the process.
	 */
	static boolean beta = false;
	static String updateApkUrl = null;
	
	public static SoftLayout loginview;
	public static LinearLayout mainview;
    public static PagerSlidingTabStrip tabs; 
    public static MainPagerAdapter pageradapter;
    public static ViewPager pager;
	/**
	 * Null means no saved login; AttemptLogin returns the text "null" as its failure marker, and
	 * CheckToken skips both cases.
	 */
	public static String token = null;
	/**
	 * onDate and onTime are filled by the date and time pickers and, with the selected name and
	 * id, form the confirmation sent by UserSet.
	 */
	static String onDate = null;
	static String onTime = null;
	/**
	 * Set from launch extras in switchViewMain and cleared when the time confirmation is
	 * cancelled.
	 */
	public static String onSelectedName = null;
	public static String onSelectedID = null;
	/**
	 * Replaced by CheckToken with the server's user record; isAdv reads its rang field.
	 */
	public static Model.User User = new Model.User();
	public static int selected_vtrid = 0;
	public static int selected_userid = 0;
	public static int selected_hirdid = 0;
	
	static ConfirmListAdapter adapter = null;
	static ConfirmListManager manager = null;
	static String searchhirdid = null;
	
	EditText user;
	EditText pass;
    
	public static VtrFragment vfrag;
	public static SearchFragment sfrag;
	public static ConfirmFragment cfrag;
	public static SettingsFragment setfrag;
	
	TextView lblMessage;
	
	ConnectionDetector cd;
	
	BroadcastReceiver netReceiver;
	BroadcastReceiver newPush;
	public static Socket socket;
	AsyncTask<Void, Void, Void> mRegisterTask;
	/**
	 * Appends each incoming message to lblMessage and shows it in a toast, holding a wake lock
	 * only for the time that takes.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String newMessage = intent.getExtras().getString("message");
			// Waking up mobile if it is sleeping
			WakeLocker.acquire(getApplicationContext());

			// Showing received message
			lblMessage.append(newMessage + "\n");			
			Toast.makeText(getApplicationContext(), "New Message: " + newMessage, Toast.LENGTH_LONG).show();

			// Releasing wake lock
			WakeLocker.release();
		}
	};
	
	
	/**
	 * 0 while the login screen is shown and 1 for the main screen; NetReceiver only raises its
	 * offline prompt when this is 1.
	 */
	int currentLayout = 0;
	@SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Notice dialog shown on every start; both buttons close the app
    	final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		View dialogView = View.inflate(MainActivity.this, R.layout.conf_dialog, null);
		((TextView) dialogView.findViewById(R.id.message)).setText("A VTR egyeztet\u00e9s jenlenleg csak a portal.example oldalon \u00e9rhet\u0151 el. \u00c1prilis 11-re az applik\u00e1ci\u00f3t is jav\u00edtjuk, \u00e9s \u00fajra el\u00e9rhet\u0151 lesz. Addig is hasz\u00e1lj\u00e1tok a http://www.portal.example oldalt");
		((TextView) dialogView.findViewById(R.id.title)).setText("Kilépés");
		dialogView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	alertDialog.dismiss();
	            // Unregister receivers on exit
				try {
	                unRegisterReceivers();
		     	} catch (RuntimeException e) {
		     		e.printStackTrace();
		     	}
				// The click can only arrive after onCreate has returned, by which point shared has
				// been assigned further down in this method.
				shared.edit().putBoolean("run", false).commit();
		        finish();
		    }
		});
		dialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	alertDialog.dismiss();
		        finish();
		    }
		});
		alertDialog.setView(dialogView);
		alertDialog.show();
		
		// The package names and base URL are combined in updateApp and DownloadReceiver to build
		// the download URL and the local file path.
		apk = this.getResources().getString(R.string.app_apk);
		apkbeta = this.getResources().getString(R.string.appbeta_apk);
		updateApkUrl = this.getResources().getString(R.string.app_updateUrl);
		try {
			// A non-numeric version resource leaves appversion at 0.
			appversion = Integer.parseInt(this.getResources().getString(R.string.app_version));
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    	
        // Make sure the device has the proper dependencies.
        GCMRegistrar.checkDevice(this);

		// Make sure the manifest was properly set
		GCMRegistrar.checkManifest(this);

        // Register with GCM
        GCMRegistrar.register(MainActivity.this, "YOUR_GCM_SENDER_ID");	
        
        // Getting applicaion context
        context = getApplicationContext();
        shared = PreferenceManager.getDefaultSharedPreferences(context);
        // The saved token decides below whether the login or the main screen is shown first.
        token = shared.getString("token", null);
        // The "run" flag is true while the activity is in use; onPause and every exit path set it
        // back to false.
        shared.edit().putBoolean("run", true).commit();

		user = (EditText) findViewById(R.id.editUser);
		pass = (EditText) findViewById(R.id.editPass);

        // Reciving push
        newPush = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            	// "setUnread" marks the chat tab. "refresh" reloads both the confirm list and the
            	// VTR list. Before the main view has built them (the login screen) there is
            	// nothing to mark or reload.
            	String event = intent.getExtras().getString("event");
            	if (event.equals("setUnread") && pageradapter != null) {
            		MainActivity.setUnreadNotify();
            	}
            	if (event.equals("refresh")) {
            		if (cfrag != null) cfrag.adapter.reFresh();
            		if (vfrag != null) vfrag.adapter.reFresh();
            	}
            }
        };
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app with the
        // action "_newPush" reach it; unRegisterReceivers removes it.
        LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(newPush,
            new IntentFilter("_newPush"));
        

    	try {
            // Delete apks from previous update !
            
            String path = "/sdcard/" + Environment.DIRECTORY_DOWNLOADS + "/" + apk;
            File f = new File(path);
            if (f.exists()) {
            	f.delete();
            }

            path = "/sdcard/" + Environment.DIRECTORY_DOWNLOADS + "/" + apkbeta;
            f = new File(path);
            if (f.exists()) {
            	f.delete();
            }

        } catch (Exception e) {
        	e.printStackTrace();
        }
    	
        LayoutInflater inflater = LayoutInflater.from(this);
		// The login layout is set first so findViewById can reach its root; loginview is kept so
		// switchViewLogin can show it again after logout.
		setContentView(R.layout.login_dialog);

		loginview = (SoftLayout)findViewById(R.id.login_dialog);
		// Inflated but not shown here; switchViewMain inflates and shows its own copy.
		mainview = (LinearLayout) inflater.inflate(R.layout.activity_main, null);
        
		// Without a token the version check runs from the login screen; with one, CheckToken in
		// switchViewMain does the version check.
		if(token == null){
			switchViewLogin();
			new CheckNewVersion().execute();
		} else {
			switchViewMain();
		}

        // Watch connectivity changes and finished downloads
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Connectivity changes feed NetReceiver, which only acts on the main screen.
		registerReceiver(netreceiver, intentFilter);
		
		// Each finished DownloadManager download reaches DownloadReceiver, which installs the
		// update package if its signature matches.
		registerReceiver(downloadreceiver, new IntentFilter(
			    DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        regId = GCMRegistrar.getRegistrationId(MainActivity.this);
        // An empty registration id means the device has no GCM id yet, so registration is
        // requested again.
        if (regId.equals("")) {
            // Automatically registers application on startup.
            GCMRegistrar.register(MainActivity.this, "YOUR_GCM_SENDER_ID");
        } else {
            if (GCMRegistrar.isRegisteredOnServer(MainActivity.this)) {
            	
            } else {
            }
        }
        // Marks the device as registered on the server in every case, before any login has
        // confirmed it.
        GCMRegistrar.setRegisteredOnServer(context, true);  
    }	
	

	/**
	 * RETURN FROM ANOTHER ACTIVITIES
	 */
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // refresh the VTR list when returning from the VTR activity
	    if(requestCode==MainActivity.VTRACT) {
	    	// Relies on vfrag having been created by the pager before the VTR activity was opened.
	    	MainActivity.vfrag.adapter.reFresh();
	    }
	}
	
	
	/**
	 *   UNREGISTER BROADCAST RECEIVERS
	 */
	public void unRegisterReceivers(){
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, and several exit paths plus onDestroy each call this method, so every caller
		// catches the exception.
		unregisterReceiver(downloadreceiver);
		unregisterReceiver(netreceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(newPush);
		
	}
	
	
	/**
	 * CHECK NETWORK CONNECTION
	 * @return	 true if network is reachable or false if not reachable
	 */
	public static boolean isNetworkConnected() {
		// Requires the static context, so it must not be called before onCreate.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// Only the presence of an active network is tested, not whether it is fully connected.
		if (ni == null) {
		   // There are no active networks.
		    	return false;
		} else {
			return true;
		}
	}
	
	/**
	 *   SWITCH TO LOGIN VIEW
	 */
	public void switchViewLogin() {
		// Reuses the layout kept from onCreate; setting currentLayout to 0 stops NetReceiver from
		// raising its offline prompt here.
		setContentView(loginview);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    currentLayout = 0;
	    
	    // The fields are looked up again because AttemptLogin reads the text from these two views.
	    user = (EditText) findViewById(R.id.editUser);
		pass = (EditText) findViewById(R.id.editPass);
        
        // Clearing both fields means that after a logout the previous credentials are not shown.
        user.setText("");
        pass.setText("");
		

		final TextView msg = (TextView) loginview.findViewById(R.id.msg);
        // The offline message is shown at once and again on each login attempt while offline.
        if (!isNetworkConnected()) {
			msg.setText(this.getResources().getString(R.string.lang15));	
        } else {
			msg.setText("");	
        }
		
		pass.setOnKeyListener(new View.OnKeyListener(){

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only ACTION_DOWN starts a login, so one Enter press sends one request instead of
				// one per down and up event.
				if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN){
					// login

				    if (!isNetworkConnected()) {
						msg.setText(MainActivity.this.getResources().getString(R.string.lang15));	
				    } else {
				    	new AttemptLogin().execute();
				    	
				    }
				}
				// Returning false leaves the key event unconsumed, so normal key handling still
				// runs.
				return false;
			}
			
		});
		
		Button loginbtn = (Button) findViewById(R.id.dialogLogin);

		loginbtn.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	
		    	if (!isNetworkConnected()) {
					msg.setText(MainActivity.this.getResources().getString(R.string.lang15));	
			    } else {
			    	new AttemptLogin().execute();
			    	
			    }
		    	
		    }
		});
		loginview.setOnSoftKeyboardListener(new SoftLayout.OnSoftKeyboardListener() {
			@Override
			public void onShown() {
				// Clearing the button's top margin while the keyboard is open moves the login
				// button up.
				LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams)loginview.findViewById(R.id.dialogLogin).getLayoutParams();
				lparams.topMargin = 0;
				loginview.findViewById(R.id.dialogLogin).setLayoutParams(lparams);
			}

			@Override
			public void onHidden() {
				// Hiding the keyboard reapplies the button's current layout params without
				// changing the margin.
				LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams)loginview.findViewById(R.id.dialogLogin).getLayoutParams();
				loginview.findViewById(R.id.dialogLogin).setLayoutParams(lparams);
			}
		});
		
		TextView reglink = (TextView) loginview.findViewById(R.id.reglink);

		reglink.setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View v) {
		          String url = "http://www.portal.example/";
		          // Opens the registration page in whatever app handles ACTION_VIEW for the URL.
		          Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
		          startActivity(intent);
		    }

		});
	}
	

	/**
	 *   SWITCH TO MAINVIEW
	 */
	public void switchViewMain() {		
        // FOR SOFTKEYBOARD HIDE
     	View view = this.getCurrentFocus();
     	// Hides the soft keyboard left open by the login form, using the focused view's window
     	// token.
     	if (view != null) {  
     	    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
     	    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    	}
    	
    	LayoutInflater inflater = LayoutInflater.from(this);
		
		// A fresh inflate on every switch means each login builds new views and listeners rather
		// than reusing the previous session's.
		mainview = (LinearLayout) inflater.inflate(R.layout.activity_main, null);
    	
		setContentView(mainview);
		currentLayout = 1;

		// CheckToken runs in the background while this method continues; when it finishes it
		// builds the pager adapter again, after the user record has been loaded.
		new CheckToken().execute();
	    
		//toolbar
		Toolbar toolbar = (Toolbar)findViewById(R.id.vtr_toolbar);
		setSupportActionBar(toolbar);
	    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        		View dialogView = View.inflate(context, R.layout.conf_dialog, null);
        		((TextView) dialogView.findViewById(R.id.message)).setText("Biztos hogy elhagyod ezt az egyeztetést?");
        		((TextView) dialogView.findViewById(R.id.title)).setText("Kilépés");
        		dialogView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
        		    @Override
        		    public void onClick(View v) {
        		    	alertDialog.dismiss();
        	            // Unregister receivers on exit
        				try {
        	                // Unlike the back-button exit, this exit path does not write the "run"
        	                // flag before finishing.
        	                unRegisterReceivers();
        		     	} catch (RuntimeException e) {
        		     		e.printStackTrace();
        		     	}
        		        finish();
        		    }
        		});
        		dialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
        		    @Override
        		    public void onClick(View v) {
        		    	alertDialog.dismiss();
        		    }
        		});
        		alertDialog.setView(dialogView);
        		alertDialog.show();
	        }
	    });
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        pager = (ViewPager) findViewById(R.id.pager);

        // Converts 4 dp to pixels for the current density; at a density of 2.0 this gives 8 px,
        // and the cast truncates any fraction.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);
        
        // This first adapter uses whatever User is loaded at this point; CheckToken replaces it
        // once the server's user record arrives.
        pageradapter = new MainPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pageradapter);
        tabs.setViewPager(pager);
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
        	@Override
            public void onPageScrolled(int position, float arg1, int arg2) {
                // leaving the notify state once the chat page is reached
        		if( position == 1 ) pageradapter.notifyflag = false;
        		// updateTabStyles asks the adapter for icons again, so the active icon and the
        		// cleared notify mark show up.
        		tabs.updateTabStyles();
            }

            @Override
            public void onPageSelected(int position) {
        		if( position == 1 ) pageradapter.notifyflag = false;
                tabs.updateTabStyles();
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
                // not important 
            }
           
        });

		// The fragment references are static and survive from an earlier session, so they are
		// reset when the main screen is built again.
		if (cfrag != null) cfrag.reset();
        if (vfrag != null) vfrag.reset();

	    Button logout = (Button) findViewById(R.id.kilepes);
	    final MainActivity activity = this;
	    logout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
	        	final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        		View dialogView = View.inflate(activity, R.layout.conf_dialog, null);
        		((TextView) dialogView.findViewById(R.id.message)).setText("Biztosan kijelentkezel a fi\u00f3kb\u00f3l?");
        		((TextView) dialogView.findViewById(R.id.title)).setText("Kilépés");
        		dialogView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
        		    @Override
        		    public void onClick(View v) {
        		    	alertDialog.dismiss();
        		    	// Storing a null token makes the next start show the login screen; the
        		    	// static MainActivity.token field is left as it was.
        		    	shared.edit().putString("token", null).commit();
        		    	switchViewLogin();
        		    }
        		});
        		dialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
        		    @Override
        		    public void onClick(View v) {
        		    	alertDialog.dismiss();
        		    }
        		});
        		alertDialog.setView(dialogView);
        		alertDialog.show();

			}
		});

	    Bundle extras = this.getIntent().getExtras();
	    if (extras != null) {

			// A launch intent carrying "hirdid" preselects an advertiser for a later time
			// confirmation.
			String hirdid = extras.getString("hirdid");
			String hirdname = extras.getString("hirdname");
			// A launch with "hirdid" stores the selected advertiser for the later time
			// confirmation; the search page of this screen searches "number" when its view is made.
			if( hirdid != null) { 
				onSelectedName = hirdname;
				onSelectedID = hirdid;
			}
	    }
	}
	
	/**
	 * Requires pageradapter and tabs to exist, which is why the push receiver checks pageradapter
	 * first; the chat tab then shows the notify icon until page 1 is reached.
	 */
	public static void setUnreadNotify() {
		pageradapter.notifyflag = true;
		tabs.updateTabStyles();
		shared.edit().putBoolean("notify", false).commit();
	}
	
	public void showcase(final String hirdeto) {

    	// The tour runs only while "nevershowmain" is false; the same key is passed to the builder
    	// below as its finish flag.
    	if (!shared.getBoolean("nevershowmain", false)) {
    		
        	// debugger
    		View tab1 = tabs.tabViews.get(0);
    		View tab2 = tabs.tabViews.get(1);
    		View tab3 = tabs.tabViews.get(2);
    		Log.e("tabs", "" + tabs.tabViews.size());
    		
  			
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int navigationBarHeight = dm.heightPixels - mainview.getMeasuredHeight();
            int tabViewPadding = 0;
            // Tab x positions are taken as fractions of the main view's width instead of each
            // tab's own screen x; the y position comes from each tab's on-screen location.
            int layoutwidth = mainview.getMeasuredWidth();
            int halfswidth = tab1.getMeasuredWidth();
            int halfsheight = tab1.getMeasuredHeight();

			int position1[] = new int[2];
			int position2[] = new int[2];
			int position3[] = new int[2];
			
			// With three tabs the centres fall at 1/6, 3/6 and 5/6 of the width: for a width of
			// 1200 and a tab width of 100, x is 200-100=100, 600-100=500 and 1000-100=900.
			if (hirdeto.equals("1")) {
	    	    tab1.getLocationOnScreen(position1);
	    		position1[1] = position1[1] - tabViewPadding;
	    	    position1[0] = (layoutwidth * 1 / 6) - halfswidth;
	    	    
	    	    tab2.getLocationOnScreen(position2);
	    		position2[1] = position2[1] - tabViewPadding;
	    	    position2[0] = (layoutwidth * 3 / 6) - halfswidth;
	    	    
	    	    tab3.getLocationOnScreen(position3);
	    		position3[1] = position3[1] - tabViewPadding;
	    	    position3[0] = (layoutwidth * 5 / 6) - halfswidth;
			} else {
				// Otherwise eighths are used, as for four tabs: with the same numbers, x is
				// 150-100=50, 450-100=350 and 750-100=650.
				tab1.getLocationOnScreen(position1);
	    		position1[1] = position1[1] - tabViewPadding;
	    	    position1[0] = (layoutwidth * 1 / 8) - halfswidth;
	    	    
	    	    tab2.getLocationOnScreen(position2);
	    		position2[1] = position2[1] - tabViewPadding;
	    	    position2[0] = (layoutwidth * 3 / 8) - halfswidth;
	    	    
	    	    tab3.getLocationOnScreen(position3);
	    		position3[1] = position3[1] - tabViewPadding;
	    	    position3[0] = (layoutwidth * 5 / 8) - halfswidth;
			}
    	
	    		    	
	    	final PointTarget pt1 = new PointTarget(position1[0], position1[1]);
	    	final PointTarget pt2 = new PointTarget(position2[0], position2[1]);
	    	final PointTarget pt3 = new PointTarget(position3[0], position3[1]);
	    	
	    	// The last step points at the logout button itself rather than at a computed point.
	    	final ViewTarget pt4 = new ViewTarget(R.id.kilepes, this);
	    	
	        final String title1;
	        final String title2;
	        final String title3;
	        final String title4;

	        
	        final String content1;
	        final String content2;
	        final String content3;
	        final String content4;

	        
	        // The "1" case has no search step, so its third title and text are empty and that step
	        // is skipped below.
	        if (hirdeto.equals("1")) {
	        	title1 = "Megerősítések";
	        	title2 = "VTR egyeztetések";
	        	title3 = "";
	        	title4 = "Kilépés";
	        	
	        	content1 = "Itt láthatóak a telefonbeszélgetés utáni megerősített időpontok. Az időpontot jóvá tudod hagyni vagy vissza tudod utasítani, ha nem beszéltetek meg ilyet. A lejárt időpontoknál jelezd, hogy létrejött-e a randi!";
	        	content2 = "Ez pedig a VTR egyeztetések listája. Elől láthatóak a friss, időpont nélküli egyezetések. Az egyeztetésre bökve lehet csevegni, időpontot megadni és a megadott időpontot elfogadni.";
	        	content3 = "";
	        	content4 = "A fiókodból való kijelentkezéshez használd ezt a gombot.";
	        	showcasestage = 0;
	        } else {
	        	title1 = "Megerősítések";
	        	title2 = "VTR egyeztetések";
	        	title3 = "Keresés";
	        	title4 = "Kilépés";

	        	content1 = "Itt láthatóak a telefonbeszélgetés utáni megerősített időpontok.";
	        	content2 = "Ez pedig a VTR egyeztetések listája. Az egyeztetésre bökve lehet csevegni, időpontot megadni és a megadott időpontot elfogadni.";
	        	content3 = "A keresőbe név részletet, telefonszámot írhatsz, illetve szűrheted a találatokat vagy listázhatsz minden VTR-t vagy időpont megerősítést fogadó hirdetőt.";
	        	content4 = "A fiókodból való kijelentkezéshez használd ezt a gombot.";
	        	showcasestage = 0;
	        }

	        // The tour starts on the first tab; each later step reuses this builder with a new
	        // target and text and builds it again.
	        final ShowcaseView.Builder sv = new ShowcaseView.Builder(this).withMaterialShowcase()
		    		  .setFinishFlag("nevershowmain").setTarget(pt1).setContentTitle(title1)
		    		  .setContentText(content1);
	        sv.setOnClickListener(new View.OnClickListener() {
			                @Override
			                public void onClick(View v) {
			                	// Example with hirdeto "1": click 1 shows page 1, click 2 jumps
			                	// the stage to 3 and shows logout, click 3 makes it 4 and closes
			                	// the tour; otherwise clicks 1 to 4 show page 1, search, logout,
			                	// then close.
			                	showcasestage = showcasestage + 1;
			                	
			                	if (showcasestage == 1) {
				                	// The pager is moved to the page being described so the
				                	// highlighted tab matches the visible page.
				                	pager.setCurrentItem(1);
			                		sv.setTarget(pt2).setContentTitle(title2).setContentText(content2).build();
			                	} else if (showcasestage == 2) {
			                		if (hirdeto.equals("1")) {
				                		// advertisers have no search page, skip to the logout button
				                		showcasestage++;
				                		sv.setTarget(pt4).setContentTitle(title4).setContentText(content4).build();
			                		} else {		                		
				                		pager.setCurrentItem(2);
				                		sv.setTarget(pt3).setContentTitle(title3).setContentText(content3).build();
			                		}	
			                	} else if (showcasestage == 3) {
			                		sv.setTarget(pt4).setContentTitle(title4).setContentText(content4).build();
			                	} else if (showcasestage == 4) {
			                		sv.destroy();
			                	}
			                }
	                    });
	        sv.build();

	    }
	}
	
	
	/**
	 * Modal dialog with a single button that only dismisses it; used for login, network and server
	 * errors.
	 */
	public void showError(String message) {
		
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		View dialogView = View.inflate(this, R.layout.dialog, null);
		TextView mess = (TextView) dialogView.findViewById(R.id.message);
		mess.setText(message);
		((TextView) dialogView.findViewById(R.id.title)).setText("Figyelem");
		dialogView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	alertDialog.dismiss();
		    }
		});
		alertDialog.setView(dialogView);
		alertDialog.show();
	}

	@Override
	public void onBackPressed() {
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		View dialogView = View.inflate(this, R.layout.conf_dialog, null);
		((TextView) dialogView.findViewById(R.id.message)).setText("Biztosan bezárod az alkalmazást?");
		((TextView) dialogView.findViewById(R.id.title)).setText("Kilépés");
		dialogView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	alertDialog.dismiss();
	            // Unregister receivers on exit
				try {
	                unRegisterReceivers();
		     	} catch (RuntimeException e) {
		     		e.printStackTrace();
		     	}
				// The run flag is cleared before finishing, matching onPause.
				shared.edit().putBoolean("run", false).commit();
		        finish();
		    }
		});
		dialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	alertDialog.dismiss();
		    }
		});
		alertDialog.setView(dialogView);
		alertDialog.show();
	}
	
    @Override
    protected void onDestroy() {
        if (mRegisterTask != null) {
            // Stops any background registration task still running before the activity goes away.
            mRegisterTask.cancel(true);
        }
        try {
			// The inner catch lets the rest of the cleanup run even when the receivers were
			// already removed by an exit dialog.
			try {
				unRegisterReceivers();
	     	} catch (RuntimeException e) {
	     		e.printStackTrace();
	     	}
			// nothing registers this receiver, and unregistering it throws
			try {
				unregisterReceiver(mHandleMessageReceiver);
			} catch (IllegalArgumentException e) {
			}
            // Everything in the outer try is wrapped so that a failure in any step cannot keep
            // super.onDestroy from running.
            shared.edit().putBoolean("run", false).commit();
            GCMRegistrar.onDestroy(this);
            if (vfrag != null) {
	            // Closes the VTR fragment's socket when that fragment was ever created.
	            vfrag.socket.disconnect();
	        }
		} catch (Exception e) {
		}
        super.onDestroy();
    }
    

    
    @Override
    public void onResume() 
    {  
        super.onResume();
        // onResume and onPause keep "run" true only while the activity is in the foreground.
        shared.edit().putBoolean("run", true).commit();
    }
 
    @Override
    public void onPause() 
    {
        super.onPause();
        shared.edit().putBoolean("run", false).commit();
    }


	@SuppressLint("NewApi")
	public void updateApp() {
		DownloadManager.Request request = null;
		// The URL is the base update URL followed by the package file name; beta selects the beta
		// package.
		if (beta) {
			request = new DownloadManager.Request(Uri.parse(updateApkUrl+apkbeta));
		} else {
			request = new DownloadManager.Request(Uri.parse(updateApkUrl+apk));
		}
		request.setDescription("Frissítés letöltése");
		request.setTitle("Megerősítés");
		
		// Media scanning and a completion notification are only requested on API 11 and later.
		if (Build.VERSION.SDK_INT >= 11) {
		    request.allowScanningByMediaScanner();
		    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		}
		if (beta) {
			// The destination name matches the path DownloadReceiver builds, so the finished file
			// can be found and installed there.
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, apkbeta);
		} else {
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, apk);
		}

		// get download service and enqueue file
		DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		// The download id is not kept; DownloadReceiver looks up whichever id the completion
		// broadcast carries.
		manager.enqueue(request);
	}

	public void showUpdateDialog() {
		
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		View dialogView = View.inflate(context, R.layout.conf_dialog, null);
		TextView mess = (TextView) dialogView.findViewById(R.id.message);
		mess.setText(this.getResources().getString(R.string.app_updateAvailable));
		((TextView) dialogView.findViewById(R.id.title)).setText("Új verzió érhető el");
		dialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	alertDialog.dismiss();
		    	// Declining the update closes the activity.
		    	finish();
		    }
		});
		dialogView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	// Starts the download; installation happens later in DownloadReceiver.
		    	updateApp();
		    	alertDialog.dismiss();
		    	
		    }
		});
		alertDialog.setView(dialogView);
		alertDialog.show();

	}

	/**
	 * True only for ranks from 148 to 159 inclusive: rang 150 gives true, 147 or 160 give false;
	 * it chooses the page set and icons in MainPagerAdapter.
	 */
	public static boolean isAdv() { 
		return ( User.rang <= 159 && User.rang >= 148 );
	}

	
	/**
	 * Posts username, password and regId to the login URL and, on success, saves the token and
	 * shows the main screen.
	 */
	public class AttemptLogin extends AsyncTask<String, String, String> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... args) {
    		String username = user.getText().toString();
    		String password = pass.getText().toString();
    		// The text "null" marks a failed login; it survives when the request or the JSON read
    		// fails.
    		String token = "null";
    		try {
	
 				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("username", username));
				params.add(new BasicNameValuePair("password", password));
				params.add(new BasicNameValuePair("regid", regId));
				JSONObject jLogin = jsonParser.makeHttpRequest(MainActivity.this.getResources().getString(R.string.loginUrl), "POST", params);		
				// getString throws JSONException when the reply has no "token", which is caught
				// below and leaves the "null" marker.
				MainActivity.token = jLogin.getString("token");
				token = MainActivity.token;
    			
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    		
			return token;
		}
	 
		@Override
		protected void onPostExecute(String token) {
			// Any token other than "null" is saved and treated as a successful login; otherwise
			// the same error is shown both inline and as a dialog.
			if(!token.equals("null")) {	
				shared.edit().putString("token", token).commit();
				GCMRegistrar.setRegisteredOnServer(context, true);
				switchViewMain();
			} else {
				TextView msg = (TextView) loginview.findViewById(R.id.msg);
				msg.setText(MainActivity.this.getResources().getString(R.string.lang08));
				showError(MainActivity.this.getResources().getString(R.string.lang08));
			}
		}
	}
	
	/**
	 * Asks the server for the current version number while the login screen is shown and offers an
	 * update when that number is higher.
	 */
	class CheckNewVersion extends AsyncTask<String, String, JSONObject> {

        ArrayList arrivingData = new ArrayList();
        
        @Override
        protected void onPreExecute() {
			super.onPreExecute();
			
		}
		
		@Override
		protected JSONObject doInBackground(String... args) {
			JSONObject json = null;
			try {

	    		List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("checknewversion", "1"));
				
				// getting JSON string from URL
            	if(isNetworkConnected()) {
					json = jsonParser.makeHttpRequest(MainActivity.this.getResources().getString(R.string.postUrl), "POST", params);
            	} else {
            		runOnUiThread(new Runnable() { public void run() {
            			showError(MainActivity.this.getResources().getString(R.string.lang15));
            		} });
            	}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return json;
		}
		
		
		@Override
		protected void onPostExecute(JSONObject json) {
			// A null result (offline or a failed request) leaves everything unchanged.
			if(json != null) {
	            try {
					final String version = json.getString("version");
					
					// Only the presence of a "beta" key matters, not its value.
					if (json.has("beta")) {
						beta = true;
					}
					
					try {
						// Example: server "12" against appversion 11 opens the update dialog; "11"
						// or "10" do nothing, and a non-numeric value is only logged.
						int ver = Integer.parseInt(version);
						if (ver > appversion) {
							MainActivity.this.runOnUiThread(new Runnable() {
								public void run() {
									showUpdateDialog();
								}
							});
						}
					} catch (NumberFormatException nfe) {
						System.out.println("Could not parse " + nfe);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	
	
	/**
	 * Validates the saved token with the server, loads the user record, rebuilds the pager for
	 * that user's rank, and starts the tour and the update check.
	 */
	class CheckToken extends AsyncTask<String, String, JSONObject> {
		
        ArrayList arrivingData = new ArrayList();
        
        @Override
		protected void onPreExecute() {
			super.onPreExecute();
			
		}
		
		@Override
		protected JSONObject doInBackground(String... args) {
			JSONObject json = null;
			try {

	    		// Skips both a missing token and the "null" failure marker, so no request is sent
	    		// without a real token.
	    		if (token != null) {
	    			
		    		if(!token.equals("null")) {	
		    	
		    			
			    		List<NameValuePair> params = new ArrayList<NameValuePair>();
		                params.add(new BasicNameValuePair("token", token));
		                params.add(new BasicNameValuePair("regid", GCMRegistrar.getRegistrationId(context)));

						// getting JSON string from URL
		            	if(isNetworkConnected()) {
		            		// The current GCM id is sent with the token on each check.
		            		json = jsonParser.makeHttpRequest(MainActivity.this.getResources().getString(R.string.checkUrl), "POST", params);
		            	} else {
		            		runOnUiThread(new Runnable() { public void run() {
		            			showError(MainActivity.this.getResources().getString(R.string.lang15));
		            		} });
		            	}
		    		
	    			}
	    		}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return json;
		}
		
		
		@Override
		protected void onPostExecute(JSONObject json) {
			if(json != null) {
	            try {
					// "version", "error", "msg" and "h" must all be present; a missing key throws
					// JSONException, which skips the user load, pager rebuild, tour and update
					// check.
					final String version = json.getString("version");
					
					if (json.has("beta")) {
						beta = true;
					}
					String error = json.getString("error");
					String msg = json.getString("msg");
					final String h = json.getString("h");

					// A new User object replaces the old one, so fields missing from the reply
					// keep their defaults.
					if (json.has("user")) {
						JSONObject u = json.getJSONObject("user");
						
						User = new Model.User();
						User.id = Integer.parseInt(u.getString("id"));
						User.becenev = u.getString("becenev");
						User.avatar = u.getString("avatar");
						User.ajanlasok = Integer.parseInt(u.getString("ajanlasok"));
						// The rank loaded here is what isAdv tests, so it decides how many pages
						// the rebuilt adapter offers.
						User.rang = Integer.parseInt(u.getString("rang"));
						User.ranghtml = u.getString("ranghtml");
					}

					tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
			        pager = (ViewPager) findViewById(R.id.pager);


			        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
			        pager.setPageMargin(pageMargin);
			        
			        // Rebuilding the adapter after User is loaded makes getCount and getItem,
			        // which both call isAdv, follow the loaded rank instead of the earlier
			        // default.
			        pageradapter = new MainPagerAdapter(getSupportFragmentManager());
			        pager.setAdapter(pageradapter);
					tabs.setViewPager(pager);
					
					// With h "1" and enabled "0" the confirmation list is hidden and a disabled
					// state shown; "1" and "-1" change nothing.
					if (h.equals("1")) {
						String enabled = json.getString("enabled");
						if (enabled.equals("0")) {
							cfrag.hidelist();
							cfrag.showdisabled();
						} else if (enabled.equals("1")) {
						} else if (enabled.equals("-1")) {
						}
					}
					
					MainActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							// The same h value chooses the tour's layout: "1" uses three tab
							// positions and skips the search step.
							showcase(h);
						}
					});
					
					try {
						// Same comparison as in CheckNewVersion: a higher server number opens the
						// update dialog.
						int ver = Integer.parseInt(version);
						if (ver > appversion) {
							MainActivity.this.runOnUiThread(new Runnable() {
								public void run() {
									showUpdateDialog();
								}
							});
						}
					} catch (NumberFormatException nfe) {
						System.out.println("Could not parse " + nfe);
					}



				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * On a connectivity change while the main screen is shown and no active network exists, offers
	 * to close the app; a cancel keeps it running.
	 */
	public class NetReceiver extends BroadcastReceiver {
		 @Override
		 public void onReceive(Context context, Intent intent) {
			if (MainActivity.this.currentLayout == 1) {
				 if(!isNetworkConnected()) {
					 
					final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
					View dialogView = View.inflate(context, R.layout.conf_dialog, null);
					TextView mess = (TextView) dialogView.findViewById(R.id.message);
					mess.setText(MainActivity.this.getResources().getString(R.string.lang15));
					((TextView) dialogView.findViewById(R.id.title)).setText("Offline");
					dialogView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
					    @Override
					    public void onClick(View v) {
					    	alertDialog.dismiss();
					    	try {
					            unRegisterReceivers();
						    } catch (Exception e) {
						    }
							// The exit path mirrors the back-button exit: remove receivers, clear
							// the run flag, finish.
							shared.edit().putBoolean("run", false).commit();
					        finish();
					    }
					});
					dialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
					    @Override
					    public void onClick(View v) {
					    	alertDialog.dismiss();
					    }
					});
					alertDialog.setView(dialogView);
					alertDialog.show();
				}
			 }
		 }
	}
	
	
	
	/**
	 * Handles each finished download: a successful file whose signature matches the installed app
	 * is opened in the package installer, and a successful file that does not match is deleted.
	 */
	public class DownloadReceiver extends BroadcastReceiver {
		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {

			// A broadcast without an id gives -1, which matches no download, so the cursor is
			// empty and nothing happens.
			long receivedID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

			DownloadManager mgr = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(receivedID);
			Cursor cur = mgr.query(query);
			int index = cur.getColumnIndex(DownloadManager.COLUMN_STATUS);
			// An empty cursor (unknown id) skips everything; only STATUS_SUCCESSFUL leads to
			// install or delete.
			if (cur.moveToFirst()) {
				if (cur.getInt(index) == DownloadManager.STATUS_SUCCESSFUL) {
					Intent updateIntent = new Intent(Intent.ACTION_VIEW);
					// Rebuilds the same hard-coded path updateApp downloaded to, picking the beta
					// or normal name by the current beta flag.
					String path = "/sdcard/" + Environment.DIRECTORY_DOWNLOADS + "/";
					if (beta) {
						path = path + apkbeta;
					} else {
						path = path + apk;
					}
					File f = new File(path);
					if (hasSameSignature(context, f)) {
						updateIntent.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
						// FLAG_ACTIVITY_NEW_TASK is set because the installer is started from a
						// receiver's context.
						updateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(updateIntent);

						try {
							// After the installer has been started this activity removes its
							// receivers and closes.
							MainActivity.this.unRegisterReceivers();
							MainActivity.this.finish();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						// A file that fails the signature check is removed so it is not left in
						// Downloads.
						if (f.exists()) {
							f.delete();
						}
					}
				}
			}
			// The cursor is closed on every path, including an empty result.
			cur.close();
		}

		/**
		 * True only when the archive's package name equals this app's and its signature set equals
		 * the installed one's; any read failure counts as a mismatch.
		 */
		private boolean hasSameSignature(Context context, File apkFile) {
			try {
				PackageManager pm = context.getPackageManager();
				PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
				PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
				// An archive that cannot be parsed, has no signatures, or names another package is
				// rejected before any comparison.
				if (archive == null || installed == null || archive.signatures == null || installed.signatures == null
						|| archive.signatures.length == 0 || !context.getPackageName().equals(archive.packageName)) {
					return false;
				}
				// Comparing as sets ignores order and duplicates: an archive signed by {A} matches
				// an installed {A}, but {A, B} does not match {A}.
				return new HashSet<Signature>(Arrays.asList(archive.signatures))
						.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
	}

	
	/**
	 * ADAPTER FOR VIEWPAGER MOVE
	 *
	 */
    public class MainPagerAdapter extends FragmentStatePagerAdapter implements PagerSlidingTabStrip.IconTabProvider {
 		
    	/**
    	 * Titles are all empty because the tab strip shows icons from getPageIconResId; each
    	 * array's length matches its icon array.
    	 */
    	private final String[] TITLES_USER = { "", "", "", "" };
    	private final String[] TITLES_ADV = { "", "", "" };
        private final int[] ICONS_USER = { R.drawable.ic_done_gray, R.drawable.ic_chat_gray, R.drawable.ic_search_gray, R.drawable.ic_settings_gray };
        private final int[] ICONS_ADV = { R.drawable.ic_done_gray, R.drawable.ic_chat_gray , R.drawable.ic_settings_gray };
        private final int[] ICONS_USER_ACTIVE = { R.drawable.ic_done_red, R.drawable.ic_chat_red, R.drawable.ic_search_red, R.drawable.ic_settings_red };
        private final int[] ICONS_ADV_ACTIVE = { R.drawable.ic_done_red, R.drawable.ic_chat_red , R.drawable.ic_settings_red };

        private int currentpos = 0;
        /**
         * Set by setUnreadNotify and cleared when page 1 is scrolled to or selected; while set,
         * page 1 shows the notify icon.
         */
        public boolean notifyflag = false;
        
        /**
         * Maps positions to the fragments currently instantiated by the pager, filled in
         * instantiateItem and emptied in destroyItem.
         */
        SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }
 
        @Override
        public CharSequence getPageTitle(int position) {
        	return MainActivity.isAdv() ? TITLES_ADV[position] : TITLES_USER[position];
        }
 
		@Override
		public int getCount() {
			// Users with isAdv true get three pages (confirm, chat, settings); others get four,
			// with search at position 2.
			return MainActivity.isAdv() ? ICONS_ADV.length : ICONS_USER.length;
		}
		
		@Override
		public int getPageIconResId(int position) {
			int res = R.drawable.ic_chat_red_notify;
			
			if (MainActivity.isAdv()) {				
				// Before the pager exists there is no current page, so the plain icon is used for
				// every position.
				if (MainActivity.pager == null) { // at the first start of app, when the pager is not present
					res = ICONS_ADV[position];
				}
				// check if the position is the current actual page, that need to be hilighted
				else if (MainActivity.pager.getCurrentItem() == position){
					// The current page gets the active icon, except that page 1 shows the notify
					// icon while notifyflag is set.
					res = ( (notifyflag && position == 1) ? R.drawable.ic_chat_red_notify : ICONS_ADV_ACTIVE[position]);
				} else {
					// pages other than the current one
					res = ( (notifyflag && position == 1) ? R.drawable.ic_chat_red_notify : ICONS_ADV[position]);
				}
			} else {
				if (MainActivity.pager == null) { // at the first start of app, when the pager is not present
					res = ICONS_USER[position];
				}
				// check if the position is the current actual page, that need to be hilighted
				else if (MainActivity.pager.getCurrentItem() == position){
					res = ( (notifyflag && position == 1) ? R.drawable.ic_chat_red_notify : ICONS_USER_ACTIVE[position]);
				} else {
					// pages other than the current one
					res = ( (notifyflag && position == 1) ? R.drawable.ic_chat_red_notify : ICONS_USER[position]);
				}

			}
			
			return res;
		}
		
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Recording the instance here lets getRegisteredFragment return the live fragment,
            // including one the state adapter restored instead of creating through getItem.
            registeredFragments.put(position, fragment);
            return fragment;
        }
 
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Dropping the entry on destroy makes getRegisteredFragment return null for pages that
            // are not alive.
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }
        
		@Override
		public Fragment getItem(int position) {
			// Each created fragment is also stored in its static field, so those fields always
			// point at the most recently created instance for that page.
			Fragment frag = null;
			
			if (MainActivity.isAdv()) {
				// createFragmentAdv
				switch(position){

				case 1:
					vfrag = new VtrFragment();
					frag = vfrag;
					break;
				case 2:
					setfrag = new SettingsFragment();
					frag = setfrag;
					break;
				// Position 0, and any position not listed, gets the confirmation page.
				default:
					cfrag = new ConfirmFragment();
					frag = cfrag;
					break;
				}
			} else {
				// createFragmentUser
				switch(position){

				case 1:
					vfrag = new VtrFragment();
					frag = vfrag;
					break;
				case 2:
					sfrag = new SearchFragment();
					frag = sfrag;
					break;
				case 3:
					setfrag = new SettingsFragment();
					frag = setfrag;
					break;
				default:
					cfrag = new ConfirmFragment();
					frag = cfrag;
					break;
				}
			}
			return frag;
		}
		
        /**
         * Returns null for a position whose fragment is not currently instantiated.
         */
        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }
    }

	@Override
	public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
		
		// Hour and minute are zero-padded to two digits: 9 and 5 give "09:05", 14 and 30 give
		// "14:30".
		String h = hourOfDay+"";
		if (h.length() == 1) {
			h = "0"+h;
		}
		String m = minute+"";
		if (m.length() == 1) {
			m = "0"+m;
		}
		onTime = h+":"+m;
		
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		View dialogView = View.inflate(this, R.layout.conf_dialog, null);
		TextView mess = (TextView) dialogView.findViewById(R.id.message);
		// onSelectedName and onDate come from the launch extras and onDateSet; if no advertiser
		// was preselected the name appears as "null".
		mess.setText("Megerősíted hogy "+onSelectedName+" hirdetőhöz "+onDate+" "+onTime+"-kor ott leszel ?");
		((TextView) dialogView.findViewById(R.id.title)).setText("Megerősítés");
		dialogView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	alertDialog.dismiss();

				try {
					// The parse result is discarded; it only acts as a format check, and a parse
					// failure is swallowed below so no request is sent.
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm");
					@SuppressWarnings("unused")
					Date dTemp = formatter.parse(onDate+" "+onTime);
					Date date = new Date();
					// Current time in whole seconds, e.g. 1500000000123 ms gives "1500000000".
					String ts = (date.getTime()/1000)+"";
					UserSet(onSelectedID, onDate+" "+onTime, ts);
				} catch (Exception e) {
				}
		    }
		});
		dialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	alertDialog.dismiss();
		    	// Cancelling clears the whole pending selection so a later pick starts from
		    	// scratch.
		    	onSelectedName = null;
		    	onSelectedID = null;
		    	onDate = null;
		    	onTime = null;
		    }
		});
		alertDialog.setView(dialogView);

		alertDialog.show();
	}


	/**
	 * DATEPICKER set ok
	 */
	@Override
	public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
		// The picker's month is zero-based, so 0 becomes "01"; day 7 becomes "07", giving
		// year-MM-dd.
		String m = ((month + 1) + "");
		if(m.length() == 1 ) {
			m = "0"+m;
		}
		String d = day + "";
		if (d.length() == 1) {
			d = "0"+d;
		}
		onDate = year+"-"+m+"-"+d;
		Calendar now = Calendar.getInstance();
		// The time picker starts at the current hour and minute and reports back through
		// onTimeSet, which completes the confirmation.
		TimePickerDialog tpd = TimePickerDialog.newInstance(this, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), false, false);
        tpd.setVibrate(false);
        tpd.setCloseOnSingleTapMinute(false);
		tpd.show(this.getSupportFragmentManager(), TIMEPICKER_TAG);
	}
	
	/**
	 * Starts the confirmation request with the advertiser id, the chosen date-time and the
	 * timestamp, in the order UserSet reads them.
	 */
	public Void UserSet(String lid, String date, String ts) {
		new UserSet().execute(new String[]{lid, date, ts});
		return null;
	}

	/**
	 * Sends a "user_set" GET with the chosen advertiser, date-time, timestamp and token, and on an
	 * "OK" result shows the confirmation page.
	 */
	class UserSet extends AsyncTask<String, String, JSONObject> {
        
        @Override
		protected JSONObject doInBackground(String... args) {
			// Arguments arrive positionally: id, then date-time, then timestamp.
			String lid = args[0];
			String date = args[1];
			String ts = args[2];
	
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			params.add(new BasicNameValuePair("lid", lid));
			params.add(new BasicNameValuePair("date", date));
			params.add(new BasicNameValuePair("ts", ts));
			params.add(new BasicNameValuePair("token", MainActivity.token));
			params.add(new BasicNameValuePair("mode", "user_set"));
			
			JSONObject json = jsonParser.makeHttpRequest(MainActivity.this.getResources().getString(R.string.getUrl), "GET", params);
			return json;
		}
	 
		@Override
		protected void onPostExecute(JSONObject json) {
			try {
				String error = json.getString("error");
				// A non-empty "error" is shown as a dialog; "result" is still checked afterwards.
				if (error != null && !error.equals("")) {
					showError(error);
				}
				if (json.getString("result").equals("OK")) {
					// Page 0 is the confirmation list, where the new time is expected to appear.
					pager.setCurrentItem(0);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}



}
