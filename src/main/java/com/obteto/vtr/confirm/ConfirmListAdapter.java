/*
 * Shows a list of Model.Hirdeto entries as rows and sends the choices made on them through
 * confirmation dialogs to ConfirmFragment (SendConfirm, ajanlom, nemajanlom). Rows are built in
 * getView from the shared data list, and getCount reports that list's size. New entries are
 * requested from ConfirmListManager.getData and come back through add, which clears isLoading,
 * appends entries whose mid is not yet listed, and stops further loading when an empty batch
 * arrives while a network is active. reFresh, search and resetSearch empty the list before asking
 * for data again; search and resetSearch also re-enable loading and reset the row animation.
 */
package com.obteto.vtr.confirm;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.obteto.vtr.Model;
import com.obteto.vtr.R;

import java.util.ArrayList;
import java.util.Iterator;

public class ConfirmListAdapter extends ArrayAdapter<String> {
	
	/**
	 * Highest row position that has played the slide-in animation. Rows at or below it appear
	 * without animating, so scrolling back up does not replay it. Starting at -1 lets position 0
	 * animate the first time.
	 */
	private int lastPosition = -1;
	/**
	 * Held by reference to the caller's list, so the clear and add calls in this class change the
	 * caller's list too.
	 */
	public ArrayList<Model.Hirdeto> data;
	public Context mContext;
	/**
	 * Reason text from the "nem ajánlom" input dialog. It is set when OK is pressed, and reset to
	 * "" after a reason is sent or the dialog is cancelled.
	 */
	public String currentindok = "";
	/**
	 * Set by loadMoreData and cleared by add, so only one loadMoreData request is pending at a
	 * time; search and resetSearch neither check nor set it.
	 */
	private boolean isLoading;
	/**
	 * Cleared only when an empty batch arrives while a network is active. An empty batch while
	 * offline leaves it true, so later loads still try.
	 */
	private boolean moreDataToLoad;
	public ConfirmFragment frag;
	
	/**
	 * Linear scan comparing each entry's mid with id. add calls it for every incoming entry, so
	 * adding n entries to m rows costs about n·m comparisons.
	 */
	public boolean hasDataId(String id){
		Iterator<Model.Hirdeto> iterator = data.iterator();
		while (iterator.hasNext()) {
			Model.Hirdeto d = iterator.next();
			if (d.mid.equals(id)) {
				return true;
			}
		}
		return false;
	}

