// The example host, not a test: it plays the uni-app runtime's part under Robolectric, the Android
// host here. It reads the app's plugin registration, runs the app-start hooks, opens one page with two
// of the runtime's page WebViews and passes each call read from standard input on to the modules.
package ralrenor.covermk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.common.PageWebView;
import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * As a Robolectric JUnit class, its whole session is the one test, run. An Android environment
 * exists only inside that test, so main starts it through JUnitCore, which gives it that runner.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * Ten seconds, the one bound on every wait: joining a module's own thread in call, the idle
     * loop after each call, and Callback.next.
     */
    private static final long BOUND_MS = 10000;
    /**
     * Filled by start from the registration and keyed by each module's "name"; a name registered
     * twice keeps only the later class.
     */
    public final Map<String, UniModule> modules = new HashMap<>();
    /**
     * Null until start has run. The "shot" line in call and addImage both use it, so start must
     * come first.
     */
    public Activity activity;

    /**
     * Prints each failure's stack trace to standard error, then exits 1 if the session failed and
     * 0 otherwise.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(ExampleHost.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Reads calls from standard input, one a line: "<module> <method> [<JSON options>]" or "shot <file name>". */
    @Test
    public void run() throws Exception {
        // start comes first because call needs the modules and the Activity that it sets up.
        start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Reads until the end of input. Leading and trailing spaces are dropped, but the words
        // inside a line must be parted by single spaces, since call splits on one space.
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) {
                call(line.trim());
            }
        }
    }

    /** Registers the plugins and runs the hooks as the app starts, then opens the page. */
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The registration is the app's dcloud_uniplugins.json asset, read whole as UTF-8. A
        // missing asset throws, which ends the session before any line is read.
        String registration = new String(app.getAssets().open("dcloud_uniplugins.json").readAllBytes(), StandardCharsets.UTF_8);
        for (Object entry : JSON.parseObject(registration).getJSONArray("nativePlugins")) {
            JSONObject plugin = (JSONObject) entry;
            // A plugin's hook runs as soon as it is created, with the Application only. That is
            // before that plugin's modules exist and before the Activity is built.
            if (plugin.containsKey("hooksClass")) {
                ((UniAppHookProxy) create(plugin.getString("hooksClass"))).onCreate(app);
            }
            // Each module is made by its no-argument constructor and keyed by its name. Its
            // mUniSDKInstance stays unset until the page exists.
            for (Object item : plugin.getJSONArray("plugins")) {
                JSONObject module = (JSONObject) item;
                modules.put(module.getString("name"), (UniModule) create(module.getString("class")));
            }
        }
        // The Activity is only created here; start, resume and visible follow once the content
        // view is set.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        activity = controller.get();
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        // The bracketed suffix follows the runtime's page titles. 1200 and 300 are the content
        // heights these WebViews report, and the "ad=1" in the detail URL lets a search tell the
        // two apart.
        PageWebView index = new PageWebView(activity, "pages/index/index[1]", 1200);
        index.loadUrl("https://app.example/index.html");
        PageWebView detail = new PageWebView(activity, "pages/detail/detail[2]", 300);
        detail.loadUrl("https://app.example/detail.html?ad=1");
        // Width MATCH_PARENT (-1), height 0 and weight 1, so the two WebViews share the page's
        // height equally.
        page.addView(index, new LinearLayout.LayoutParams(-1, 0, 1));
        page.addView(detail, new LinearLayout.LayoutParams(-1, 0, 1));
        activity.setContentView(page);
        // visible attaches the window, so the views get laid out and gain a size; a window with no
        // size can't be drawn to a bitmap.
        controller.start().resume().visible();
        // Each module gets its own instance, whose context is this Activity, so modules reach the
        // page through it.
        for (UniModule module : modules.values()) {
            module.mUniSDKInstance = new UniSDKInstance(activity);
        }
    }

    private static Object create(String className) throws Exception {
        // Needs a no-argument constructor; any reflection failure propagates out of start.
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    /** Passes one line on and waits for its answers; returns the callback that it handed to the module. */
    public Callback call(String line) throws Exception {
        // Splits into at most three words, so the JSON options may hold spaces: "ScreenShot
        // screenShot {"a": 1}" gives ScreenShot, screenShot and {"a": 1}.
        String[] words = line.split(" ", 3);
        // Counted before the call so that the wait below can tell when the threads the module
        // started have ended.
        int threads = Thread.activeCount();
        Callback callback = new Callback();
        // "shot" needs a file name; a bare "shot" is treated as a module name instead.
        if (words[0].equals("shot") && words.length > 1) {
            addImage("Pictures/Screenshots", words[1]);
        } else if (!modules.containsKey(words[0]) || words.length < 2) {
            System.out.println("no module " + words[0] + " or no method");
        } else {
            UniModule module = modules.get(words[0]);
            Method method = null;
            // Only public methods marked @UniJSMethod, inherited ones included, can be called.
            for (Method candidate : module.getClass().getMethods()) {
                if (candidate.getName().equals(words[1]) && candidate.isAnnotationPresent(UniJSMethod.class)) {
                    method = candidate;
                }
            }
            if (method == null) {
                System.out.println(words[1] + " is not a @UniJSMethod of " + words[0]);
                return callback;
            }
            // Each JSONObject parameter gets the parsed options, or an empty object when none were
            // given, and every other parameter gets the callback. So "ScreenShot screenShot" calls
            // screenShot({}, callback). Options that aren't valid JSON throw out of call.
            Object[] args = new Object[method.getParameterCount()];
            for (int i = 0; i < args.length; i++) {
                args[i] = method.getParameterTypes()[i] == JSONObject.class
                        ? (words.length > 2 ? JSON.parseObject(words[2]) : new JSONObject()) : callback;
            }
            Method target = method;
            Runnable invoke = () -> {
                try {
                    target.invoke(module, args);
                } catch (InvocationTargetException e) {
                    System.out.println(words[1] + " threw " + e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            };
            // With uiThread true the method runs at once on the calling thread. With false it runs
            // on a new thread that is waited for at most BOUND_MS, after which it may keep
            // running.
            if (method.getAnnotation(UniJSMethod.class).uiThread()) {
                invoke.run();
            } else {
                Thread thread = new Thread(invoke);
                thread.start();
                thread.join(BOUND_MS);
            }
        }
        // Waits, with a bound, until the modules' own threads have ended and the main thread is idle.
        long end = System.currentTimeMillis() + BOUND_MS;
        // Each pass runs the tasks posted to the main looper, such as the modules' answers. The
        // loop always runs once, and ends when the thread count is back to where it was or ten
        // seconds have passed.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (Thread.activeCount() > threads && System.currentTimeMillis() < end);
        // A last pass for tasks posted by threads just before they ended.
        shadowOf(Looper.getMainLooper()).idle();
        // Answers can still come later; Callback.next waits for them.
        return callback;
    }

    /** The user takes a picture: it goes into MediaStore and the change is notified, as a device's provider does. */
    public Uri addImage(String relativePath, String displayName) {
        ContentValues values = new ContentValues();
        // Only the relative path and the display name are set.
        values.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
        ContentResolver resolver = activity.getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // Notifies observers of the new image's URI, which includes observers that watch the
        // images URI with its descendants, as ScreenShotListenManager's does.
        resolver.notifyChange(uri, null);
        return uri;
    }

    /** Prints each answer as one line of JSON, marked invoke or keep-alive, and keeps it for tests. */
    public static class Callback implements UniJSCallback {
        /**
         * Every answer, in order, as {kind, data}. It is a blocking queue, so module threads may
         * add while the test thread reads.
         */
        public final BlockingQueue<Object[]> got = new LinkedBlockingQueue<>();

        @Override
        public void invoke(Object data) {
            answer("invoke", data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            answer("keep-alive", data);
        }

        private void answer(String kind, Object data) {
            System.out.println(kind + " " + JSON.toJSONString(data));
            got.add(new Object[] {kind, data});
        }

        /** The next answer as {kind, data}, running the main looper while it waits; null after the bound. */
        public Object[] next() throws InterruptedException {
            // Polls 10 ms at a time and idles the main looper between polls, so that answers
            // modules post to the main thread get delivered while it waits. The answer returned is
            // removed from got.
            long end = System.currentTimeMillis() + BOUND_MS;
            Object[] answer = null;
            while (answer == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                answer = got.poll(10, TimeUnit.MILLISECONDS);
            }
            return answer;
        }
    }
}
