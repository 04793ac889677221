package com.obteto.vtr.confirm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.obteto.vtr.MainActivity;
import com.obteto.vtr.Model;
import com.obteto.vtr.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class ConfirmListManager{
	
	private static ConfirmListManager mInstance = null;
	public ArrayList<Model.Hirdeto> dataList;
	public Context mContext;
	
	private List<DataLoadListener> Listeners;
	
	/**
	 * private Constructor ensures, no other way to create this class.
	 * @param context
	 */
	private ConfirmListManager(Context context) {
		mContext = context;
		Listeners = new ArrayList<DataLoadListener>();
		dataList = new ArrayList<Model.Hirdeto>();
	}
	
	/**
	 * 
	 * @param context
	 * @return the shared instance
	 */
	public static ConfirmListManager getInstance(Context context) {
	    // This is not synchronized. The first caller's application context is kept for the life
	    // of the process, and contexts passed later are ignored.
	    if(mInstance == null){
	        mInstance = new ConfirmListManager(context.getApplicationContext());
	    }
	    return mInstance;
	}
	
	/**
	 * Lets get some data
	 */
	public void getData(){
		// Each call needs a new AsyncTask, since one instance can execute only once. Each task
		// keeps its own error state, so overlapping requests do not reset each other's.
		final NetworkRequest nr =  new NetworkRequest();
		nr.execute();
	}
	
	public void clear(){
		dataList.clear();
		noti();
	}
	
	public void noti(){
		// Listeners always receive a non-null list, which is empty when dataList is empty.
		if(!dataList.isEmpty()){
			notifyListenersSuccess(dataList);
		} else {
			notifyListenersSuccess(new ArrayList<Model.Hirdeto>());
		}
	} 
	
	/**
	 * Register for getting callbacks
	 * @param listener
	 */
	public void registerListener(DataLoadListener listener) {
		Listeners.add(listener);
	}

	/**
	 * Unregister listener
	 * @param listener
	 */
	public void unregisterListener(DataLoadListener listener) {
		Listeners.remove(listener);
	}
	
	/**
	 * Notify all listeners on successful load
	 */
	void notifyListenersSuccess(ArrayList<Model.Hirdeto> arrayList) {
		// Listeners must not register or unregister from inside a callback. Changing the list
		// while it is being iterated throws ConcurrentModificationException.
		Iterator<DataLoadListener> i = Listeners.iterator();
		while (i.hasNext()) {
			DataLoadListener listener = i.next();
			listener.DataLoadSuccessful(arrayList);
		}
	}

	/**
	 * Notify all listeners on failure of load
	 */
	void notifyListenersError() {
		Iterator<DataLoadListener> i = Listeners.iterator();
		while (i.hasNext()) {
			DataLoadListener listener = i.next();
			listener.DataLoadFailure();
		}
	}

	
	/**
	 * Implemented to handle data load callbacks.
	 *
	 */
	public interface DataLoadListener {
		public void DataLoadSuccessful(ArrayList<Model.Hirdeto> arrivingData);
		public void DataLoadFailure();
	}
	
	public boolean checkNetwork(){
		  ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		  NetworkInfo ni = cm.getActiveNetworkInfo();
		  if (ni != null) {
		      Bundle extras = new Bundle();
              extras.putString("NET", "netUP");
              Intent intent = new Intent("_network");
              intent.putExtras(extras);
              LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		    return true;
		  } else {
			  Bundle extras = new Bundle();
              extras.putString("NET", "netDOWN");
              extras.putString("origin", "sListManager");
              Intent intent = new Intent("_network");
              intent.putExtras(extras);
              LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		    return false;
		  }
	}
	
	private class NetworkRequest extends AsyncTask<String, Void, String>{
		
		public NetworkRequest() {
		}
		
		public ArrayList arrivingData = new ArrayList<Model.Hirdeto>();
		boolean networkerror = false;
		// a failure while parsing, reported in onPostExecute on the main thread
		boolean failed = false;
		Map<Integer,Model.Hirdeto> sortMap = new HashMap<Integer,Model.Hirdeto>();	
		/**
		 * The URL is built when the task is created, so it uses the token value at that moment.
		 */
		private String url = mContext.getResources().getString(R.string.getUrl)+"?mode=get"+"&token=" + MainActivity.token ;
		
		@Override
		protected String doInBackground(String... params) {
			
			StringEntity postdata = null;
			
			if (checkNetwork()){
			} else {
				// Returning here leaves networkerror false, so onPostExecute reports success with
				// an empty list.
				return "noNetwork";
			}
			
			AQuery aq = new AQuery(mContext);
			AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
	        cb.param("%entity",postdata);
	        cb.url(url);
	        cb.type(JSONObject.class);
	        
	        // This is a blocking call and must stay in doInBackground, off the main thread.
	        aq.sync(cb);
	        
	        JSONObject json = cb.getResult();
	        
	       
	        if (json != null){

				try{
					// h is read once per response and copied into every item.
					String h = json.getString("h");
					JSONArray list = json.getJSONArray("list");
					
					for (int i=0; i<list.length(); i++) {
						JSONObject value = list.getJSONObject(i);
						
						try{
							Model.Hirdeto data = new Model.Hirdeto();
							data.h = h;
							data.mid = value.getString("mid");
							data.uid = value.getString("uid");
							data.date = value.getString("date");
							data.becenev = value.getString("becenev");
							data.status = value.getString("status");
							data.elmult = value.getString("elmult");
							arrivingData.add(data);
						} catch (JSONException e){
							// A malformed item is skipped, and listeners get DataLoadFailure in
							// onPostExecute. The items that did parse still arrive through
							// DataLoadSuccessful after it.
							failed = true;
							e.printStackTrace();
						}
						
					}
					return "Executed";
				} catch (Exception e){
					// A missing "h" or "list" also reports failure but leaves networkerror false,
					// so onPostExecute then reports success with whatever was parsed.
					failed = true;
					e.printStackTrace();
				}
			
	        } else {
	        	// Only a null result from the request counts as a network error.
	        	networkerror = true;
	        }
			return "Executed";
		}

		@Override
		protected void onPostExecute(String result){
			if(!networkerror){
				if (failed) notifyListenersError();
				notifyListenersSuccess(arrivingData);
			} else {
				notifyListenersError();
			}
		}	
		
	}
}
