package com.dorsafen.uk.jado;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.startup.InitializationProvider;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.dorsafen.standin.StandInServer;
import com.dorsafen.uk.jado.ExoPlayer.ExoPlayerViewManager;
import com.google.android.exoplayer2.ExoPlayer;
import com.dorsafen.uk.jado.config.ConfigProvider;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.google.android.gms.cast.framework.CastContext;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSensor;

/**
 * Starts the app as Android does (Application, then MainActivity) and plays the JavaScript side from
 * a script, printing one line for each event sent to JavaScript and each callback or promise result.
 * Not a test: run it with {@code mvn -q test -Dtest=JadoLauncher -Dscript=src/test/scripts/start.txt}.
 * The script format is in src/test/scripts/README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {HostMedia.class, HostMedia.Surfaces.class})
public class JadoLauncher {
    /** Every line printed, for the tests that start the app through the launcher. */
    public final List<String> out = new ArrayList<>();
    // Null until the first start. Any step except "start" and "device" starts the app first, with
    // no intent.
    public ActivityController<MainActivity> controller;
    private final Map<String, View> views = new HashMap<>();
    // Work id to the uptime its initial delay ends, kept up to date by enqueuedWork.
    private final Map<UUID, Long> workDue = new HashMap<>();
    // -1 means the wall clock has not yet been read.
    private long wallBase = -1;
    private long elapsedBase;
    // How many of the notification manager's notifications are already printed; new ones are
    // printed from this index on.
    private int notificationsShown;
    // Only run sets this. Tests that call step directly just collect lines in out.
    private boolean echo;

    @Test
    public void run() throws Exception {
        echo = true;
        if (Boolean.getBoolean("log")) {
            ShadowLog.stream = System.out;
        } else {
            // Without -Dlog=true, java.util.logging output is silenced, so only the launcher's
            // lines reach the console.
            java.util.logging.LogManager.getLogManager().reset();
        }
        String script = System.getProperty("script", "src/test/scripts/start.txt");
        for (String line : Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8)) {
            step(line);
        }
    }

    public void print(String line) {
        if (echo) {
            System.out.println(line);
        }
        out.add(line);
    }

    public MainActivity activity() {
        return controller.get();
    }

    public ReactContext reactContext() {
        return instanceManager().getCurrentReactContext();
    }

    private ReactInstanceManager instanceManager() {
        Application app = RuntimeEnvironment.getApplication();
        return ((ReactApplication) app).getReactNativeHost().getReactInstanceManager();
    }

    /** Plays one script line. */
    public void step(String line) throws Exception {
        line = line.trim();
        if (line.isEmpty()) {
            return;
        }
        // Comment lines are printed, so the output shows where each part of the script begins.
        if (line.startsWith("#")) {
            print(line);
            return;
        }
        // Times are filled in before the line is split, so "{now+N}" works in any step's
        // arguments.
        line = withTimes(line);
        String[] p = line.split("\\s+", 2);
        String rest = p.length > 1 ? p[1].trim() : "";
        // "device" must come before the first start to change what it sees. "start" supplies its
        // own intent.
        if (controller == null && !p[0].equals("start") && !p[0].equals("device")) {
            start(null);
        }
        switch (p[0]) {
            case "device": device(rest); break;
            case "start": start(rest.isEmpty() ? null : intent(new JSONObject(rest))); break;
            case "call": call(rest); break;
            case "view": view(rest); break;
            case "props": props(rest); break;
            case "layout": layout(rest); break;
            case "show": show(views.get(rest), ""); break;
            case "intent": controller.newIntent(intent(new JSONObject(rest))); break;
            case "broadcast": RuntimeEnvironment.getApplication().sendBroadcast(intent(new JSONObject(rest))); break;
            case "key": key(rest); break;
            case "rotate": rotate(rest); break;
            case "result": activityResult(rest); break;
            case "tilt": tilt(rest); break;
            case "install": install(rest); break;
            case "started": started(); break;
            case "field": field(rest); break;
            case "state": state(); break;
            // The lifecycle order the OS uses: pause then stop, and restart then resume.
            case "background": controller.pause().stop(); break;
            case "foreground": controller.restart().resume(); break;
            // "wait" moves only Robolectric's clock, "sleep" only real time, and "play" both.
            case "wait": passTime(Long.parseLong(rest)); break;
            case "sleep": Thread.sleep(Long.parseLong(rest)); break;
            case "play": play(Long.parseLong(rest)); break;
            case "requests": requests(); break;
            case "focus": focus(rest); break;
            default: throw new IllegalArgumentException("Unknown step: " + line);
        }
        // Every step ends by running what it posted, so events, results and notifications print
        // before the next line runs.
        idle();
    }

    /** "tv" or "phone": the UI mode the next start sees; "secure": the device has a screen lock. */
    private void device(String kind) {
        if (kind.equals("secure")) {
            // "secure" leaves the UI mode unchanged.
            shadowOf((KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
            return;
        }
        boolean tv = kind.equals("tv");
        // The "+" adds to the current qualifiers instead of replacing them.
        RuntimeEnvironment.setQualifiers(tv ? "+television" : "+normal");
        UiModeManager uiModeManager = (UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE);
        shadowOf(uiModeManager).setCurrentModeType(tv ? Configuration.UI_MODE_TYPE_TELEVISION : Configuration.UI_MODE_TYPE_NORMAL);
        // A TV has no touch screen: its windows are not in touch mode, so D-pad focus works.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(!tv);
    }

    /**
     * The OS's part before the activity: the manifest's androidx.startup provider (Robolectric
     * creates no providers), WorkManager on a synchronous executor, the device's ANDROID_ID (the
     * analytics agent's device id), its decoders and DRM agent (HostMedia), the servers' stand-in,
     * and its accelerometer and rotation vector sensors.
     */
    public void start(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Set before anything starts, so events sent to JavaScript during startup print too.
        ReactContext.setJavaScriptSide((module, method, args) -> print("JS " + module + "." + method + " " + json(args)));
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new androidx.work.Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        ShadowAlarmManager.setAutoSchedule(true);
        Robolectric.setupContentProvider(InitializationProvider.class, "com.dorsafen.ion.ignite.androidx-startup");
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        HostMedia.addDecoders();
        // A port in use does not stop the launch; a comment line notes it and the script goes on.
        try {
            StandInServer.start();
        } catch (java.net.BindException e) {
            print("# the servers' stand-in could not start: port " + StandInServer.PORT + " is in use");
        }
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // A sensor is added only when the device lacks one, so a second start adds no duplicates.
        for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_ROTATION_VECTOR}) {
            if (sensors.getDefaultSensor(type) == null) {
                shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
            }
        }
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Startup work posted to the main looper runs before the native modules are listed.
        idle();
        List<String> modules = new ArrayList<>();
        for (NativeModule module : reactContext().getNativeModules()) {
            modules.add(module.getName());
        }
        print("START " + app.getClass().getSimpleName() + " " + activity().getClass().getSimpleName()
                + " config=" + (ConfigProvider.getInstance() != null ? "ready" : "missing")
                + " cast=" + CastContext.getSharedInstance(app).getCastOptions().getReceiverApplicationId());
        print("MODULES " + modules);
        print("VIEWS " + instanceManager().getViewManagerNames());
    }

    /** {"action", "data", "categories": [], "extras": {}} */
    public static Intent intent(JSONObject json) throws Exception {
        // With no "action", the intent's action is null.
        Intent intent = new Intent(json.optString("action", null));
        if (json.has("data")) {
            intent.setData(Uri.parse(json.getString("data")));
        }
        JSONArray categories = json.optJSONArray("categories");
        for (int i = 0; categories != null && i < categories.length(); i++) {
            intent.addCategory(categories.getString(i));
        }
        JSONObject extras = json.optJSONObject("extras");
        if (extras != null) {
            Bundle bundle = new Bundle();
            for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = extras.get(key);
                // Mapping example: {"a":1, "b":1.5, "c":true, "d":"x"} gives int 1, double 1.5,
                // boolean true and string "x". A long such as 3000000000 is a Number but not an
                // Integer, so it becomes the double 3.0E9. Nested objects, arrays and null are
                // stored as their strings.
                if (value instanceof Integer) bundle.putInt(key, (Integer) value);
                else if (value instanceof Boolean) bundle.putBoolean(key, (Boolean) value);
                else if (value instanceof Number) bundle.putDouble(key, ((Number) value).doubleValue());
                else bundle.putString(key, String.valueOf(value));
            }
            intent.putExtras(bundle);
        }
        return intent;
    }

    /** "Module.method [json args]": Callback and Promise parameters are filled by the launcher. */
    private void call(String rest) throws Exception {
        String[] p = rest.split("\\s+", 2);
        String[] target = p[0].split("\\.");
        JSONArray args = p.length > 1 ? new JSONArray(p[1]) : new JSONArray();
        NativeModule module = reactContext().getNativeModule(target[0]);
        if (module == null) {
            throw new IllegalArgumentException("No native module " + target[0]);
        }
        // A method matches by name, by @ReactMethod and by its count of parameters that are
        // neither Callback nor Promise. getMethods has no fixed order, so with two such overloads,
        // which one runs is not fixed.
        for (Method method : module.getClass().getMethods()) {
            if (!method.getName().equals(target[1]) || method.getAnnotation(ReactMethod.class) == null) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            int plain = 0;
            for (Class<?> type : types) {
                if (type != Callback.class && type != Promise.class) plain++;
            }
            if (plain != args.length()) {
                continue;
            }
            Object[] values = new Object[types.length];
            for (int i = 0, a = 0; i < types.length; i++) {
                // The label carries the parameter's index when a method has more than one
                // parameter, e.g. "Mod.load#2". The index counts all parameters, not only
                // callbacks.
                String label = p[0] + (types.length > 1 ? "#" + i : "");
                if (types[i] == Callback.class) {
                    values[i] = (Callback) results -> print("CALLBACK " + label + " " + json(results));
                } else if (types[i] == Promise.class) {
                    boolean[] settled = {false};  // as in React Native, only the first resolve counts
                    values[i] = (Promise) value -> {
                        if (!settled[0]) {
                            settled[0] = true;
                            print("RESOLVE " + label + " " + json(new Object[] {value}));
                        }
                    };
                } else {
                    // JSON arguments are counted separately from parameters, since Callback and
                    // Promise parameters take none.
                    values[i] = value(args.get(a++), types[i]);
                }
            }
            Object result = method.invoke(module, values);
            if (method.getAnnotation(ReactMethod.class).isBlockingSynchronousMethod()) {  // as in React Native, only these return to JavaScript
                print("RETURN " + p[0] + " " + json(new Object[] {result}));
            }
            return;
        }
        throw new IllegalArgumentException("No @ReactMethod " + rest);
    }

    /** "Manager id[@parentId] [props]": the view JavaScript would create, in its parent or the activity's content. */
    private void view(String rest) throws Exception {
        // Example: "ViewName 5@3 {...}" makes view 5 inside view 3. The split limit of 3 keeps
        // spaces inside the props JSON.
        String[] p = rest.split("\\s+", 3);
        ViewManager manager = instanceManager().createViewManager(p[0]);
        if (manager == null) {
            throw new IllegalArgumentException("No view manager " + p[0]);
        }
        String[] ids = p[1].split("@");
        ThemedReactContext context = new ThemedReactContext((ReactApplicationContext) reactContext(), activity());
        View view = manager.createView(context);
        // The id must be an integer. It is both the Android view id and this launcher's key for
        // the view.
        view.setId(Integer.parseInt(ids[0]));
        views.put(ids[0], view);
        ((ViewGroup) (ids.length > 1 ? views.get(ids[1]) : activity().findViewById(android.R.id.content))).addView(view);
        if (p.length > 2) {
            // Props are applied after the view is in its parent, as React Native does.
            props(ids[0] + " " + p[2]);
        }
        print("VIEW " + p[0] + " " + ids[0] + " " + view.getClass().getSimpleName());
    }

    /** "id x y width height": the place React Native's layout gives a view, in pixels. */
    private void layout(String rest) {
        String[] p = rest.split("\\s+");
        // Example: "5 0 100 1920 980" places view 5 from (0,100) to (1920,1080).
        int x = Integer.parseInt(p[1]), y = Integer.parseInt(p[2]), w = Integer.parseInt(p[3]), h = Integer.parseInt(p[4]);
        View view = views.get(p[0]);
        // Measured exactly before layout so a ViewGroup's children get sizes too.
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(x, y, x + w, y + h);
    }

    @SuppressWarnings("unchecked")
    private void props(String rest) throws Exception {
        String[] p = rest.split("\\s+", 2);
        View view = views.get(p[0]);
        // Only views are kept, so the manager is found again from the view's class.
        ViewManager manager = instanceManager().createViewManager(managerName(view));
        manager.updateProperties(view, (ReadableMap) value(new JSONObject(p[1]), ReadableMap.class));
    }

    /** "id": the view and its children as they are on screen. */
    private void show(View view, String indent) {
        StringBuilder s = new StringBuilder("SHOW " + indent + view.getClass().getSimpleName() + " id=" + view.getId()
                + " at=" + (int) view.getX() + "," + (int) view.getY() + " size=" + view.getWidth() + "x" + view.getHeight()
                + (view.getVisibility() == View.VISIBLE ? "" : view.getVisibility() == View.GONE ? " GONE" : " INVISIBLE")
                + (view.getAlpha() == 1 ? "" : " alpha=" + view.getAlpha()) + (view.isFocused() ? " FOCUSED" : ""));
        if (view.getBackground() instanceof ColorDrawable) {
            s.append(String.format(" bg=#%08X", ((ColorDrawable) view.getBackground()).getColor()));
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            s.append(String.format(" text=%s colour=#%08X size=%.0fpx", JSONObject.quote(text.getText().toString()),
                    text.getCurrentTextColor(), text.getTextSize()));
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            s.append(" image=" + view.getResources().getResourceEntryName(shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId()));
        }
        print(s.toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            show(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }

    private String managerName(View view) {
        for (String name : instanceManager().getViewManagerNames()) {
            ViewManager manager = instanceManager().createViewManager(name);
            for (Method m : manager.getClass().getMethods()) {
                // Bridge methods are skipped: their return type is erased to a supertype such as
                // View, and that would match any view. The first manager in getViewManagerNames
                // order whose return type fits the view wins.
                if (m.getName().equals("createViewInstance") && !m.isBridge() && m.getReturnType().isInstance(view)) {
                    return name;
                }
            }
        }
        throw new IllegalArgumentException("No view manager for " + view);
    }

    /** "CODE [down|up|hold N]": a key through the activity, as the OS delivers it. */
    private void key(String rest) {
        String[] p = rest.split("\\s+");
        // A code is a number or a name without its prefix: "DPAD_UP" becomes KEYCODE_DPAD_UP.
        int code = p[0].matches("\\d+") ? Integer.parseInt(p[0]) : KeyEvent.keyCodeFromString("KEYCODE_" + p[0]);
        String how = p.length > 1 ? p[1] : "press";
        long now = SystemClock.uptimeMillis();
        if (!how.equals("up")) {
            // "hold N" sends N downs with repeat counts 0 to N-1, then one up. "down" sends only a
            // down, "up" only an up, and the default sends one of each. All the events share one
            // time.
            int repeats = how.equals("hold") ? Integer.parseInt(p[2]) : 1;
            for (int i = 0; i < repeats; i++) {
                activity().dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, i));
            }
        }
        if (!how.equals("down")) {
            activity().dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
        }
    }

    /** "requestCode resultCode [intent]": the answer of an activity started for a result. */
    private void activityResult(String rest) throws Exception {
        String[] p = rest.split("\\s+", 3);
        activity().onActivityResult(Integer.parseInt(p[0]), Integer.parseInt(p[1]),
                p.length > 2 ? intent(new JSONObject(p[2])) : null);
    }

    /**
     * The device is turned to this many degrees clockwise from upright: the accelerometer gives
     * gravity at that angle, the rotation vector an upright device turned by it about the screen's
     * normal. "flat": it lies screen up, gravity on the screen's axis, no rotation.
     */
    private void tilt(String to) {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        boolean flat = to.equals("flat");
        // At 90 degrees the accelerometer reads (-9.81, 0, 0). With s = c ≈ 0.7071, the rotation
        // vector at 0 degrees is (0.7071, 0, 0, 0.7071): a quarter turn about x, upright. Flat
        // gives (0, 0, 0, 1), no rotation.
        double a = flat ? 0 : Math.toRadians(Double.parseDouble(to)), s = flat ? 0 : Math.sin(Math.PI / 4), c = flat ? 1 : Math.cos(Math.PI / 4);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, flat ? new float[] {0, 0, 9.81f}
                : new float[] {(float) (-9.81 * Math.sin(a)), (float) (9.81 * Math.cos(a)), 0}).build(), accelerometer);
        Sensor rotation = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation,
                new float[] {(float) (s * Math.cos(a / 2)), (float) (-s * Math.sin(a / 2)),
                        (float) (c * Math.sin(a / 2)), (float) (c * Math.cos(a / 2))}).build(), rotation);
    }

    /** "package [tv]": an app with a launcher (or, for tv, a leanback launcher) activity. */
    private void install(String rest) {
        String[] p = rest.split("\\s+");
        // The activity is always named <package>.MainActivity.
        ComponentName component = new ComponentName(p[0], p[0] + ".MainActivity");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(p.length > 1 && p[1].equals("tv") ? Intent.CATEGORY_LEANBACK_LAUNCHER : Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(component, filter);
    }

    /** Prints the activities the app has started since the last look (Robolectric gives the last first). */
    private void started() {
        List<String> started = new ArrayList<>();
        // getNextStartedActivity removes what it returns and gives the latest first. Inserting at
        // 0 puts the lines back in start order.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            started.add(0, "STARTED " + i.getAction() + " " + i.toUri(0));
        }
        started.forEach(this::print);
    }

    /** "Module.field json": a native module's field, as other settings would give it. */
    private void field(String rest) throws Exception {
        String[] p = rest.split("\\s+", 2);
        String[] target = p[0].split("\\.");
        NativeModule module = reactContext().getNativeModule(target[0]);
        Field field = module.getClass().getDeclaredField(target[1]);
        field.setAccessible(true);
        // The value is parsed inside brackets, so bare JSON such as 5, true, "x" or null is
        // accepted. null sets the field to null.
        field.set(module, value(new JSONArray("[" + p[1] + "]").get(0), field.getType()));
    }

    /** Prints what the device shows of the activity: its requested orientation, system bars, window background, last vibration. */
    private void state() {
        View decor = activity().getWindow().getDecorView();
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        print(String.format("STATE orientation=%d systemUi=0x%X background=%s vibration=%s", activity().getRequestedOrientation(),
                decor.getSystemUiVisibility(), decor.getBackground() instanceof ColorDrawable
                        ? String.format("#%08X", ((ColorDrawable) decor.getBackground()).getColor()) : "none",
                java.util.Arrays.toString(shadowOf(vibrator).getPattern())));
    }

    private void rotate(String orientation) {
        // Any word other than "landscape" means portrait.
        RuntimeEnvironment.setQualifiers(orientation.equals("landscape") ? "+land" : "+port");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
    }

    /**
     * The wall clock when first asked, plus the time the script let pass since: lines without a
     * wait between them see the same time.
     */
    public long now() {
        if (wallBase < 0) {
            wallBase = System.currentTimeMillis();
            elapsedBase = SystemClock.elapsedRealtime();
        }
        // Moves only with SystemClock, which Robolectric's clock drives. Example: a first read of
        // 1000000 becomes 1005000 after "wait 5000".
        return wallBase + SystemClock.elapsedRealtime() - elapsedBase;
    }

    /** "{now+N}" in a line: the time N seconds from now, in seconds since the epoch. */
    private String withTimes(String line) {
        Matcher m = Pattern.compile("\\{now\\+(\\d+)}").matcher(line);
        StringBuffer s = new StringBuffer();
        while (m.find()) {
            // Integer division drops the milliseconds. At now() = 1700000000999, "{now+60}" gives
            // 1700000060.
            m.appendReplacement(s, String.valueOf(now() / 1000 + Long.parseLong(m.group(1))));
        }
        return m.appendTail(s).toString();
    }

    /**
     * "focus [gain|loss|loss_transient]": the OS's audio focus; another app takes focus or gives it
     * back to the last requester. Prints whether focus is asked for or given up and the player's volume.
     */
    private void focus(String change) throws Exception {
        ShadowAudioManager audio = shadowOf((AudioManager) activity().getSystemService(Context.AUDIO_SERVICE));
        ShadowAudioManager.AudioFocusRequest last = audio.getLastAudioFocusRequest();
        // With no change given, this only prints the current state.
        if (!change.isEmpty()) {
            last.listener.onAudioFocusChange(change.equals("gain") ? AudioManager.AUDIOFOCUS_GAIN
                    : change.equals("loss") ? AudioManager.AUDIOFOCUS_LOSS : AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
            idle();
        }
        // The player is read through private fields; "-" means there is no player yet.
        Object player = ReflectionHelpers.getField(ExoPlayerViewManager.getPlayer().getOtvVideoView(), "mPlayer");
        print("FOCUS requested=" + (last != null) + " abandoned=" + (audio.getLastAbandonedAudioFocusListener() != null)
                + " volume=" + (player == null ? "-" : ((ExoPlayer) ReflectionHelpers.getField(player, "mExoPlayer")).getVolume()));
    }

    /** What the servers' stand-in received since the last look: method, path and the DRM headers. */
    private void requests() throws Exception {
        StandInServer server = StandInServer.start();
        for (StandInServer.Request r : server.requests()) {
            String line = "REQUEST " + r.method + " " + r.path;
            for (String name : new String[] {"nv-tenant-id", "nv-authorizations"}) {
                line += r.header(name) == null ? "" : " " + name + "=" + r.header(name);
            }
            print(line);
        }
        // Cleared after printing, so each look shows only requests received since the last one.
        server.clear();
    }

    /** The clock and real time pass together in small steps, as a player's own threads need. */
    public void play(long ms) throws Exception {
        // Time passes in 10 ms steps, so a duration that is not a multiple of 10 rounds up: "play
        // 25" passes 30 ms.
        for (long left = ms; left > 0; left -= 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /**
     * Time passes: the main looper runs what falls due, alarms fire (ShadowAlarmManager's auto
     * schedule; wall-clock ones by fireDueAlarms) and delayed work runs when its delay ends (the OS's part).
     */
    public void passTime(long ms) throws Exception {
        // Each pass runs up to the next due work or the end, whichever comes first, so work runs
        // at its due time. Example: "wait 1000" with work due in 300 ms idles 300 ms, runs the
        // work, then idles 700 ms.
        long end = SystemClock.uptimeMillis() + ms;
        for (long now = SystemClock.uptimeMillis(); now < end; now = SystemClock.uptimeMillis()) {
            long next = end;
            for (long due : workDue.values()) {
                // Work already due is skipped here, since runDueWork has run it.
                if (due > now && due < next) next = due;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(next - now));
            runDueWork();
            fireDueAlarms();
        }
    }

    private void runDueWork() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        for (WorkInfo info : enqueuedWork()) {
            // The lookup always finds an entry, because enqueuedWork has just recorded every
            // enqueued id.
            if (workDue.get(info.getId()) <= SystemClock.uptimeMillis()) {
                WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(info.getId());
                idle();
            }
        }
    }

    /** Enqueued work, each with the time its initial delay ends (counted from when it is first seen). */
    private List<WorkInfo> enqueuedWork() throws Exception {
        List<WorkInfo> enqueued = WorkManager.getInstance(RuntimeEnvironment.getApplication())
                .getWorkInfos(WorkQuery.Builder.fromStates(List.of(WorkInfo.State.ENQUEUED)).build()).get();
        for (WorkInfo info : enqueued) {
            // putIfAbsent keeps the time first seen, so a delay counts from when the work first
            // appeared, not from each later look.
            workDue.putIfAbsent(info.getId(), SystemClock.uptimeMillis() + info.getInitialDelayMillis());
        }
        // Ids that are no longer enqueued are dropped, so the map holds only waiting work.
        workDue.keySet().removeIf(id -> enqueued.stream().noneMatch(info -> info.getId().equals(id)));
        return enqueued;
    }

    /**
     * Wall-clock alarms whose time has come go off (the auto schedule takes every time as elapsed time);
     * as on Android, a disabled receiver gets nothing (Robolectric would deliver to it).
     */
    private void fireDueAlarms() {
        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // Only wall-clock alarms are handled here, compared against now(); the auto schedule
            // fires elapsed-time ones.
            if ((alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP) && alarm.getTriggerAtMs() <= now()) {
                ComponentName receiver = shadowOf(alarm.operation).getSavedIntent().getComponent();
                boolean disabled = RuntimeEnvironment.getApplication().getPackageManager().getComponentEnabledSetting(receiver)
                        == android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                // Only the class name is printed: "a.b.Receiver" prints "Receiver".
                print("ALARM " + receiver.getClassName().replaceAll(".*\\.", "") + (disabled ? " disabled" : ""));
                // A disabled receiver's alarm is cancelled, so it is not reported again on later
                // passes.
                if (disabled) alarmManager.cancel(alarm.operation); else shadowOf(alarmManager).fireAlarm(alarm);
            }
        }
    }

    /** Notifications posted since the last step. */
    private void printNotifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        for (; notificationsShown < all.size(); notificationsShown++) {
            Notification n = all.get(notificationsShown);
            Intent tap = n.contentIntent == null ? null : shadowOf(n.contentIntent).getSavedIntent();
            print("NOTIFICATION channel=" + n.getChannelId()
                    + " title=" + JSONObject.quote(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
                    + " text=" + JSONObject.quote(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))
                    + " color=" + String.format("#%06X", n.color & 0xFFFFFF)
                    + " largeIcon=" + (n.getLargeIcon() != null)
                    + " tap=" + (tap == null ? null : tap.getAction() != null ? tap.getAction() : tap.getComponent().getShortClassName())
                    + (tap != null && tap.getExtras() != null ? " " + tap.getExtras() : ""));
        }
    }

    private void idle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        printNotifications();
        if (controller != null) {
            // Due times are recorded as soon as work is enqueued, so a delay counts from the step
            // that enqueued it.
            enqueuedWork();
            // Robolectric's Activity.getCurrentFocus gives only what a test set: give it the window's focus.
            shadowOf(activity()).setCurrentFocus(activity().getWindow().getDecorView().findFocus());
        }
    }

    private static Object value(Object json, Class<?> type) throws Exception {
        if (json == JSONObject.NULL) return null;
        // Numbers are narrowed as Java does: 3.7 for an int parameter gives 3.
        if (type == int.class || type == Integer.class) return ((Number) json).intValue();
        if (type == long.class || type == Long.class) return ((Number) json).longValue();
        if (type == float.class || type == Float.class) return ((Number) json).floatValue();
        if (type == double.class || type == Double.class) return ((Number) json).doubleValue();
        if (type == ReadableMap.class) return Arguments.makeNativeMap(toJava((JSONObject) json));
        if (type == ReadableArray.class) return Arguments.makeNativeArray(toJava((JSONArray) json));
        // Any other type gets the value as parsed: a String, a Boolean, or a JSONObject or
        // JSONArray left as is.
        return json;
    }

    private static Map<String, Object> toJava(JSONObject json) throws Exception {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, toJava(json.get(key)));
        }
        return map;
    }

    private static List<Object> toJava(JSONArray json) throws Exception {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            list.add(toJava(json.get(i)));
        }
        return list;
    }

    private static Object toJava(Object o) throws Exception {
        if (o instanceof JSONObject) return toJava((JSONObject) o);
        if (o instanceof JSONArray) return toJava((JSONArray) o);
        // JSONObject.NULL becomes null inside maps and arrays as well.
        return o == JSONObject.NULL ? null : o;
    }

    /** The values as JSON, separated by spaces. */
    public static String json(Object[] values) {
        StringBuilder s = new StringBuilder();
        for (Object v : values) {
            if (s.length() > 0) s.append(' ');
            // Strings are quoted. Other values print through String.valueOf, so null prints as
            // null.
            s.append(v instanceof String ? JSONObject.quote((String) v) : String.valueOf(v));
        }
        // Quoting can write "/" as "\/". It is turned back so paths and URLs print as written, in
        // every value.
        return s.toString().replace("\\/", "/");
    }
}
