/*
 * Backs a scrolling list of Model.VtrItem rows, drawing each as one of two card layouts chosen by
 * MainActivity.isAdv(). Within a card, status strings and the parsed meeting and cancellation
 * times decide which action buttons or status texts appear. Confirmed actions go to
 * MainActivity.vfrag with the row's numeric id, and the row's views are then updated in place.
 * Paging is driven from getView: drawing a row near the end makes loadMoreData ask VtrManager for
 * the next batch, which comes back through add, and an empty batch stops further requests. The
 * adjust methods update presence and sent flags on every row of one becenev, then redraw.
 */
package com.obteto.vtr.vtr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.obteto.vtr.MainActivity;
import com.obteto.vtr.Model;
import com.obteto.vtr.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;


/**
 * Keeps its own copy of the rows in data. getCount and getView read only that list, so the list
 * handed to the superclass constructor is never consulted by these overrides.
 */
public class VtrAdapter extends ArrayAdapter<Model.VtrItem> {
    private int mSelectedRow;
    /**
     * Rows in display order: getCount returns its size and getView indexes it by position. It is
     * public, so outside changes only appear once notifyDataSetChanged runs.
     */
    public ArrayList<Model.VtrItem> data;
    int layoutResourceId;
    /**
     * Highest position animated so far. It starts at -1 so that row 0 animates, and reFresh does
     * not reset it.
     */
    private int lastPosition;
    /**
     * Image loader bound to the adapter's context. The card used when isAdv() is false checks its
     * cache before starting a load.
     */
    AQuery aq;
    /**
     * Set true in the constructor and by reFresh. add clears it when a batch comes back empty,
     * after which loadMoreData and shouldLoadMoreData stop requesting.
     */
    private boolean moreDataToLoad;
    /**
     * True from the moment loadMoreData issues a request until add receives the batch. It keeps
     * repeated getView calls near the end from firing duplicate requests.
     */
    private boolean isLoading;
    /**
     * Used for dialogs, drawables and intents. The click handlers cast it to MainActivity, so it
     * must be that activity or those taps throw ClassCastException.
     */
    Context context;

    /**
     * Holds the views of one inflated card. getView creates a fresh holder on every call, and the
     * click listeners capture it as a final local, so a confirmed action changes exactly that
     * card's views.
     */
    static class VtrCardHolder {
        TextView ajanlom;
        TextView bunti;
        TextView datum;
        ImageView device;
        RelativeLayout frame;
        ImageView image;
        TextView lastseen;
        TextView lemondas;
        TextView megisajanlom;
        TextView megsemajanlom;
        TextView nemajanlom;
        TextView nemvoltott;
        ImageView online;
        TextView ottvolt;
        boolean sended;
        TextView status;
        TextView telszam;
        TextView text;
        TextView title;
        TextView vtrid;
    }

