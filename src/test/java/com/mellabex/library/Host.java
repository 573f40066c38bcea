package com.mellabex.library;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.mellabex.library.booking.NewBookingV2;
import com.mellabex.library.customer.CustomerSummary;
import com.mellabex.library.customer.StartupRegisterActivity;
import com.mellabex.library.menu.MenuListView;
import com.mellabex.library.model.Customer;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.MyHttpResponse;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * The host's part for the tests and the start, as Android would do it: the stand-in server up, a location fix,
 * activities and services started when the app asks for them (with results handed back to the caller), the main
 * looper and its clock run, and each new screen optionally drawn to a PNG.
 */
public class Host {

    /** A fix inside the stand-in's coverage area (central London). */
    public static final double LAT = 51.5080, LNG = -0.1281;

    public final ShadowApplication app;
    /** The activities shown, oldest first; finished ones are dropped. */
    public final List<Activity> stack = new ArrayList<>();
    private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();
    private final Map<Activity, Object[]> callers = new HashMap<>();
    private int serviceStartId;
    /** Implicit intents the app started for other apps (call, e-mail, browser, contacts), oldest first. */
    public final List<Intent> externalIntents = new ArrayList<>();
    /** Where each new screen is drawn to, or null for none. */
    public File screens;
    private int shots;
    /** The AsyncTasks started (their futures), each with the application it started in; the pool of this one. */
    private static final Map<Runnable, Object> tasks = new HashMap<>();
    private static ThreadPoolExecutor threads;
    private static Object threadsOf;
    /** What a thread of the app threw and did not catch: on a device the app would crash, so the test fails. */
    private static volatile AssertionError crash;

