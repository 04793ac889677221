/*
 * Keeps one process-wide manager that pages entries from a server and reports each page to
 * registered listeners. getData builds a NetworkRequest whose URL carries the current offset and
 * sort. The AsyncTask fetches JSON with AQuery on a worker thread and copies the user block into
 * MainActivity.User and the entries into Model.VtrItem objects. Back on the main thread it
 * advances offset and reports to the DataLoadListener instances. getActiveData runs the same task
 * with active=1 for the ActiveDataLoadListener instances and leaves offset alone. No request
 * writes modelList; addAll appends to it, and clear empties it, resets offset and makes a running
 * list request stale.
 */
package com.obteto.vtr.vtr;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.obteto.vtr.MainActivity;
import com.obteto.vtr.Model;
import com.obteto.vtr.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are used on two threads. The thread that calls the public methods and onPostExecute touch
 * them, and so does the AsyncTask worker, which reads offset and newest and writes networkerror.
 */
public class VtrManager {

    private static VtrManager mInstance = null;
    private Boolean dataLoaded = false;
    public Model.User user;
    /**
     * Both listener lists are walked with for-each during notification. A listener that registers
     * or unregisters from inside its callback changes the ArrayList mid-loop, which then throws
     * ConcurrentModificationException.
     */
    private List<DataLoadListener> Listeners;
    private List<ActiveDataLoadListener> ActiveListeners;
    public Bundle latestBundle = new Bundle();
    boolean moreDataToLoad = true;
    boolean networkerror = false;
    /**
     * Read only when a NetworkRequest is constructed. "date" adds sort=date to the URL, and any
     * other value, the empty default included, sends no sort parameter.
     */
    public String sort = "";
    /**
     * Sent as the offset parameter of each list request. onPostExecute raises it by the count of
     * each fresh page, and clear sets it back to zero.
     */
    public int offset = 0;
    public boolean loading = false;
    public Context mContext;
    /**
     * The request code never writes this list. It grows through addAll and empties through clear,
     * and both then notify listeners with an empty list.
     */
    public ArrayList<Model.VtrItem> modelList;
    // Only the newest list request counts: an older one that is still running when a reset or a
    // new fragment asks again would add its page twice and move the offset past the next one.
    private volatile NetworkRequest newest;


    /**
     * Private, so instances come only from getInstance, which passes the application context.
     */
    private VtrManager(Context context) {
        mContext = context;
        Listeners = new ArrayList<DataLoadListener>();
        ActiveListeners = new ArrayList<ActiveDataLoadListener>();
        modelList = new ArrayList<Model.VtrItem>();


    }