    /** Caches child views by id in a SparseArray stored as the view's tag. */
    public static class ViewHolder {
        /**
         * Looks the child up in the SparseArray kept in the view's tag, creating and attaching the
         * array on first use, and falls back to findViewById on a miss. A null lookup result is
         * stored too, so a missing id is searched again on each call. The cast to T is unchecked,
         * so a wrong T fails at the caller's assignment.
         */
        public static <T extends View> T get(View view, int id) {
            // Throws ClassCastException if the tag already holds an object that is not a
            // SparseArray.
            SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
            if (viewHolder == null) {
                viewHolder = new SparseArray<>();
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
     * The rows are copied into the adapter's own list, so adding to or removing from the caller's
     * list later does not affect what is shown. The same list object is still passed to
     * ArrayAdapter.
     */
    public VtrAdapter(Context context, int layoutres, ArrayList<Model.VtrItem> data) {
        super(context, layoutres, data);
        this.mSelectedRow = 0;
        this.data = new ArrayList<>();
        this.lastPosition = -1;
        this.layoutResourceId = layoutres;
        this.context = context;
        this.aq = new AQuery(context);
        this.moreDataToLoad = true;
        // A null list throws NullPointerException here. An empty one leaves data empty, and the
        // first paging trigger comes from getView.
        if (!data.isEmpty()) {
            this.data.addAll(data);
        }
    }

    /**
     * Marks every row whose becenev equals username as online, since several rows can share one
     * becenev. dev "desktop" stores "0" and any other value stores "1", which getView maps to the
     * desktop or mobile icon. A null dev throws NullPointerException only once some row matches.
     */
    public void adjustOnline(String username, String dev) {
        for (Model.VtrItem item : this.data) {
            if (item.becenev.equals(username)) {
                item.online = "1";
                if (dev.equals("desktop")) {
                    item.utolso_eszkoz = "0";
                } else {
                    item.utolso_eszkoz = "1";
                }
            }
        }
        // Redraws so that getView re-reads online and utolso_eszkoz for the visible rows.
        notifyDataSetChanged();
    }

    /**
     * Sets sended on every row with this becenev. The redraw then makes getView hide all four
     * recommendation buttons on those rows. The recommendation dialogs in the isAdv card call it
     * with the tapped row's own becenev, so that row is included.
     */
    public void adjustSended(String username) {
        for (Model.VtrItem item : this.data) {
            if (item.becenev.equals(username)) {
                item.sended = true;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Uses the same matching and device mapping as adjustOnline, but marks the rows offline and
     * stores last in utoljara_active. getView shows that value after "Legutóbb " unless it is the
     * literal string "null".
     */
    public void adjustOffline(String username, String dev, String last) {
        for (Model.VtrItem item : this.data) {
            if (item.becenev.equals(username)) {
                item.online = "0";
                if (dev.equals("desktop")) {
                    item.utolso_eszkoz = "0";
                } else {
                    item.utolso_eszkoz = "1";
                }
                item.utoljara_active = last;
            }
        }
        // Redraws so that the grey icon and the new last-active text appear.
        notifyDataSetChanged();
    }

    /**
     * Builds a fresh card on every call: convertView is never reused, a new layout is inflated and
     * a new holder is filled. An item with an empty id gets the placeholder layout and nothing
     * else. Otherwise the method may trigger the next page load, picks the card layout by
     * MainActivity.isAdv(), hides every action button, and reveals buttons or texts from the
     * item's status fields and times. It then wires confirmation dialogs, presence, unread
     * colouring, the frame click and the slide-in animation.
     */
    public View getView(int pos, View convertView, ViewGroup parent) {
        // Read from the adapter's own list. A position outside it throws
        // IndexOutOfBoundsException.
        final Model.VtrItem model = this.data.get(pos);
        // Final so that the anonymous listeners below still reach this card's views after getView
        // returns.
        final VtrCardHolder h = new VtrCardHolder();
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A row with an empty id renders the placeholder layout and skips paging, tagging and
        // animation.
        if (model.id.equals("")) {
            convertView = inflater.inflate(R.layout.endless_view_empty_list, parent, false);
        } else {
            // The paging check runs before the card is built. Drawing one of the last two
            // positions starts a load, unless one is already running or an empty batch has ended
            // paging.
            if (shouldLoadMoreData(this.data, pos)) {
                loadMoreData();
            }
            // Decides both the layout and which of the two status rule sets below applies.
            if (MainActivity.isAdv()) {
                convertView = inflater.inflate(R.layout.vtr_card_hirdeto, parent, false);
                h.image = (ImageView) convertView.findViewById(R.id.image);
                h.frame = (RelativeLayout) convertView.findViewById(R.id.frame);
                h.title = (TextView) convertView.findViewById(R.id.title);
                h.status = (TextView) convertView.findViewById(R.id.status);
                h.datum = (TextView) convertView.findViewById(R.id.datum);
                h.vtrid = (TextView) convertView.findViewById(R.id.vtrid);
                h.online = (ImageView) convertView.findViewById(R.id.online);
                h.device = (ImageView) convertView.findViewById(R.id.device_icon);
                h.lastseen = (TextView) convertView.findViewById(R.id.lastseen);
                h.ottvolt = (TextView) convertView.findViewById(R.id.ottvolt);
                h.nemvoltott = (TextView) convertView.findViewById(R.id.nemvoltott);
                h.ajanlom = (TextView) convertView.findViewById(R.id.ajanlom);
                h.nemajanlom = (TextView) convertView.findViewById(R.id.nemajanlom);
                h.megisajanlom = (TextView) convertView.findViewById(R.id.megisajanlom);
                h.megsemajanlom = (TextView) convertView.findViewById(R.id.megsemajanlom);
                h.bunti = (TextView) convertView.findViewById(R.id.bunti);
                h.lemondas = (TextView) convertView.findViewById(R.id.lemond);
                h.text = (TextView) convertView.findViewById(R.id.text);
                // Every action button starts hidden on this freshly inflated view. The status
                // rules below only switch on the ones that apply.
                h.ottvolt.setVisibility(View.GONE);
                h.nemvoltott.setVisibility(View.GONE);
                h.ajanlom.setVisibility(View.GONE);
                h.nemajanlom.setVisibility(View.GONE);
                h.megisajanlom.setVisibility(View.GONE);
                h.megsemajanlom.setVisibility(View.GONE);
                h.bunti.setVisibility(View.GONE);
                h.lemondas.setVisibility(View.GONE);
                h.title.setText(model.becenev);
                h.status.setText(model.status);
                h.datum.setText(model.date);
                // For list 1 the status text is replaced and a different frame background is set.
                // No action listeners are attached in this case, and every button stays hidden.
                if (model.list == 1) {
                    h.frame.setBackgroundResource(R.drawable.testim_bg_orange);
                    h.status.setText("Aktív egyeztetés");
                } else {
                    // timestamps in seconds
                    long systs = System.currentTimeMillis() / 1000;
                    // Parses in the device's default time zone. The same pattern is used for the
                    // cancellation time, and getTime is in milliseconds, hence the division by
                    // 1000.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    long ts = 0;
                    long lemts = 0;
                    try {
                        ts = formatter.parse(model.date).getTime() / 1000;
                        // The literal string "null" stands for no cancellation time and gives
                        // lemts 0. If model.date fails to parse, the exception skips this check as
                        // well, leaving both values at 0.
                        if (model.date_lemondva.equals("null")) {
                            lemts = 0;
                        } else {
                            lemts = formatter.parse(model.date_lemondva).getTime() / 1000;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // Times are in seconds, so 1800 is 30 minutes. This branch is taken for an
                    // accepted meeting (o_status 3) once its time is more than 30 minutes past:
                    // ts 10000 with systs 11801 gives 11800 < 11801. If model.date fails to
                    // parse, ts stays 0 and the meeting always counts as past.
                    if (ts + 1800 < systs && model.o_status.equals("3")) {
                        // In the past-meeting case, ottvolt picks the sub-case. "0" offers both
                        // attendance buttons, "1" shows the recommendation state and "2" shows the
                        // penalty state.
                        if (model.o_status.equals("3") && model.ottvolt.equals("0")) {
                            h.ottvolt.setVisibility(View.VISIBLE);
                            h.nemvoltott.setVisibility(View.VISIBLE);
                        } else if (model.o_status.equals("3") && model.ottvolt.equals("1")) {
                            h.text.setVisibility(View.VISIBLE);
                            h.text.setText("Ott volt");
                            // With ajanlasok empty, both choice buttons are offered. "1" and "-1"
                            // each offer only the opposite choice, and "0" offers no button.
                            if (model.ajanlasok.equals("")) {
                                h.ajanlom.setVisibility(View.VISIBLE);
                                h.nemajanlom.setVisibility(View.VISIBLE);
                            } else {
                                if (model.ajanlasok.equals("1")) {
                                    h.text.setVisibility(View.VISIBLE);
                                    h.text.setText("Ott volt. Ajánlod őt a többi hirdetőnek");
                                    h.megsemajanlom.setVisibility(View.VISIBLE);
                                } else if (model.ajanlasok.equals("-1")) {
                                    h.text.setVisibility(View.VISIBLE);
                                    h.text.setText("Ott volt. Nem ajánlod a többi hirdetőnek");
                                    h.megisajanlom.setVisibility(View.VISIBLE);
                                } else if (model.ajanlasok.equals("0")) {
                                    h.text.setVisibility(View.VISIBLE);
                                    h.text.setText("Ott volt. Nem ajánlod a többi hirdetőnek");
                                }
                            }
                            if (model.bunti.equals("4")) {
                                h.text.setVisibility(View.VISIBLE);
                                h.text.setText("Ott volt. Megbüntetett a vendég!");
                            } else if (model.bunti.equals("3")) {
                                h.text.setVisibility(View.VISIBLE);
                                h.text.setText("Ott volt. Megbüntetted a vendéget!");
                            } else if (model.bunti.equals("5")) {
                                h.text.setVisibility(View.VISIBLE);
                                h.text.setText("Ott volt. Mindketten megbüntettétek egymást.");
                            }
                        } else if (model.o_status.equals("3") && model.ottvolt.equals("2")) {
                            if (!model.bunti.equals("3") && !model.bunti.equals("5")) {
                                h.text.setVisibility(View.VISIBLE);
                                h.text.setText("Nem volt ott");
                                h.bunti.setVisibility(View.VISIBLE);
                            } else if (model.bunti.equals("4")) {
                                h.text.setVisibility(View.VISIBLE);
                                h.text.setText("Megbüntetett a vendég!");
                            } else if (model.bunti.equals("3")) {
                                h.text.setVisibility(View.VISIBLE);
                                h.text.setText("Megbüntetted a vendéget!");
                            } else if (model.bunti.equals("5")) {
                                h.text.setVisibility(View.VISIBLE);
                                h.text.setText("Mindketten megbüntettétek egymást.");
                            }
                        }
                    } else if (model.o_status.equals("7") && ts < lemts + 1800) {
                        // bunti "0" offers the button, "1" gives one text, and any other value
                        // gives the other text.
                        if (model.bunti.equals("0")) {
                            h.bunti.setVisibility(View.VISIBLE);
                        } else if (model.bunti.equals("1")) {
                            h.text.setVisibility(View.VISIBLE);
                            h.text.setText("Megbüntetted a vendéget");
                        } else {
                            h.text.setVisibility(View.VISIBLE);
                            h.text.setText("A vendég megbüntetett");
                        }
                    } else if (model.status.equals("Elfogadva") && ts > systs) {
                        h.lemondas.setVisibility(View.VISIBLE);
                    }
                    // Listeners are attached to all eight buttons whether or not they are visible;
                    // hidden ones take no taps.
                    if (MainActivity.isAdv()) {
                        // Every button below follows the same pattern. A conf_dialog is shown with
                        // a fixed title and message. Its OK dismisses the dialog, sends the action
                        // to MainActivity.vfrag and updates this card through the captured holder,
                        // while cancel only dismisses.
                        h.ottvolt.setOnClickListener(new OnClickListener() {
                            public void onClick(View v) {
                                // A new dialog is built on each tap. conf_dialog is inflated
                                // without a parent because the dialog hosts it through setView.
                                final AlertDialog alertDialog = new AlertDialog.Builder(VtrAdapter.this.context).create();
                                View dialogView = View.inflate(VtrAdapter.this.context, R.layout.conf_dialog, null);
                                ((TextView) dialogView.findViewById(R.id.message)).setText("Biztosan létrejött a találkozó ?");
                                ((TextView) dialogView.findViewById(R.id.title)).setText("Figyelem");
                                dialogView.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {
                                    public void onClick(View view) {
                                        alertDialog.dismiss();
                                        // model.vtrid must be numeric. Otherwise parseInt throws
                                        // NumberFormatException inside the handler, after the
                                        // dialog is already dismissed.
                                        MainActivity.vfrag.ottVolt(Integer.parseInt(model.vtrid));
                                        // Changes only this card's views. The item's fields stay
                                        // as they were, so a later redraw shows the state those
                                        // fields give.
                                        h.text.setVisibility(View.VISIBLE);
                                        h.text.setText("Köszönjük a visszajelzésed!");
                                        h.ottvolt.setVisibility(View.GONE);
                                        h.nemvoltott.setVisibility(View.GONE);
                                    }
                                });
                                dialogView.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
                                    public void onClick(View view) {
                                        alertDialog.dismiss();
                                    }
                                });
                                alertDialog.setView(dialogView);
                                alertDialog.show();
                            }
                        });
                        h.nemvoltott.setOnClickListener(new OnClickListener() {
                            public void onClick(View v) {
                                final AlertDialog alertDialog = new AlertDialog.Builder(VtrAdapter.this.context).create();
                                View dialogView = View.inflate(VtrAdapter.this.context, R.layout.conf_dialog, null);
                                ((TextView) dialogView.findViewById(R.id.message)).setText("Biztos hogy nem volt találkozó ?");
                                ((TextView) dialogView.findViewById(R.id.title)).setText("Figyelem");
                                dialogView.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {
                                    public void onClick(View view) {
                                        alertDialog.dismiss();
                                        // Same flow as the ottvolt button, sending the other
                                        // attendance action for the same vtrid.
                                        MainActivity.vfrag.nemVoltOtt(Integer.parseInt(model.vtrid));
                                        h.text.setVisibility(View.VISIBLE);
                                        h.text.setText("Köszönjük a visszajelzésed!");
                                        h.ottvolt.setVisibility(View.GONE);
                                        h.nemvoltott.setVisibility(View.GONE);
                                    }
                                });
                                dialogView.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
                                    public void onClick(View view) {
                                        alertDialog.dismiss();
                                    }
                                });
                                alertDialog.setView(dialogView);
                                alertDialog.show();
                            }
                        });
                        h.ajanlom.setOnClickListener(new OnClickListener() {
                            public void onClick(View v) {
                                final AlertDialog alertDialog = new AlertDialog.Builder(VtrAdapter.this.context).create();
                                View dialogView = View.inflate(VtrAdapter.this.context, R.layout.conf_dialog, null);
                                ((TextView) dialogView.findViewById(R.id.message)).setText("Biztosan ajánlod ?");
                                ((TextView) dialogView.findViewById(R.id.title)).setText("Figyelem");
                                dialogView.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {
                                    public void onClick(View view) {
                                        alertDialog.dismiss();
                                        // The recommendation buttons send the item's user_id, not
                                        // the vtrid that the attendance buttons use.
                                        MainActivity.vfrag.ajanlom(Integer.parseInt(model.user_id));
                                        h.text.setVisibility(View.VISIBLE);
                                        h.text.setText("Köszönjük a visszajelzésed!");
                                        h.ajanlom.setVisibility(View.GONE);
                                        h.nemajanlom.setVisibility(View.GONE);
                                        // adjustSended below marks every row with this becenev,
                                        // this one included. Its redraw rebuilds the cards, so the
                                        // sended block at the end of this branch hides the
                                        // recommendation buttons on all of them.
                                        model.sended = true;
                                        VtrAdapter.this.adjustSended(model.becenev);
                                    }
                                });
                                dialogView.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
                                    public void onClick(View view) {
                                        alertDialog.dismiss();
                                    }
                                });
                                alertDialog.setView(dialogView);
                                alertDialog.show();
                            }
                        });
                        h.nemajanlom.setOnClickListener(new OnClickListener() {
                            public void onClick(View v) {
                                final AlertDialog alertDialog = new AlertDialog.Builder(VtrAdapter.this.context).create();
                                View dialogView = View.inflate(VtrAdapter.this.context, R.layout.conf_dialog, null);
                                ((TextView) dialogView.findViewById(R.id.message)).setText("Biztos hogy nem ajánlod ?");
                                ((TextView) dialogView.findViewById(R.id.title)).setText("Figyelem");
                                dialogView.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {
                                    public void onClick(View view) {
                                        alertDialog.dismiss();
                                        // Mirrors ajanlom with the other recommendation action for
                                        // the same user_id.
                                        MainActivity.vfrag.nemajanlom(Integer.parseInt(model.user_id));
                                        h.text.setVisibility(View.VISIBLE);
                                        h.text.setText("Köszönjük a visszajelzésed!");
                                        h.ajanlom.setVisibility(View.GONE);
                                        h.nemajanlom.setVisibility(View.GONE);
                                        model.sended = true;
                                        VtrAdapter.this.adjustSended(model.becenev);
                                    }
                                });
                                dialogView.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
                                    public void onClick(View view) {
                                        alertDialog.dismiss();
                                    }
                                });
                                alertDialog.setView(dialogView);
                                alertDialog.show();
                            }
                        });
                        h.megisajanlom.setOnClickListener(new OnClickListener() {
                            public void onClick(View v) {
                                final AlertDialog alertDialog = new AlertDialog.Builder(VtrAdapter.this.context).create();
                                View dialogView = View.inflate(VtrAdapter.this.context, R.layout.conf_dialog, null);
                                ((TextView) dialogView.findViewById(R.id.message)).setText("Biztos hogy mégis ajánlod ?");
                                ((TextView) dialogView.findViewById(R.id.title)).setText("Figyelem");
                                dialogView.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {
                                    public void onClick(View view) {
                                        alertDialog.dismiss();
                                        // Unlike ajanlom, sended is not set directly here.
                                        // adjustSended sets it on this row through the shared
                                        // becenev.
                                        MainActivity.vfrag.megisajanlom(Integer.parseInt(model.user_id));
                                        h.text.setVisibility(View.VISIBLE);
                                        h.text.setText("Köszönjük a visszajelzésed!");
                                        h.megisajanlom.setVisibility(View.GONE);
                                        h.megsemajanlom.setVisibility(View.GONE);
                                        VtrAdapter.this.adjustSended(model.becenev);
                                    }
                                });
                                dialogView.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
                                    public void onClick(View view) {
                                        alertDialog.dismiss();
                                    }
                                });
                                alertDialog.setView(dialogView);
                                alertDialog.show();
                            }
                        });
                        h.megsemajanlom.setOnClickListener(new OnClickListener() {
                            public void onClick(View v) {
                                final AlertDialog alertDialog = new AlertDialog.Builder(VtrAdapter.this.context).create();
                                View dialogView = View.inflate(VtrAdapter.this.context, R.layout.conf_dialog, null);
                                ((TextView) dialogView.findViewById(R.id.message)).setText("Biztos hogy mégsem ajánlod ?");
                                ((TextView) dialogView.findViewById(R.id.title)).setText("Figyelem");
                                dialogView.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {
                                    public void onClick(View view) {
                                        alertDialog.dismiss();
                                        // Mirrors megisajanlom with the opposite action for the
                                        // same user_id.
                                        MainActivity.vfrag.megsemajanlom(Integer.parseInt(model.user_id));
                                        h.text.setVisibility(View.VISIBLE);
                                        h.text.setText("Köszönjük a visszajelzésed!");
                                        h.megisajanlom.setVisibility(View.GONE);
                                        h.megsemajanlom.setVisibility(View.GONE);
                                        VtrAdapter.this.adjustSended(model.becenev);
                                    }
                                });
                                dialogView.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
                                    public void onClick(View view) {
                                        alertDialog.dismiss();
                                    }
                                });
                                alertDialog.setView(dialogView);
                                alertDialog.show();
                            }
                        });
                        h.bunti.setOnClickListener(new OnClickListener() {
                            public void onClick(View v) {
                                final AlertDialog alertDialog = new AlertDialog.Builder(VtrAdapter.this.context).create();
                                View dialogView = View.inflate(VtrAdapter.this.context, R.layout.conf_dialog, null);
                                ((TextView) dialogView.findViewById(R.id.message)).setText("Biztosan megbünteted a vendéget?");
                                ((TextView) dialogView.findViewById(R.id.title)).setText("Figyelem");
                                dialogView.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {
                                    public void onClick(View view) {
                                        alertDialog.dismiss();
                                        // Sends the vtrid and hides only this card's bunti button.
                                        MainActivity.vfrag.bunti(Integer.parseInt(model.vtrid));
                                        h.text.setVisibility(View.VISIBLE);
                                        h.text.setText("Köszönjük a visszajelzésed!");
                                        h.bunti.setVisibility(View.GONE);
                                    }
                                });
                                dialogView.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
                                    public void onClick(View view) {
                                        alertDialog.dismiss();
                                    }
                                });
                                alertDialog.setView(dialogView);
                                alertDialog.show();
                            }
                        });
                        h.lemondas.setOnClickListener(new OnClickListener() {
                            public void onClick(View v) {
                                final AlertDialog alertDialog = new AlertDialog.Builder(VtrAdapter.this.context).create();
                                View dialogView = View.inflate(VtrAdapter.this.context, R.layout.conf_dialog, null);
                                ((TextView) dialogView.findViewById(R.id.message)).setText("Biztosan lemondod a találkozót ?");
                                ((TextView) dialogView.findViewById(R.id.title)).setText("Figyelem");
                                dialogView.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {
                                    public void onClick(View view) {
                                        alertDialog.dismiss();
                                        // Sends the cancellation with the vtrid. Only this card's
                                        // views change, and the item's fields stay as they were.
                                        MainActivity.vfrag.lemond(Integer.parseInt(model.vtrid));
                                        h.text.setVisibility(View.VISIBLE);
                                        h.text.setText("Köszönjük a visszajelzésed!");
                                        h.lemondas.setVisibility(View.GONE);
                                    }
                                });
                                dialogView.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
                                    public void onClick(View view) {
                                        alertDialog.dismiss();
                                    }
                                });
                                alertDialog.setView(dialogView);
                                alertDialog.show();
                            }
                        });
                        // Runs after all the status rules, so a sent recommendation hides all four
                        // recommendation buttons even where a rule above revealed them. text is
                        // made visible but keeps whatever content a rule gave it.
                        if (model.sended) {
                            h.text.setVisibility(View.VISIBLE);
                            h.ajanlom.setVisibility(View.GONE);
                            h.nemajanlom.setVisibility(View.GONE);
                            h.megisajanlom.setVisibility(View.GONE);
                            h.megsemajanlom.setVisibility(View.GONE);
                        }
                    }
                }
            } else {
                // This card shows hirdetoname, an optional age, an image and a call option. Its
                // status rules read vendegszerint_ottvolt instead of ottvolt.
                convertView = inflater.inflate(R.layout.vtr_card, parent, false);
                h.image = (ImageView) convertView.findViewById(R.id.image);
                h.frame = (RelativeLayout) convertView.findViewById(R.id.frame);
                h.title = (TextView) convertView.findViewById(R.id.title);
                h.status = (TextView) convertView.findViewById(R.id.status);
                h.datum = (TextView) convertView.findViewById(R.id.datum);
                h.vtrid = (TextView) convertView.findViewById(R.id.vtrid);
                h.telszam = (TextView) convertView.findViewById(R.id.telszam);
                h.online = (ImageView) convertView.findViewById(R.id.online);
                h.device = (ImageView) convertView.findViewById(R.id.device_icon);
                h.lastseen = (TextView) convertView.findViewById(R.id.lastseen);
                h.image.setVisibility(View.VISIBLE);
                h.status.setText(model.status);
                h.datum.setText(model.date);
                // When status and date hold the same string, the date view is hidden so the text
                // is not shown twice.
                if (model.status.equals(model.date)) {
                    h.datum.setVisibility(View.GONE);
                }
                // Example: hirdetoname "X" with age "25" gives "X (25)", while an empty age leaves
                // just the name.
                if (model.age.equals("")) {
                    h.title.setText(model.hirdetoname);
                } else {
                    h.title.setText(model.hirdetoname + " (" + model.age + ")");
                }
                // vtrid here, and telszam below, are always hidden in this card, though telszam
                // still gets a listener.
                h.vtrid.setVisibility(View.GONE);
                h.ottvolt = (TextView) convertView.findViewById(R.id.ottvolt);
                h.nemvoltott = (TextView) convertView.findViewById(R.id.nemvoltott);
                h.ajanlom = (TextView) convertView.findViewById(R.id.ajanlom);
                h.nemajanlom = (TextView) convertView.findViewById(R.id.nemajanlom);
                h.megisajanlom = (TextView) convertView.findViewById(R.id.megisajanlom);
                h.megsemajanlom = (TextView) convertView.findViewById(R.id.megsemajanlom);
                h.bunti = (TextView) convertView.findViewById(R.id.bunti);
                h.lemondas = (TextView) convertView.findViewById(R.id.lemond);
                h.text = (TextView) convertView.findViewById(R.id.text);
                h.ottvolt.setVisibility(View.GONE);
                h.nemvoltott.setVisibility(View.GONE);
                h.ajanlom.setVisibility(View.GONE);
                h.nemajanlom.setVisibility(View.GONE);
                h.megisajanlom.setVisibility(View.GONE);
                h.megsemajanlom.setVisibility(View.GONE);
                h.bunti.setVisibility(View.GONE);
                h.lemondas.setVisibility(View.GONE);
                h.telszam.setVisibility(View.GONE);
                // A string of length 0 or 1 is not loaded, leaving the layout's default image. A
                // cached bitmap is set directly; otherwise AQuery loads the image into the view
                // with memory and file caching enabled.
                if (model.img.length() > 1) {
                    Bitmap b = this.aq.getCachedImage(model.img);
                    if (b == null) {
                        this.aq.id(h.image).image(model.img, true, true, 0, 0, null, -1);
                    } else {
                        h.image.setImageBitmap(b);
                    }
                }
                // Uses the same time handling as the other card: seconds, default time zone, a
                // "null" cancellation as 0, and both values left at 0 if parsing fails.
                long ts = 0;
                long lemts = 0;
                long systs = System.currentTimeMillis() / 1000;
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    ts = formatter.parse(model.date).getTime() / 1000;
                    if (model.date_lemondva.equals("null")) {
                        lemts = 0;
                    } else {
                        lemts = formatter.parse(model.date_lemondva).getTime() / 1000;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Order matters here. An o_status "3" meeting still in the future only offers
                // cancellation. The attendance sub-cases below apply once its time has passed, or
                // when the date failed to parse and ts is 0.
                if (model.o_status.equals("3") && ts > systs) {
                    h.lemondas.setVisibility(View.VISIBLE);
                } else if (model.o_status.equals("3") && model.vendegszerint_ottvolt.equals("0")) {
                    h.ottvolt.setVisibility(View.VISIBLE);
                    h.nemvoltott.setVisibility(View.VISIBLE);
                } else if (model.o_status.equals("3") && model.vendegszerint_ottvolt.equals("1")) {
                    h.text.setVisibility(View.VISIBLE);
                    h.text.setText("Igazoltad, hogy létrejött a randi.");
                } else if (model.o_status.equals("3") && model.vendegszerint_ottvolt.equals("2")) {
                    h.text.setVisibility(View.VISIBLE);
                    h.text.setText("Jelezted, hogy nem jött létre a randi.");
                    // A bunti of "4" or "5" replaces the reported text with a penalty message. Any
                    // other value keeps the reported text and offers the bunti button.
                    if (model.bunti.equals("4") || model.bunti.equals("5")) {
                        if (model.bunti.equals("4")) {
                            h.text.setVisibility(View.VISIBLE);
                            h.text.setText("Megbüntetted a hirdetőt.");
                        } else if (model.bunti.equals("3")) {
                            h.text.setVisibility(View.VISIBLE);
                            h.text.setText("A hirdető megbüntetett mert nem voltál ott.");
                        } else if (model.bunti.equals("5")) {
                            h.text.setVisibility(View.VISIBLE);
                            h.text.setText("Mindketten megbüntettétek egymást.");
                        }
                    } else {
                        h.bunti.setVisibility(View.VISIBLE);
                    }
                } else if (!model.o_status.equals("8") || ts >= lemts + 1800) {
                    if (model.o_status.equals("7") && model.bunti.equals("1")) {
                        h.text.setVisibility(View.VISIBLE);
                        h.text.setText("A hirdető megbüntetett.");
                    }
                } else if (model.bunti.equals("0")) {
                    h.bunti.setVisibility(View.VISIBLE);
                } else if (model.bunti.equals("2")) {
                    h.text.setVisibility(View.VISIBLE);
                    h.text.setText("Megbüntetted a hirdetőt.");
                }
                // Repeats the confirm-dialog pattern of the other card: OK dismisses, calls
                // MainActivity.vfrag with the vtrid and updates this card's views, while cancel
                // only dismisses.
                h.ottvolt.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        final AlertDialog alertDialog = new AlertDialog.Builder(VtrAdapter.this.context).create();
                        View dialogView = View.inflate(VtrAdapter.this.context, R.layout.conf_dialog, null);
                        ((TextView) dialogView.findViewById(R.id.message)).setText("Biztosan létrejött a találkozó ?");
                        ((TextView) dialogView.findViewById(R.id.title)).setText("Figyelem");
                        dialogView.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {
                            public void onClick(View view) {
                                alertDialog.dismiss();
                                MainActivity.vfrag.ottVolt(Integer.parseInt(model.vtrid));
                                h.text.setVisibility(View.VISIBLE);
                                h.text.setText("Köszönjük a visszajelzésed!");
                                h.ottvolt.setVisibility(View.GONE);
                                h.nemvoltott.setVisibility(View.GONE);
                            }
                        });
                        dialogView.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
                            public void onClick(View view) {
                                alertDialog.dismiss();
                            }
                        });
                        alertDialog.setView(dialogView);
                        alertDialog.show();
                    }
                });
                h.nemvoltott.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        final AlertDialog alertDialog = new AlertDialog.Builder(VtrAdapter.this.context).create();
                        View dialogView = View.inflate(VtrAdapter.this.context, R.layout.conf_dialog, null);
                        ((TextView) dialogView.findViewById(R.id.message)).setText("Biztos hogy nem volt találkozó ?");
                        ((TextView) dialogView.findViewById(R.id.title)).setText("Figyelem");
                        dialogView.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {
                            public void onClick(View view) {
                                alertDialog.dismiss();
                                MainActivity.vfrag.nemVoltOtt(Integer.parseInt(model.vtrid));
                                h.text.setVisibility(View.VISIBLE);
                                h.text.setText("Köszönjük a visszajelzésed!");
                                h.ottvolt.setVisibility(View.GONE);
                                h.nemvoltott.setVisibility(View.GONE);
                            }
                        });
                        dialogView.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
                            public void onClick(View view) {
                                alertDialog.dismiss();
                            }
                        });
                        alertDialog.setView(dialogView);
                        alertDialog.show();
                    }
                });
                h.ajanlom.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        final AlertDialog alertDialog = new AlertDialog.Builder(VtrAdapter.this.context).create();
                        View dialogView = View.inflate(VtrAdapter.this.context, R.layout.conf_dialog, null);
                        ((TextView) dialogView.findViewById(R.id.message)).setText("Biztosan ajánlod ?");
                        ((TextView) dialogView.findViewById(R.id.title)).setText("Figyelem");
                        dialogView.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {
                            public void onClick(View view) {
                                alertDialog.dismiss();
                                // Sends ottVolt with the vtrid and sets sended only on this item.
                                // No redraw is requested, so the sended block applies the next
                                // time this row is drawn.
                                MainActivity.vfrag.ottVolt(Integer.parseInt(model.vtrid));
                                h.text.setVisibility(View.VISIBLE);
                                h.text.setText("Köszönjük a visszajelzésed!");
                                h.ajanlom.setVisibility(View.GONE);
                                h.nemajanlom.setVisibility(View.GONE);
                                model.sended = true;
                            }
                        });
                        dialogView.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
                            public void onClick(View view) {
                                alertDialog.dismiss();
                            }
                        });
                        alertDialog.setView(dialogView);
                        alertDialog.show();
                    }
                });
                h.nemajanlom.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        final AlertDialog alertDialog = new AlertDialog.Builder(VtrAdapter.this.context).create();
                        View dialogView = View.inflate(VtrAdapter.this.context, R.layout.conf_dialog, null);
                        ((TextView) dialogView.findViewById(R.id.message)).setText("Biztos hogy nem ajánlod ?");
                        ((TextView) dialogView.findViewById(R.id.title)).setText("Figyelem");
                        dialogView.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {
                            public void onClick(View view) {
                                alertDialog.dismiss();
                                // Sends nemVoltOtt with the vtrid and, as above, marks only this
                                // item as sended without a redraw.
                                MainActivity.vfrag.nemVoltOtt(Integer.parseInt(model.vtrid));
                                h.text.setVisibility(View.VISIBLE);
                                h.text.setText("Köszönjük a visszajelzésed!");
                                h.ajanlom.setVisibility(View.GONE);
                                h.nemajanlom.setVisibility(View.GONE);
                                model.sended = true;
                            }
                        });
                        dialogView.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
                            public void onClick(View view) {
                                alertDialog.dismiss();
                            }
                        });
                        alertDialog.setView(dialogView);
                        alertDialog.show();
                    }
                });
                h.bunti.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        final AlertDialog alertDialog = new AlertDialog.Builder(VtrAdapter.this.context).create();
                        View dialogView = View.inflate(VtrAdapter.this.context, R.layout.conf_dialog, null);
                        ((TextView) dialogView.findViewById(R.id.message)).setText("Biztosan megbünteted a hirdetőt?");
                        ((TextView) dialogView.findViewById(R.id.title)).setText("Figyelem");
                        dialogView.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {
                            public void onClick(View view) {
                                alertDialog.dismiss();
                                // Uses bunti2 rather than bunti, again with the vtrid.
                                MainActivity.vfrag.bunti2(Integer.parseInt(model.vtrid));
                                h.text.setVisibility(View.VISIBLE);
                                h.text.setText("Köszönjük a visszajelzésed!");
                                h.bunti.setVisibility(View.GONE);
                            }
                        });
                        dialogView.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
                            public void onClick(View view) {
                                alertDialog.dismiss();
                            }
                        });
                        alertDialog.setView(dialogView);
                        alertDialog.show();
                    }
                });
                h.lemondas.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        final AlertDialog alertDialog = new AlertDialog.Builder(VtrAdapter.this.context).create();
                        View dialogView = View.inflate(VtrAdapter.this.context, R.layout.conf_dialog, null);
                        ((TextView) dialogView.findViewById(R.id.message)).setText("Biztosan lemondod a találkozót ?");
                        ((TextView) dialogView.findViewById(R.id.title)).setText("Figyelem");
                        dialogView.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {
                            public void onClick(View view) {
                                alertDialog.dismiss();
                                MainActivity.vfrag.lemond(Integer.parseInt(model.vtrid));
                                h.text.setVisibility(View.VISIBLE);
                                h.text.setText("Köszönjük a visszajelzésed!");
                                h.lemondas.setVisibility(View.GONE);
                            }
                        });
                        dialogView.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
                            public void onClick(View view) {
                                alertDialog.dismiss();
                            }
                        });
                        alertDialog.setView(dialogView);
                        alertDialog.show();
                    }
                });
                // Opens model.link with ACTION_VIEW. If no app can handle the link, startActivity
                // throws ActivityNotFoundException.
                h.image.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        ((MainActivity) VtrAdapter.this.context).startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(model.link)));
                    }
                });
                h.title.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        ((MainActivity) VtrAdapter.this.context).startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(model.link)));
                    }
                });
                // Shows the number in the dialog before calling. ACTION_CALL dials directly and
                // needs the CALL_PHONE permission. The number is prefixed with "+36", so
                // telformatted is used as the digits after that prefix.
                h.telszam.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        final AlertDialog alertDialog = new AlertDialog.Builder(VtrAdapter.this.context).create();
                        View dialogView = View.inflate(VtrAdapter.this.context, R.layout.conf_dialog, null);
                        ((TextView) dialogView.findViewById(R.id.message)).setText("Biztos hogy felhívod ezt " + model.telformatted + " ?");
                        ((TextView) dialogView.findViewById(R.id.title)).setText("Figyelem");
                        dialogView.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {
                            public void onClick(View view) {
                                alertDialog.dismiss();
                                Intent callIntent = new Intent(Intent.ACTION_CALL);
                                callIntent.setData(Uri.parse("tel:+36" + model.telformatted));
                                ((MainActivity) VtrAdapter.this.context).startActivity(callIntent);
                            }
                        });
                        dialogView.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
                            public void onClick(View view) {
                                alertDialog.dismiss();
                            }
                        });
                        alertDialog.setView(dialogView);
                        alertDialog.show();
                    }
                });
                // Applies the same sended override as in the other card, after all status rules.
                if (model.sended) {
                    h.text.setVisibility(View.VISIBLE);
                    h.ajanlom.setVisibility(View.GONE);
                    h.nemajanlom.setVisibility(View.GONE);
                    h.megisajanlom.setVisibility(View.GONE);
                    h.megsemajanlom.setVisibility(View.GONE);
                }
            }
            // The static selection fields in MainActivity are set before the activity starts.
            // Advertisers pass the item's user_id; everyone else passes their own id. The result
            // returns to MainActivity under request code VTRACT.
            h.frame.setOnClickListener(new OnClickListener() {
                // vtrid and hird_id, plus user_id when isAdv() is true, must be numeric; so must
                // chatid below. Otherwise parseInt throws before the activity starts.
                public void onClick(View v) {
                    MainActivity.selected_vtrid = Integer.parseInt(model.vtrid);
                    MainActivity.selected_hirdid = Integer.parseInt(model.hird_id);
                    if (MainActivity.isAdv()) {
                        MainActivity.selected_userid = Integer.parseInt(model.user_id);
                    } else {
                        MainActivity.selected_userid = MainActivity.User.id;
                    }
                    Intent intent = new Intent(VtrAdapter.this.context, VtrActivity.class);
                    Bundle b = new Bundle();
                    b.putInt("vtrid", Integer.parseInt(model.vtrid));
                    b.putInt("chatid", Integer.parseInt(model.chatid));
                    b.putInt("hirdid", Integer.parseInt(model.hird_id));
                    if (MainActivity.isAdv()) {
                        b.putInt("userid", Integer.parseInt(model.user_id));
                    } else {
                        b.putInt("userid", MainActivity.User.id);
                    }
                    // userang always comes from the logged-in user, in both cases.
                    b.putInt("userang", MainActivity.User.rang);
                    intent.putExtras(b);
                    ((MainActivity) VtrAdapter.this.context).startActivityForResult(intent, MainActivity.VTRACT);
                }
            });
            // h.online is hidden in both states; presence is shown by the device icon colour and
            // the lastseen text. utolso_eszkoz "0" picks the desktop icon and anything else the
            // mobile icon, matching what adjustOnline and adjustOffline store.
            if (model.online.equals("1")) {
                h.online.setVisibility(View.GONE);
                if (model.utolso_eszkoz.equals("0")) {
                    h.device.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.desktop_green));
                    h.lastseen.setText("Elérhető");
                } else {
                    h.device.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.mobile_green));
                    h.lastseen.setText("Elérhető");
                }
            } else {
                h.online.setVisibility(View.GONE);
                if (model.utolso_eszkoz.equals("0")) {
                    h.device.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.desktop_grey));
                    // The literal string "null" is treated as no value and leaves the text empty.
                    if (model.utoljara_active.equals("null")) {
                        h.lastseen.setText("");
                    } else {
                        h.lastseen.setText("Legutóbb " + model.utoljara_active);
                    }
                } else {
                    h.device.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.mobile_grey));
                    if (model.utoljara_active.equals("null")) {
                        h.lastseen.setText("");
                    } else {
                        h.lastseen.setText("Legutóbb " + model.utoljara_active);
                    }
                }
            }
            // unread "1" draws the card in black on the unread background, and any other value
            // uses grey #888888 on the normal background. This runs after the status rules, so it
            // sets the frame background last.
            if (model.unread.equals("1")) {
                h.title.setTextColor(Color.BLACK);
                h.status.setTextColor(Color.BLACK);
                h.datum.setTextColor(Color.BLACK);
                h.frame.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.testim_bg_unread));
            } else {
                h.title.setTextColor(Color.parseColor("#888888"));
                h.status.setTextColor(Color.parseColor("#888888"));
                h.datum.setTextColor(Color.parseColor("#888888"));
                h.frame.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.testim_bg));
            }
            // The tag holds a VtrCardHolder, not the SparseArray that ViewHolder.get expects.
            convertView.setTag(h);
            // Called for every non-placeholder row; animate itself limits the effect to positions
            // not animated yet.
            animate(pos, convertView, 1.0f);
        }
        return convertView;
    }

    /**
     * Only positions beyond the highest one animated so far are animated, so each row slides in
     * once, when it first appears while scrolling down. lastPosition starts at -1, so position 0
     * animates. Relative to itself, with fromY 1.0, the row starts one full height of its
     * own lower and moves into place over 600 ms.
     */
    public View animate(int position, View target, Float fromY) {
        if (position > this.lastPosition) {
            TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, 0.0f);
            animation.setDuration(600);
            target.startAnimation(animation);
            // Recording the position means that scrolling back up, or redrawing the same row after
            // notifyDataSetChanged, does not replay the animation.
            this.lastPosition = position;
        }
        return target;
    }

    /**
     * Overrides ArrayAdapter so that the count follows this adapter's own list.
     */
    public int getCount() {
        return this.data.size();
    }

    /**
     * Starts over from the first page: it empties the list and redraws, resets both paging flags,
     * rewinds VtrManager's offset to 0 and requests data. The flags must be reset before
     * loadMoreData, whose guard would otherwise skip the request if paging had ended or a load was
     * pending. Because lastPosition is kept, rows animate again only beyond the earlier maximum.
     */
    public void reFresh() {
        this.data.clear();
        notifyDataSetChanged();
        this.moreDataToLoad = true;
        this.isLoading = false;
        VtrManager.getInstance(this.context).offset = 0;
        loadMoreData();
    }

    /**
     * Replaces ArrayAdapter's clear and empties only this adapter's list, without notifying. Views
     * change at the next notifyDataSetChanged, for example from add, and the paging flags are left
     * as they are.
     */
    public void clear() {
        this.data.clear();
    }

    /**
     * Receives a batch from the loader. An empty batch ends paging by clearing moreDataToLoad,
     * while a non-empty one is appended and redrawn. Either way, isLoading and VtrManager's
     * loading flag are cleared so that a later trigger can request again. This overload takes a
     * list and is separate from ArrayAdapter's single-item add; a null list throws
     * NullPointerException.
     */
    public void add(ArrayList<Model.VtrItem> newData) {
        if (newData.isEmpty()) {
            this.moreDataToLoad = false;
            this.isLoading = false;
        } else {
            this.data.addAll(newData);
            notifyDataSetChanged();
            this.isLoading = false;
        }
        VtrManager.getInstance(this.context).loading = false;
    }

    /**
     * Issues at most one request at a time. isLoading is set before VtrManager.getData is called,
     * and only add or reFresh clear it. Once moreDataToLoad is false, this does nothing.
     */
    private void loadMoreData() {
        if (!this.isLoading && this.moreDataToLoad) {
            this.isLoading = true;
            VtrManager.getInstance(this.context).getData();
        }
    }

    /**
     * Near the end means one of the last two positions. Example: with 20 rows, position 18 gives
     * 18 > 17 and loads, while position 17 does not. With 1 row, position 0 gives 0 > -2 and
     * loads. It returns false while a load is running or after an empty batch.
     */
    private boolean shouldLoadMoreData(ArrayList<Model.VtrItem> data, int position) {
        boolean shouldLoad = true;
        boolean isCloseToEnd = position > data.size() - 3;
        if (!isCloseToEnd || this.isLoading || !this.moreDataToLoad) {
            shouldLoad = false;
        }
        return shouldLoad;
    }
}
