/*
 * Runs one appointment negotiation between two users over a Socket.IO connection: a chat plus a
 * proposed date that either side can propose, accept, reject or cancel. onCreate reads the ids
 * from the launching intent and the saved token, builds the socket and calls initsocket, which
 * attaches the listeners, connects and emits "join". The "login" reply triggers "getmessages",
 * whose reply fills the message list and calls setState with the stored status. The listeners move
 * to the UI thread, and those whose payload carries a chatid ignore events for other chats.
 * setState maps a numeric status and the user's role onto the input box, the button rows, the
 * countdown and the cancel menu item, while the static fields hold the current conversation for
 * every instance of the class.
 */
package com.obteto.vtr.vtr;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obteto.vtr.R;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.fourmob.datetimepicker.date.SimpleMonthAdapter;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both picker callbacks itself, so the date picker opened by setDateButton and the time
 * picker created in onCreate both report back into this activity, which then continues the
 * proposal flow.
 */
public class VtrActivity extends ActionBarActivity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
    public static final String DATEPICKER_TAG = "datepicker";
    public static final String TIMEPICKER_TAG = "timepicker";
    private static final int REQUEST_LOGIN = 0;
    /**
     * Delay in milliseconds after the last keystroke before onTypingTimeout sends
     * "note_stoptyping"; every text change pushes this deadline back by the full amount.
     */
    private static final int TYPING_TIMER_LENGTH = 600;
    /**
     * onDate holds yyyy-MM-dd from onDateSet and onTime holds HH:mm:00 from onTimeSet. Both are
     * static and start null, so on a first proposal datum briefly holds the date followed by the
     * text null, until onTimeSet rebuilds it.
     */
    static String onDate = null;
    static String onTime = null;
    /**
     * Appointment as text. initCountDown and addToCalendar parse it as yyyy-MM-dd HH:mm:ss. It is
     * written by the two pickers, by the "getmessages" reply and by "setstate" events.
     */
    public static String datum = "";
    /**
     * Appointment length, held either as an interval_values entry or as an interval_titles entry
     * depending on who wrote it: the interval spinner and onSetstate store a value, while
     * onMessages stores a title. getSafeIntValue and getSafeIntName accept either form, so callers
     * convert before sending or displaying.
     */
    public static String interval = "";
    /**
     * Both are copied from the stored VTR in onMessages, and setState treats the conversation as
     * closed when neither equals "0". They start empty, and empty is not "0", so setState calls
     * made before the first "getmessages" reply take the closed branch.
     */
    public static String ottvolt = "";
    public static String vendegszerint_ottvolt = "";
    /**
     * Id of the latest VTR as text, from the "login" reply. "0" keeps both showlatest buttons
     * hidden. The click handlers parse it with Integer.parseInt, so any other value must be
     * numeric.
     */
    public static String lastvtr= "0";

    /**
     * defcim prefills the dialog that asks for cim and comes from the "getmessages" reply, where
     * text shorter than 5 characters is reset to empty. cim is the text sent with "setaddress".
     * For status 3, setState appends it to the status text once it has 5 or more characters.
     */
    public static String defcim = "";
    public static String cim = "";
    /**
     * Seeded from the launching intent. vtrid is later replaced by the "login", "vtrid" and
     * "getlatestvtr" events and by the showlatest buttons. chatid filters incoming events and is
     * sent with messages, typing notes, "getmessages", accept, reject and cancel.
     */
    public static int vtrid = 0;
    public static int userid = 0;
    /**
     * Used only in onCreate to seed isAdv for values from 148 to 159 inclusive. The "h" field of
     * the "login" reply then sets isAdv again.
     */
    public static int userrang = 0;
    public static int hirdid = 0;
    public static int chatid = 0;
    /**
     * Own name from the "login" reply. It goes out with messages and typing notes, and onMessages
     * compares each sender with it to find the partner's last message.
     */
    public static String nick = "";
    /**
     * partnernick comes from "partnername" and fills the title, the input hint and the calendar
     * event title. partnerbecenev comes from "partner_becenev", and the online and offline events
     * change the header only when their username equals it exactly.
     */
    public static String partnernick = "";
    public static String partnerbecenev = "";
    public static boolean partneronline = false;
    public static String seen_date = "";
    /**
     * Read from the default shared preferences under "token" and sent as the token query parameter
     * of the socket connection.
     */
    public static String token = null;
    public static String utoljara_active = "";
    public static String utolso_eszkoz = "";
    public RecyclerView MessagesView;
    public EditText InputMessageView;
    public LinearLayout stateView;
    public TextView statusView;
    /**
     * Set once the "login" reply carries a non-empty error. setState checks it at its very end and
     * hides every input row, so no later status can bring them back.
     */
    public boolean disabled = false;
    public Spinner intervalView;
    public LinearLayout setBtnView;
    public LinearLayout setInputView;
    public LinearLayout setStartView;
    public LinearLayout setFeedbackView;
    public TextView startNewButton;
    public TextView setDateButton;
    public EditText timeView;
    public EditText dateView;
    public TextView acceptButton;
    public TextView rejectButton;
    public Button clearButton;
    public LinearLayout infoView;
    public LinearLayout messInputView;
    /**
     * Only one countdown exists at a time. initCountDown cancels any running one before starting
     * another, setState cancels it outside statuses 1 and 2, and onDestroy cancels it on exit.
     */
    CountDownTimer downcount;
    TextView counter;
    LinearLayout countdown;
    Context context;
    /**
     * Counts taps on the tour overlay: taps 1 to 3 move it to the next target and tap 4 removes
     * it.
     */
    int showcasestage = 0;
    ImageView device;
    /**
     * Keeps the connection-error toast to one per activity instance, even though both the error
     * and the timeout events keep firing while reconnecting.
     */
    public boolean showedErrorToast = false;
    /**
     * Captured once at creation, so both pickers open on the date and time the screen was opened,
     * not on the current moment.
     */
    final Calendar calendar = Calendar.getInstance();
    DatePickerDialog datePickerDialog;
    TimePickerDialog timePickerDialog;
    private RecyclerView.Adapter mAdapter;
    /**
     * Backing list of MessageAdapter. It is only appended to, and each append is followed by
     * notifyItemInserted for the last index and a scroll to it.
     */
    private List<Message> mMessages = new ArrayList<>();
    private String mUsername;
    /**
     * True while a "note_typing" has gone out without a matching stop. It makes onTextChanged send
     * "note_typing" once per burst of typing instead of once per keystroke.
     */
    private boolean mTyping = false;
    private Handler mTypingHandler = new Handler();
    NetReceiver netreceiver = new NetReceiver();
    IntentFilter intentFilter = new IntentFilter();
    /**
     * Latest selectable day in yyyy-MM-dd form, from the "login" reply. It stays empty until then,
     * which the date button checks.
     */
    public String maxdate = "";
    TextView title;
    TextView subtitle;
    /**
     * Role flag read by setState and by the proposal and accept paths. When true, a cim of at
     * least 5 characters is required before proposing or accepting, and the other side's status
     * texts and button rows are used.
     */
    boolean isAdv = false;
    SharedPreferences shared;
    /**
     * Set by onTimeSet: true when datum cannot be parsed or lies less than one hour ahead. Only
     * the path that asks for cim reads it, deciding whether to update the screen right after
     * "setaddress.ok".
     */
    boolean localfault = true;
    boolean hasClearbtn = true;

    /**
     * Created in onCreate with forceNew, so this screen gets its own connection rather than a
     * cached one shared with other sockets to the same server.
     */
    private Socket socket;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.vtr_menu, menu);
        // The cancel item is hidden once setState reaches a final status and clears hasClearbtn,
        // and shown again when a status from 0 to 2 sets it.
        MenuItem item = menu.findItem(R.id.action_cancel);
        if (hasClearbtn) {
            item.setVisible(true);
        } else {
            item.setVisible(false);
        }

        return true;
    }

    /**
     * Handles the cancel and help items and passes anything else to the superclass. Both items
     * open dialogs built from layouts and return true at once, before the user answers.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_cancel) {
            final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            final View mess_dia = View.inflate(context, R.layout.conf_dialog, null);
            ((TextView) mess_dia.findViewById(R.id.message)).setText("Biztos hogy megszakítod ezt az egyeztetést?");
            ((TextView) mess_dia.findViewById(R.id.title)).setText("Figyelem");

           mess_dia.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The order matters: cancelVtr emits "cancel" only while connected, so it must
                    // run before terminate disconnects the socket and resets activevtr; the screen
                    // closes last.
                    alertDialog.dismiss();
                    cancelVtr();
                    terminate();
                    finish();
                }
            });
            mess_dia.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog.dismiss();
                }
            });
            alertDialog.setView(mess_dia);
            alertDialog.show();
        } else if (id == R.id.action_help) {
            // The help dialog has three buttons. Each opens a fixed web page through ACTION_VIEW
            // and then closes the dialog.
            LayoutInflater factory = LayoutInflater.from(this);
            View view = factory.inflate(R.layout.help_dialog,null);
            final AlertDialog dia = new AlertDialog.Builder(context).create();
            dia.setView(view);
            view.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = "http://www.portal.example/lap/vtr_egyeztetes_leiras";
                    Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
                    startActivity(i);
                    dia.dismiss();
                }
            });
            view.findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = "http://www.portal.example/lap/vtr_egyeztetes_leiras_elonyok";
                    Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
                    startActivity(i);
                    dia.dismiss();
                }
            });
            view.findViewById(R.id.button3).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = "http://www.portal.example/lap/vtr_egyeztetes_leiras_lepesek";
                    Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
                    startActivity(i);
                    dia.dismiss();
                }
            });
            dia.show();

        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * The listeners are attached before connect so no early reply goes unheard. "join" is emitted
     * right after connect, and the client queues emits until the connection opens.
     */
    public void initsocket() {
        socket.on(Socket.EVENT_CONNECT_ERROR, onConnectError);
        socket.on(Socket.EVENT_CONNECT_TIMEOUT, onConnectError);
        socket.on("login", onLogin);
        socket.on("message", onNewMessage);
        socket.on("getmessages", onMessages);
        socket.on("getlatestvtr", onLatestVtr);
        socket.on("alert", onAlert);
        socket.on("vtrid", onVTRID);
        socket.on("newdate", onNewdate);
        socket.on("reject", onReject);
        socket.on("accept", onAccept);
        socket.on("cancel", onCancel);
        socket.on("newvtr", onNewvtr);
        socket.on("setstate", onSetstate);
        socket.on("note_joined", onUserJoined);
        socket.on("note_left", onUserLeft);
        socket.on("note_typing", onTyping);
        socket.on("note_stoptyping", onStopTyping);
        socket.on("seen", seen);
        socket.on("online", online);
        socket.on("offline", offline);

        socket.connect();

        JSONObject obj = new JSONObject();
        try {
            // convid is built by string concatenation because of the leading empty string: hirdid
            // 12 and userid 345 give "12345", not their sum 357.
            obj.put("convid", ""+hirdid+userid);
            obj.put("userid", userid);
            obj.put("hirdid", hirdid);
            obj.put("vtrid", vtrid);
            obj.put("device", "mobile");
            socket.emit("join", obj);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * The steps run in a set order: token check, intent extras, socket creation, view lookup,
     * setState(0), then initsocket. setState needs the views and initsocket needs the socket, so
     * moving either earlier would dereference null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vtr_activity);

        this.context = this;
        // The result is set to OK up front, so the caller gets it however the screen is closed.
        VtrActivity.this.setResult(RESULT_OK, new Intent());
        shared = PreferenceManager.getDefaultSharedPreferences(context);
        token = shared.getString("token", null);
        // finish only schedules the close and does not return from onCreate, so without a token
        // the rest of the setup still runs after the message is shown.
        if (token == null) {
            Toast.makeText(context, "Kérlek lépj be a VTR alkalmazásba!", Toast.LENGTH_LONG).show();
            finish();
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        timePickerDialog = TimePickerDialog.newInstance(this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false, false);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(netreceiver, intentFilter);
        Intent intent2 = getIntent();
        // getExtras is taken as non-null. A missing int key reads as 0, and the role is read under
        // the key "userang".
        vtrid = intent2.getExtras().getInt("vtrid");
        chatid = intent2.getExtras().getInt("chatid");
        hirdid = intent2.getExtras().getInt("hirdid");
        userid = intent2.getExtras().getInt("userid");
        userrang = intent2.getExtras().getInt("userang");
        if (userrang >= 148 && userrang <= 159) {
            isAdv = true;
        } else {
            isAdv = false;
        }
        try {
            IO.Options opts = new IO.Options();
            // forceNew gives a separate connection, upgrade allows moving off polling, and path
            // selects the server's "/chat" endpoint; the token travels in the query string.
            opts.forceNew = true;
            opts.upgrade = true;
            opts.query = "token="+token;
            opts.path = "/chat";
            socket = IO.socket(getString(R.string.chatSocketUrl), opts);


        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.vtr_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        // The toolbar arrow asks for confirmation and then leaves the same way onBackPressed does.
        // It sends no "cancel", unlike the cancel menu item.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                final View mess_dia = View.inflate(context, R.layout.conf_dialog, null);
                ((TextView) mess_dia.findViewById(R.id.message)).setText("Biztos hogy elhagyod ezt az egyeztetést?");
                ((TextView) mess_dia.findViewById(R.id.title)).setText("Kilépés");

                mess_dia.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                        try {
                            unRegisterReceivers();
                        } catch (RuntimeException e) {
                            e.setStackTrace(null);
                        }
                        terminate();
                        finish();
                    }
                });
                mess_dia.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.setView(mess_dia);
                alertDialog.show();
                }
        });
        countdown = (LinearLayout) findViewById(R.id.countdown);
        counter = (TextView) findViewById(R.id.counter);
        MessagesView = (RecyclerView) findViewById(R.id.messages);
        stateView = (LinearLayout) findViewById(R.id.state);
        infoView = (LinearLayout) findViewById(R.id.state);
        statusView = (TextView) findViewById(R.id.status);
        title = (TextView) findViewById(R.id.title);
        subtitle = (TextView) findViewById(R.id.subtitle);
        device = (ImageView) findViewById(R.id.device_icon);
        intervalView = (Spinner) findViewById(R.id.interval);
        setBtnView = (LinearLayout) findViewById(R.id.setbtn);
        setDateButton = (TextView) findViewById(R.id.adddate);
        setStartView = (LinearLayout) findViewById(R.id.setstart);
        startNewButton = (TextView) findViewById(R.id.startnew);
        setFeedbackView = (LinearLayout) findViewById(R.id.feedback);
        acceptButton = (TextView) findViewById(R.id.accept);
        rejectButton = (TextView) findViewById(R.id.reject);
        messInputView = (LinearLayout) findViewById(R.id.messinput);
        MessagesView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new MessageAdapter(context, mMessages);
        MessagesView.setAdapter(mAdapter);
        InputMessageView = (EditText) findViewById(R.id.message_input);
        //setting status params
        setState(0);
        title.setText("VTR");
        mAdapter = new MessageAdapter(context, mMessages);
        MessagesView.setAdapter(mAdapter);
        initsocket();
        // Any editor action, including the keyboard's send or done key, calls attemptSend and
        // consumes the event.
        InputMessageView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                attemptSend();
                return true;
            }
        });
        InputMessageView.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (null == nick) return;
                    // Nothing is sent while disconnected, and mTyping stays unchanged, so the
                    // first keystroke after reconnecting still sends "note_typing".
                    if (!socket.connected()) return;
                    // Example: three letters typed quickly send one "note_typing". Each letter
                    // removes and reposts onTypingTimeout, so "note_stoptyping" goes out 600 ms
                    // after the third letter.
                    if (!mTyping) {
                        mTyping = true;
                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("username", nick);
                            obj.put("chatid", chatid);
                            socket.emit("note_typing", obj);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    mTypingHandler.removeCallbacks(onTypingTimeout);
                    mTypingHandler.postDelayed(onTypingTimeout, TYPING_TIMER_LENGTH);

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        ImageButton sendButton = (ImageButton) findViewById(R.id.send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSend();
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSend();
            }
        });
        // Switches to the latest VTR: vtrid takes lastvtr, and a "join" goes out with the same
        // fields as in initsocket, except that vtrid is sent as the lastvtr text.
        findViewById(R.id.showlatest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject obj = new JSONObject();
                vtrid = Integer.parseInt(lastvtr);
                try {
                    obj.put("convid", ""+hirdid+userid);
                    obj.put("userid", userid);
                    obj.put("hirdid", hirdid);
                    obj.put("vtrid", lastvtr);
                    obj.put("device", "mobile");
                    socket.emit("join", obj);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        });
        // Same action as showlatest. setState shows this top variant to isAdv users while the
        // conversation is still open, and the other one once it is closed.
        findViewById(R.id.showlatesttop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject obj = new JSONObject();
                vtrid = Integer.parseInt(lastvtr);
                try {
                    obj.put("convid", ""+hirdid+userid);
                    obj.put("userid", userid);
                    obj.put("hirdid", hirdid);
                    obj.put("vtrid", lastvtr);
                    obj.put("device", "mobile");
                    socket.emit("join", obj);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        });
        // After confirmation it emits a bare "newvtr" with no payload. The local "newvtr" listener
        // takes no action, so the screen changes only through other events such as "setstate" or
        // "vtrid".
        startNewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                final View mess_dia = View.inflate(context, R.layout.conf_dialog, null);
                ((TextView) mess_dia.findViewById(R.id.message)).setText("Biztos új egyeztetést indítasz?");
                ((TextView) mess_dia.findViewById(R.id.title)).setText("Figyelem");

                mess_dia.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                        socket.emit("newvtr");
                    }
                });
                mess_dia.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.setView(mess_dia);
                alertDialog.show();
            }
        });
        // Accepting goes through acceptDate only after the confirmation dialog's OK; cancel just
        // closes the dialog.
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                final View mess_dia = View.inflate(context, R.layout.conf_dialog, null);
                ((TextView) mess_dia.findViewById(R.id.message)).setText("Biztos elfogadod az időpontot?");
                ((TextView) mess_dia.findViewById(R.id.title)).setText("Figyelem");

                mess_dia.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                        acceptDate();
                    }
                });
                mess_dia.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.setView(mess_dia);
                alertDialog.show();
            }
        });
        // Rejecting goes through rejectDate after confirmation, which also moves the screen back
        // to status 0.
        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                final View mess_dia = View.inflate(context, R.layout.conf_dialog, null);
                ((TextView) mess_dia.findViewById(R.id.message)).setText("Biztos hogy visszautasítod ezt az időpontot?");
                ((TextView) mess_dia.findViewById(R.id.title)).setText("Figyelem");

                mess_dia.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                        rejectDate();
                    }
                });
                mess_dia.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.setView(mess_dia);
                alertDialog.show();
            }
        });
        setDateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // maxdate must be in yyyy-MM-dd form: the year comes from chars 0-3, the month
                // from 5-6 and the day from 8-9. It is only filled by onLogin; until then the
                // button does nothing.
                if (maxdate.length() < 10) return;
                int year = Integer.parseInt(maxdate.substring(0,4));
                int month = Integer.parseInt(maxdate.substring(5,7));
                int day = Integer.parseInt(maxdate.substring(8,10));
                // The month is passed minus one to match the zero-based Calendar.MONTH used for
                // the initial date: month text "03" parses to 3 and is passed as 2.
                SimpleMonthAdapter.CalendarDay maxDate = new SimpleMonthAdapter.CalendarDay(year, month-1 , day );

                // The picker opens on the date captured in calendar and stops at maxDate. Choosing
                // a day calls onDateSet, which opens the time picker next.
                datePickerDialog = DatePickerDialog.newInstance((DatePickerDialog.OnDateSetListener) context, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), false, maxDate);
                datePickerDialog.setVibrate(false);
                datePickerDialog.setCloseOnSingleTapDay(false);
                datePickerDialog.show(getSupportFragmentManager(), DATEPICKER_TAG);
            }
        });
        showcase(isAdv);
    }
    /**
     * Shows a four-step tour only while "nevershowvtr" is false in the default preferences, the
     * same key passed to setFinishFlag. The flag argument selects between two sets of titles and
     * texts.
     */
    public void showcase(boolean hirdeto) {
        if (!shared.getBoolean("nevershowvtr", false) ) {

            ViewTarget target1 = new ViewTarget(R.id.vtr_toolbar, this);
            ViewTarget target2 = new ViewTarget(R.id.state, this);
            ViewTarget target3 = new ViewTarget(R.id.messages, this);
            ViewTarget target4 = new ViewTarget(R.id.messinput, this);
            String title1, title2, title3, title4, content1, content2, content3, content4;
            if (hirdeto) {
                title1 = "Fejléc";
                title2 = "Akció gombok";
                title3 = "Csevegés";
                title4 = "Ide írj";
                content1 = "Itt láthatod, hogy kivel folytatsz éppen egyeztetést és hogy a másik fél éppen elérhető-e vagy legutóbb mikor volt elérhető. Telefon vagy monitor ikonnal jelezzük, hogy mobil alkalmazásból vagy a weboldalról volt utoljára látható. Az x ikonnal megszakítható az egyeztetés vagy az elfogadott időpont lemondható. A kérdőjel ikonra kattintva a VTR működésének részletes leírása érhető el.";
                content2 = "Ezen a területen adhatsz meg új időpontot vagy fogadhatod el a másik fél által javasoltat. Ha valamilyen tenni való van a VTR-el kapcsolatban, azt az itt megjelenő piros vagy zöld gombbal teheted meg.";
                content3 = "Az üzenetváltások láthatóak itt. A szövegbuborékok alatt látható, hogy a másik fél látta-e az elküldött üzenetet.";
                content4 = "Itt tudsz üzenet küldeni a másik félnek. Az üzenetet akkor is elküldheted, ha a másik fél nem elérhető. Amikor legközelebb az oldalon vagy az alkalmazásban elolvassa az üzenetet, látni fogod, hogy látta.";
            } else {
                title1 = "Fejléc";
                title2 = "Akció gombok";
                title3 = "Csevegés";
                title4 = "Ide írj";
                content1 = "Itt láthatod, hogy kivel folytatsz éppen egyeztetést és hogy a másik fél éppen elérhető-e vagy legutóbb mikor volt elérhető. Telefon vagy monitor ikonnal jelezzük, hogy mobil alkalmazásból vagy a weboldalról volt utoljára látható. Az x ikonnal megszakítható az egyeztetés vagy az elfogadott időpont lemondható. A kérdőjel ikonra kattintva a VTR működésének részletes leírása érhető el.";
                content2 = "Ezen a területen adhatsz meg új időpontot vagy fogadhatod el a másik fél által javasoltat. Ha valamilyen tenni való van a VTR-el kapcsolatban, azt az itt megjelenő piros vagy zöld gombbal teheted meg.";
                content3 = "Az üzenetváltások láthatóak itt. A szövegbuborékok alatt látható, hogy a másik fél látta-e az elküldött üzenetet.";
                content4 = "Itt tudsz üzenet küldeni a másik félnek. Az üzenetet akkor is elküldheted, ha a másik fél nem elérhető. Amikor legközelebb az oldalon vagy az alkalmazásban elolvassa az üzenetet, látni fogod, hogy látta.";
            }
            final ShowcaseView.Builder sv = new ShowcaseView.Builder(this).withMaterialShowcase().setFinishFlag("nevershowvtr").setTarget(target1).setContentTitle(title1).
                    setContentText(content1);
            // The builder is reused for each step: a tap increments showcasestage and builds a new
            // overlay on the next target, from the toolbar to the status row, the message list and
            // the input row, and the fourth tap destroys it.
            sv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showcasestage++;
                    if (showcasestage == 1) {
                        sv.setTarget(target2).setContentTitle(title2).
                                setContentText(content2).build();
                    } else if (showcasestage == 2) {
                        sv.setTarget(target3).setContentTitle(title3).
                                setContentText(content3).build();
                    } else if (showcasestage == 3) {
                        sv.setTarget(target4).setContentTitle(title4).
                                setContentText(content4).build();
                    } else if (showcasestage == 4) {
                        sv.destroy();
                    }
                }
            });

            sv.build();
        }
    }
    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered.
     * Swallowing it lets both the exit dialogs and onDestroy call this method, even though
     * confirming an exit leads to onDestroy after the dialog has already unregistered.
     */
    public void unRegisterReceivers() {
        try {
            unregisterReceiver(netreceiver);
        } catch (Exception e) {

        }
    }

    /**
     * Replaces the default back behaviour: the screen closes only after the user confirms. Leaving
     * this way disconnects without sending "cancel".
     */
    @Override
    public void onBackPressed() {
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        final View mess_dia = View.inflate(context, R.layout.conf_dialog, null);
        ((TextView) mess_dia.findViewById(R.id.message)).setText("Biztos hogy elhagyod az egyeztetést?");
        ((TextView) mess_dia.findViewById(R.id.title)).setText("Kilépés");

        mess_dia.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                try {
                    unRegisterReceivers();
                }  catch (RuntimeException e) {
                    e.setStackTrace(null);
                }
                terminate();
                finish();
            }
        });
        mess_dia.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        alertDialog.setView(mess_dia);
        alertDialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unRegisterReceivers();
        // however the screen goes, its countdown and its own socket go with it
        if (downcount != null) downcount.cancel();
        terminate();
    }

    /**
     * Second step of a proposal, after onDateSet. It pads hour and minute to two digits, so 9 and
     * 5 give 09:05:00, joins them with onDate into datum, sets localfault, and then opens the
     * interval dialog.
     */
    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
        String h = ""+hourOfDay;
        if (h.length() ==1 ) h = "0"+h;
        String m = ""+minute;
        if (m.length() ==1 ) m = "0"+m;
        onTime = h+":"+m+":00";
        datum = onDate+" "+onTime;
        localfault = true;
        // The pattern has no seconds. parse(String) reads from the start of the text and ignores
        // the trailing ":00", so datum still parses.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            Date date = formatter.parse(datum);
            long ts = date.getTime() / 1000;
            long systs = System.currentTimeMillis()/1000;
            // Example: a time 30 minutes ahead gives ts − systs = 1800, which is below 3600, so
            // localfault stays true; two hours ahead gives 7200 and clears it. A parse failure
            // leaves it true from the reset above.
            if (3600 + systs > ts) {
                localfault = true;
            } else {
                localfault = false;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        View interval_dialog = getLayoutInflater().inflate(R.layout.int_dialog, null);
        final AlertDialog interval_dia = new AlertDialog.Builder(context).create();
        interval_dia.setView(interval_dialog);
        Spinner intView = (Spinner) interval_dialog.findViewById(R.id.interval);
        // A Spinner also reports its initial selection once laid out, so interval receives
        // values[0] even if the user changes nothing. After this, interval holds an
        // interval_values entry, which getSafeIntValue passes through unchanged.
        intView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String[] values = getResources().getStringArray(R.array.interval_values);
                VtrActivity.this.interval = values[i];
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // After a second confirmation the flow splits: an isAdv user whose cim is shorter than 5
        // characters must enter one first, and everyone else emits "newdate" at once.
        interval_dialog.findViewById(R.id.senddate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                interval_dia.dismiss();
                final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                final View mess_dia = View.inflate(context, R.layout.conf_dialog, null);
                ((TextView) mess_dia.findViewById(R.id.message)).setText("Biztosan javasolsz időpontot ?");
                ((TextView) mess_dia.findViewById(R.id.title)).setText("Megerősítés");

                mess_dia.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        alertDialog.dismiss();
                    if (isAdv && cim.length() < 5) {
                            final AlertDialog alertDialog1 = new AlertDialog.Builder(context).create();
                            final View mess_dia = View.inflate(context, R.layout.input_dialog, null);
                            final TextView mess = (TextView) mess_dia.findViewById(R.id.message);
                            ((TextView) mess_dia.findViewById(R.id.submessage)).setVisibility(View.GONE);
                            mess.setText("Add meg címed:");
                            ((TextView) mess_dia.findViewById(R.id.title)).setText("Cím megadása");
                            EditText inputfield = (EditText) mess_dia.findViewById(R.id.input);
                            // The input is prefilled only when defcim is longer than 5 characters;
                            // otherwise the user types the text from scratch.
                            if (defcim.length()>5) {
                                inputfield.setText(defcim);
                            }
                            mess_dia.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    EditText inputfield = (EditText) mess_dia.findViewById(R.id.input);
                                    cim = inputfield.getText().toString();
                                    // Text under 5 characters keeps the dialog open with an error
                                    // message, and nothing is sent.
                                    if (cim.length()< 5) {
                                        mess.setText("Túl rövid a cím!");
                                    } else {
                                        // The one-shot "setaddress.ok" listener is attached before
                                        // "setaddress" is emitted, so a fast reply cannot slip
                                        // past. The proposal goes out only after that reply
                                        // arrives.
                                        socket.once("setaddress.ok", new Emitter.Listener() {
                                            @Override
                                            public void call(Object... args) {
                                                runOnUiThread(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        try {
                                                            JSONObject obj = new JSONObject();
                                                            obj.putOpt("datum", datum);
                                                            obj.putOpt("interval", getSafeIntValue(interval));
                                                            socket.emit("newdate", obj);
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }

                                                        // Only when the time passed the one-hour check does
                                                        // the screen move straight to status 1 for isAdv or
                                                        // 2 otherwise and echo the proposal locally. Either
                                                        // way, the address dialog then closes.
                                                        if (!localfault) {
                                                            if (isAdv) {
                                                                setState(1);
                                                            } else {
                                                                setState(2);
                                                            }
                                                            addMessage(nick, "Új időpontot javasol : " + datum + " Időtartam : " + getSafeIntName(interval));
                                                        }
                                                        alertDialog1.dismiss();
                                                    }
                                                });
                                            }
                                        });
                                        JSONObject obj = new JSONObject();
                                        try {
                                            obj.put("cim", cim);
                                            socket.emit("setaddress", obj);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                            mess_dia.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    alertDialog1.dismiss();
                                }
                            });
                            alertDialog1.setView(mess_dia);
                            alertDialog1.show();

                        } else {
                            // On this path the proposal is only emitted, and the status row
                            // changes when a "setstate" event arrives for this chat.
                            Log.e("newdate", "itt vagyunk: " + datum + ", "+ getSafeIntValue(interval));
                            try {
                                JSONObject obj = new JSONObject();
                                obj.putOpt("datum", datum);
                                obj.putOpt("interval", getSafeIntValue(interval));
                                socket.emit("newdate", obj);
                                Log.e("newdate", "itt lett elkuldve");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (!localfault) {
                            }
                        }
                    }
                });
                mess_dia.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.setView(mess_dia);
                alertDialog.show();

            }
        });



        interval_dia.show();



    }



    /**
     * month arrives zero-based, so 0 becomes "01", and day is padded the same way. datum pairs the
     * new date with the previous onTime until onTimeSet, opened next, rebuilds it.
     */
    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        String m = ""+(month+1);
        if (m.length()==1) m= "0"+m;
        String d = ""+day;
        if (d.length()==1) d= "0"+d;
        onDate = year+"-"+m+"-"+d;
        datum = onDate+" "+onTime;
        timePickerDialog.setVibrate(false);
        timePickerDialog.setCloseOnSingleTapMinute(false);
        timePickerDialog.show(getSupportFragmentManager(), TIMEPICKER_TAG);


    }

    /**
     * Registered in onCreate for connectivity changes and unregistered in unRegisterReceivers.
     * onReceive takes no action.
     */
    public class NetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }


    /**
     * Resets "activevtr", which onLogin sets to the vtrid, then disconnects and detaches
     * listeners. It can run twice, once from an exit path and again from onDestroy. commit writes
     * the preference synchronously.
     */
    public void terminate(){
        shared.edit().putInt("activevtr", 0).commit();
        socket.disconnect();
        socket.off(Socket.EVENT_CONNECT_ERROR, onConnectError);
        socket.off(Socket.EVENT_CONNECT_TIMEOUT, onConnectError);
        socket.off("login", onLogin);
        socket.off("message", onNewMessage);
        socket.off("getmessages", onMessages);
        socket.off("getlatestvtr", onLatestVtr);
        socket.off("alert", onAlert);
        socket.off("newdate", onNewdate);
        socket.off("reject", onReject);
        socket.off("accept", onAccept);
        socket.off("cancel", onCancel);
        socket.off("newvtr", onNewvtr);
        socket.off("setstate", onSetstate);
        socket.off("note_joined", onUserJoined);
        socket.off("note_left", onUserLeft);
        socket.off("note_typing", onTyping);
        socket.off("note_stoptyping", onStopTyping);
        socket.off("seen", seen);
        socket.off("online", online);
        socket.off("offline", offline);
    }


    /**
     * Attached to both the connect-error and the connect-timeout events. Only the first failure
     * shows a toast; later ones pass silently.
     */
    private Emitter.Listener onConnectError = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!showedErrorToast) {
                        Toast.makeText(context, "Nincs kapcsolat a szerverrel", Toast.LENGTH_SHORT).show();
                        showedErrorToast = true;
                    }
                }
            });
        }
    };

    /**
     * Reply to "join". The vtrid, username and h fields are required: a missing one throws
     * JSONException, which the outer catch drops, so nothing after it runs, including the
     * "getmessages" request.
     */
    private Emitter.Listener onLogin = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String error;
                    JSONObject data = (JSONObject) args[0];
                    try {
                        String id = data.getString("vtrid");
                        vtrid = Integer.parseInt(id);
                        Log.e("onlogin", ""+vtrid);
                        // "activevtr" in the preferences holds the open VTR id while the screen is
                        // connected; terminate puts 0 back.
                        shared.edit().putInt("activevtr", vtrid).commit();
                        nick = data.getString("username");
                        // Only the exact text "1" makes this user isAdv; any other value clears
                        // the flag.
                        if (data.getString("h").equals("1")) {
                            isAdv = true;
                        } else {
                            isAdv = false;
                        }
                        if (data.has("error")) {
                            error = data.getString("error");
                        } else {
                            error = "";
                        }
                        // A non-empty error hides every input row and sets disabled, so later
                        // setState calls keep them hidden. Loading continues, so the messages
                        // still appear for reading only.
                        if (!error.equals("")) {
                            disabled = true;
                            messInputView.setVisibility(View.GONE);
                            findViewById(R.id.send_button).setVisibility(View.GONE);
                            setBtnView.setVisibility(View.GONE);
                            setStartView.setVisibility(View.GONE);
                            setFeedbackView.setVisibility(View.GONE);
                            infoView.setVisibility(View.GONE);
                            final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                            final View mess_dia = View.inflate(context, R.layout.dialog, null);
                            final TextView mess = (TextView) mess_dia.findViewById(R.id.message);
                            mess.setText(error);
                            ((TextView) mess_dia.findViewById(R.id.title)).setText("Figyelem");

                            mess_dia.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    alertDialog.dismiss();
                                }
                            });
                            alertDialog.setView(mess_dia);
                            alertDialog.show();
                        }
                        // The optional fields keep their previous values when absent, so a
                        // repeated "login" without them leaves the header, lastvtr and maxdate as
                        // they were.
                        if (data.has("maxdate")) {
                            maxdate = data.getString("maxdate");
                        }
                        if (data.has("partnername")) {
                            partnernick = data.getString("partnername");
                            EditText input = (EditText) findViewById(R.id.message_input);
                            input.setHint("Üzenet " + partnernick + " számára");
                            title.setText("" + partnernick);
                        }
                        if (data.has("lastvtr")) {
                            lastvtr= data.getString("lastvtr");

                        }
                        if (data.has("partner_becenev")) {
                            partnerbecenev = data.getString("partner_becenev");
                        }

                        // Messages are requested here and in onVTRID only after vtrid has been
                        // updated, so the request names the VTR the server has just reported.
                        try {
                            JSONObject obj = new JSONObject();
                            obj.put("vtrid", vtrid);
                            obj.put("userid", userid);
                            obj.put("hirdid", hirdid);
                            obj.put("chatid", chatid);
                            socket.emit("getmessages", obj);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } catch (JSONException e) {
                    }
                }
            });

        }
    };
    /**
     * Loads the message history, the default cim and the stored VTR. A JSONException outside the
     * per-message loop drops the rest of the update silently.
     */
    private Emitter.Listener onMessages = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject data = (JSONObject) args[0];

                        JSONArray messages = null;
                        JSONObject vtr = null;
                        if (data.has("messages")) messages = data.getJSONArray("messages");
                        if (messages != null) {
                            String lastseen = "";
                            // Each entry is added through the four-argument addMessage, with its
                            // "type" as the text, "datumf" as the date and "msgid" as the time. A
                            // malformed entry is skipped without stopping the loop.
                            for (int x = 0; x < messages.length(); x++) {
                                try {
                                    JSONObject item = (JSONObject) messages.get(x);
                                    addMessage(item.getString("becenev"), item.getString("type"), item.getString("datumf"), item.getString("msgid"));
                                    // lastseen ends as the msgid of the last entry not sent by
                                    // nick. If every entry is the user's own, it stays empty and
                                    // no "seen" is emitted.
                                    if (!item.getString("becenev").equals(nick)) {
                                        lastseen = item.getString("msgid");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            ((MessageAdapter) mAdapter).setSeen(lastseen);
                            // The adapter is told the last seen id before the check, so an empty
                            // lastseen is passed to it as well.
                            if (!lastseen.equals("")) {
                                JSONObject obj = new JSONObject();
                                obj.put("msgid", lastseen);
                                obj.put("chatid", chatid);
                                socket.emit("seen", obj);

                            }
                        } else {
                            Log.e("onMessages", "messages null");
                        }
                        if (data.has("defcim")) {
                            defcim = data.getString("defcim");
                        }
                        // Text under 5 characters is treated as no default, so the dialogs asking
                        // for cim show an empty field.
                        if (defcim.length() <5) defcim = "";
                        Log.e("DEFCIM", defcim);
                        if (data.has("vtr")) vtr = data.getJSONObject("vtr");
                        if (vtr != null) {
                            if (vtr.length() > 0) {
                                int status = Integer.parseInt(vtr.getString("status"));
                                datum = vtr.getString("date");
                                cim = vtr.getString("cim");
                                Log.e("CIM", cim);
                                ottvolt = vtr.getString("ottvolt");
                                vendegszerint_ottvolt = vtr.getString("vendegszerint_ottvolt");
                                String inter = vtr.getString("length");
                                String [] values = getResources().getStringArray(R.array.interval_values);
                                String [] titles = getResources().getStringArray(R.array.interval_titles);
                                // Maps the stored length from interval_values to its title, the
                                // same scan as getSafeIntName. An unmatched length leaves interval
                                // at its previous value rather than the raw text.
                                int i=0;
                                for(String value : values)
                                {
                                    if (value.equals(inter)) interval = titles[i];
                                    i++;
                                }
                                setState(status);
                            } else {
                                // An empty "vtr" object resets the screen to status 0, while a
                                // missing "vtr" key leaves the current status untouched.
                                setState(0);
                            }
                        }

                    } catch (JSONException e) {

                    }
                }
            });

        }
    };
    /**
     * Only updates vtrid from "latestvtr". The "vtr" lookup runs first, so a payload without it
     * throws before vtrid changes.
     */
    private Emitter.Listener onLatestVtr= new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];

                    JSONObject vtr = null;
                    try {
                        vtr = data.getJSONObject("vtr");
                        String id = data.getString("latestvtr");
                        vtrid = Integer.parseInt(id);

                    } catch (JSONException e) {
                    }


                }
            });

        }
    };
    /**
     * Status change pushed for this chat. datum and interval, converted to an interval_values
     * entry, are replaced before setState so that its texts and countdown use the new values. Any
     * error, including a non-numeric status, is dropped silently.
     */
    private Emitter.Listener onSetstate = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject data = (JSONObject) args[0];
                        int state = Integer.parseInt(data.getString("status"));
                        int curr_chatid = data.getInt("chatid");
                        if (curr_chatid == chatid) {
                            datum = data.getString("datum");
                            if (data.has("interval")) {
                                interval = getSafeIntValue(data.getString("interval"));
                            } else {
                                interval = "";
                            }
                            setState(state);
                        }
                    } catch (Exception e) {

                    }
                }
            });
        }
    };
    /**
     * Marks messages as seen up to msgid with the given label. Only events for the current chat
     * are applied, and notifyDataSetChanged redraws the whole list.
     */
    private Emitter.Listener seen = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    try {
                        int curr_chatid = data.getInt("chatid");
                        if (chatid == curr_chatid) {
                            ((MessageAdapter) mAdapter).setSeen(data.getString("msgid"), data.getString("seen"));
                            mAdapter.notifyDataSetChanged();

                        }
                    } catch (JSONException e) {
                        return;
                    }

                }
            });

        }
    };

    /**
     * partneronline is set for any user's event, but the header changes only when username equals
     * partnerbecenev. A device of "desktop" picks the desktop icon, and anything else, including a
     * missing field, picks the mobile one.
     */
    private Emitter.Listener online = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    partneronline = true;
                    String username = "";
                    String ondevice = "";
                    try {
                        if (data.has("partner")) {
                            JSONObject partner = data.getJSONObject("partner");
                        }
                        if (data.has("device")) {
                            ondevice = data.getString("device");
                        }
                        if (data.has("username")) {
                            username = data.getString("username");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (username.equals(partnerbecenev)) {
                        subtitle.setText("Elérhető");
                       if (ondevice.equals("desktop")) {
                           device.setBackgroundDrawable(getResources().getDrawable(R.drawable.desktop_green));
                       } else {
                           device.setBackgroundDrawable(getResources().getDrawable(R.drawable.mobile_green));
                       }
                    }
                }
            });

        }
    };
    /**
     * The local utoljara_active shadows the static field, which stays unchanged. A value longer
     * than 5 characters is shown as the last-active text; otherwise a fixed notice replaces it.
     */
    private Emitter.Listener offline = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    partneronline = false;
                    try {
                        String ondevice = "";
                        String username = "";
                        String utoljara_active = "";
                        if (data.has("device")) ondevice = data.getString("device");
                        if (data.has("username")) username = data.getString("username");
                        if (data.has("utoljara_activef_vtr")) utoljara_active = data.getString("utoljara_activef_vtr");
                        if (username.equals(partnerbecenev)) {
                            if (ondevice.equals("desktop")) {
                                device.setBackgroundDrawable(getResources().getDrawable(R.drawable.desktop_grey));
                            } else {
                                device.setBackgroundDrawable(getResources().getDrawable(R.drawable.mobile_grey));
                            }
                            if (utoljara_active.length() >5) {
                                subtitle.setText(""+ utoljara_active);
                            } else {
                                subtitle.setText("Még nem használta a VTR-t");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        }
    };

    /**
     * Each message for this chat is acknowledged with "seen" carrying its msgid and a bare
     * "sended", clears the typing indicator, and is added through the three-argument addMessage,
     * which labels it "Elküldve" and stores msgid as its time.
     */
    private Emitter.Listener onNewMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    String username;
                    String message;
                    String msgid;
                    int curr_chatid;
                    try {
                        curr_chatid = data.getInt("chatid");
                        username = data.getString("username");
                        message = data.getString("message");
                        msgid = data.getString("msgid");
                    } catch (JSONException e) {
                        return;
                    }
                    if (chatid == curr_chatid) {
                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("msgid", msgid);
                            socket.emit("seen", obj);
                            socket.emit("sended");
                            removeTyping(username);
                            addMessage(username, message, msgid);

                        } catch (JSONException e) {
                            return;
                        }
                    }
                }
            });
        }
    };

    /**
     * numUsers is required for the event to be logged even though only the name reaches the log
     * line; the join notice is not filtered by chat.
     */
    private Emitter.Listener onUserJoined = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    String username;
                    int numUsers;
                    try {
                        username = data.getString("username");
                        numUsers = data.getInt("numUsers");
                    } catch (JSONException e) {
                        return;
                    }

                    addLog(getResources().getString(R.string.message_user_joined, username));

                }
            });
        }
    };

    private Emitter.Listener onUserLeft = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    String username;
                    int numUsers;
                    try {
                        username = data.getString("username");
                        numUsers = data.getInt("numUsers");
                    } catch (JSONException e) {
                        return;
                    }

                    // A leaving user also clears the typing indicator, since there is only one
                    // indicator and removeTyping ignores the name.
                    addLog(getResources().getString(R.string.message_user_left, username));
                    removeTyping(username);

                }
            });
        }
    };

    private Emitter.Listener onTyping = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    String username;
                    int curr_chatid;
                    try {
                        curr_chatid = data.getInt("chatid");
                        username = data.getString("username");
                    } catch (JSONException e) {
                        return;
                    }
                    // Typing notes from other chats are ignored, which keeps the indicator tied to
                    // this conversation.
                    if (curr_chatid == chatid) {
                        addTyping(username);
                    }
                }
            });
        }
    };
    private Emitter.Listener onStopTyping = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    String username;
                    int curr_chatid;
                    try {
                        curr_chatid = data.getInt("chatid");
                        username = data.getString("username");
                    } catch (JSONException e) {
                        return;
                    }
                    if (curr_chatid == chatid) {
                        removeTyping(username);
                    }
                }
            });
        }
    };

    /**
     * Shows a dialog for every "alert", with an empty message when the payload has no "error" key.
     */
    private Emitter.Listener onAlert = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    String error = "";

                    try {
                        if (data.has("error")) {
                        error = data.getString("error");
                        }
                        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        final View mess_dia = View.inflate(context, R.layout.dialog, null);
                        TextView mess = (TextView) mess_dia.findViewById(R.id.message);
                        mess.setText(error);
                        ((TextView) mess_dia.findViewById(R.id.title)).setText("Figyelem");

                        mess_dia.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                alertDialog.dismiss();
                            }
                        });
                        alertDialog.setView(mess_dia);
                        alertDialog.show();
                    } catch (JSONException e) {

                    }
                }
            });
        }
    };
    /**
     * Proposal notices, like the reject and cancel notices below, only add the server's text to
     * the list and acknowledge with "sended". The status row changes through "setstate", not here.
     */
    private Emitter.Listener onNewdate = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    String username;
                    String message;
                    int curr_chatid;
                    try {
                        curr_chatid = data.getInt("chatid");
                        username = data.getString("username");
                        message = data.getString("message");
                    } catch (JSONException e) {
                        return;
                    }
                    if (curr_chatid == chatid) {
                        addMessage(username, message);
                        socket.emit("sended");
                    }
                }
            });
        }
    };
    /**
     * Receives "newvtr" and takes no action.
     */
    private Emitter.Listener onNewvtr = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
        }
    };
    /**
     * Takes the vtrid assigned by the server and reloads the messages for it with the same payload
     * onLogin sends.
     */
    private Emitter.Listener onVTRID = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject object = (JSONObject) args[0];
                    try {
                        String id = object.getString("vtrid");
                        vtrid = Integer.parseInt(id);
                        try {
                            JSONObject obj = new JSONObject();
                            obj.put("vtrid", vtrid);
                            obj.put("userid", userid);
                            obj.put("hirdid", hirdid);
                            obj.put("chatid", chatid);
                            socket.emit("getmessages", obj);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } catch (JSONException e) {
                    }
                }
            });
        }
    };
    private Emitter.Listener onReject = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    String username;
                    String message;
                    int curr_chatid;
                    try {
                        curr_chatid = data.getInt("chatid");
                        username = data.getString("username");
                        message = data.getString("message");

                    } catch (JSONException e) {
                        return;
                    }

                    if (curr_chatid == chatid) {
                        addMessage(username, message);
                        socket.emit("sended");
                    }
                }
            });
        }
    };


    private Emitter.Listener onAccept = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    String username;
                    String message;
                    int curr_chatid;
                    try {
                        curr_chatid = data.getInt("chatid");
                        username = data.getString("username");
                        message = data.getString("message");

                    } catch (JSONException e) {
                        return;
                    }


                    if (curr_chatid == chatid) {
                        addMessage(username, message);
                        socket.emit("sended");
                        // After the partner's acceptance the user is offered a calendar entry
                        // built from the current datum and interval.
                        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        final View mess_dia = View.inflate(context, R.layout.conf_dialog, null);
                        ((TextView) mess_dia.findViewById(R.id.message)).setText("Szeretnéd menteni az egyeztetést a naptárba?");
                        ((TextView) mess_dia.findViewById(R.id.title)).setText("Naptár");

                        mess_dia.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                alertDialog.dismiss();
                                addToCalendar("Vtr egyeteztetés - "+partnernick);
                            }
                        });
                        mess_dia.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                alertDialog.dismiss();
                            }
                        });
                        alertDialog.setView(mess_dia);
                        // Any exception from show, such as one raised when the activity's window
                        // is no longer valid, is ignored, so a late event cannot crash a closing
                        // screen.
                        try {
                            alertDialog.show();
                        } catch (Exception e) {

                        }
                    }
                }
            });
        }
    };
    private Emitter.Listener onCancel = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    String username;
                    String message;
                    int curr_chatid;
                    try {
                        curr_chatid = data.getInt("chatid");
                        username = data.getString("username");
                        message = data.getString("message");
                    } catch (JSONException e) {
                        return;
                    }
                    if (curr_chatid == chatid) {
                        addMessage(username, message);
                        socket.emit("sended");
                    }
                }
            });
        }
    };

    /**
     * attemptSend clears mTyping, so a timeout still pending after sending returns early, and no
     * "note_stoptyping" follows a sent message.
     */
    private Runnable onTypingTimeout = new Runnable() {
        @Override
        public void run() {
            if (!mTyping) return;

            mTyping = false;
            JSONObject obj = new JSONObject();
            try {
                obj.put("username", nick);
                obj.put("chatid", chatid);
                socket.emit("note_stoptyping", obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Every add method appends at the end, notifies that single position and scrolls to it, so the
     * list needs no full redraw.
     */
    private void addLog(String message) {
        mMessages.add(new Message.Builder(Message.TYPE_LOG)
                .message(message).build());
        mAdapter.notifyItemInserted(mMessages.size() - 1);
        scrollToBottom();
    }

    private void addMessage(String username, String message) {
        mMessages.add(new Message.Builder(Message.TYPE_MESSAGE)
                .username(username).message(message).build());
        mAdapter.notifyItemInserted(mMessages.size() - 1);
        scrollToBottom();
    }
    /**
     * Here ts is the message id, and the "Elküldve" label starts it as sent until a "seen" event
     * updates it.
     */
    private void addMessage(String username, String message, String ts) {
        mMessages.add(new Message.Builder(Message.TYPE_MESSAGE)
                .username(username).message(message).time(ts).seen("Elküldve").build());
        mAdapter.notifyItemInserted(mMessages.size() - 1);
        scrollToBottom();
    }
    /**
     * Used for history entries, which carry a separate display date besides the id stored as time.
     */
    private void addMessage(String username, String message, String date, String ts) {
        mMessages.add(new Message.Builder(Message.TYPE_MESSAGE)
                .username(username).message(message).date(date).time(ts).build());
        mAdapter.notifyItemInserted(mMessages.size() - 1);
        scrollToBottom();
    }

    /**
     * There is one shared indicator, so a second typist replaces the first name instead of adding
     * a line.
     */
    private void addTyping(String username) {
        TextView typing = (TextView) findViewById(R.id.typenotify);
        typing.setText(username+" gépel...");
        typing.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the indicator whatever name is given.
     */
    private void removeTyping(String username) {
        TextView typing = (TextView) findViewById(R.id.typenotify);
        typing.setVisibility(View.INVISIBLE);
    }

    /**
     * Does nothing while disconnected and leaves the text in the box. Input that is empty after
     * trimming only refocuses the box. The message is not appended here; the list grows only
     * through the socket listeners. msgid is the current time in milliseconds as text.
     */
    private void attemptSend() {
        if (!socket.connected()) return;

        mTyping = false;

        String message = InputMessageView.getText().toString().trim();
        if (TextUtils.isEmpty(message)) {
            InputMessageView.requestFocus();
            return;
        }

        InputMessageView.setText("");
        long timestamp = System.currentTimeMillis();
        String ts = "" + timestamp;
        JSONObject obj = new JSONObject();
        try {
            obj.putOpt("type", "message");
            obj.put("username", nick);
            obj.put("msg", message);
            obj.put("msgid", ts);
            obj.put("chatid", chatid);
            socket.emit("message", obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forces a fresh connection on the same socket; the listeners stay attached across the
     * reconnect.
     */
    private void leave() {
        socket.disconnect();
        socket.connect();
    }



    /**
     * Called only right after an append, so the item count is at least 1 and the position is never
     * negative.
     */
    private void scrollToBottom() {
        MessagesView.scrollToPosition(mAdapter.getItemCount() - 1);
    }

    /**
     * Accepts the proposed date. An isAdv user whose cim is shorter than 5 characters first gives
     * one through "setaddress". On success, "accept" is emitted, the screen moves to status 3
     * locally, and a calendar entry is offered.
     */
    public void acceptDate() {
        final JSONObject obj = new JSONObject();
        try {
            obj.put("chatid", chatid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (isAdv && cim.length()<5) {
            final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            final View mess_dia = View.inflate(context, R.layout.input_dialog, null);
            final TextView mess = (TextView) mess_dia.findViewById(R.id.message);
            ((TextView) mess_dia.findViewById(R.id.submessage)).setVisibility(View.GONE);
            mess.setText("Add meg a címed:");
            ((TextView) mess_dia.findViewById(R.id.title)).setText("Cím megadás");
            EditText inputfield = (EditText) mess_dia.findViewById(R.id.input);
            // The default is prefilled when it has more than 3 characters, a lower bar than the
            // proposal dialog's.
            if (defcim.length() > 3) {
                inputfield.setText(defcim);
            }
            mess_dia.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EditText inputfield = (EditText) mess_dia.findViewById(R.id.input);
                    cim = inputfield.getText().toString();
                    if (cim.length() < 5) {
                        mess.setText("A cím túl rövid!");
                    } else {
                        // The one-shot listener is attached before "setaddress" is emitted, so the
                        // reply cannot be missed. Accepting happens only inside it.
                        socket.once("setaddress.ok", new Emitter.Listener() {
                            @Override
                            public void call(Object... args) {
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        alertDialog.dismiss();
                                        // obj here is the outer final object holding chatid: the
                                        // inner obj carrying cim is declared after this listener
                                        // and is not visible to it.
                                        if (socket.connected()) socket.emit("accept", obj);
                                        setState(3);
                                        final AlertDialog alertDialog1 = new AlertDialog.Builder(context).create();
                                        final View mess_dia = View.inflate(context, R.layout.conf_dialog, null);
                                        ((TextView) mess_dia.findViewById(R.id.message)).setText("Szeretnéd menteni az egyeztetést a naptárba?");
                                        ((TextView) mess_dia.findViewById(R.id.title)).setText("Naptár");

                                        mess_dia.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                alertDialog1.dismiss();
                                                addToCalendar("Vtr egyeteztetés - "+partnernick);
                                            }
                                        });
                                        mess_dia.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                alertDialog1.dismiss();
                                            }
                                        });
                                        alertDialog1.setView(mess_dia);
                                        alertDialog1.show();

                                    }
                                });
                            }
                        });
                        // A separate object for "setaddress" carries only cim; it shadows the
                        // outer obj from here on.
                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("cim", cim);
                            socket.emit("setaddress", obj);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            mess_dia.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog.dismiss();
                }
            });
            alertDialog.setView(mess_dia);
            alertDialog.show();
        } else {
            // Without the address step, "accept" is emitted only if connected, but the screen
            // moves to status 3 either way.
            if (socket.connected()) socket.emit("accept", obj);
            setState(3);
            final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            final View mess_dia = View.inflate(context, R.layout.conf_dialog, null);
            ((TextView) mess_dia.findViewById(R.id.message)).setText("Szeretnéd menteni az egyeztetést a naptárba?");
            ((TextView) mess_dia.findViewById(R.id.title)).setText("Naptár");

            mess_dia.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog.dismiss();
                    addToCalendar("Vtr egyeteztetés - "+partnernick);
                }
            });
            mess_dia.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog.dismiss();
                }
            });
            alertDialog.setView(mess_dia);
            alertDialog.show();

        }
    }

    /**
     * Moves the screen back to status 0 at once, whether or not "reject" could be sent.
     */
    public void rejectDate() {
        final JSONObject obj3 = new JSONObject();
        try {
            obj3.put("chatid", chatid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (socket.connected()) socket.emit("reject", obj3);
        setState(0);
    }

    /**
     * Only emits "cancel" while connected; it changes no local state, and its caller terminates
     * and closes the screen.
     */
    public void cancelVtr() {
        final JSONObject obj3 = new JSONObject();
        try {
            obj3.put("chatid", chatid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (socket.connected()) socket.emit("cancel", obj3);

    }

    /**
     * Counts down to 30 minutes before datum and expires the proposal then. If datum does not
     * parse, no timer starts and any running one keeps going.
     */
    public void initCountDown() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            long systs = System.currentTimeMillis();
            Date date = formatter.parse(datum);
            long ts = date.getTime();
            // Example: an appointment at 18:00 seen at 16:00 gives Tzero 17:30 and duration
            // 5,400,000 ms. If the time is already past Tzero, the duration is negative, the timer
            // finishes at once and the screen moves to status 6.
            final long Tzero = ts - 1000*60*30;
            final long duration = Tzero - systs;
            if (downcount !=null) downcount.cancel();
            downcount = new CountDownTimer(duration, 1000) {
                public void onTick(long mill) {
                    // The counter shows only within the last hour before the appointment. Since it
                    // counts to 30 minutes before, the visible value never exceeds 30:00; in the
                    // example it appears at 17:00.
                    if (ts - System.currentTimeMillis() < 3600000) {
                        countdown.setVisibility(View.VISIBLE);
                    } else {
                        countdown.setVisibility(View.GONE);
                    }
                    // Example: mill 125,000 gives 2 minutes and 125 − 120 = 5 seconds, shown as
                    // "02:05".
                    String min = "" + TimeUnit.MILLISECONDS.toMinutes(mill);
                    String sec = "" + (TimeUnit.MILLISECONDS.toSeconds(mill) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mill)));
                    if (min.length() == 1) min = "0" + min;
                    if (sec.length() == 1) sec = "0" + sec;
                    counter.setText("" + String.format("%s:%s", min, sec));
                }

                public void onFinish() {
                    countdown.setVisibility(View.GONE);
                    downcount.cancel();
                    // Expiry is decided locally, for a date still proposed: setState stops the
                    // timer once the status leaves 1 and 2. setState(6) never calls
                    // initCountDown, so this cannot start a new timer.
                    setState(6);
                }
            }.start();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the visible state from a status code and isAdv. Each branch first hides the rows
     * and then shows the ones it needs; within a branch the later visibility call wins. Statuses
     * outside 0 to 8 get only the common part.
     */
    public void setState(int status) {
        boolean adv = isAdv;
        countdown.setVisibility(View.GONE);
        // The countdown runs only while a date is proposed (1, 2); the cancel item shows while the
        // VTR is still in negotiation (0 to 2).
        if (status != 1 && status != 2 && downcount != null) downcount.cancel();
        if (status <= 2) {
            hasClearbtn = true;
            invalidateOptionsMenu();
        }

        Log.e("params", ottvolt+" | " + vendegszerint_ottvolt+" | "+status);
        findViewById(R.id.showlatest).setVisibility(View.GONE);
        findViewById(R.id.showlatesttop).setVisibility(View.GONE);
        // && binds tighter than ||, so this branch runs when both ottvolt fields differ from "0",
        // or when status is 4 or more. Example: ottvolt "1", vendegszerint_ottvolt "0" and status
        // 3 take the other branch.
        if (!ottvolt.equals("0") && !vendegszerint_ottvolt.equals("0") || status >= 4) {
            if (isAdv) {
                messInputView.setVisibility(View.GONE);
                findViewById(R.id.send_button).setVisibility(View.GONE);
                if (!lastvtr.equals("0")) {
                    findViewById(R.id.showlatest).setVisibility(View.VISIBLE);
                }
            } else {
                messInputView.setVisibility(View.VISIBLE);
                findViewById(R.id.send_button).setVisibility(View.VISIBLE);
                findViewById(R.id.showlatest).setVisibility(View.GONE);
            }
        } else {
            messInputView.setVisibility(View.VISIBLE);
            findViewById(R.id.send_button).setVisibility(View.VISIBLE);
            findViewById(R.id.showlatest).setVisibility(View.GONE);
            if (isAdv && !lastvtr.equals("0")) {
                findViewById(R.id.showlatesttop).setVisibility(View.VISIBLE);
            }
        }
        // Status 0 means nothing is proposed: the status text is cleared and only the row for
        // proposing a date stays visible.
        if (status == 0) {
            statusView.setText("");
            statusView.setVisibility(View.GONE);
            infoView.setVisibility(View.VISIBLE);
            setBtnView.setVisibility(View.GONE);
            setStartView.setVisibility(View.GONE);
            setFeedbackView.setVisibility(View.GONE);
            setBtnView.setVisibility(View.VISIBLE);

        } else {
            statusView.setVisibility(View.VISIBLE);
        }
        // In status 1 the isAdv side proposed; the other side gets the feedback row, while the
        // isAdv side keeps the proposing row.
        if (status == 1 && !adv) {
            initCountDown();
            statusView.setVisibility(View.VISIBLE);
            statusView.setText("Hirdető által javasolt időpont: " + datum + " " + getSafeIntName(interval));
            infoView.setVisibility(View.VISIBLE);
            setBtnView.setVisibility(View.GONE);
            setStartView.setVisibility(View.GONE);
            setFeedbackView.setVisibility(View.GONE);
            setFeedbackView.setVisibility(View.VISIBLE);
        }
        if (status == 1 && adv) {
            initCountDown();
            statusView.setVisibility(View.VISIBLE);
            statusView.setText("Általam javasolt időpont: " + datum + " " + getSafeIntName(interval));
            infoView.setVisibility(View.VISIBLE);
            setBtnView.setVisibility(View.GONE);
            setStartView.setVisibility(View.GONE);
            setFeedbackView.setVisibility(View.GONE);
            setBtnView.setVisibility(View.VISIBLE);
        }
        // In status 2 the roles swap: the isAdv side gets both the feedback and the proposing
        // rows, while the other side sees only the status text.
        if (status == 2 && adv) {
            initCountDown();
            statusView.setVisibility(View.VISIBLE);
            statusView.setText("Felhasználó által javasolt időpont: " + datum + " " + getSafeIntName(interval));
            infoView.setVisibility(View.VISIBLE);
            setBtnView.setVisibility(View.GONE);
            setStartView.setVisibility(View.GONE);
            setFeedbackView.setVisibility(View.GONE);
            setBtnView.setVisibility(View.VISIBLE);
            setFeedbackView.setVisibility(View.VISIBLE);
        }
        if (status == 2 && !adv) {
            initCountDown();
            statusView.setVisibility(View.VISIBLE);
            statusView.setText("Általam által javasolt időpont: " + datum + " " + getSafeIntName(interval));
            infoView.setVisibility(View.VISIBLE);
            setBtnView.setVisibility(View.GONE);
            setStartView.setVisibility(View.GONE);
            setFeedbackView.setVisibility(View.GONE);
        }
        // Status 3 is an agreed date, and the cim line is added only when cim has 5 or more
        // characters. Only the non-isAdv side gets the row for starting a new VTR.
        if (status == 3 && !adv) {
            statusView.setVisibility(View.VISIBLE);
            if (cim.length() < 5) {
                statusView.setText("Elfogadott időpont: " + datum + " " + getSafeIntName(interval));
            } else {
                statusView.setText("Elfogadott időpont: " + datum + " " + getSafeIntName(interval)+ System.getProperty("line.separator")+"Cím: " + cim);
            }
            infoView.setVisibility(View.VISIBLE);
            setBtnView.setVisibility(View.GONE);
            setStartView.setVisibility(View.GONE);
            setFeedbackView.setVisibility(View.GONE);
            if (!adv) {
                setStartView.setVisibility(View.VISIBLE);
            } else {
                setStartView.setVisibility(View.GONE);
            }
            // Every final status clears hasClearbtn and rebuilds the menu, which hides the cancel
            // item until a status from 0 to 2 sets it back to true.
            hasClearbtn = false;
            invalidateOptionsMenu();
        }
        if (status == 3 && adv) {
            statusView.setVisibility(View.VISIBLE);
            if (cim.length() < 5) {
                statusView.setText("Elfogadott időpont: " + datum + " " + getSafeIntName(interval));
            } else {
                statusView.setText("Elfogadott időpont: " + datum + " " + getSafeIntName(interval)+ System.getProperty("line.separator")+"Cím: " + cim);
            }            infoView.setVisibility(View.VISIBLE);
            setBtnView.setVisibility(View.GONE);
            setStartView.setVisibility(View.GONE);
            setFeedbackView.setVisibility(View.GONE);
            hasClearbtn = false;
            invalidateOptionsMenu();
        }
        // Statuses 4 and 5 share one text; the new-VTR row again shows only for the non-isAdv
        // side.
        if (status == 4 || status == 5) {
            statusView.setVisibility(View.VISIBLE);
            statusView.setText("Megszakított egyeztetés");
            infoView.setVisibility(View.VISIBLE);
            setBtnView.setVisibility(View.GONE);
            setFeedbackView.setVisibility(View.GONE);

            if (adv) {
                setStartView.setVisibility(View.GONE);
            } else {
                setStartView.setVisibility(View.VISIBLE);
            }
            hasClearbtn = false;
            invalidateOptionsMenu();
        }
        // Status 6 is set here by the countdown's onFinish as well as by the server.
        if (status == 6) {
            statusView.setVisibility(View.VISIBLE);
            statusView.setText("Lejárt egyeztetés");
            infoView.setVisibility(View.VISIBLE);
            setBtnView.setVisibility(View.GONE);
            setFeedbackView.setVisibility(View.GONE);
            if (adv) {
                setStartView.setVisibility(View.GONE);
            } else {
                setStartView.setVisibility(View.VISIBLE);
            }
            hasClearbtn = false;
            invalidateOptionsMenu();
        }
        // Statuses 7 and 8 word the text from each side's point of view, so the same status reads
        // differently to the two users.
        if (status == 7) {
            statusView.setVisibility(View.VISIBLE);
            if (adv) {
                statusView.setText("Vendég lemondta");
                setStartView.setVisibility(View.GONE);
            } else {
                statusView.setText("Lemondtad");
                setStartView.setVisibility(View.VISIBLE);
            }
            infoView.setVisibility(View.VISIBLE);
            setBtnView.setVisibility(View.GONE);
            setFeedbackView.setVisibility(View.GONE);
            hasClearbtn = false;
            invalidateOptionsMenu();
        }
        if (status == 8) {
            statusView.setVisibility(View.VISIBLE);
            if (adv) {
                statusView.setText("Lemondtad");
            } else {
                statusView.setText("A hirdető lemondta");
            }
            infoView.setVisibility(View.VISIBLE);
            setBtnView.setVisibility(View.GONE);
            setFeedbackView.setVisibility(View.GONE);
            if (adv) {
                setStartView.setVisibility(View.GONE);
            } else {
                setStartView.setVisibility(View.VISIBLE);
            }
            hasClearbtn = false;
            invalidateOptionsMenu();
        }
        if (disabled) {
            messInputView.setVisibility(View.GONE);
            findViewById(R.id.send_button).setVisibility(View.GONE);
            setBtnView.setVisibility(View.GONE);
            setStartView.setVisibility(View.GONE);
            setFeedbackView.setVisibility(View.GONE);
            infoView.setVisibility(View.GONE);
        }
    }
    /**
     * Opens the calendar app's event editor with the start, end and title taken from datum and
     * interval. Any failure, such as an unparsable datum, a non-numeric interval or no app to
     * handle the intent, is swallowed and nothing opens.
     */
    public void addToCalendar(String title) {
        Calendar cal = Calendar.getInstance();
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType("vnd.android.cursor.item/event");
        // The event carries a recurrence rule of one occurrence along with the start, end and
        // title.
        intent.putExtra("rrule", "FREQ=YEARLY;COUNT=1");

        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = formatter.parse(datum);
            long starttime = date.getTime();
            // interval is treated as minutes once converted to a value: a value of 90 adds 90 × 60
            // × 1000 = 5,400,000 ms to the start.
            long endtime = starttime + Integer.parseInt(getSafeIntValue(interval)) * 60 * 1000;

            intent.putExtra("beginTime", starttime);
            intent.putExtra("endTime", endtime);
            intent.putExtra("title", title);
            startActivity(intent);
        } catch (Exception e) {

        }

    }
    /**
     * Maps an interval_titles entry to the interval_values entry at the same index. Input that
     * matches no title is returned unchanged, so a value passes through as is. The two arrays must
     * stay the same length and in the same order.
     */
    public String getSafeIntValue(String inter) {
        String [] values = getResources().getStringArray(R.array.interval_values);
        String [] titles = getResources().getStringArray(R.array.interval_titles);
        String interval = inter;
        int i=0;
        for(String value : titles)
        {
            if (value.equals(inter)) interval = values[i];
            i++;
        }
        return interval;
    }
    /**
     * Inverse of getSafeIntValue: an interval_values entry becomes its title, and anything else,
     * such as a title or an empty string, is returned unchanged.
     */
    public String getSafeIntName(String inter) {
        String [] values = getResources().getStringArray(R.array.interval_values);
        String [] titles = getResources().getStringArray(R.array.interval_titles);
        String interval = inter;
        int i=0;
        for(String value : values)
        {
            if (value.equals(inter)) interval = titles[i];
            i++;
        }
        return interval;
    }

}
