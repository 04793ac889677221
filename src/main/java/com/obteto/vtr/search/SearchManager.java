/*
 * Holds one shared list of search results and a list of listeners, and pushes the current list to
 * every listener whenever it changes. getInstance creates the single instance on first use, and
 * registerListener and unregisterListener maintain the listeners. addAll replaces the list's
 * contents and notifies twice: once through clear and once with the new items.
 */
package com.obteto.vtr.search;

import android.content.Context;
import android.os.Bundle;

import com.obteto.vtr.Model;

import java.util.ArrayList;
import java.util.List;

public class SearchManager {
    private List<SearchCardDataLoadListener> sListeners;
    private static SearchManager mInstance;
    public Context mContext;
    /**
     * Listeners receive this list object itself when it is not empty, so they see later changes to
     * it.
     */
    public ArrayList<Model.Searches> modelList;
    private Boolean dataLoaded = false;
    public Bundle latestBundle = new Bundle();
    public Model.User user = null;

    private SearchManager(Context context) {
        this.mContext = context;
        this.sListeners = new ArrayList<SearchCardDataLoadListener>();
        this.modelList = new ArrayList<Model.Searches>();

    }

    /**
     * The first caller's application context is kept, and the context passed on later calls is
     * ignored.
     */
    public static SearchManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SearchManager(context.getApplicationContext());
        }
        return mInstance;
    }

    public void setUser(Model.User u) {
        this.user = u;
    }

    public interface SearchCardDataLoadListener {
        void sDataLoadSuccessful(ArrayList<Model.Searches> data);
        void sDataLoadFailure();
    }

    public void clear() {
        modelList.clear();
        noti();
    }

    /**
     * Listeners first receive an empty list from clear, then the filled list; the elements of data
     * are copied into modelList rather than the list object being kept.
     */
    public void addAll(ArrayList<Model.Searches> data) {
        this.clear();
        modelList.addAll(data);
        noti();
    }

    /**
     * With no items, listeners get a new empty list rather than modelList.
     */
    public void noti() {
        if (!this.modelList.isEmpty()) {
            notifyListenersSuccess(this.modelList);
        } else {
            notifyListenersSuccess(new ArrayList<Model.Searches>());
        }
    }

    /**
     * A listener registered twice is called twice; unregisterListener removes one occurrence.
     */
    public void registerListener(SearchCardDataLoadListener listener) {
        sListeners.add(listener);
    }

    public void unregisterListener(SearchCardDataLoadListener listener) {
        sListeners.remove(listener);
    }

    private void notifyListenersSuccess(ArrayList<Model.Searches> arrayList) {
        for (SearchCardDataLoadListener listener : sListeners) {
            listener.sDataLoadSuccessful(arrayList);
        }
    }

    private void notifyListenersError() {
        for (SearchCardDataLoadListener listener : sListeners) {
            listener.sDataLoadFailure();
        }
    }

}