    /**
     * The application context of the first call is kept for the life of the instance; later
     * arguments are ignored.
     */
    public static VtrManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new VtrManager(context.getApplicationContext());
        }


        return mInstance;
    }



    /**
     * Resets paging: with offset back at zero, the next getData asks for the first page again,
     * list1 entries included.
     */
    public void clear()
    {
        modelList.clear();
        offset = 0;
        // a request still running answers for the old list: it goes stale
        newest = null;
        // Listeners get an empty list here, the same argument an empty page produces, so the
        // argument alone does not tell a reset from an empty response.
        noti(new ArrayList());

    }

    /**
     * Appends without checking for duplicates. It then notifies with an empty list rather than
     * with the appended items.
     */
    public void addAll(ArrayList<Model.VtrItem> data)
    {
        modelList.addAll(data);
        noti(new ArrayList());
    }




    /**
     * Resets the shared error flag and stores the new task as newest before starting it, so any
     * list request still running is stale from this moment on. The constructor captures offset and
     * sort at this call.
     */
    public void getData() {

        networkerror = false;
        newest = new NetworkRequest();
        newest.execute("normal");
    }

    /**
     * This task is not stored in newest, so it never goes stale and does not make a running list
     * request stale. It still resets networkerror, which that list request reads later.
     */
    public void getActiveData() {
        networkerror = false;
        new NetworkRequest().execute("active");
    }

    /**
     * Both branches report success. A non-empty page is passed on as the same list object; an
     * empty one is replaced by a new empty list.
     */
    public void noti(ArrayList<Model.VtrItem> arrival) {

        if (!arrival.isEmpty()) {
            notifyListenersSuccess(arrival);
        } else {
            notifyListenersSuccess(new ArrayList<Model.VtrItem>());
        }

    }

    /**
     * Duplicates are not filtered, so a listener added twice is called twice per event; each
     * unregister call removes one occurrence.
     */
    public void registerListener(DataLoadListener nListener) {
        this.Listeners.add(nListener);
    }

    public void unregisterListener(DataLoadListener nListener) {
        this.Listeners.remove(nListener);
    }

    public void registerActiveListener(ActiveDataLoadListener nListener) {
        this.ActiveListeners.add(nListener);
    }

    public void unregisterActiveListener(ActiveDataLoadListener nListener) {
        this.ActiveListeners.remove(nListener);
    }

    private void notifyActiveListenersSuccess(ArrayList<Model.VtrItem> arrayList) {
        for (ActiveDataLoadListener listener : ActiveListeners)
            listener.ActiveDataLoadSuccessful(arrayList);
    }

    private void notifyActiveListenersError() {
        for (ActiveDataLoadListener listener : ActiveListeners)
            listener.ActiveDataLoadFailure();
    }

    private void notifyListenersSuccess(ArrayList<Model.VtrItem> arrayList) {
        for (DataLoadListener listener : Listeners)
            listener.DataLoadSuccessful(arrayList);
    }

    private void notifyListenersError() {
        for (DataLoadListener listener : Listeners)
            listener.DataLoadFailure();
    }


    /**
     * Called on the worker from doInBackground. Returns true exactly when getActiveNetworkInfo
     * returns a non-null object. In either case it sends a local broadcast with action "_network"
     * whose NET extra is netUP or netDOWN.
     */
    public boolean checkNetwork() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean result = false;
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null) {
            Bundle bundle = new Bundle();
            bundle.putString("NET", "netUP");
            Intent intent = new Intent("_network");
            intent.putExtras(bundle);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            result = true;
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("NET", "netDOWN");
            // Only the down message carries an origin extra.
            bundle.putString("origin", "sListManager");
            Intent intent = new Intent("_network");
            intent.putExtras(bundle);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            result = false;
        }

        return result;
    }































    /**
     * Takes effect on the next NetworkRequest built; a request already created keeps the URL it
     * built with the old value.
     */
    public void setSort(String s) {
        sort = s;

    }

    /**
     * One instance per fetch, since an AsyncTask runs only once. The worker fills arrivingData,
     * failed and added, and onPostExecute reads them after doInBackground has returned, an order
     * AsyncTask keeps.
     */
    private class NetworkRequest extends AsyncTask<String, Void, String> {

        /**
         * Holds the page for listeners; on a non-empty success this same object is passed on.
         */
        public ArrayList arrivingData = new ArrayList();
        Map<Integer, Model.Hirdeto> sortMap = new HashMap<Integer, Model.Hirdeto>();
        private String url;
        // "active" asks for the caller's VTRs still in negotiation, for the active listeners
        private boolean active = false;
        // set on the worker, read in onPostExecute: a parse failure, and how far offset moves
        private boolean failed = false;
        private int added = 0;

        /**
         * Runs on the thread that calls getData or getActiveData, so the URL holds offset and sort
         * as they were at that call. Example: offset 40 with sort "date" gives a query ending in
         * &offset=40&sort=date.
         */
        public NetworkRequest() {


            if (sort.equals("date")) {

                url = mContext.getResources().getString(R.string.getUrl) + "?mode=vtrlist&token=" + MainActivity.token + "&offset=" + offset + "&sort=date";
            } else {
                url = mContext.getResources().getString(R.string.getUrl) + "?mode=vtrlist&token=" + MainActivity.token + "&offset=" + offset;
            }
            // the token is masked so it does not end up in the log
            Log.e("URL", url.replace("token=" + MainActivity.token, "token=***"));

        }


        /**
         * Returns "false" when loading is set and "noNetwork" when checkNetwork fails. A
         * superseded list request returns "stale", and every other path returns "Executed".
         */
        @Override
        public String doInBackground(String... params) {
            // The active parameter is appended here on the worker, after the constructor built the
            // base URL. params must hold at least one element, which both callers pass.
            if (params[0].equals("active")) {
                active = true;
                url = url + "&active=1";
            }

            // Returns before any network check, but onPostExecute still runs. With networkerror
            // still false, a current list request reports an empty success and offset stays put,
            // while an active request reports an empty active success.
            if (loading == true) {
                return "false";
            }

            StringEntity se = null;
            // When this is false, networkerror keeps the false value getData or getActiveData set,
            // unless another request wrote it since. Listeners then get an empty success rather
            // than a failure.
            if (checkNetwork()) {

                AQuery aq = new AQuery(mContext);
                AjaxCallback<JSONObject> cb = new AjaxCallback<>();
                cb.param("%entity", se);
                cb.url(url).type(JSONObject.class);
                // Blocks the worker until AQuery finishes the request; a null result leads to
                // networkerror below.
                aq.sync(cb);
                JSONObject json = cb.getResult();
                // Checked after the blocking fetch, so a superseded request skips parsing and does
                // not overwrite MainActivity.User. onPostExecute checks again for a clear or
                // getData that runs after this point.
                if (!active && this != newest) {
                    return "stale";
                }

                if (json == null) {
                    Log.e("ERROR", "json is null");
                } else {
                    Log.e("ERROR", json.toString());
                }
                if (json != null) {


                    try {

                        // The user block replaces MainActivity.User with a new object. Its numeric
                        // fields go through Integer.parseInt, so a non-numeric value throws
                        // NumberFormatException to the outer catch, which sets failed and skips
                        // all list parsing for this response.
                        if (json.has("user")) {

                            JSONObject u = json.getJSONObject("user");
                            MainActivity.User = new Model.User();
                            MainActivity.User.id = Integer.parseInt(u.getString("id"));
                            MainActivity.User.becenev = u.getString("becenev");
                            MainActivity.User.ajanlasok = Integer.parseInt(u.getString("ajanlasok"));
                            MainActivity.User.rang = Integer.parseInt(u.getString("rang"));
                            MainActivity.User.ranghtml = u.getString("ranghtml");
                            MainActivity.User.avatar = u.getString("avatar");

                        }


                        // Two layouts are accepted: a single "list" array, or "list1" together
                        // with "list2". Without "list", both others must exist, or getJSONArray
                        // throws JSONException to the outer catch and the page keeps only the
                        // entries parsed before it.
                        if (json.has("list")) {


                            JSONArray list = json.getJSONArray("list");

                            for (int i = 0; i < list.length(); i++) {
                                // getJSONObject sits outside the per-entry try. An element that is
                                // not an object throws to the outer catch and ends the loop, while
                                // entries added before it stay in arrivingData.
                                JSONObject value = list.getJSONObject(i);

                                try {
                                    Model.VtrItem data = new Model.VtrItem();
                                    if (value.has("id")) {
                                        data.id = value.getString("id");
                                    }
                                    if (value.has("chatid")) {
                                        data.chatid = value.getString("chatid");
                                    }
                                    if (value.has("user_id")) {
                                        data.user_id = value.getString("user_id");
                                    }
                                    if (value.has("hird_id")) {
                                        data.hird_id = value.getString("hird_id");
                                    }
                                    if (value.has("date")) {
                                        data.date = value.getString("date");
                                    }
                                    if (value.has("length")) {
                                        data.length = value.getString("length");
                                    }
                                    if (value.has("date_added")) {
                                        data.date_added = value.getString("date_added");
                                    }
                                    if (value.has("date_lemondva")) {
                                        data.date_lemondva = value.getString("date_lemondva");
                                    }
                                    if (value.has("updated")) {
                                        data.updated = value.getString("updated");
                                    }
                                    if (value.has("status")) {
                                        data.status = value.getString("status");
                                    }
                                    if (value.has("ottvolt")) {
                                        data.ottvolt = value.getString("ottvolt");
                                    }
                                    if (value.has("vendegszerint_ottvolt")) {
                                        data.vendegszerint_ottvolt = value.getString("vendegszerint_ottvolt");
                                    }
                                    if (value.has("bunti")) {
                                        data.bunti = value.getString("bunti");
                                    }

                                    if (value.has("besz_id")) {
                                        data.besz_id = value.getString("besz_id");
                                    }
                                    if (value.has("nemirok")) {
                                        data.nemirok = value.getString("nemirok");
                                    }
                                    if (value.has("o_status")) {
                                        data.o_status = value.getString("o_status");
                                    }
                                    if (value.has("vtrid")) {
                                        data.vtrid = value.getString("vtrid");
                                    }
                                    if (value.has("hirdetoname")) {
                                        data.hirdetoname = value.getString("hirdetoname");
                                    }
                                    if (value.has("becenev")) {
                                        data.becenev = value.getString("becenev");
                                    }
                                    if (value.has("link")) {
                                        data.link = value.getString("link");
                                    }
                                    if (value.has("telformatted")) {
                                        data.telformatted = value.getString("telformatted");
                                    }
                                    if (value.has("img")) {
                                        data.img = value.getString("img");
                                    }

                                    if (value.has("eletkor")) {
                                        data.age = value.getString("eletkor");
                                    }
                                    if (value.has("unread")) {
                                        data.unread = value.getString("unread");
                                    }
                                    if (value.has("online")) {
                                        data.online = value.getString("online");
                                    }
                                    if (value.has("utoljara_activef_vtr")) {
                                        data.utoljara_active = value.getString("utoljara_activef_vtr");
                                    }
                                    if (value.has("utolso_eszkoz")) {
                                        data.utolso_eszkoz = value.getString("utolso_eszkoz");
                                    }


                                    // Read after eletkor, so when an entry has both keys, age
                                    // wins: {"eletkor":"30","age":"31"} leaves data.age as "31".
                                    if (value.has("age")) {
                                        data.age = value.getString("age");
                                    }

                                    if (value.has("address")) {
                                        data.address = value.getString("address");
                                    }
                                    if (value.has("skype")) {
                                        data.skype = value.getString("skype");
                                    }
                                    if (value.has("skypename")) {
                                        data.skypename = value.getString("skypename");
                                    }
                                    if (value.has("viber")) {
                                        data.viber = value.getString("viber");
                                    }
                                    if (value.has("whatsapp")) {
                                        data.whatsapp = value.getString("whatsapp");
                                    }
                                    arrivingData.add(data);
                                } catch (JSONException e) {
                                    // A bad entry is skipped and the loop goes on; onPostExecute
                                    // reports the failure and then the entries that parsed.
                                    failed = true;
                                    e.printStackTrace();
                                }

                            }
                            // In this layout offset moves by the number of entries that parsed, so
                            // skipped bad entries do not count; active requests leave added at
                            // zero. Example: 20 entries with one bad one give 19 items and offset
                            // +19.
                            if (!active) added = arrivingData.size();

                        } else {
                            JSONArray list = json.getJSONArray("list1");

                            for (int i = 0; i < list.length(); i++) {
                                JSONObject value = list.getJSONObject(i);

                                try {
                                    Model.VtrItem data = new Model.VtrItem();
                                    if (value.has("id")) {
                                        data.id = value.getString("id");
                                    }
                                    // Tags the entry with the array it came from, 1 for list1 and
                                    // 2 for list2. Entries of the single "list" layout leave this
                                    // field unset here.
                                    data.list = 1;
                                    if (value.has("uid")) {
                                        data.user_id = value.getString("uid");
                                    }
                                    if (value.has("chatid")) {
                                        data.chatid = value.getString("chatid");
                                    }
                                    if (value.has("hird_id")) {
                                        data.hird_id = value.getString("hird_id");
                                    }
                                    if (value.has("date")) {
                                        data.date = value.getString("date");
                                    }
                                    if (value.has("length")) {
                                        data.length = value.getString("length");
                                    }
                                    if (value.has("date_added")) {
                                        data.date_added = value.getString("date_added");
                                    }
                                    if (value.has("date_lemondva")) {
                                        data.date_lemondva = value.getString("date_lemondva");
                                    }
                                    if (value.has("updated")) {
                                        data.updated = value.getString("updated");
                                    }
                                    if (value.has("status")) {
                                        data.status = value.getString("status");
                                    }
                                    if (value.has("ottvolt")) {
                                        data.ottvolt = value.getString("ottvolt");
                                    }
                                    if (value.has("vendegszerint_ottvolt")) {
                                        data.vendegszerint_ottvolt = value.getString("vendegszerint_ottvolt");
                                    }
                                    if (value.has("bunti")) {
                                        data.bunti = value.getString("bunti");
                                    }

                                    if (value.has("besz_id")) {
                                        data.besz_id = value.getString("besz_id");
                                    }
                                    if (value.has("nemirok")) {
                                        data.nemirok = value.getString("nemirok");
                                    }
                                    if (value.has("o_status")) {
                                        data.o_status = value.getString("o_status");
                                    }
                                    if (value.has("vtrid")) {
                                        data.vtrid = value.getString("vtrid");
                                    }
                                    if (value.has("hirdetoname")) {
                                        data.hirdetoname = value.getString("hirdetoname");
                                    }
                                    if (value.has("becenev")) {
                                        data.becenev = value.getString("becenev");
                                    }
                                    if (value.has("link")) {
                                        data.link = value.getString("link");
                                    }
                                    if (value.has("telformatted")) {
                                        data.telformatted = value.getString("telformatted");
                                    }

                                    if (value.has("img")) {
                                        data.img = value.getString("img");
                                    }

                                    if (value.has("unread")) {
                                        data.unread = value.getString("unread");
                                    }
                                    if (value.has("eletkor")) {
                                        data.age = value.getString("eletkor");
                                    }
                                    if (value.has("online")) {
                                        data.online = value.getString("online");
                                    }
                                    if (value.has("utoljara_activef_vtr")) {
                                        data.utoljara_active = value.getString("utoljara_activef_vtr");
                                    }


                                    if (value.has("utolso_eszkoz")) {
                                        data.utolso_eszkoz = value.getString("utolso_eszkoz");
                                    }
                                    // the first list is only shown on the first page
                                    if (offset <= 0) {
                                        arrivingData.add(data);

                                    }
                                } catch (JSONException e) {
                                    failed = true;
                                    e.printStackTrace();
                                }

                            }


                            // list1 entries are kept only while offset is still zero or below;
                            // offset moves in onPostExecute, after this request's list1 loop.
                            // Example: offset 0, 3 list1 and 20 list2 entries give 23 items and
                            // offset 20; the next request sends offset=20 and its list1 entries
                            // are skipped.
                            JSONArray list2 = json.getJSONArray("list2");
                            // Unlike the "list" branch, offset moves by the full length of list2,
                            // bad entries included, and list1 entries never count. Example: 20
                            // list2 entries with one bad one give 19 items and offset +20.
                            added = list2.length();

                            for (int i = 0; i < list2.length(); i++) {
                                JSONObject value = list2.getJSONObject(i);

                                try {
                                    Model.VtrItem data = new Model.VtrItem();
                                    if (value.has("id")) {
                                        data.id = value.getString("id");
                                    }
                                    data.list = 2;
                                    if (value.has("uid")) {
                                        data.user_id = value.getString("uid");
                                    }
                                    if (value.has("chatid")) {
                                        data.chatid = value.getString("chatid");
                                    }
                                    if (value.has("hird_id")) {
                                        data.hird_id = value.getString("hird_id");
                                    }
                                    if (value.has("date")) {
                                        data.date = value.getString("date");
                                    }
                                    if (value.has("length")) {
                                        data.length = value.getString("length");
                                    }
                                    if (value.has("date_added")) {
                                        data.date_added = value.getString("date_added");
                                    }
                                    if (value.has("date_lemondva")) {
                                        data.date_lemondva = value.getString("date_lemondva");
                                    }
                                    if (value.has("updated")) {
                                        data.updated = value.getString("updated");
                                    }
                                    if (value.has("status")) {
                                        data.status = value.getString("status");
                                    }
                                    if (value.has("ottvolt")) {
                                        data.ottvolt = value.getString("ottvolt");
                                    }
                                    if (value.has("vendegszerint_ottvolt")) {
                                        data.vendegszerint_ottvolt = value.getString("vendegszerint_ottvolt");
                                    }
                                    if (value.has("bunti")) {
                                        data.bunti = value.getString("bunti");
                                    }

                                    if (value.has("besz_id")) {
                                        data.besz_id = value.getString("besz_id");
                                    }
                                    if (value.has("nemirok")) {
                                        data.nemirok = value.getString("nemirok");
                                    }
                                    if (value.has("o_status")) {
                                        data.o_status = value.getString("o_status");
                                    }
                                    // ajanlasok is read only from list2 entries.
                                    if (value.has("ajanlasok")) {
                                        data.ajanlasok = value.getString("ajanlasok");
                                    }

                                    if (value.has("vtrid")) {
                                        data.vtrid = value.getString("vtrid");
                                    }
                                    if (value.has("hirdetoname")) {
                                        data.hirdetoname = value.getString("hirdetoname");
                                    }
                                    if (value.has("becenev")) {
                                        data.becenev = value.getString("becenev");
                                    }
                                    if (value.has("unread")) {
                                        data.unread = value.getString("unread");
                                    }
                                    if (value.has("link")) {
                                        data.link = value.getString("link");
                                    }
                                    if (value.has("telformatted")) {
                                        data.telformatted = value.getString("telformatted");
                                    }
                                    if (value.has("img")) {
                                        data.img = value.getString("img");
                                    }

                                    if (value.has("eletkor")) {
                                        data.age = value.getString("eletkor");
                                    }
                                    if (value.has("online")) {
                                        data.online = value.getString("online");
                                    }
                                    if (value.has("utoljara_activef_vtr")) {
                                        data.utoljara_active = value.getString("utoljara_activef_vtr");
                                    }


                                    if (value.has("utolso_eszkoz")) {
                                        data.utolso_eszkoz = value.getString("utolso_eszkoz");
                                    }

                                    arrivingData.add(data);
                                } catch (JSONException e) {
                                    failed = true;
                                    e.printStackTrace();
                                }

                            }


                        }

                    } catch (Exception ex) {
                        // Failure is reported in onPostExecute on the main thread; networkerror
                        // stays false, so a success with whatever was parsed follows it.
                        failed = true;
                        ex.printStackTrace();
                    }
                    // Reached after parsing whether or not it failed; failed carries that outcome.
                    return "Executed";


                } else {
                    // Because this field is shared, one request's write can decide another's
                    // outcome. Example: an active request whose response is null, writing here
                    // before a list request's onPostExecute, makes that list request report
                    // failure until the next getData or getActiveData resets the flag.
                    networkerror = true;
                }

            } else {
                return "noNetwork";
            }

            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // The result string is not read. A parse failure is reported first; then networkerror,
            // a field of the manager shared by all requests, decides between success and failure.
            if (!active && this != newest) {
                // A stale page neither moves offset nor reaches listeners; returning here also
                // skips reporting its parse failure.
                return;
            }
            // Goes to the DataLoadListener instances even for an active request; the active
            // listeners then get the outcome decided below.
            if (failed) notifyListenersError();
            if (active) {
                if (!networkerror) notifyActiveListenersSuccess(arrivingData);
                else notifyActiveListenersError();
            } else if (!networkerror) {
                // offset moves before listeners run, so a listener that calls getData from
                // DataLoadSuccessful builds the next URL with the new offset.
                offset = offset + added;
                noti(arrivingData);
            } else {
                // offset stays, so calling getData again asks for the same page.
                notifyListenersError();
            }

        }
    }


    /**
     * DataLoadSuccessful gets only the newly arrived page, or an empty list after clear, after
     * addAll or for an empty response; the accumulated modelList is not passed.
     */
    public interface DataLoadListener {
        public void DataLoadSuccessful(ArrayList<Model.VtrItem> model);

        public void DataLoadFailure();

    }

    /**
     * Receives the outcome of getActiveData requests; their parse failures go to DataLoadFailure
     * of DataLoadListener instead.
     */
    public interface ActiveDataLoadListener {
        public void ActiveDataLoadSuccessful(ArrayList<Model.VtrItem> model);

        public void ActiveDataLoadFailure();
    }

}
