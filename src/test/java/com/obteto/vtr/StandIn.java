package com.obteto.vtr;

import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.obteto.vtr.vtr.VtrActivity;
import com.obteto.vtr.vtr.VtrFragment;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * A JUnit rule that starts the stand-in server (stubs/server) afresh from its data file before each
 * test, stops it after, and clears the app's static state between tests.
 */
public class StandIn extends ExternalResource {

    private final UnaryOperator<String> edit;
    private Process server;
    private ThreadPoolExecutor tasks;

    public StandIn() {
        this(data -> data);
    }

    /** Starts the server from an edited copy of its data file. */
    public StandIn(UnaryOperator<String> edit) {
        this.edit = edit;
    }

    @Override
    protected void before() throws Throwable {
        ProcessBuilder builder = new ProcessBuilder("node", "stubs/server/server.js").redirectErrorStream(true);
        File data = new File("target/stand-in-data.json");
        Files.write(data.toPath(), edit.apply(new String(Files.readAllBytes(
                new File("stubs/server/data.json").toPath()), "UTF-8")).getBytes("UTF-8"));
        builder.environment().put("DATA", data.getAbsolutePath());
        server = builder.start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String line = out.readLine();
        if (line == null || !line.startsWith("listening")) throw new IllegalStateException("stand-in server: " + line);
        new Thread(() -> { try { while (out.readLine() != null) { } } catch (Exception e) { } }).start();
        resetApp();
        // each test's AsyncTasks run in order on a thread of their own, so that a task left
        // waiting by an earlier test holds up none of this one's
        tasks = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        ShadowPausedAsyncTask.overrideExecutor(tasks);
    }

    @Override
    protected void after() {
        // every chat and VTR page of this test lets go of its socket, so that none answers a later
        // test's server or shows its connection error on a later test's screen
        for (Stage stage : Stage.values()) {
            for (Activity screen : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage)) {
                if (screen instanceof VtrActivity) ((VtrActivity) screen).terminate();
                if (!(screen instanceof FragmentActivity)) continue;
                List<Fragment> pages = ((FragmentActivity) screen).getSupportFragmentManager().getFragments();
                for (Fragment page : pages == null ? new ArrayList<Fragment>() : pages) {
                    if (page instanceof VtrFragment && ((VtrFragment) page).socket != null) ((VtrFragment) page).socket.disconnect();
                }
            }
        }
        // lets the app's queued requests, and those that their answers start, end while this test's
        // server still answers them, so that none fails into a later test's screen
        Wait.until(() -> tasks.getCompletedTaskCount() == tasks.getTaskCount() && shadowOf(Looper.getMainLooper()).isIdle(), 20000);
        stop();
    }

    /** Stops the stand-in server, as when the server can't be reached. */
    public void stop() {
        server.destroy();
        try {
            server.waitFor();
        } catch (InterruptedException e) {
        }
    }

    /** Logs in over HTTP, as the app does, and returns the token. */
    public static String login(String username, String password) throws Exception {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("username", username));
        params.add(new BasicNameValuePair("password", password));
        return new JSONParser().makeHttpRequest("http://localhost:8180/login", "POST", params).getString("token");
    }

    static void resetApp() throws Exception {
        MainActivity.token = null;
        MainActivity.User = new Model.User();
        MainActivity.cfrag = null;
        MainActivity.vfrag = null;
        MainActivity.sfrag = null;
        MainActivity.setfrag = null;
        MainActivity.pager = null;
        MainActivity.pageradapter = null;
        for (String name : new String[] {"com.obteto.vtr.confirm.ConfirmListManager", "com.obteto.vtr.vtr.VtrManager",
                "com.obteto.vtr.search.SearchManager"}) {
            Field instance = Class.forName(name).getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }
}