    public Host() {
        StubServer.ensureStarted();
        // A crash of the app fails the test (with no default handler, Mixpanel's would end the whole JVM: exit 10).
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
                e.printStackTrace();
                crash = new AssertionError("the app crashed in " + t.getName(), e);
            });
        }
        crash = null;
        // A fresh process has AsyncTask pools of its own, and no task of an earlier test runs on in it (a progress
        // loop holding a pool thread and flooding the main looper, a delayed check answering on an earlier screen).
        synchronized (tasks) {
            tasks.forEach((f, of) -> {
                if (of != RuntimeEnvironment.getApplication()) {
                    ((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(f, "this$0")).cancel(true);
                }
            });
            tasks.values().removeIf(of -> of != RuntimeEnvironment.getApplication());
        }
        if (threadsOf != RuntimeEnvironment.getApplication()) {
            threadsOf = RuntimeEnvironment.getApplication();
            if (threads != null) {
                threads.allowCoreThreadTimeOut(true); // the earlier pool's threads end once their tasks do
            }
            ReflectionHelpers.callStaticMethod(AsyncTask.class, "__staticInitializer__");
            threads = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            ReflectionHelpers.setStaticField(AsyncTask.class, "THREAD_POOL_EXECUTOR",
                    (Executor) r -> threads.execute(started(r)));
        }
        // Its own AsyncTask.execute() queue too: a task an earlier test left looping must not hold it up.
        Executor serial = (Executor) ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(
                AsyncTask.class.getClassLoader(), "android.os.AsyncTask$SerialExecutor"));
        ReflectionHelpers.callStaticMethod(AsyncTask.class, "setDefaultExecutor", ReflectionHelpers.ClassParameter.from(
                Executor.class, (Executor) r -> serial.execute(started(r))));
        GraphConnections.install();
        // Nor does it keep the database DBHelper holds open or the drawer rows built for an earlier test.
        ReflectionHelpers.setStaticField(com.mellabex.library.data.DBHelper.class, "mDBHelper", null);
        ReflectionHelpers.setStaticField(com.mellabex.library.data.DBHelper.class, "mDb", null);
        ReflectionHelpers.setStaticField(com.mellabex.library.menu.MenuListAdapter.class, "mThisAdapter", null);
        app = shadowOf(RuntimeEnvironment.getApplication());
        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.GET_ACCOUNTS, Manifest.permission.INTERNET);
        // Google Play services (the Facebook SDK binds its ad id service) is not installed
        app.declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        giveFix(LAT, LNG);
    }

    /** Notes an AsyncTask's future (not other work run on its pool), to be cancelled once a later test starts. */
    private static Runnable started(Runnable r) {
        if (r instanceof FutureTask && r.getClass().getEnclosingClass() == AsyncTask.class) {
            synchronized (tasks) {
                tasks.put(r, RuntimeEnvironment.getApplication());
            }
        }
        return r;
    }

    /** Gives the device a location fix, on the GPS and network providers. */
    public void giveFix(double lat, double lng) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location l = new Location(provider);
            l.setLatitude(lat);
            l.setLongitude(lng);
            l.setAccuracy(10);
            l.setTime(System.currentTimeMillis());
            shadowOf(lm).setProviderEnabled(provider, true);
            shadowOf(lm).simulateLocation(l);
        }
    }

    /** Launches an activity as the launcher or another app would, and returns it once it is resumed. */
    public <T extends Activity> T launch(Class<T> cls, Intent intent) {
        Intent i = intent == null ? new Intent(RuntimeEnvironment.getApplication(), cls) : intent.setClass(
                RuntimeEnvironment.getApplication(), cls);
        return cls.cast(show(Robolectric.buildActivity(cls, i)));
    }

    /** The lifecycle of a shown screen, to pause and resume it as the system does. */
    public ActivityController<?> controller(Activity a) {
        return controllers.get(a);
    }

    /** The screen on top. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /** Runs the app (main looper, its clock, started services and activities) until the condition holds. */
    public void runUntil(String what, BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (top: " + top() + ")");
            }
            step();
        }
    }

    /** Waits until an activity of this class is on top, and returns it. */
    public <T extends Activity> T waitFor(Class<T> cls, long timeoutMs) {
        runUntil(cls.getSimpleName(), () -> cls.isInstance(top()), timeoutMs);
        return cls.cast(top());
    }

    /** Runs the app for a while of its clock (delays of the code), doing what the host does meanwhile. */
    public void run(long ms) {
        for (long t = 0; t < ms; t += 50) {
            step();
        }
    }

    private void step() {
        if (crash != null) {
            throw crash;
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Intent service;
        while ((service = app.getNextStartedService()) != null) {
            startService(service);
        }
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        ShadowActivity.IntentForResult next;
        while (top() != null && (next = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            started.add(0, next); // Robolectric hands the newest first
        }
        for (ShadowActivity.IntentForResult s : started) {
            startActivity(s.intent, s.requestCode);
        }
        for (Activity a : new ArrayList<>(stack)) {
            if (a.isFinishing() || a.isDestroyed()) {
                finished(a);
            }
        }
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        if (intent.getComponent() == null) {
            return; // a service of another app (Google Play services' ad id for the Facebook SDK): none is installed
        }
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create()
                        .startCommand(0, ++serviceStartId).destroy(); // done, it stops itself (its thread ends)
            } else {
                Robolectric.buildService(cls, intent).create().startCommand(0, ++serviceStartId);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent, int requestCode) {
        if (intent.getComponent() == null) {
            externalIntents.add(intent);
            return; // an implicit intent for another app (call, e-mail, browser): nothing of this app starts
        }
        Activity caller = top();
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (Activity a : new ArrayList<>(stack)) {
                a.finish();
            }
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                Activity old = stack.get(i);
                if (old.isFinishing() || !old.getClass().getName().equals(intent.getComponent().getClassName())) {
                    continue;
                }
                // CLEAR_TOP: the screens above the one of this class finish; SINGLE_TOP hands it the intent
                for (Activity above : stack.subList(i + 1, stack.size())) {
                    above.finish();
                }
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) == 0) {
                    old.finish();
                } else if (old == caller) {
                    controllers.get(old).pause().newIntent(intent).resume();
                    return;
                } else {
                    controllers.get(old).newIntent(intent); // resumed once the screens above are gone
                    return;
                }
                break;
            }
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 && caller != null && !caller.isFinishing()
                && caller.getClass().getName().equals(intent.getComponent().getClassName())) {
            controllers.get(caller).pause().newIntent(intent).resume(); // SINGLE_TOP: the screen on top takes the intent
            return;
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(
                    intent.getComponent().getClassName());
            ActivityController<? extends Activity> built = Robolectric.buildActivity(cls, intent);
            if (requestCode >= 0 && caller != null) {
                shadowOf(built.get()).setCallingActivity(caller.getComponentName()); // as startActivityForResult does
            }
            Activity a = show(built);
            if (requestCode >= 0 && caller != null) {
                callers.put(a, new Object[] {caller, requestCode, intent});
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void finished(Activity a) {
        boolean wasTop = a == top();
        stack.remove(a);
        ActivityController<?> c = controllers.remove(a);
        if (!a.isDestroyed()) {
            c.pause().stop().destroy();
        }
        Object[] caller = callers.remove(a);
        if (caller != null && !((Activity) caller[0]).isDestroyed()) {
            ShadowActivity s = shadowOf(a);
            shadowOf((Activity) caller[0]).receiveResult((Intent) caller[2], s.getResultCode(), s.getResultIntent());
        }
        if (wasTop && top() != null && !top().isFinishing()) {
            controllers.get(top()).restart().resume();
        }
    }

    /** Brings a new activity on top: the one below is paused and stopped, as Android does. */
    private Activity show(ActivityController<? extends Activity> c) {
        Activity below = top();
        if (below != null && !below.isFinishing()) {
            controllers.get(below).pause();
        }
        Activity a = c.setup().get();
        if (below != null && !below.isFinishing()) {
            controllers.get(below).stop();
        }
        stack.add(a);
        controllers.put(a, c);
        shadowOf(Looper.getMainLooper()).idle();
        if (screens != null) {
            draw(a, new File(screens, String.format("%02d-%s.png", ++shots, a.getClass().getSimpleName())));
        }
        return a;
    }

    /** Draws the activity's window to a PNG file. */
    public static void draw(Activity a, File file) {
        View v = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The first view of this class under the root, depth first. */
    public static <T extends View> T find(View root, Class<T> cls) {
        if (cls.isInstance(root)) return cls.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T t = find(((ViewGroup) root).getChildAt(i), cls);
                if (t != null) return t;
            }
        }
        return null;
    }

    // ---- what a person (or a logged-in app) does, shared by the tests ----

    /** Launches the app as the launcher does and, logged out, skips the first-start sign-up to reach the home screen. */
    public NewBookingV2 home() {
        launch(SplashScreenActivity.class, null);
        runUntil("the first screen", () -> top() instanceof StartupRegisterActivity || top() instanceof NewBookingV2, 60000);
        if (top() instanceof StartupRegisterActivity) {
            top().findViewById(R.id.startup_register_skip_b).performClick();
        }
        return waitFor(NewBookingV2.class, 20000);
    }

    /** Signs a new customer up on the first screen (password secret1); returns the profile summary the app opens. */
    public CustomerSummary signUp(String name, String phone) {
        launch(SplashScreenActivity.class, null);
        StartupRegisterActivity reg = waitFor(StartupRegisterActivity.class, 60000);
        type(reg, R.id.startup_register_name_et, name);
        type(reg, R.id.startup_register_password_et, "secret1");
        type(reg, R.id.startup_register_phone_et, phone);
        type(reg, R.id.startup_register_email_et, name.split(" ")[0].toLowerCase() + phone + "@mail.example");
        reg.findViewById(R.id.startup_register_register_b).performClick();
        return waitFor(CustomerSummary.class, 20000);
    }

    /** A fresh mobile number. */
    public static String phone() {
        return "77" + String.valueOf(System.nanoTime()).substring(4, 12);
    }

    /** Registers a fresh customer on the stand-in server (unverified phone) and logs the app in as that customer. */
    public static void loggedIn() throws Exception {
        String n = String.valueOf(System.nanoTime() % 1000000000L);
        String email = "rider" + n + "@example.com";
        Customer.login(email, "secret1", customer(email, "+447" + n));
    }

    /** Registers a new customer Ria Tester (password secret1) on the stand-in server, not logged in; its id. */
    public static String customer(String email, String phone) throws Exception {
        JSONObject c = new JSONObject().put("email", email).put("firstName", "Ria").put("lastName", "Tester")
                .put("phoneNumber", phone).put("password", "secret1");
        MyHttpResponse r = HTTPUtils.doHTTPPostRequestWithToken("https://api.ridebooking.example/customers/", c.toString());
        return String.valueOf(new JSONObject(r.getContent()).getInt("id"));
    }

    /** Books, as the logged-in customer, an ASAP cash journey from Trafalgar Square to Praed Street; its id. */
    public static int book() throws Exception {
        JSONObject b = new JSONObject().put("quoteId", 0).put("paymentTypeId", "cash").put("isAsap", true)
                .put("vehicleCategoryId", 1).put("numPassengers", 2).put("fareTypeId", "standard")
                .put("originLatitude", 51.5080).put("originLongitude", -0.1281).put("originAddress", "Trafalgar Square")
                .put("originCity", "London").put("destinationLatitude", 51.5154).put("destinationLongitude", -0.1755)
                .put("destinationAddress", "Praed Street").put("destinationCity", "London");
        MyHttpResponse r = HTTPUtils.doHTTPPostRequestWithTokenLongTimeout("https://api.booking-service.example/book/", b.toString());
        return new JSONObject(r.getContent()).getJSONArray("booking").getJSONObject(0).getInt("id");
    }

    /** Taps the drawer row with this MenuRows id on the screen shown. */
    public static void menu(Activity a, int rowId) {
        ListView menu = find(a.getWindow().getDecorView(), MenuListView.class);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItemId(i) == rowId) {
                menu.performItemClick(null, i, rowId);
                return;
            }
        }
        throw new AssertionError("no drawer row " + rowId);
    }

    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Types into a field of a dialog. */
    public static void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    /** The text a view of the screen shows. */
    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps a row of a list, as a finger would. */
    public static void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    /** The newest dialog still showing that has a view with this id, or null. */
    public static Dialog dialog(int id) {
        for (int k = ShadowDialog.getShownDialogs().size() - 1; k >= 0; k--) {
            Dialog d = ShadowDialog.getShownDialogs().get(k);
            if (d.isShowing() && d.findViewById(id) != null) {
                return d;
            }
        }
        return null;
    }

    /** Waits for a dialog with this view and returns it. */
    public Dialog waitDialog(int id) {
        runUntil("a dialog with " + id, () -> dialog(id) != null, 30000);
        return dialog(id);
    }

    /** Waits for a message dialog, confirms it and returns its text. */
    public String answer() {
        Dialog d = waitDialog(R.id.yes);
        String text = ((TextView) d.findViewById(R.id.message)).getText().toString();
        d.findViewById(R.id.yes).performClick();
        run(200);
        return text;
    }
}