	public ConfirmListAdapter(Context context, int textViewResourceId, ArrayList<Model.Hirdeto> data, ConfirmFragment frg) {
		super(context, textViewResourceId);
        mContext = context;
        this.data = data;
        // Starts true so the first load is allowed.
        moreDataToLoad = true;
        frag = frg;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A fresh row view is inflated on every call and convertView is not reused, so no holder
		// state carries over from an earlier row; a sent recommendation is marked on the item.
		final Model.Hirdeto viewItem = data.get(position);
		
		View v = null;
			// An entry with an empty becenev gets the empty-list layout with no bindings, no click
			// handlers and no animation.
			if(viewItem.becenev.equals("")){
				v = ((LayoutInflater) getContext()
			    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
			      R.layout.endless_view_empty_list, null);
			}
			else
		    {
		        LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        v = vi.inflate(R.layout.endless_list_row, null);
		        
		        ViewHolder viewHolder = new ViewHolder();
		        viewHolder.becenev = (TextView) v.findViewById(R.id.becenev);
		        viewHolder.datum = (TextView) v.findViewById(R.id.datum);
		        viewHolder.status = (TextView) v.findViewById(R.id.status);
		        viewHolder.nembesz = (TextView) v.findViewById(R.id.nembesz);
		        viewHolder.ottvolt = (TextView) v.findViewById(R.id.ottvolt);
		        viewHolder.nemvoltott = (TextView) v.findViewById(R.id.nemvoltott);
		        viewHolder.ajanlom = (TextView) v.findViewById(R.id.ajanlom);
		        viewHolder.nemajanlom = (TextView) v.findViewById(R.id.nemajanlom);
		        // Copied from the entry so the choice survives re-inflation: the ajánlom and nem
		        // ajánlom handlers set the entry's flag, and the next getView reads it back here.
		        viewHolder.sended = viewItem.sended;
		        
	            v.setTag(viewHolder);   
		        
		        if (viewItem != null && !viewItem.becenev.equals("") ) {
		        	viewHolder.becenev.setText(viewItem.becenev);
		        	
		        	// When h is "1", the row shows action buttons instead of the status text.
		        	if(viewItem.h.equals("1")){
		        		
			        	viewHolder.status.setVisibility(View.GONE);
			        	// Example with h "1": elmult "0" and status "varakozik" shows only
			        	// nembesz; elmult "1" and status "varakozik" shows ottvolt and nemvoltott;
			        	// status "ottvolt" falls to the else branch here, and the block below then
			        	// shows ajanlom and nemajanlom and hides the other two.
			        	if( !viewItem.elmult.equals("1") && !viewItem.status.equals("ottvolt")){
				        	viewHolder.nembesz.setVisibility(View.VISIBLE);
				        	viewHolder.ottvolt.setVisibility(View.GONE);
				        	viewHolder.nemvoltott.setVisibility(View.GONE);
			        	} else {
				        	viewHolder.nembesz.setVisibility(View.GONE);
				        	viewHolder.ottvolt.setVisibility(View.VISIBLE);
				        	viewHolder.nemvoltott.setVisibility(View.VISIBLE);
			        	}
			        	if(viewItem.status.equals("ottvolt")){
			        		viewHolder.ajanlom.setVisibility(View.VISIBLE);
			        		viewHolder.nemajanlom.setVisibility(View.VISIBLE);
			        		viewHolder.ottvolt.setVisibility(View.GONE);
				        	viewHolder.nemvoltott.setVisibility(View.GONE);
			        	} else {
			        		viewHolder.ajanlom.setVisibility(View.GONE);
			        		viewHolder.nemajanlom.setVisibility(View.GONE);
			        	}
		        		
		        	} else {
			        	
			        	// A status other than these four leaves the status text as the layout
			        	// defines it, but it is still made visible below.
			        	if(viewItem.status.equals("varakozik")){
			        		viewHolder.status.setText("Várakozik");
			        	}
			        	if(viewItem.status.equals("ottvolt")){
			        		viewHolder.status.setText("Megerősítette, hogy ott voltál");
			        	}
			        	if(viewItem.status.equals("nemvoltott")){
			        		viewHolder.status.setText("Nem voltál ott");
			        	}
			        	if(viewItem.status.equals("nembeszeltukmeg")){
			        		viewHolder.status.setText("Nem beszéltetek meg ilyen időpontot");
			        	}
			        	// When h is not "1", every action button is hidden, so the row is
			        	// read-only.
			        	viewHolder.status.setVisibility(View.VISIBLE);
			        	viewHolder.nembesz.setVisibility(View.GONE);
			        	viewHolder.ottvolt.setVisibility(View.GONE);
			        	viewHolder.nemvoltott.setVisibility(View.GONE);
			        	viewHolder.ajanlom.setVisibility(View.GONE);
		        		viewHolder.nemajanlom.setVisibility(View.GONE);
		        	}
		        	
		        	// Once a recommendation or non-recommendation has been sent for this entry,
		        	// both buttons stay hidden whatever the status.
		        	if(viewHolder.sended){
		        		viewHolder.ajanlom.setVisibility(View.GONE);
		        		viewHolder.nemajanlom.setVisibility(View.GONE);
		        	}
		        	
		        	viewHolder.datum.setText(viewItem.date);
		        	viewHolder.ottvolt.setOnClickListener(null);
		        	viewHolder.nemvoltott.setOnClickListener(null);
		        	viewHolder.nembesz.setOnClickListener(null);
		        	viewHolder.ajanlom.setOnClickListener(null);
		        	viewHolder.nemajanlom.setOnClickListener(null);
				    try{
				    	viewHolder.ottvolt.setOnClickListener(new OnClickListener() {
					    	
				    		@Override
					    	public void onClick(View v3) {
					    		 	// Each click builds a new dialog from conf_dialog. OK
					    		 	// dismisses it and sends status "ottvolt" for this entry's
					    		 	// mid; cancel only dismisses. The row itself is not changed
					    		 	// here.
					    		 	final AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
				                   
				    		        View dView = View.inflate(mContext, R.layout.conf_dialog, null);
				                    TextView mess = (TextView) dView.findViewById(R.id.message);
				                    mess.setText("Biztosan megerősíted, hogy " + viewItem.becenev + " a megadott időpontban ott volt?");
				                    
				                    TextView title = (TextView) dView.findViewById(R.id.title);
				                    title.setText("Megerősítés");
				                    
				                    dView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
				    		            @Override
				    		            public void onClick(View v2) {
				    		            	alertDialog.dismiss();
				    		            	frag.SendConfirm(viewItem.mid,"ottvolt");
				    		            }
				                    });
				                    dView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

				    		            @Override
				    		            public void onClick(View v2) {
				    		            	alertDialog.dismiss();
				    		            }
				                    });
				                    alertDialog.setView(dView);
				                    alertDialog.show();	
					    	}
				    	});
				    	viewHolder.nemvoltott.setOnClickListener(new OnClickListener() {
					    	
				    		@Override
					    	public void onClick(View v3) {
					    		 	// Same flow as the ottvolt dialog, but OK sends "nemvoltott".
					    		 	final AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
				                   
				    		        View dView = View.inflate(mContext, R.layout.conf_dialog, null);
				                    TextView mess = (TextView) dView.findViewById(R.id.message);
				                    mess.setText("Biztosan megerősíted, hogy " + viewItem.becenev + " a megadott időpontban nem jött el?");
				                    
				                    TextView title = (TextView) dView.findViewById(R.id.title);
				                    title.setText("Megerősítés");
				                    
				                    dView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
				    		            @Override
				    		            public void onClick(View v2) {
				    		            	alertDialog.dismiss();
				    		             	frag.SendConfirm(viewItem.mid,"nemvoltott");
				    		            }
				                    });
				                    dView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

				    		            @Override
				    		            public void onClick(View v2) {
				    		            	alertDialog.dismiss();
				    		            }
				                    });
				                    alertDialog.setView(dView);
				                    alertDialog.show();	
				    		            
					    	}
				    	});
				    	
				    	viewHolder.ajanlom.setOnClickListener(new OnClickListener() {
					    	
				    		@Override
					    	public void onClick(View v3) {
					    		 	final AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
				                   
				    		        View dView = View.inflate(mContext, R.layout.conf_dialog, null);
				                    TextView mess = (TextView) dView.findViewById(R.id.message);
				                    mess.setText("Biztosan ajánlod őt: " + viewItem.becenev+" ?");
				                    
				                    TextView title = (TextView) dView.findViewById(R.id.title);
				                    title.setText("Ajánlás");
				                    
				                    dView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
				    		            @Override
				    		            public void onClick(View v2) {
				    		            	alertDialog.dismiss();
				    		            	// Recommendations are keyed by uid, while the
				    		            	// confirmations are keyed by mid. No
				    		            	// notifyDataSetChanged follows, so the buttons stay on
				    		            	// screen until getView rebuilds this row and the
				    		            	// sended check hides them.
				    		            	frag.ajanlom(viewItem.uid);
				    		            	viewItem.sended = viewHolder.sended = true;
				    		            }
				                    });
				                    dView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

				    		            @Override
				    		            public void onClick(View v2) {
				    		            	alertDialog.dismiss();
				    		            }
				                    });
				                    alertDialog.setView(dView);
				                    alertDialog.show();	
				    		            
					    	}
				    	});
				    	
				    	viewHolder.nemajanlom.setOnClickListener(new OnClickListener() {
					    	
				    		@Override
					    	public void onClick(View v3) {
					    		 	final AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
				                   
				    		        View dView = View.inflate(mContext, R.layout.conf_dialog, null);
				                    TextView mess = (TextView) dView.findViewById(R.id.message);
				                    mess.setText("Biztosan nem ajánlod őt: " + viewItem.becenev+" ?");
				                    
				                    TextView title = (TextView) dView.findViewById(R.id.title);
				                    title.setText("Ajánlás");
				                    
				                    dView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
				    		            @Override
				    		            public void onClick(View v2) {
				    		            	alertDialog.dismiss();
				    		            	// Second step after the first OK: an input_dialog that
				    		            	// asks for a reason. The inner alertDialog, dView and
				    		            	// mess shadow the outer ones, so the handlers below
				    		            	// act on the input dialog.
				    		            	final AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
							                   
						    		        final View dView = View.inflate(mContext, R.layout.input_dialog, null);
						                    final TextView mess = (TextView) dView.findViewById(R.id.message);
						                    mess.setText("Kérlek, indokold meg");
						                    
						                    TextView submess = (TextView) dView.findViewById(R.id.submessage);
						                    submess.setText("Amit itt megadsz indokot csak és kizárólag az adminisztrátorok fogják látni, vendégek nem.");
						                    
						                    TextView title = (TextView) dView.findViewById(R.id.title);
						                    title.setText("Indoklás");
						                    
						                    dView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
						    		            @Override
						    		            public void onClick(View v2) {
						    		            	EditText inputfield = (EditText) dView.findViewById(R.id.input);
						    		            	currentindok = inputfield.getText().toString();
						    		            	// A reason shorter than 5 characters, counting
						    		            	// spaces, keeps the dialog open and replaces the
						    		            	// prompt with a too-short message. For example
						    		            	// "rosz" (4) is refused and "rossz" (5) is sent.
						    		            	if(currentindok.length()<5){
						    		            		mess.setText("Az indoklás túl rövid!");
						    		            	} else {
						    		            		// The reason is passed before currentindok is reset,
						    		            		// and the dialog closes only after sending.
						    		            		frag.nemajanlom(viewItem.uid,currentindok);
						    		            		currentindok = "";
						    		            		viewItem.sended = viewHolder.sended = true;
						    		            		alertDialog.dismiss();
						    		            	}
						    		            }
						                    });
						                    dView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

						    		            @Override
						    		            public void onClick(View v2) {
						    		            	// Cancelling drops any typed reason without sending
						    		            	// anything.
						    		            	currentindok = "";
						    		            	alertDialog.dismiss();
						    		            }
						                    });
						                    alertDialog.setView(dView);
						                    alertDialog.show();	
				    		            
				    		            }
				                    });
				                    // Cancelling the first dialog ends the flow before the reason
				                    // dialog is built.
				                    dView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

				    		            @Override
				    		            public void onClick(View v2) {
				    		            	alertDialog.dismiss();
				    		            }
				                    });
				                    alertDialog.setView(dView);
				                    alertDialog.show();	
				    		            
					    	}
				    	});
				    	viewHolder.nembesz.setOnClickListener(new OnClickListener() {
					    	
				    		@Override
					    	public void onClick(View v3) {
					    		 	// Same flow as the other confirmations; OK sends
					    		 	// "nembeszeltukmeg" for this entry's mid.
					    		 	final AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
				                   
				    		        View dView = View.inflate(mContext, R.layout.conf_dialog, null);
				                    TextView mess = (TextView) dView.findViewById(R.id.message);
				                    mess.setText("Biztosan megerősíted, hogy " + viewItem.becenev + "-al Nem beszéltél meg időpontot?");
				                    
				                    TextView title = (TextView) dView.findViewById(R.id.title);
				                    title.setText("Megerősítés");
				                    
				                    dView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
				    		            @Override
				    		            public void onClick(View v2) {
				    		            	alertDialog.dismiss();
				    		            	frag.SendConfirm(viewItem.mid,"nembeszeltukmeg");
				    		            }
				                    });
				                    dView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

				    		            @Override
				    		            public void onClick(View v2) {
				    		            	alertDialog.dismiss();
				    		            }
				                    });
				                    alertDialog.setView(dView);
				                    alertDialog.show();	
					    	}
				    	});
					}catch(NumberFormatException nfe){
						nfe.printStackTrace();
					}
		        		
		        }
		        
		        
		        // Slides a row up from one own height below its place to its final position over
		        // 600 ms. It plays only the first time that position or a higher one is shown.
		        if(position > lastPosition){
			        TranslateAnimation anim = new TranslateAnimation(
			        		Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, 
		    		        Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f
		              );
		            anim.setDuration(600);
		            v.startAnimation(anim);
		            lastPosition = position;
		        }
		    }
		

	    return v;
	    
	}
	
	/**
	 * Groups a row's views with the entry's sended flag. It is stored as the row's tag, but
	 * getView always inflates a new row and never reads the tag back.
	 */
	static class ViewHolder
	{
		TextView becenev;
		TextView datum;
		TextView status;
		TextView nembesz;
		TextView ottvolt;
		TextView nemvoltott;
		TextView ajanlom;
		TextView nemajanlom;
		boolean sended;
	}
	
	@Override
	public int getCount() {
		// Counts the data list instead of ArrayAdapter's own storage, which the constructor leaves
		// empty.
		return data.size();
	}
	
	/**
	 * notifyDataSetChanged runs before the load so the list shows empty while the request is
	 * pending. If a load is already running, loadMoreData does nothing, so only the clearing
	 * happens. moreDataToLoad is not reset here.
	 */
	public void reFresh(){
		data.clear();
		notifyDataSetChanged();
		loadMoreData();
	}
	
	@Override
	public void clear() {
		data.clear();
	}
	
	/**
	 * Any active network counts as connected; the connection state itself is not checked.
	 */
	private boolean isNetworkConnected() {
		  ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		  NetworkInfo ni = cm.getActiveNetworkInfo();
		  if (ni == null) {
		    return false;
		  } else
		    return true;
	}
	
	/**
	 * Called with a loaded batch; it ends the pending-load state first whether or not the batch
	 * has entries.
	 */
	public void add(ArrayList<Model.Hirdeto> newData) {
		isLoading = false;
		// An empty batch while connected means there is nothing more to load. While offline it is
		// treated as a failed attempt, so loading stays enabled.
		if(newData.isEmpty()){
			if (isNetworkConnected()){
			moreDataToLoad = false;
			}
		} else {
			Iterator<Model.Hirdeto> iterator = newData.iterator();
			while (iterator.hasNext()) {
				Model.Hirdeto d = iterator.next();
				// Entries whose mid is already listed are skipped. This keeps overlapping or
				// repeated loads from adding the same row twice, and the first copy is kept.
				if(!hasDataId(d.mid)){
					data.add(d);
				}
			} 
			notifyDataSetChanged();
		}
	}

	/**
	 * Example with 20 rows: the threshold is 20 - 5 = 15, so position 16 qualifies and position 15
	 * does not. A load is also needed to be not already running and more data to be available.
	 */
	private boolean shouldLoadMoreData(int position) {
		boolean scrollRangeReached = false;
		scrollRangeReached = position > data.size() - 5;
		return scrollRangeReached && !isLoading && moreDataToLoad;
	}
	
	@SuppressLint("SimpleDateFormat")
	public void loadMoreData() {
	 // Without this guard, each scroll past the threshold could start another request before the
	 // previous one's results reach add.
	 if(!isLoading){
		 isLoading = true;
		 ConfirmListManager.getInstance(mContext).getData();
	 }
	}
	
	/**
	 * The extras are not read, so the request is the same as in resetSearch. The list is cleared
	 * without notifying observers, and the request is made directly, without the isLoading guard.
	 */
	public void search(Bundle extras){
		data.clear();
		moreDataToLoad = true;
		lastPosition = -1;
		ConfirmListManager.getInstance(mContext).getData();
	}
	
	public void resetSearch(){
		data.clear();
		moreDataToLoad = true;
		lastPosition = -1;
		ConfirmListManager.getInstance(mContext).getData();
	}
	
	/**
	 * Announces the network state on the local "_network" broadcast as NET netUP or netDOWN. Only
	 * the netDOWN message carries the "ListAdapter" origin. Returns whether an active network
	 * exists.
	 */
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
              extras.putString("origin", "ListAdapter");
              Intent intent = new Intent("_network");
              intent.putExtras(extras);
              LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		    return false;
		  }
	}
	
}
