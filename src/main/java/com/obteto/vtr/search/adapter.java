/*
 * Backs a list of search result cards with the adapter's own copy of Model.Searches items. getView
 * inflates a new card per row, fills its texts from the item, and shows or hides parts by "1" flag
 * strings. It also wires handlers that open the item's link, confirm and place calls, open a date
 * picker, or start VtrActivity for a result. Handlers first write the chosen item into static
 * fields on MainActivity and cast the context to MainActivity, so the adapter must be created with
 * a MainActivity. add replaces the whole list and notifies, and getCount counts that same private
 * list.
 */
package com.obteto.vtr.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.obteto.vtr.MainActivity;
import com.obteto.vtr.Model;
import com.obteto.vtr.R;
import com.obteto.vtr.vtr.VtrActivity;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.fourmob.datetimepicker.date.SimpleMonthAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class adapter extends ArrayAdapter<Model.Searches> {


	private boolean isLoading, moreDataToLoad;
	private int mSelectedRow = 0;
	/**
	 * The rows that are drawn: getView and getCount read this list, while the base class keeps the
	 * list given to the constructor, and add, clear and reFresh change only this one.
	 */
	public ArrayList<Model.Searches> data = new ArrayList<Model.Searches>();
	/**
	 * Highest position animated so far; starting at -1 lets row 0 animate on its first showing.
	 */
	private int lastPosition = -1;
	int layoutResourceId;
	Context context;
	AQuery aq;
	
	
	public adapter(Context context, int layoutres,ArrayList<Model.Searches> data) {
		super(context, layoutres, data);
		layoutResourceId = layoutres;
		this.context = context;
		aq = new AQuery(context);
		// Entries are copied, so later changes to the caller's list are not seen unless passed
		// again through add.
		if(!data.isEmpty()){this.data.addAll(data) ;}
		
	}
	
	/**
	 * Builds a complete card for position pos from data; a new layout and new listeners are made
	 * on every call, and the passed-in view v is not used.
	 */
	@Override
	public View getView(int pos, View v, ViewGroup parent) {
		
		final Model.Searches model = data.get(pos);

		LayoutInflater inflater = ((Activity)context).getLayoutInflater();
		
		final SearchCardHolder h = new SearchCardHolder();
	
		
				
		View view = inflater.inflate(R.layout.searchcard, parent, false);
		h.expand = (RelativeLayout)view.findViewById(R.id.expand);
		h.image = (ImageView)view.findViewById(R.id.image);
		h.frame = (RelativeLayout)view.findViewById(R.id.frame);
		h.title = (TextView)view.findViewById(R.id.title);
		h.tel = (TextView)view.findViewById(R.id.tel);
		h.address = (TextView)view.findViewById(R.id.address);
		h.skype = (ImageButton)view.findViewById(R.id.skype);
		h.whatsapp = (ImageButton)view.findViewById(R.id.whatsapp);
		h.viber = (ImageButton)view.findViewById(R.id.viber);
		h.goido = (Button)view.findViewById(R.id.goido);
		h.govtr = (Button)view.findViewById(R.id.govtr);
		h.online = view.findViewById(R.id.online);
		
		
		
		// An empty age shows the name alone; otherwise name N with age 30 shows as "N  (30)", with
		// two spaces before the bracket.
		if(model.age.equals("")){
			h.title.setText(model.search_name);
		}else{
			h.title.setText(model.search_name + "  (" + model.age + ")");	
		}
			h.address.setText(model.address);
			h.tel.setText(model.telformatted);
			
		
		
			// expand lives on the model item, so the frame click's toggle takes effect when the
			// list redraws and calls this method again.
			if(model.expand == true){ h.expand.setVisibility(View.VISIBLE); }
			else{ h.expand.setVisibility(View.GONE); }
		
			h.frame.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					MainActivity.onSelectedName = model.search_name;
					MainActivity.onSelectedID = model.hird_id;
					// Flips expand and notifies so the list redraws this card with the details
					// shown or hidden, then opens model.link in whatever app handles the URI.
					if(model.expand == true){model.expand = false;}else{model.expand = true;}
					notifyDataSetChanged();
					((MainActivity)context).startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(model.link)));
				
				}
			});
			
	
			h.goido.setOnClickListener(new OnClickListener() {
	
				@Override
				public void onClick(View view) {
					MainActivity.onSelectedName = model.search_name;
					MainActivity.onSelectedID = model.hird_id;
					final Calendar calendar = Calendar.getInstance();
					Date date = new Date();
					
					Log.e("maxdateorig", model.maxdate);
					// maxdate must be at least 10 characters with digits at 0-3, 5-6 and 8-9, as
					// in a yyyy-MM-dd string; anything shorter or non-numeric throws here,
					// uncaught.
					int ev = Integer.parseInt(model.maxdate.substring(0, 4));  
					int honap = Integer.parseInt(model.maxdate.substring(5, 7)); 
					int nap = Integer.parseInt(model.maxdate.substring(8, 10)); 
					// The month in the string is 1-based, and CalendarDay takes 0-based months
					// like Calendar.MONTH, so 1 is subtracted: "03" becomes 2.
					SimpleMonthAdapter.CalendarDay maxdate = new SimpleMonthAdapter.CalendarDay(ev, honap-1, nap); 
	
					Log.e("maxdate", ev + " | " + honap + " | " + nap);
					// The picker opens on today and reports the picked date to MainActivity as its
					// listener; the max date is then set to today.
					DatePickerDialog datePickerDialog = DatePickerDialog.newInstance((MainActivity)context,calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH),false,maxdate);
					datePickerDialog.setMaxDate(new SimpleMonthAdapter.CalendarDay(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH)));
					datePickerDialog.setCloseOnSingleTapDay(false);
					datePickerDialog.show(((MainActivity)context).getSupportFragmentManager(), MainActivity.DATEPICKER_TAG);
										
				}
			});
			
			h.govtr.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						
						int vtr_ajanlastol = model.vtr_ajanlastol;
							
						try {
							// A value of -1 or less means the item has no VTR option; getView also
							// hides this button in that case.
							if (vtr_ajanlastol > -1) {
								int hajanlas = model.vtr_ajanlastol; // haverajanlas
								int userajanlas = MainActivity.User.ajanlasok; // user ajanlasok
								// The user's count must reach the item's requirement. With 5
								// required and 3 held, the else branch reports 5 - 3 = 2 more
								// needed.
								if (userajanlas >= hajanlas) {
									
									// The static selection fields are set before launch so
									// MainActivity sees the same item whose result comes back
									// under request code VTRACT.
									MainActivity.onSelectedName = model.search_name;
									MainActivity.onSelectedID = model.hird_id;
									MainActivity.selected_vtrid = 0;
									// If hird_id is not a number, parseInt throws after the name
									// and ID fields are already set. The catch below swallows it
									// and nothing is launched.
									MainActivity.selected_hirdid = Integer.parseInt(model.hird_id); 
									MainActivity.selected_userid = MainActivity.User.id; 

									Intent intent = new Intent(context, VtrActivity.class);	
									final Bundle b = new Bundle();
									// The extras carry the same values as the static fields, with
									// vtrid 0 in both.
									b.putInt("vtrid", 0);
									b.putInt("hirdid", Integer.parseInt(model.hird_id));
									b.putInt("userid", MainActivity.User.id);
									b.putInt("userang", MainActivity.User.rang);
									intent.putExtras(b);
									((MainActivity)context).startActivityForResult(intent, MainActivity.VTRACT);
	
								} else {
	
									int a = hajanlas - userajanlas;
									new AlertDialog.Builder(context)
											.setTitle("Nincs elég ajánlás")
											.setMessage("Még " + a + " ajánlás kell, hogy a VTR-ben egyeztetni tudj vele!")
											.setIcon(android.R.drawable.ic_dialog_alert)
											.setPositiveButton("OK",new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog,int whichButton) {
														}
											}).show();
	
								}
							}
							
						} catch (final Exception e1) {}
					}
				});
				
			
			
	
		// A link of length 0 or 1 is taken as no image, leaving the layout's default. Otherwise a
		// cached bitmap is used at once, or AQuery loads the URL with memory and file caching on.
		if (model.img.length() > 1) {
			
			Bitmap b = aq.getCachedImage(model.img);
			if (b == null) {
				aq.id(h.image).image(model.img, true, true, 0, 0, null, -1);
			} else {
				h.image.setImageBitmap(b);
			}
		}
	

		
		
				
		// Each flag shows its view only for the exact string "1"; any other string hides it with
		// GONE.
		if(model.idopont_megerosites.equals("1")){h.goido.setVisibility(View.VISIBLE);}else{h.goido.setVisibility(View.GONE);}
		if(model.online.equals("1")){h.online.setVisibility(View.VISIBLE);}else{h.online.setVisibility(View.GONE);}
		
		if(model.skype.equals("1")){h.skype.setVisibility(View.VISIBLE);}else{h.skype.setVisibility(View.GONE);}
		if(model.viber.equals("1")){h.viber.setVisibility(View.VISIBLE);}else{h.viber.setVisibility(View.GONE);}
		if(model.whatsapp.equals("1")){h.whatsapp.setVisibility(View.VISIBLE);}else{h.whatsapp.setVisibility(View.GONE);}
		
		// The colour follows the same rule as the click handler, green when the user has enough,
		// red when not. Any exception while reading the counts leaves the layout's default colour.
		if(model.vtr_ajanlastol > -1){
		
			try {
			int hajanlas = model.vtr_ajanlastol; // haverajanlas
			int userajanlas = MainActivity.User.ajanlasok; // user ajanlasok
			if(userajanlas >= hajanlas){ h.govtr.setBackgroundColor(context.getResources().getColor(R.color.govtr_green));}
			else{ h.govtr.setBackgroundColor(context.getResources().getColor(R.color.govtr_red));}
		} catch (Exception e) {} 
		
		}else{ h.govtr.setVisibility(View.INVISIBLE); }

		
		
		h.image.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				((MainActivity)context).startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(model.link)));
				
			}
		});
		h.title.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				((MainActivity)context).startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(model.link)));
			}
		});
		// The dialog shows telformatted, but the call uses the raw search_tel value.
		h.tel.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				
				final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
			    final View dialogView = View.inflate(context, R.layout.conf_dialog, null);
			    TextView mess =  (TextView)dialogView.findViewById(R.id.message);
		       	mess.setText("Biztos hogy felhívod : " + model.telformatted +" ?");
		
		        ((TextView)dialogView.findViewById(R.id.title)).setText("Figyelem");
		        dialogView.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {
			        @Override
			        public void onClick(View view) {
			            alertDialog.dismiss();
			            call(model.search_tel);
			        }
			    });
		        dialogView.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
			        @Override
			        public void onClick(View view) {
			            alertDialog.dismiss();
			        }
			    });
		        alertDialog.setView(dialogView);
			    alertDialog.show();
			}
		});
		// Confirming calls skype with skypename rather than a phone number.
		h.skype.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
			    final View dialogView = View.inflate(context, R.layout.conf_dialog, null);
			    ((TextView)dialogView.findViewById(R.id.message)).setText("Biztos hogy skype-on hívod ?");
			    ((TextView)dialogView.findViewById(R.id.title)).setText("Figyelem");
			    dialogView.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {
			        @Override
			        public void onClick(View view) {
			            alertDialog.dismiss();
			    		skype(model.skypename);
			        }
			    });
			    dialogView.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
			        @Override
			        public void onClick(View view) {
			            alertDialog.dismiss();
			        }
			    });
			    alertDialog.setView(dialogView);
			    alertDialog.show();
					
			}
		});
		// Confirming places an ordinary phone call to search_tel through call, as the whatsapp
		// button does too.
		h.viber.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
			    final View dialogView = View.inflate(context, R.layout.conf_dialog, null);
			    ((TextView)dialogView.findViewById(R.id.message)).setText("Biztos hogy felhívod viber-en ?");
			    ((TextView)dialogView.findViewById(R.id.title)).setText("Figyelem");
			    dialogView.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {
			        @Override
			        public void onClick(View view) {
			            alertDialog.dismiss();
	            		call(model.search_tel);
			        }
			    });
			    dialogView.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
			        @Override
			        public void onClick(View view) {
			            alertDialog.dismiss();
			        }
			    });
			    alertDialog.setView(dialogView);
			    alertDialog.show();

			}
		});
		h.whatsapp.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
			    final View dialogView = View.inflate(context, R.layout.conf_dialog, null);
			    ((TextView)dialogView.findViewById(R.id.message)).setText("Biztos hogy felhívod whatsapp-on ?");
			    ((TextView)dialogView.findViewById(R.id.title)).setText("Figyelem");
			    dialogView.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {
			        @Override
			        public void onClick(View view) {
			            alertDialog.dismiss();
	            		call(model.search_tel);
			        }
			    });
			    dialogView.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
			        @Override
			        public void onClick(View view) {
			            alertDialog.dismiss();
			        }
			    });
			    alertDialog.setView(dialogView);
			    alertDialog.show();
			}
		});
	
		
		view.setTag(h);
		
		// With 1.0 the card starts one of its own heights lower and slides up into place.
		animate(pos,view,1.0f);
		return view;
	}
	
	
	

	// slides a newly shown row in from below, only once per position
	public View animate(final int position, final View v,Float y){
     	// Only positions beyond lastPosition animate, so rows scrolled back into view appear
     	// still. lastPosition is not reset by clear or add, so after a reload rows up to the old
     	// maximum do not animate.
     	if(position > lastPosition){
	        // X stays fixed; Y moves from y times the view's own height to 0 over 600 ms.
	        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
	                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, y,
	                Animation.RELATIVE_TO_SELF, 0.0f);
	        animation.setDuration(600);
	        v.startAnimation(animation);
	        lastPosition = position; 
		}
		return v;
    } 
	
	
	/**
	 * Tries the CALL_PRIVILEGED action first and, if starting it throws, retries with ACTION_CALL,
	 * which needs the CALL_PHONE permission. An exception from the second attempt reaches the
	 * click handler.
	 */
	public void call(String dialNumber){
		try{
	        Intent callIntent = new Intent("android.intent.action.CALL_PRIVILEGED");
	        callIntent.setData(Uri.parse("tel:" + dialNumber)); 
	        ((MainActivity)context).startActivity(callIntent);
	    }
	    catch(Exception e){ 
	        Intent callIntent = new Intent(Intent.ACTION_CALL);
	        callIntent.setData(Uri.parse("tel:" + dialNumber));
	        ((MainActivity)context).startActivity(callIntent);
	     }	     
	}
	/**
	 * Opens a skype: URI for the given name; if no app handles it, the failure is only logged.
	 */
	public void skype(String name){
		try{
			Intent sky = new Intent(Intent.ACTION_VIEW);
			sky.setData(Uri.parse("skype:" + name));
			((MainActivity)context).startActivity(sky);
	    }catch(ActivityNotFoundException e){
	    	Log.e("SKYPE CALL", "Skype failed", e);
	    }
	}
	
	@Override
	public int getCount() {
		return data.size();
	}
	
	/**
	 * Caches child lookups by id in a SparseArray kept as the view's tag. The first request for an
	 * id calls findViewById and stores the result, and later requests return the stored view. The
	 * tag must be null or a SparseArray, or the cast fails.
	 */
	public static class ViewHolder {
		
	  @SuppressWarnings("unchecked")
	  public static <T extends View> T get(View view, int id) {
	    SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
	    if (viewHolder == null) {
	      viewHolder = new SparseArray<View>();
	      view.setTag(viewHolder);
	    }
	    View childView = viewHolder.get(id);
	    if (childView == null) {
	      childView = view.findViewById(id);
	      viewHolder.put(id, childView);
	    }
	    return (T) childView;
	  }
	  
	}
	
	/**
	 * One field per widget of the searchcard layout, filled once in getView and captured by its
	 * listeners.
	 */
	static class SearchCardHolder {
		RelativeLayout expand;
		ImageView image;
		RelativeLayout frame;
		TextView title,tel,address;
		ImageButton skype,viber,whatsapp;
		Button govtr,goido;
		View online;
		
	}
	
	/**
	 * Empties the list without notifying, so the caller must call notifyDataSetChanged for the
	 * list to redraw.
	 */
	public void reFresh(){
		data.clear();
	}
	
	@Override
	 public void clear() {
	  data.clear();
	 }
	/**
	 * Replaces the contents rather than appending. An empty list leaves the adapter empty and sets
	 * moreDataToLoad to false.
	 */
	public void add(ArrayList<Model.Searches> ol) {
		data.clear();
		// Marks loading as finished whichever branch runs, since a new result set has arrived.
		isLoading = false;
		if (ol.isEmpty()) {
			moreDataToLoad = false;
			notifyDataSetChanged();
		} else {
			data.addAll(ol);
			
			notifyDataSetChanged();
		}
	}
	
	private void loadMoreData() {
		isLoading = true;
	}
}
