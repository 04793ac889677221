/*
 * Each broadcast it receives inflates a fresh call overlay, reads the stored token and registers a
 * call-state listener. When the phone rings with a non-empty number and a token exists, the
 * listener fills the overlay with the matching contact's name and photo and strips "+" from the
 * number. It then starts CheckPhone, which POSTs the token and number to the URL in
 * R.string.phoneUrl. If the JSON reply has a non-empty giveview and the call still rings, the
 * overlay is shown. Any other call state, or a touch on the overlay, removes it and stops
 * listening. The view, wm, tmgr, token and number fields are shared by the receiver, the listener
 * and the task, so onReceive must run first.
 */
package com.obteto.vtr;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class incomingCall extends BroadcastReceiver {
	public WindowManager wm;
	
	Context mContext;
	private View view;
	WindowManager.LayoutParams layoutparams; 
	ContentResolver resolver;
	public Context context;
	SharedPreferences shared;

	String token = null;
	String number = null;
	
	// JSON parser class
   	JSONParser jsonParser = new JSONParser();

	TelephonyManager tmgr = null;
	MyPhoneStateListener PhoneListener = null;
	
	/**
	 * This only checks that an active network exists. It depends on mContext, which onReceive
	 * sets.
	 */
	public boolean isNetworkConnected() {
		
		ConnectivityManager cm =
		        (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		    NetworkInfo ni = cm.getActiveNetworkInfo();
		    
		    if (ni == null) {
		       return false;
		    } else
		       return true;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{		
		mContext = context;
		wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.call_layout, null);
		// The window is full-screen and translucent, and its system window type lets it draw above
		// the incoming-call screen.
		layoutparams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, 0,0, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, 0, PixelFormat.TRANSLUCENT);
		layoutparams.gravity = Gravity.TOP | Gravity.LEFT;
		// Assigning the flags replaces the constructor's 0. Watching outside touches lets a tap
		// anywhere reach the overlay's touch listener.
		layoutparams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;	
		
		shared = PreferenceManager.getDefaultSharedPreferences(context);
		// If no token is stored, the listener ignores rings and CheckPhone sends nothing.
		token =  shared.getString("token", null);
		
		try{

			tmgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);	
			PhoneListener = new MyPhoneStateListener();
			tmgr.listen(PhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		
		}catch(Exception e){}
	}

	/**
	 * An overlay already on screen is removed and added again, because adding a view that is still
	 * attached makes WindowManager throw.
	 */
	public void addView(){

		if(view.isShown()){
			wm.removeView(view);
			wm.addView(view, layoutparams);
		}else{	
			wm.addView(view, layoutparams);
		}
	}
	
	/**
	 * This always unregisters the listener, so once a call stops ringing or the overlay is
	 * touched, this instance stops reacting to calls.
	 */
	public void removeView(){

		if(view.isShown()) wm.removeView(view);						
		tmgr.listen(PhoneListener, PhoneStateListener.LISTEN_NONE);
	}


	//telefonszám ellenörzése
	//aszinkron szálon fut
	public class CheckPhone extends AsyncTask<String, String, JSONObject> {

		JSONObject json;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();				
		}

		@Override
		protected JSONObject doInBackground(String...args) 
		{
			JSONObject json = null;
			
			try {
	            // Building Parameters
	            if(token != null){
	            	
	            	// Returning null here, or when there is no token, makes onPostExecute do
	            	// nothing.
	            	if (!isNetworkConnected()){
						         
						return json;
	            	}
	            	
		            List<NameValuePair> params = new ArrayList<NameValuePair>();
		            params.add(new BasicNameValuePair("token", token));
		            // number was set by the listener just before execute, without "+".
		            params.add(new BasicNameValuePair("telefon", number));
		     				 
		     		// getting JSON Object
		     		json = jsonParser.makeHttpRequest(mContext.getResources().getString(R.string.phoneUrl), "POST", params);
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
			
			return json;

		}

		@SuppressLint("NewApi")
		protected void onPostExecute(JSONObject str)
		{
			// The reply is null when there is no token, no network, or the request threw.
			if(str != null){

				int found = 0;
				String msg = "", error = "", giveview = "";

				// The keys are read in order, and a missing key stops the reads. For example,
				// without "msg", found stays 0 and giveview stays "", so nothing is shown.
				try {

					error = str.getString("error");
					msg = str.getString("msg");
					found = str.getInt("found");
					giveview = str.getString("giveview"); 	

				} catch (JSONException e) {
					e.printStackTrace();
				}

				// A non-empty giveview shows the overlay, while the call still rings: one answered
				// or ended before the reply has already closed it.
				if(!giveview.equals("") && tmgr.getCallState() == TelephonyManager.CALL_STATE_RINGING){

					TextView textview = (TextView)view.findViewById(R.id.text1);
					textview.setText(number);

					TextView mess = (TextView)view.findViewById(R.id.msg);
					mess.setText(msg);

					ImageView img2 = (ImageView)view.findViewById(R.id.imageView2);

					// If found is nonzero, the icon is foundone. If found is 0, the icon is
					// foundnot when error is empty and foundnull when it is not.
					if(found == 0){

						if(error.equals("")){

							img2.setImageDrawable(mContext.getResources().getDrawable(R.drawable.foundnot));

						}else{

							img2.setImageDrawable(mContext.getResources().getDrawable(R.drawable.foundnull));
						}

					}else {

						img2.setImageDrawable(mContext.getResources().getDrawable(R.drawable.foundone));
					}

					//Set Listener on view

					view.setOnTouchListener(new View.OnTouchListener(){
						@SuppressLint("ClickableViewAccessibility")
						@Override
						public boolean onTouch(View arg0, MotionEvent arg1) {

							//Close view

							removeView();
							return true;
						}});

					addView();

				}

			}
		}
	}

	private class MyPhoneStateListener extends PhoneStateListener {
		
	    @Override
	    public void onCallStateChanged(int state, String incomingNumber) {
	    	super.onCallStateChanged(state, incomingNumber);
	    	
	    	switch(state){ 
	    	
		    case TelephonyManager.CALL_STATE_RINGING:
		    	// An empty number, as for a hidden caller, skips the lookup. Otherwise "+123"
		    	// becomes "123" before it is sent.
		    	if (!incomingNumber.equals("") && token != null){
		        
			        setContactName(mContext, incomingNumber);
					setContactPhoto(mContext, incomingNumber);
					
					number = incomingNumber.replace("+", "");
					
					new CheckPhone().execute();
		    	}
		        break;
		    // In the idle or off-hook state the overlay is removed and the listener is
		    // unregistered.
		    default:
		    	removeView();
		        break;
	    	}
	    }
	}
	
	/**
	 * Only the first matching row is used. An empty name hides the name view with GONE, and no
	 * match leaves the view as inflated.
	 */
	public void setContactName(Context context,String phoneNumber) {
		   
		ContentResolver cr = mContext.getContentResolver();
		Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
		String[] projection =new String[] {
			    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
			    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
			    ContactsContract.CommonDataKinds.Phone.NUMBER 
	               
		};

		Cursor cursor = cr.query(uri, projection, null, null, null);
		 
		if (cursor != null && cursor.moveToFirst()) {
		    String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
		    TextView textView = (TextView) view.findViewById(R.id.name);
		    
		    if(contactName != null && !contactName.isEmpty()){
		    	textView.setText(contactName);
		    }	
		    else{
		    	textView.setVisibility(View.GONE);
		    }
		}
		if (cursor != null) cursor.close();
	}
	
	/**
	 * The lookup keeps the _ID of the last matching row. Without an id or a stored photo, the
	 * photo view becomes INVISIBLE, so it keeps its space, unlike the name view, which is removed
	 * with GONE.
	 */
	public void setContactPhoto(Context context,String phoneNumber){
		
		String id = null;
		ContentResolver contentResolver = context.getContentResolver();
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
		String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME,
										   ContactsContract.PhoneLookup._ID};
		Cursor cursor = contentResolver.query(uri, projection, null, null, null);
		
		if (cursor != null) {
		while (cursor.moveToNext()) {
			id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
		}
		cursor.close();
		}
		
		Bitmap photo = null;

		if (id != null) {
			try {
				// The id string from PhoneLookup is parsed as a long to build the contact URI the
				// photo stream is read from.
				InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
			            ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id)));

			    if (input != null)
			        photo = BitmapFactory.decodeStream(input);
			    if (input != null)
			    	input.close();
			}catch (IOException e) {
				e.printStackTrace();
			} 
		}

		ImageView imageView = (ImageView)view.findViewById(R.id.photo);
		
		if(photo != null){
			imageView.setImageBitmap(photo);
			}
		else{
			imageView.setVisibility(View.INVISIBLE);
		} 
	}
}
