/*
 * Shows a list of search results under a header that slides with scrolling, and runs searches
 * against a remote service. Typing two or more characters, or clicking a filter button, cancels
 * any running AsyncSearch and starts a new one with the current text and filter flags. Results
 * come either from searchCache, keyed by the text alone, or from an HTTP request whose JSON list
 * is turned into Model.Searches items on the UI thread. Cache hits are also handed to the shared
 * SearchManager, which calls sDataLoadSuccessful on each registered listener, this fragment
 * included. Scroll deltas move the real header's top margin through onNewScroll, and when
 * scrolling stops onScrIdle animates a part-shown header fully in or out.
 */
package com.obteto.vtr.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.PointF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obteto.vtr.FilterButton;
import com.obteto.vtr.JSONParser;
import com.obteto.vtr.MainActivity;
import com.obteto.vtr.Model;
import com.obteto.vtr.R;
import com.cyrilmottier.android.translucentactionbar.NotifyingScrollView;
import com.manuelpeinado.quickreturnheader.ListViewScrollObserver;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class SearchFragment extends Fragment implements SearchManager.SearchCardDataLoadListener, ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Top margin of the real header in pixels, kept by onNewScroll within [-headerHeight, 0]: 0
     * shows it fully and -headerHeight hides it fully.
     */
    private int headerTop;
    /**
     * Slide range of the header and height of the dummy list header; first read from the real
     * header's layout params, then replaced once by the laid-out dummy header height in
     * onGlobalLayout.
     */
    private int headerHeight;
    private static final long ANIMATION_DURATION = 400;
    protected static final String TAG = "QuickReturnHeaderHelper";
    private View realHeader;
    /**
     * Empty list header that reserves headerHeight of space at the top of the list.
     */
    private View dummyHeader;
    private ListView listView;
    private View content;
    private FrameLayout.LayoutParams realHeaderLayoutParams;

    /**
     * Direction of the last non-zero header move: true when the header was pushed up (delta < 0),
     * which makes onScrIdle hide it rather than show it.
     */
    private boolean scrollingUp;
    /**
     * Running header slide, or null; cancelAnimation clears it before any new scroll step or
     * animation, so a slide and a scroll never both write topMargin.
     */
    private Animation animation;
    private ViewGroup root;
    private LayoutInflater inflater;
    private OnSnappedChangeListener onSnappedChangeListener;
    private int headerResId;
    private int contentResId;
    /**
     * Previous offset seen by the scroll-view listener, used to turn absolute offsets into deltas.
     */
    private int lastTop;
    JSONParser jsonParser = new JSONParser();
    /**
     * Static, so these two hold the views of the most recently created fragment view, and any code
     * reaching them through the class sees those.
     */
    public static AutoCompleteTextView search;
    public static adapter sadapter;
    private ViewGroup mContentContainer;
    /**
     * Latest started search; each new search cancels it first, and its UI-thread updates check
     * isCancelled, so only the newest search fills the list.
     */
    public AsyncSearch searchService = null;
    /**
     * Text of the latest search; null until text of two or more characters is typed or set, and
     * reset to the empty string when the box is emptied or a filter change runs with fewer than
     * two characters.
     */
    public String query = null;
    private Context context;
    SearchManager smanager;
    ListView slistView;
    /**
     * Parsed results keyed by query text only. The filters are not part of the key, so every
     * filter click clears the map to keep results fetched under other filters from being reused.
     */
    HashMap<String, ArrayList<Model.Searches>> searchCache = new HashMap<String, ArrayList<Model.Searches>>();
    Activity parent;
    /**
     * Filter state sent with each request: searchma adds ma_elerheto=1, searchonline adds
     * most_online=1, and searchnem (0, 1 or 2, set by the three nem buttons) is sent as neme.
     */
    boolean searchma=false;
    boolean searchonline=false;
    int searchnem=0;
    ValueAnimator anim;
    private boolean animated = false;

    float lastY = 0;
    private PointF mStartPoint = new PointF();
    private static final float RATIO = 1.5F;
    public static final String DATEPICKER_TAG = "datepicker";
    public static final String TIMEPICKER_TAG = "timepicker";

    private NotifyingScrollView.OnScrollChangedListener mOnScrollChangedListener = new NotifyingScrollView.OnScrollChangedListener() {
        // Converts absolute scroll offsets to header deltas. For t = 0 after lastTop = 40, the
        // delta is 40 and the header moves down by up to 40 px. A negative t passes headerHeight -
        // headerTop, which onNewScroll clamps so the header comes fully into view. The header
        // counts as snapped when its top is at or below -t.
        @Override
        public void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt) {
            if (t < 0) {
                onNewScroll(headerHeight - headerTop);
            } else {
                onNewScroll(lastTop - t);
            }
            if (t <= 0) {
                headerTop = 0;
            }
            snap(headerTop <= -t);
            lastTop = t;
        }

        @Override
        public void onScrollIdle() {
            onScrIdle();
        }
    };

    /**
     * Keeps the hosting activity for building the adapter and dummy header and for reading the
     * launch intent.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.parent = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the list with an empty adapter and a dummy header, hooks list scrolling to the header
     * logic, registers with SearchManager, and wires the search box, the clear button and the
     * filter buttons. The SearchManager registration made here is undone in onDestroyView.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.search_fragment, container,
                false);
        final ArrayList<Model.Searches> smodel = new ArrayList<Model.Searches>();

        sadapter = new adapter(parent,
                R.layout.searchcard, smodel);
        slistView = (ListView) rootView.findViewById(R.id.searchcards);
        realHeader = (FrameLayout) rootView.findViewById(R.id.realheader);
        // Fresh params with top gravity. Only their topMargin changes later, and they replace the
        // inflated params each time the header moves.
        realHeaderLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        realHeaderLayoutParams.gravity = Gravity.TOP;

        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.MATCH_PARENT, View.MeasureSpec.EXACTLY);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.EXACTLY);

        realHeader.measure(widthMeasureSpec, heightMeasureSpec);

        FrameLayout.LayoutParams realParams = (FrameLayout.LayoutParams) realHeader.getLayoutParams();
        // The height comes from the inflated layout params, not from the measure above;
        // onGlobalLayout may replace it later.
        headerHeight = realParams.height;

        // Lets onGlobalLayout read the dummy header's laid-out height once the list has been laid
        // out.
        slistView.getViewTreeObserver().addOnGlobalLayoutListener(this);


        ListViewScrollObserver observer = new ListViewScrollObserver(slistView);
        observer.setOnScrollUpAndDownListener(new ListViewScrollObserver.OnListViewScrollListener() {

            // List scroll deltas move the header; it counts as snapped while its top equals the
            // reported scroll position.
            @Override
            public void onScrollUpDownChanged(int delta, int scrollPosition, boolean exact) {
                onNewScroll(delta);
                snap(headerTop == scrollPosition);
            }

            @Override
            public void onScrollIdle() {
                onScrIdle();
            }
        });
        // Built with headerHeight as read so far; onGlobalLayout writes the final height back to
        // it.
        dummyHeader = new View(parent);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,headerHeight);
        dummyHeader.setLayoutParams(params);
        slistView.addHeaderView(dummyHeader);
        slistView.setAdapter(sadapter);
        slistView.setVisibility(View.VISIBLE);

        // Shared singleton; registering makes sDataLoadSuccessful receive each list it publishes.
        smanager = SearchManager.getInstance(getActivity());
        smanager.registerListener(this);
        search = (AutoCompleteTextView) rootView.findViewById(R.id.searchbox);

        // Completion suggestions appear after one character, while searches start only from two.
        search.setThreshold(1);
        search.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {


            }

            @Override
            public void afterTextChanged(Editable s) {

            }

            // Edits made by choosing a completion are ignored. Otherwise, typing 'a' shows the
            // clear button and empties the list without searching, and typing 'ab' stores 'ab' in
            // query and replaces any running search with one for 'ab'.
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {


                if (!search.isPerformingCompletion()) {
                    if (s.length() > 0) {
                        rootView.findViewById(R.id.clearsearch).setVisibility(View.VISIBLE);

                    } else {
                        rootView.findViewById(R.id.clearsearch).setVisibility(View.GONE);
                        query = "";
                    }
                    if (s.length() < 2) {
                        sadapter.clear();
                        sadapter.notifyDataSetChanged();
                    } else {
                        query = s.toString();
                        if (searchService != null)
                            searchService.cancel(true);

                        // otherwise start a new task
                        searchService = (AsyncSearch) new AsyncSearch()
                                .execute(new String[]{query});
                    }

                }
            }
        });


        // Opened after a call (ConfirmActivity's Yes): the advertiser's number is searched as
        // typed text, once, while the page has not searched anything yet.
        if (query == null && parent.getIntent().getStringExtra("hirdid") != null)
            search.setText(parent.getIntent().getStringExtra("number"));

        Button clearsearch = (Button) rootView.findViewById(R.id.clearsearch);
        // Setting empty text also fires onTextChanged with length 0, which hides this button and
        // empties the list again.
        clearsearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sadapter.clear();
                search.setText("");
                query = "";
            }
        });


        // filtermind is switched on whenever neither ma nor online is on, and nem0 to nem2 act as
        // a single choice. Each click clears searchCache and restarts the search with the updated
        // flags.
        final FilterButton filtermind = (FilterButton) rootView.findViewById(R.id.mind);
        final FilterButton filterma = (FilterButton) rootView.findViewById(R.id.ma);
        final FilterButton filteronline = (FilterButton) rootView.findViewById(R.id.onlany);
        final FilterButton filternem0 = (FilterButton) rootView.findViewById(R.id.nem0);
        final FilterButton filternem1 = (FilterButton) rootView.findViewById(R.id.nem1);
        final FilterButton filternem2 = (FilterButton) rootView.findViewById(R.id.nem2);

        // This starting state matches the field defaults: no ma or online filter and searchnem 0.
        filtermind.setState(true);
        filternem0.setState(true);


        filtermind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets both flags, so the next request carries neither ma_elerheto nor
                // most_online.
                searchCache.clear();
                searchma = false;
                searchonline = false;
                filterma.setState(false);
                filteronline.setState(false);
                filtermind.setState(true);
                // With fewer than two typed characters, which typing does not search, the filter
                // change searches with an empty query, so the results follow the filters alone.
                if(search.getText().length() < 2)
                    query = "";
                if (searchService != null)
                    searchService.cancel(true);

                searchService = (AsyncSearch) new AsyncSearch()
                        .execute(new String[]{query});
            }
        });

        // Toggles ma, then reads both flags back from the buttons; if both are now off, the mind
        // button is switched back on.
        filterma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchCache.clear();
                filtermind.setState(false);
                filterma.turn();
                searchma = filterma.getState();
                searchonline = filteronline.getState();
                if(!searchma && !searchonline)
                    filtermind.setState(true);
                if(search.getText().length() < 2)
                    query = "";
                if (searchService != null)
                    searchService.cancel(true);

                searchService = (AsyncSearch) new AsyncSearch()
                        .execute(new String[]{query});

            }
        });

        // Same as the ma button, with the roles of ma and online swapped.
        filteronline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchCache.clear();
                filtermind.setState(false);
                filteronline.turn();
                searchma = filterma.getState();
                searchonline = filteronline.getState();
                if(!searchma && !searchonline)
                    filtermind.setState(true);
                if(search.getText().length() < 2)
                    query = "";
                if (searchService != null)
                    searchService.cancel(true);

                searchService = (AsyncSearch) new AsyncSearch()
                        .execute(new String[]{query});

            }
        });

        // Exactly one nem button stays on, and searchnem becomes 0, 1 or 2 to match before the
        // search restarts.
        filternem0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchCache.clear();
                filternem0.setState(true);
                filternem1.setState(false);
                filternem2.setState(false);
                searchnem=0;
                if(search.getText().length() < 2)
                    query = "";
                if (searchService != null)
                    searchService.cancel(true);

                searchService = (AsyncSearch) new AsyncSearch()
                        .execute(new String[]{query});
            }
        });

        filternem1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchCache.clear();
                filternem0.setState(false);
                filternem1.setState(true);
                filternem2.setState(false);
                searchnem=1;
                if(search.getText().length() < 2)
                    query = "";
                if (searchService != null)
                    searchService.cancel(true);

                searchService = (AsyncSearch) new AsyncSearch()
                        .execute(new String[]{query});
            }

        });
        filternem2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchCache.clear();
                filternem0.setState(false);
                filternem1.setState(false);
                filternem2.setState(true);
                searchnem=2;
                if(search.getText().length() < 2)
                    query = "";
                if (searchService != null)
                    searchService.cancel(true);

                searchService = (AsyncSearch) new AsyncSearch()
                        .execute(new String[]{query});
            }

        });

        return rootView;
    }

    /**
     * Settles a header left part-way. With headerHeight 100 and headerTop -30, it hides the header
     * if the last move was upward and shows it otherwise. Nothing happens while snapped, or when
     * headerTop is already -headerHeight.
     */
    private void onScrIdle() {
        if (snapped) {
            return;
        }

        if (headerTop <= 0 && headerTop > -headerHeight) {
            if (scrollingUp) {
                hideHeader();
            } else {
                showHeader();
            }
        }
    }

    private void showHeader() {
        animateHeader(headerTop, 0);
    }

    private void hideHeader() {
        animateHeader(headerTop, -headerHeight);
    }

    /**
     * Slides topMargin from startTop to endTop over a time in proportion to the distance. With
     * headerHeight 100, -30 to 0 takes 400 * 0.3 = 120 ms, and -30 to -100 gives -280, made 280 ms
     * by Math.abs. Each frame writes headerTop, so a later scroll continues from where the slide
     * stopped.
     */
    private void animateHeader(final float startTop, final float endTop) {
        Log.v(TAG, "animateHeader");

        cancelAnimation();

        final float deltaTop = endTop - startTop;
        animation = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                headerTop = (int) (startTop + deltaTop * interpolatedTime);
                realHeaderLayoutParams.topMargin = headerTop;
                realHeader.setLayoutParams(realHeaderLayoutParams);
            }
        };
        long duration = (long) (ANIMATION_DURATION * (deltaTop / headerHeight));
        animation.setDuration(Math.abs(duration));
        realHeader.startAnimation(animation);
    }

    /**
     * Stopping the view animation also stops its frame updates; headerTop keeps the last applied
     * value.
     */
    private void cancelAnimation() {
        if (animation != null) {
            realHeader.clearAnimation();
            animation = null;
        }
    }

    /**
     * Clamps each move so headerTop stays within [-headerHeight, 0]. With headerHeight 100 and
     * headerTop -30, delta 50 becomes 30 (header at 0) and delta -90 becomes -70 (header at -100).
     * A zero delta returns before scrollingUp or the margin changes.
     */
    private void onNewScroll(int delta) {
        cancelAnimation();

        if (delta > 0) {
            if (headerTop + delta > 0) {
                delta = -headerTop;
            }
        } else if (delta < 0) {
            if (headerTop + delta < -headerHeight) {
                delta = -(headerHeight + headerTop);
            }
        } else {
            return;
        }
        scrollingUp = delta < 0;

        Log.v(TAG, "delta=" + delta);

        headerTop += delta;

        // Layout params are reapplied only when the margin actually changes, so a move clamped to
        // zero requests no new layout.
        if (realHeaderLayoutParams.topMargin != headerTop) {
            realHeaderLayoutParams.topMargin = headerTop;
            Log.v(TAG, "topMargin=" + headerTop);
            realHeader.setLayoutParams(realHeaderLayoutParams);
        }
    }

    /**
     * Starts true, so onScrIdle does nothing until a scroll callback reports the header unsnapped.
     */
    private boolean snapped = true;

    /**
     * Only a change of state is logged and passed to onSnappedChangeListener, which is called only
     * if it has been set.
     */
    private void snap(boolean newValue) {
        if (snapped != newValue) {
            snapped = newValue;
            if (onSnappedChangeListener != null) {
                onSnappedChangeListener.onSnappedChange(snapped);
            }
            Log.v(TAG, "snapped=" + snapped);
        }
    }

    /**
     * Runs an initial search with whatever query holds; it is still null here unless the
     * launch-intent text set in onCreateView already assigned it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        searchService = (AsyncSearch) new AsyncSearch()
                .execute(new String[]{query});
    }


    /**
     * True whenever an active network is reported, whether or not it is connected.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null;
    }

    /**
     * Detaching and reattaching this fragment destroys and recreates its view, which runs
     * onDestroyView and onCreateView again.
     */
    public void reFreshView() {
        getFragmentManager().beginTransaction().detach(this).attach(this).commit();
    }

    /**
     * Searches for one query string. The network request runs on the background thread, while
     * every change to the adapter, searchCache and SearchManager is posted to the UI thread.
     */
    public class AsyncSearch extends AsyncTask<String, String, JSONArray> {

        @Override
        protected JSONArray doInBackground(String... args) {

            // The text passed to execute is this search's cache key and request, whatever the
            // field query holds by the time the results arrive.
            final String query = args[0];
            // Cache hit: no request is made and the task returns null. The stored list is shown
            // and handed to SearchManager, whose listeners, this fragment among them, receive it
            // through sDataLoadSuccessful.
            if (searchCache.containsKey(query)) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // a search that a newer one has cancelled leaves the list to it
                        if (isCancelled()) return;
                        sadapter.clear();
                        sadapter.notifyDataSetChanged();
                        sadapter.add(searchCache.get(query));
                        sadapter.notifyDataSetChanged();
                        smanager.addAll(searchCache.get(query));
                    }
                });

            } else {

                try {
                    // Request parameters are the text, a fixed mode, the token from MainActivity,
                    // the optional ma and online flags, and neme from searchnem.
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("query", query));
                    params.add(new BasicNameValuePair("mode", "search2"));
                    params.add(new BasicNameValuePair("token", MainActivity.token));
                    if(searchma)
                        params.add(new BasicNameValuePair("ma_elerheto", "1"));
                    if(searchonline)
                        params.add(new BasicNameValuePair("most_online", "1"));
                    params.add(new BasicNameValuePair("neme", ""+searchnem));
                    JSONObject json = jsonParser.makeHttpRequest(
                            getResources().getString(R.string.getUrl), "GET", params);


                    // A response without a list array throws here and is caught below, so nothing
                    // in the list changes.
                    final JSONArray array = json.getJSONArray("list");
                    Log.e("LOG",json.toString());
                    // A user object in the response replaces MainActivity.User. A non-numeric id,
                    // ajanlasok or rang throws before the list is posted, so that response shows
                    // no results.
                    if (json.has("user")) {
                        JSONObject u = json.getJSONObject("user");
                        MainActivity.User = new Model.User();
                        MainActivity.User.id = Integer.parseInt(u.getString("id"));
                        MainActivity.User.becenev = u.getString("becenev");
                        MainActivity.User.avatar = u.getString("avatar");
                        MainActivity.User.ajanlasok = Integer.parseInt(u.getString("ajanlasok"));
                        MainActivity.User.rang = Integer.parseInt(u.getString("rang"));
                        MainActivity.User.ranghtml = u.getString("ranghtml");
                    }

                    // Parsing and all adapter changes run on the UI thread. The cache entry is
                    // written there too, under this search's text. Unlike a cache hit, this path
                    // does not pass the results to SearchManager.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            if (isCancelled()) return;
                            sadapter.clear();
                            sadapter.notifyDataSetChanged();
                            Model.Searches searchable;
                            final ArrayList<Model.Searches> listitems = new ArrayList<Model.Searches>();
                            // Items missing hird_id, search_name, search_tel, idopont_megerosites
                            // or vtr_ajanlastol throw inside the per-item try and are left out
                            // while the others are kept. Absent optional keys leave their fields
                            // untouched.
                            for (int x = 0; x < array.length(); x++) {
                                try {
                                    JSONObject item = (JSONObject) array.get(x);
                                    searchable = new Model.Searches();
                                    searchable.hird_id = item.getString("hird_id");
                                    if(item.has("online"))
                                        searchable.online = item.getString("online");
                                    searchable.search_name = item.getString("search_name");
                                    searchable.search_tel = item.getString("search_tel");
                                    if (item.has("link"))
                                        searchable.link = item.getString("link");
                                    if (item.has("address"))
                                        searchable.address = item.getString("address");
                                    if (item.has("skype"))
                                        searchable.skype = item.getString("skype");
                                    if (item.has("skype_name"))
                                        searchable.skypename = item.getString("skype_name");
                                    if (item.has("viber"))
                                        searchable.viber = item.getString("viber");
                                    if (item.has("whatsapp"))
                                        searchable.whatsapp = item.getString("whatsapp");
                                    if (item.has("eletkor"))
                                        searchable.age = item.getString("eletkor");
                                    if (item.has("telformatted"))
                                        searchable.telformatted = item.getString("telformatted");
                                    if (item.has("img"))
                                        searchable.img = item.getString("img");
                                    if (item.has("maxdate"))
                                        searchable.maxdate = item.getString("maxdate");
                                    searchable.idopont_megerosites = item.getString("idopont_megerosites");
                                    searchable.vtr_ajanlastol = item.getInt("vtr_ajanlastol");


                                    listitems.add(searchable);


                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Stored under this task's query, so typing that text again with
                            // unchanged filters reuses the list without a request.
                            searchCache.put(query, listitems);
                            sadapter.add(listitems);
                            sadapter.notifyDataSetChanged();

                        }
                    });


                    return array;
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        protected void onPostExecute(JSONArray result) {

        }
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Pairs with registerListener in onCreateView, so a destroyed view no longer receives
     * SearchManager results.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        smanager.unregisterListener(this);
    }


    public void onPause() {
        super.onPause();
    }

    /**
     * Can be called from any thread. Builds a dialog from R.layout.dialog with a fixed title and
     * the given message, and its ok button dismisses it.
     */
    public void showError(final String message) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                final AlertDialog alertDialog = new AlertDialog.Builder(
                        getActivity()).create();

                View dialogView = View.inflate(getActivity(), R.layout.dialog, null);
                TextView mess = (TextView) dialogView.findViewById(R.id.message);
                mess.setText(message);
                TextView tit = (TextView) dialogView.findViewById(R.id.title);
                tit.setText("Figyelem");
                dialogView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.setView(dialogView);

                // Showing Alert Message
                alertDialog.show();
            }
        });
    }

    @Override
    public void sDataLoadFailure() {

    }


    /**
     * Posts through a Handler on the calling thread's looper; SearchManager calls this from the
     * cache-hit runnable on the UI thread. The list is added to the adapter, then the clear button
     * is shown if the adapter holds any items and hidden otherwise. An empty list, which
     * SearchManager.addAll sends first, adds nothing and only updates the button.
     */
    @Override
    public void sDataLoadSuccessful(final ArrayList<Model.Searches> data) {
        Handler handler = new Handler();
        handler.post(new Runnable() {

            @Override
            public void run() {
                sadapter.add(data);
                if(sadapter.data.size()>0)
                    getView().findViewById(R.id.clearsearch).setVisibility(View.VISIBLE);
                else
                  getView().findViewById(R.id.clearsearch).setVisibility(View.GONE);

            }
        });
    }


    public interface OnSnappedChangeListener {

        /**
         * Called when the snapped state of the header changes.
         *
         * @param headerSnapped If header is currently snapped
         */
        void onSnappedChange(boolean headerSnapped);
    }
    /**
     * Once the list is laid out and the dummy header has a positive height, that height becomes
     * headerHeight. The flag makes this happen only once per fragment instance.
     */
    @Override
    public void onGlobalLayout() {
        if (waitingForExactHeaderHeight && dummyHeader.getHeight() > 0) {
            headerHeight = dummyHeader.getHeight();
            waitingForExactHeaderHeight = false;
            ViewGroup.LayoutParams params = dummyHeader.getLayoutParams();
            params.height = headerHeight;
            dummyHeader.setLayoutParams(params);
        }
    }
    private boolean waitingForExactHeaderHeight = true;
}
