/*
 * Drives HandonSDK under Robolectric as Unity would. start() clears the SDK singleton and the
 * recorded UnityPlayer messages, builds a main activity, makes it current and calls onStart.
 * play() feeds each script line to run(), which either acts for the device or user (server,
 * fields, accounts, links, clicks, push events) or dispatches the words to an SDK method by
 * reflection. After every line, settle() loops until nothing is left to do: it waits for the
 * AsyncTask pool, idles the main looper, drops finished screens, prints new notifications and
 * opens the next started activity. The screens deque, the notified list and the lazily built
 * messaging service carry state from one line to the next.
 */
package com.dortalin.example;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dortalin.HandonSDK;
import com.dortalin.SDKCallback;
import com.dortalin.firebase.HandonFirebaseMessagingService;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import platformserver.PlatformServer;

/**
 * The start: plays Unity's part under Robolectric. It builds the game's activity, hands it to
 * HandonSDK.onStart, then runs the script named by -Dscript, one call a line (see README.md), and
 * prints what comes back. Tests use start() and settle() to join the SDK the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityPlay {
    /**
     * The activity start() builds; deeplink and maillink replace its intent, and settle polls it
     * for started activities.
     */
    public Activity main;
    /** Screens opened over the main activity, the top one last. */
    public final Deque<Activity> screens = new ArrayDeque<>();
    /**
     * Set by a "server" line; a later "server" line stops it first, and play() stops it at the
     * end.
     */
    public PlatformServer server;
    /**
     * Built once by service(), so every push, token, sent and senderror line reaches the same
     * service instance.
     */
    private HandonFirebaseMessagingService service;
    /**
     * Notifications already printed, so a notification shown on an earlier settle pass is not
     * printed again.
     */
    private final List<android.app.Notification> notified = new ArrayList<>();

    @Test
    public void play() throws Exception {
        String script = System.getProperty("script");
        if (script == null) throw new IllegalArgumentException("name a script: -Dscript=FILE");
        UnityPlay play = start();
        try {
            for (String line : Files.readAllLines(new File(script).toPath())) {
                // Lines are trimmed before the test, so indented blank lines and indented comments
                // are skipped too.
                if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
                System.out.println("> " + line);
                play.run(line);
            }
        } finally {
            // In finally, so the server stops even when a script line throws and ends the run.
            if (play.server != null) play.server.stop();
        }
    }

    /** Builds Unity's activity, makes it current and starts a fresh SDK on it, as Unity does. */
    public static UnityPlay start() throws Exception {
        // Clearing the static m_instance makes the next HandonSDK.instance() build a new SDK, so
        // each start() runs against a fresh one.
        Field instance = HandonSDK.class.getDeclaredField("m_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        UnityPlayer.messages.clear();
        UnityPlay play = new UnityPlay();
        play.main = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before onStart, so the SDK starts while this activity is UnityPlayer's current one.
        UnityPlayer.currentActivity = play.main;
        HandonSDK.instance().onStart();
        return play;
    }

    /** Runs one script line: a call to the SDK, or what the device or the user does. */
    public void run(String line) throws Exception {
        List<String> w = words(line);
        // The first word picks the action; any word the switch does not know is taken as an SDK
        // method name.
        String verb = w.get(0);
        Application app = RuntimeEnvironment.getApplication();
        switch (verb) {
            case "server":
                if (server != null) server.stop();
                // "server NAME [FILE]": the file argument is optional and is passed as null when
                // absent.
                server = PlatformServer.start(w.get(1), w.size() > 2 ? new File(w.get(2)) : null);
                break;
            case "set":
                // getField finds only public fields, and set with a null target works only on a
                // static field. Example: "set is_debug true" converts "true" to Boolean true.
                Field field = HandonSDK.class.getField(w.get(1));
                field.set(null, convert(w.get(2), field.getType()));
                break;
            case "account":
                // Word order is TYPE then NAME: "account com.google a@b" adds an account named a@b
                // of type com.google.
                shadowOf(AccountManager.get(app)).addAccount(new Account(w.get(2), w.get(1)));
                break;
            case "limitadtracking":
                AdvertisingIdClient.setLimitAdTrackingEnabled(Boolean.parseBoolean(w.get(1)));
                break;
            case "deeplink":
                // Only replaces the main activity's intent; nothing is launched, and the SDK sees
                // the link when it next reads getIntent.
                main.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(w.get(1))));
                break;
            case "maillink":
                main.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(FirebaseAuth.lastMailLink(w.get(1)))));
                break;
            case "press":
                // Clicks the view whose id resource has this name, on the top screen, or on the
                // main activity when no screen is open.
                Activity top = screens.isEmpty() ? main : screens.peekLast();
                top.findViewById(top.getResources().getIdentifier(w.get(1), "id", top.getPackageName())).performClick();
                break;
            case "push":
                Bundle bundle = new Bundle();
                // Builds the bundle a notification message arrives in: the sender under "from",
                // and the title and body under the gcm.n keys, with gcm.n.e set to 1.
                bundle.putString("from", w.get(1));
                bundle.putString("gcm.n.e", "1");
                bundle.putString("gcm.n.title", w.get(2));
                bundle.putString("gcm.n.body", w.get(3));
                service().onMessageReceived(new RemoteMessage(bundle));
                break;
            case "token":
                service().onNewToken(w.get(1));
                break;
            case "sent":
                service().onMessageSent(w.get(1));
                break;
            case "senderror":
                service().onSendError(w.get(1), new Exception(w.get(2)));
                break;
            default:
                // A null return, which includes every void method, prints nothing.
                Object ret = call(w);
                if (ret != null) System.out.println("-> " + ret);
        }
        // Runs after every line, including lines that only set state, so any work a line causes
        // has finished before the next line.
        settle();
    }

    private HandonFirebaseMessagingService service() {
        // create() runs the service's onCreate before the first message or token is handed to it.
        if (service == null) service = Robolectric.buildService(HandonFirebaseMessagingService.class).create().get();
        return service;
    }

    /** Calls a method by name, as AndroidJavaObject.Call does: on HandonSDK or on a getter's object. */
    private Object call(List<String> w) throws Exception {
        Object target = HandonSDK.instance();
        String name = w.get(0);
        // Handles "getter.method": for example, "getGoogle.logout" invokes the static
        // HandonSDK.getGoogle() and calls logout on its result. A leading dot (dot 0) is not
        // split.
        int dot = name.indexOf('.');
        if (dot > 0) {
            target = HandonSDK.class.getMethod(name.substring(0, dot)).invoke(null);
            name = name.substring(dot + 1);
        }
        // Where overloads both fit, the one taking a JSONObject is tried first.
        Method[] methods = target.getClass().getMethods();
        // The comparator key is false for methods taking a JSONObject and false sorts first;
        // Arrays.sort is stable, so other methods keep their getMethods order.
        Arrays.sort(methods, Comparator.comparing((Method m) -> !Arrays.asList(m.getParameterTypes()).contains(JSONObject.class)));
        for (Method m : methods) {
            Class<?>[] types = m.getParameterTypes();
            int strings = 0;
            // Only non-callback parameters need words: "loginEmail a@b pw" matches
            // loginEmail(String, String, SDKCallback), since two words meet two such parameters.
            for (Class<?> t : types) if (t != SDKCallback.class) strings++;
            if (!m.getName().equals(name) || strings != w.size() - 1) continue;
            Object[] args = new Object[types.length];
            // k walks the words from index 1 and advances only for a parameter that takes a word;
            // each SDKCallback slot gets a printer instead.
            for (int i = 0, k = 1; i < types.length; i++) {
                args[i] = types[i] == SDKCallback.class ? printer(name) : convert(w.get(k++), types[i]);
            }
            // A static method is invoked with a null target, so getter.method also reaches static
            // members.
            return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : target, args);
        }
        // Reached when no public method has this name and this number of word-taking parameters.
        throw new NoSuchMethodException(name + " with " + (w.size() - 1) + " arguments");
    }

    private static Object convert(String s, Class<?> type) throws Exception {
        // Boolean.parseBoolean is true only for "true" in any case, so "yes" gives false; a
        // non-number for an int throws NumberFormatException.
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(s);
        if (type == int.class || type == Integer.class) return Integer.parseInt(s);
        if (type == JSONObject.class) return new JSONObject(s);
        // Any other parameter type gets the word unchanged.
        return s;
    }

    private static SDKCallback printer(final String name) {
        return new SDKCallback() {
            @Override
            public void onSuccess(String info) {
                // Prints, for example, "loginEmail onSuccess {...}", tagged with the method name
                // used in the call.
                System.out.println(name + " onSuccess " + info);
            }

            @Override
            public void onFail(String info) {
                System.out.println(name + " onFail " + info);
            }
        };
    }

    /**
     * Lets the device catch up, as Android would: background tasks finish, the main looper runs
     * until idle, each started activity opens, and each result goes back to the activity that
     * asked for it (the main activity's through HandonSDK.onActivityResult, as Unity forwards it).
     */
    public void settle() throws Exception {
        boolean busy = true;
        while (busy) {
            // Background tasks go first, so work they post to the main looper is queued when
            // idle() runs it.
            waitForBackground();
            shadowOf(Looper.getMainLooper()).idle();
            // Finished screens go before open() picks the requester, so a result never goes to a
            // closed screen.
            screens.removeIf(Activity::isFinishing);
            printNotifications();
            ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
            // The loop ends on the first pass that finds no further started activity on the main
            // activity.
            busy = started != null;
            if (busy) open(started);
        }
    }

    private void open(ShadowActivity.IntentForResult started) throws Exception {
        // The requester is the screen on top of the stack, or the main activity when no screen is
        // open.
        Activity requester = screens.isEmpty() ? main : screens.peekLast();
        // An intent with no component, such as an implicit view intent, is only printed and
        // nothing opens.
        if (started.intent.getComponent() == null) {
            System.out.println("intent " + started.intent);
            return;
        }
        Class<? extends Activity> cls = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives the screen through create, start and resume, with the started intent as
        // its own.
        Activity screen = Robolectric.buildActivity(cls, started.intent).setup().get();
        System.out.println("screen " + cls.getSimpleName() + shown(screen.getWindow().getDecorView()));
        // A screen still open after setup is stacked; one that finished during setup returns its
        // result at once.
        if (!screen.isFinishing()) {
            screens.addLast(screen);
        } else if (started.requestCode >= 0) {
            int code = shadowOf(screen).getResultCode();
            Intent data = shadowOf(screen).getResultIntent();
            if (requester == main) {
                // The main activity's result goes through the SDK, as Unity forwards it; other
                // screens get it through their own onActivityResult.
                HandonSDK.instance().onActivityResult(started.requestCode, code, data);
            } else {
                shadowOf(requester).callOnActivityResult(started.requestCode, code, data);
            }
        }
    }

    /** What a screen's WebView was given: its loaded URL or its data. */
    private static String shown(View view) {
        // Searches depth first and stops at the first WebView with content; a loaded URL wins over
        // loaded data.
        if (view instanceof WebView) {
            ShadowWebView web = shadowOf((WebView) view);
            if (web.getLastLoadedUrl() != null) return " url " + web.getLastLoadedUrl();
            if (web.getLastLoadData() != null) return " data " + web.getLastLoadData().data;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String s = shown(((ViewGroup) view).getChildAt(i));
                if (!s.isEmpty()) return s;
            }
        }
        // An empty string adds nothing to the printed "screen" line.
        return "";
    }

    private void printNotifications() {
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each one posted, a replacing one too (the same id keeps one slot, a new Notification).
        for (android.app.Notification n : shadowOf(nm).getAllNotifications()) {
            if (notified.contains(n)) continue;
            notified.add(n);
            // Prints the title and text extras; a missing extra prints as "null".
            System.out.println("notification " + n.extras.get("android.title") + ": " + n.extras.get("android.text"));
        }
    }

    private static void waitForBackground() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Polls every 5 ms and stops after three idle polls in a row, or after 1000 polls (about 5
        // seconds).
        for (int quiet = 0, i = 0; quiet < 3 && i < 1000; i++) {
            // A busy poll resets the count: idle, idle, busy, idle, idle, idle stops after the
            // sixth poll.
            quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
            Thread.sleep(5);
        }
    }

    /** Splits on blanks; 'single quotes' keep a word with blanks (JSON) together. */
    static List<String> words(String line) {
        // Example: login '{"a": 1}' x gives the words login, {"a": 1} and x. The quote marks are
        // dropped, and '' gives an empty word.
        List<String> out = new ArrayList<>();
        StringBuilder cur = null;
        boolean quoted = false;
        for (char c : line.trim().toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
                if (cur == null) cur = new StringBuilder();
            } else if (c == ' ' && !quoted) {
                if (cur != null) out.add(cur.toString());
                cur = null;
            } else {
                if (cur == null) cur = new StringBuilder();
                cur.append(c);
            }
        }
        if (cur != null) out.add(cur.toString());
        return out;
    }
}
