/*
 * Plays the platform around the app for one run: run() creates the app's providers, applies
 * PlatformState.before, starts StandInServers and marks the active network as internet-capable. It
 * then performs at most one action chosen by host.* properties, lets runApp pump the app, clicks
 * the requested views and prints what the app did. runApp feeds each service start and screen the
 * app queues into startService and openScreen, which keep their state in the services map and the
 * screen field that the click loop reads. Last come the app's broadcasts, the platform's results,
 * an optional provider dump and every database and preference file, before the servers stop.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import stubs.server.StandInServers;

/**
 * The host example: boots the app under Robolectric from its manifest and does the platform's part only.
 * It sends the broadcast, makes the provider call, sends the event or starts the screen that the
 * host.* properties name, lets the app run, can click a view of the screen the app opened, and prints
 * what came back. Not a test: the README's start command runs it with -Dtest=HostExample.
 *
 * Properties: host.broadcast=ACTION | host.call=METHOD [host.arg=ARG] | host.event=ACTION | host.activity=ACTION;
 * host.extras="key=value;key:int=1;key:long=2;key:bool=true"; host.data=URI; host.click=VIEW_ID,VIEW_ID (clicked in turn);
 * host.wait=SECONDS (default 8); host.dump=true (the provider's dump after the run); host.container=ID:PKG,
 * host.owner=PKG, host.user=ID (see PlatformState).
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    static final String AUTHORITY = "com.samsung.klmsagent.provider";

    /**
     * One controller per service component, so a second start of the same service reaches the
     * instance already created instead of building it again; its size is also passed as the
     * startId.
     */
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The last activity openScreen built from the app's own package; printScreen and the click
     * loop read it, and it stays null if the app opened none.
     */
    private Activity screen;

    /**
     * The order matters: the provider and platform state exist before any action, the dumps are
     * taken while the app's files are complete, and the servers stop last.
     */
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        // An unset host.extras gives "", which extras() turns into an empty Bundle, so every
        // intent below can take putExtras without a null check.
        Bundle extras = extras(System.getProperty("host.extras", ""));
        // Whether host.data is set decides how host.broadcast is delivered below.
        String data = System.getProperty("host.data");
        // Android creates the app's providers when its process starts; Robolectric does so on first use.
        app.getContentResolver().acquireContentProviderClient(AUTHORITY).close();
        // Sets the country, licence keys, container, device owner and work profile that the host.*
        // properties name before the app does anything.
        PlatformState.before(app);
        // The lookup, licence and EULA servers: the stand-ins on this machine (stubs/server).
        StandInServers.start();
        // The device is online: its active network reaches the internet.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);

        // Broadcasts recorded up to here are skipped in the final listing. For example, 2 recorded
        // before and the host's own broadcast counted below gives 3, so the listing starts at the
        // fourth recorded intent.
        int sentBefore = shadowApp.getBroadcastIntents().size();
        // Only the first of host.broadcast, host.call, host.event and host.activity that is set is
        // acted on; with none set, the run just lets the app work and prints its state.
        if (System.getProperty("host.broadcast") != null) {
            // setPackage restricts delivery to the app's own receivers.
            Intent in = new Intent(System.getProperty("host.broadcast")).setPackage(app.getPackageName()).putExtras(extras);
            if (data == null) {
                app.sendBroadcast(in);
                // The host's own broadcast is recorded as well, so it is counted here and left out
                // of the app's list.
                sentBefore++;
            } else {
                // Robolectric matches no manifest filter with <data>: deliver to each receiver the package manager resolves.
                in.setData(Uri.parse(data));
                // Each matching receiver is a fresh instance built with its no-argument
                // constructor and runs on this thread before runApp. No broadcast is recorded on
                // this path, so sentBefore stays as it is.
                for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(in, 0)) {
                    System.out.println("== broadcast delivered to " + r.activityInfo.name);
                    ((BroadcastReceiver) Class.forName(r.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, in);
                }
            }
        } else if (System.getProperty("host.call") != null) {
            // The provider is called with host.arg (null when unset) and the extras; a null answer
            // prints as {}.
            Bundle answer = app.getContentResolver().call(Uri.parse("content://" + AUTHORITY),
                    System.getProperty("host.call"), System.getProperty("host.arg"), extras);
            System.out.println("== provider answered: " + describe(answer));
        } else if (System.getProperty("host.event") != null) {
            // The event goes to the service by explicit class name, so runApp picks it up as a
            // started service.
            app.startService(new Intent(System.getProperty("host.event")).putExtras(extras)
                    .setClassName(app, "com.samsung.klmsagent.core.EventListenerService"));
        } else if (System.getProperty("host.activity") != null) {
            // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a non-activity
            // context such as the application.
            app.startActivity(new Intent(System.getProperty("host.activity")).setPackage(app.getPackageName())
                    .putExtras(extras).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        // host.wait is in seconds and is converted to milliseconds (the default 8 gives 8000). A
        // value that is not a number throws before the app runs.
        runApp(shadowApp, Long.parseLong(System.getProperty("host.wait", "8")) * 1000);
        printScreen();
        // "".split(",") gives one empty string, which is skipped. A click can open a new screen
        // through runApp, so each later id is looked up in the newest screen.
        for (String click : System.getProperty("host.click", "").split(",")) {
            if (click.isEmpty() || screen == null) continue;
            // An unknown id name finds no view; it is reported and the loop goes on.
            View v = screen.findViewById(app.getResources().getIdentifier(click, "id", app.getPackageName()));
            System.out.println("== click " + click + (v == null ? ": no such view" : ""));
            if (v != null) {
                v.performClick();
                // After a click the app gets the fixed 8 s limit, not host.wait.
                runApp(shadowApp, 8000);
                printScreen();
            }
        }

        List<Intent> sent = shadowApp.getBroadcastIntents();
        System.out.println("== broadcasts the app sent");
        // Math.min keeps subList valid when fewer intents are recorded than were counted:
        // sentBefore 1 with none recorded gives subList(0, 0), which prints nothing.
        for (Intent i : sent.subList(Math.min(sentBefore, sent.size()), sent.size())) {
            System.out.println("  " + i.getAction() + " " + describe(i.getExtras()));
        }
        PlatformState.after(app);
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
        if (Boolean.getBoolean("host.dump")) {
            // As the platform's dumpsys does: the provider behind the app's authority writes its dump.
            StringWriter dump = new StringWriter();
            // The client and the writer are both closed by try-with-resources.
            // getLocalContentProvider gives the provider object living in this process, which is
            // what lets its dump method be called directly.
            try (ContentProviderClient client = app.getContentResolver().acquireContentProviderClient(AUTHORITY);
                 PrintWriter out = new PrintWriter(dump)) {
                client.getLocalContentProvider().dump(null, out, new String[0]);
            }
            System.out.println("== provider dump\n" + dump);
        }
        // The storage is dumped before the servers stop, so nothing written in answer to a late
        // reply is lost from the listing.
        dumpState(app);
        StandInServers.stop();
    }

    /** Runs the main looper, the services the app starts and the screens it opens until it has been quiet for a while. */
    private void runApp(ShadowApplication shadowApp, long waitMs) throws Exception {
        // waitMs is an upper limit, not a minimum. The loop ends early once no service or screen
        // has started for 2.5 s and the last error answer is more than 10 s old. For example, with
        // the default 8000 and an app that goes quiet at once, the run ends after about 2.6 s. An
        // error answer at time t keeps the run going until about t + 12.5 s, even past end.
        long end = System.currentTimeMillis() + waitMs;
        long quietSince = System.currentTimeMillis();
        // A client sends a request the licence server answered with an error again within 10 s: wait for it.
        while (System.currentTimeMillis() < Math.max(end, StandInServers.lastErrorAnswerMillis() + 12500)) {
            // The main looper's clock goes on with real time, so the app's delayed messages come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // This is set when this round started any service or screen.
            boolean busy = false;
            Intent in;
            // Each service runs on this thread and may queue further starts, and those are taken
            // by the same drain.
            while ((in = shadowApp.getNextStartedService()) != null) {
                busy = true;
                startService(in);
            }
            // Screens are opened after the round's services, so a screen that a service requests
            // in this round is built in this round.
            while ((in = shadowApp.getNextStartedActivity()) != null) {
                busy = true;
                openScreen(in);
            }
            if (busy) {
                // Any start resets the quiet timer, so a chain of starts keeps the run going.
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - Math.max(quietSince, StandInServers.lastErrorAnswerMillis() + 10000) > 2500) {
                break;
            }
            // Real time must also pass so that network threads can answer; with idleFor(100)
            // above, the looper's clock keeps pace with the wall clock.
            Thread.sleep(100);
        }
        // This runs the messages already due when the loop stops, so the screen printed next
        // reflects them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * onStartCommand is called directly on the kept instance, and onCreate runs only when the
     * instance is first built. The startId is the number of distinct services so far: the first
     * service gets 1, a restart of it again gets 1, and a second service gets 2.
     */
    @SuppressWarnings("unchecked")
    private void startService(Intent in) throws Exception {
        ComponentName cn = in.getComponent();
        System.out.println("== service started: " + cn.getShortClassName() + " " + in.getAction() + " " + describe(in.getExtras()));
        ServiceController<? extends Service> c = services.get(cn);
        if (c == null) {
            c = Robolectric.buildService((Class<? extends Service>) Class.forName(cn.getClassName()), in).create();
            services.put(cn, c);
        }
        c.get().onStartCommand(in, 0, services.size());
    }

    /**
     * An implicit intent is resolved through the package manager. An intent that resolves to no
     * activity or to another package's activity is only printed. An activity of the app is built
     * and taken through create, start and resume with setup(), and it replaces the previous
     * screen.
     */
    @SuppressWarnings("unchecked")
    private void openScreen(Intent in) throws Exception {
        ComponentName cn = in.getComponent();
        if (cn == null) {
            cn = in.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
        }
        System.out.println("== screen opened: " + (cn == null ? in : cn.getShortClassName()) + " " + describe(in.getExtras()));
        if (cn == null || !cn.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) return;
        screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(cn.getClassName()), in).setup().get();
    }

    private void printScreen() {
        // With no screen of the app opened, the run prints nothing here.
        if (screen == null) return;
        List<String> texts = new ArrayList<>();
        collectTexts(screen.getWindow().getDecorView(), texts);
        System.out.println("== screen " + screen.getLocalClassName() + (screen.isFinishing() ? " (closed)" : "") + " shows:");
        for (String t : texts) System.out.println("   " + t);
    }

    /**
     * Walks the view tree depth-first in layout order. A view that is not VISIBLE is skipped
     * together with all its children. Every TextView with text, buttons included since they extend
     * TextView, is listed, prefixed with its resource entry name when it has an id.
     */
    private static void collectTexts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            String id = v.getId() == View.NO_ID ? "" : v.getResources().getResourceEntryName(v.getId()) + ": ";
            out.add(id + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTexts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /**
     * Dumps the credential storage first and then the device-protected storage, using the same
     * steps for both: each database's user tables row by row, then each preferences file with its
     * keys sorted.
     */
    private static void dumpState(Context app) {
        for (Context ctx : new Context[] {app, app.createDeviceProtectedStorageContext()}) {
            String where = ctx == app ? "credential storage" : "device-protected storage";
            for (String db : ctx.databaseList()) {
                // These are SQLite's side files for the main database, not databases of their own.
                if (db.endsWith("-journal") || db.endsWith("-wal") || db.endsWith("-shm")) continue;
                System.out.println("== database " + db + " (" + where + ")");
                // Read-only, so the dump cannot change what the app stored. The query skips the
                // metadata tables that Android and SQLite create themselves.
                try (SQLiteDatabase d = SQLiteDatabase.openDatabase(ctx.getDatabasePath(db).getPath(), null, SQLiteDatabase.OPEN_READONLY);
                     Cursor t = d.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT IN ('android_metadata','sqlite_sequence')", null)) {
                    while (t.moveToNext()) {
                        try (Cursor c = d.query(t.getString(0), null, null, null, null, null, null)) {
                            System.out.println("  table " + t.getString(0) + ": " + c.getCount() + " rows");
                            while (c.moveToNext()) {
                                StringBuilder row = new StringBuilder("   ");
                                for (int i = 0; i < c.getColumnCount(); i++) {
                                    // Blob columns print as <blob>. Every other column prints
                                    // through getString, so a SQL NULL appears as "null".
                                    row.append(' ').append(c.getColumnName(i)).append('=')
                                            .append(c.getType(i) == Cursor.FIELD_TYPE_BLOB ? "<blob>" : c.getString(i));
                                }
                                System.out.println(row);
                            }
                        }
                    }
                }
            }
            // Preferences are read from the files in shared_prefs under each context's data
            // directory, not from a list the app keeps.
            File prefs = new File(ctx.getDataDir(), "shared_prefs");
            String[] files = prefs.list();
            // list() returns null when the directory does not exist, as for a storage area the app
            // never wrote preferences to.
            if (files == null) continue;
            for (String f : files) {
                // Removing the .xml extension gives the name that getSharedPreferences expects.
                String name = f.replaceAll("\\.xml$", "");
                System.out.println("== preferences " + name + " (" + where + ")");
                // The TreeMap sorts the keys, so two runs print the same order.
                for (Map.Entry<String, ?> e : new java.util.TreeMap<>(ctx.getSharedPreferences(name, 0).getAll()).entrySet()) {
                    System.out.println("  " + e.getKey() + " = " + e.getValue());
                }
            }
        }
    }

    /**
     * Parts are separated by ';' and split at their first '=', so a value may itself contain '='.
     * Parts without '=' are skipped, keys are trimmed and values are not. For example,
     * "name=x;n:int=3;on:bool=yes" gives name "x", n 3 and on false, because parseBoolean accepts
     * only "true". A bad int or long throws NumberFormatException.
     */
    static Bundle extras(String spec) {
        Bundle b = new Bundle();
        for (String part : spec.split(";")) {
            int eq = part.indexOf('=');
            if (eq < 0) continue;
            String key = part.substring(0, eq).trim();
            String value = part.substring(eq + 1);
            if (key.endsWith(":int")) b.putInt(key.substring(0, key.length() - 4), Integer.parseInt(value));
            else if (key.endsWith(":long")) b.putLong(key.substring(0, key.length() - 5), Long.parseLong(value));
            else if (key.endsWith(":bool")) b.putBoolean(key.substring(0, key.length() - 5), Boolean.parseBoolean(value));
            else b.putString(key, value);
        }
        return b;
    }

    /**
     * Keys are sorted, and a separator is added only once the builder holds more than the opening
     * brace: a Bundle of b="x" and a=1 prints as {a=1, b=x}.
     */
    static String describe(Bundle b) {
        if (b == null) return "{}";
        StringBuilder s = new StringBuilder("{");
        for (String k : new java.util.TreeSet<>(b.keySet())) {
            s.append(s.length() > 1 ? ", " : "").append(k).append('=').append(b.get(k));
        }
        return s.append('}').toString();
    }
}
