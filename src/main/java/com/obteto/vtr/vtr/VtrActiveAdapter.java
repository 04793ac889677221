/*
 * Shows Model.VtrItem entries as animated cards in a list, each of which opens VtrActivity when
 * tapped. The adapter keeps its own data list, filled from the constructor's list and replaced
 * wholesale by add(). getCount and getView read that list instead of the base ArrayAdapter's.
 * reFresh empties the list and asks VtrManager for active data; add() ends the loading state and
 * clears moreDataToLoad when handed an empty batch. Items with an empty id render as an empty-list
 * placeholder instead of a card.
 */
package com.obteto.vtr.vtr;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.obteto.vtr.MainActivity;
import com.obteto.vtr.Model;
import com.obteto.vtr.R;

import java.util.ArrayList;

public class VtrActiveAdapter extends ArrayAdapter<Model.VtrItem> {
    int layoutResourceId;
    Context context;
    AQuery aq;
    private boolean moreDataToLoad;
    private boolean isLoading;
    private int mSelectedRow = 0;
    public ArrayList<Model.VtrItem> data = new ArrayList<>();
    /**
     * Highest position animated so far; starting at -1 lets position 0 animate first.
     */
    private int lastPosition = -1;

    /**
     * objects goes to the base adapter and is also copied into data, which every read in this
     * class uses.
     */
    public VtrActiveAdapter(Context context, int textViewResourceId, ArrayList<Model.VtrItem> objects) {
        super(context, textViewResourceId, objects);
        this.layoutResourceId = textViewResourceId;
        this.context = context;
        aq = new AQuery(context);
        moreDataToLoad = true;
        if (!objects.isEmpty()) {
            data.addAll(objects);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        VtrCardHolder holder = null;
        // The item comes from data, so position must be below data.size(), which getCount reports.
        final Model.VtrItem model = data.get(position);
        LayoutInflater inflater = (LayoutInflater) this.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // An item with an empty id stands for the empty-list view and gets no holder, click
        // handler or animation.
        if (model.id.equals("")) {
            row = inflater.inflate(R.layout.endless_view_empty_list, parent, false);
        } else {
            // A new card is inflated on each call, and convertView is not reused.
            row = inflater.inflate(R.layout.vtr_card, parent, false);
            holder = new VtrCardHolder();
            holder.image = (ImageView) row.findViewById(R.id.image);
            holder.frame = (RelativeLayout) row.findViewById(R.id.frame);
            holder.title = (TextView) row.findViewById(R.id.title);
            holder.status = (TextView) row.findViewById(R.id.status);
            holder.datum = (TextView) row.findViewById(R.id.datum);
            holder.vtrid = (TextView) row.findViewById(R.id.vtrid);
            holder.ottvolt = (Button) row.findViewById(R.id.ottvolt);
            holder.nemvoltott = (Button) row.findViewById(R.id.nemvoltott);
            holder.title.setText(model.hirdetoname);
            holder.status.setText(model.status);
            holder.datum.setText(model.date);
            holder.vtrid.setText(model.vtrid);
            holder.frame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // vtrid and hird_id must be decimal integer strings, or parseInt throws
                    // NumberFormatException on the tap. The selection goes both into
                    // MainActivity's static fields and into the Intent extras.
                    MainActivity.selected_vtrid = Integer.parseInt(model.vtrid);
                    MainActivity.selected_hirdid = Integer.parseInt(model.hird_id);
                    MainActivity.selected_userid = MainActivity.User.id;
                    Intent i = new Intent(context, VtrActivity.class);
                    Bundle b = new Bundle();
                    b.putInt("vtrid", Integer.parseInt(model.vtrid));
                    b.putInt("hirdid", Integer.parseInt(model.hird_id));
                    b.putInt("userid", MainActivity.User.id);
                    b.putInt("userang", MainActivity.User.rang);
                    i.putExtras(b);
                    // This flag is needed because context need not be an Activity, and starting an
                    // activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                }
            });
            holder.datum.setVisibility(View.GONE);
            holder.image.setVisibility(View.GONE);
            holder.ottvolt.setVisibility(View.GONE);
            holder.nemvoltott.setVisibility(View.GONE);
            row.setTag(holder);
            // A direction of 1f makes the card start one full height of its own below its slot.
            animate(position, row, 1f);
        }
        return row;
    }

    /**
     * Animates a row only when its position is past every earlier one, so scrolling back shows no
     * animation. For example, with direction 1f, position 3 and lastPosition 2, the view slides
     * from one own height below up to its place in 600 ms and lastPosition becomes 3; showing
     * position 3 again does nothing.
     */
    public View animate(int position, View mCurrentView, Float direction) {
        if (position > lastPosition) {
            final TranslateAnimation anim = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, direction,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            anim.setDuration(600);
            mCurrentView.startAnimation(anim);
            lastPosition = position;
        }
        return mCurrentView;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    public void reFresh() {
        data.clear();
        // Notifying before the request empties the list on screen at once; loadMoreData only
        // starts the request.
        notifyDataSetChanged();
        loadMoreData();
    }

    @Override
    public void clear() {
        data.clear();
    }

    /**
     * Replaces rather than appends, since data is cleared first. An empty batch sets
     * moreDataToLoad false; in both cases loading ends and the list is told to redraw.
     */
    public void add(ArrayList<Model.VtrItem> objects) {
        data.clear();
        isLoading = false;
        if (objects.isEmpty()) {
            moreDataToLoad = false;
            this.notifyDataSetChanged();
        } else {
            data.addAll(objects);
            this.notifyDataSetChanged();
        }
    }

    /**
     * Marks loading and asks the VtrManager singleton for active data; nothing is returned here.
     */
    private void loadMoreData() {
        isLoading = true;
        VtrManager.getInstance(context).getActiveData();
    }

    /**
     * This caches child views in a SparseArray stored as the view's tag. The tag must be null or
     * such a SparseArray, so it cannot share a view tagged with a VtrCardHolder.
     */
    public static class ViewHolder {
        @SuppressWarnings("unchecked")
        public static <T extends View> T get(View view, int id) {
            SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
            if (viewHolder == null) {
                viewHolder = new SparseArray<View>();
                view.setTag(viewHolder);
            }
            // A missing child is stored as null, so later calls repeat the findViewById lookup for
            // that id.
            View childView = viewHolder.get(id);
            if (childView == null) {
                childView = view.findViewById(id);
                viewHolder.put(id, childView);
            }
            return (T) childView;
        }
    }

    /**
     * Child views of one card, filled in getView and stored as that row's tag.
     */
    static class VtrCardHolder {
        ImageView image;
        RelativeLayout frame;
        TextView title;
        TextView status;
        TextView datum;
        TextView vtrid;
        Button ottvolt;
        Button nemvoltott;
    }
}
