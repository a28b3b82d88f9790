package net.bririvan.logistics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import net.bririvan.logistics.activity.homepage.HomePageActivity;
import net.bririvan.logistics.activity.login.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The backend stand-in (stubs/server), started once per test run as its own process on a free
 * port; the app is pointed at it through the logistics.server property.
 */
public final class TestServer {
    private static final List<String> OUTPUT = new CopyOnWriteArrayList<String>();

    private TestServer() {}

    public static synchronized String host() {
        // 每次测试运行用自己的服务 (忽略外面给的 logistics.server)
        String host = System.getProperty("logistics.test.server");
        if (host != null) return host;
        try {
            ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "stubs/server/LogisticsServer.java", "0").redirectErrorStream(true);
            final Process process = pb.start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            final BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            String first = in.readLine();
            if (first == null || !first.startsWith("LogisticsServer ")) throw new IllegalStateException("server: " + first);
            Thread reader = new Thread(() -> {
                try {
                    for (String line; (line = in.readLine()) != null; ) OUTPUT.add(line);
                } catch (Exception ignored) {
                }
            });
            reader.setDaemon(true);
            reader.start();
            host = "127.0.0.1:" + first.substring("LogisticsServer ".length()).trim();
            System.setProperty("logistics.server", host);
            System.setProperty("logistics.test.server", host);
            return host;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Seeded accounts (stubs/server/seed.txt); both use the password 123456. */
    public static final String COMPANY_1 = "13800000000", COMPANY_2 = "13800000001", PASSWORD = "123456";

    /** Logs in through the real login screen, as a person would. */
    public static void login(String phone, String password) {
        host();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_shoujihao_et)).setText(phone);
        ((EditText) login.findViewById(R.id.login_denglumima_et)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        waitFor(login::isFinishing);
    }

    /**
     * Opens the screen while the server can't be reached (a closed port), waits for its network
     * error panel, then points the app back at the server.
     */
    public static <T extends Activity> T openWhileServerDown(Class<T> screen, Intent intent) {
        List<T> opened = new ArrayList<T>();
        whileServerDown(() -> {
            opened.add(Robolectric.buildActivity(screen, intent).setup().get());
            waitFor(() -> opened.get(0).findViewById(R.id.netError_ll).getVisibility() == View.VISIBLE);
        });
        return opened.get(0);
    }

    /** Runs the action while the server can't be reached (a closed port), then points the app back at it. */
    public static void whileServerDown(Runnable action) {
        String host = host();
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("logistics.server", "127.0.0.1:" + closed.getLocalPort());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        try {
            action.run();
        } finally {
            System.setProperty("logistics.server", host);
        }
    }

    /** Taps an entry of the drawer on a new home screen; answers the intent it started, which opens the given screen. */
    public static Intent fromDrawer(int entry, Class<? extends Activity> screen) {
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        home.findViewById(entry).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The text of the TextView (or EditText) with this id under root. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The message of the alert dialog shown last, or null if none was shown. */
    public static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** A list inside the popup window shown last, which is still showing. */
    public static ListView popupList(int listId) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView().findViewById(listId);
    }

    /** Taps the region with this name in a list of the city picker. */
    @SuppressWarnings("unchecked")
    public static void choose(int listId, String name) {
        ListView list = popupList(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((Map<String, Object>) list.getAdapter().getItem(i)).get("name"))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no " + name);
    }

    /** Opens a route field's city picker and chooses a province, then one of its cities if given; the picker closes. */
    public static void pickCity(View root, int field, String province, String... city) {
        root.findViewById(field).performClick();
        choose(R.id.screening_condition_first_lv, province);
        if (city.length > 0) choose(R.id.screening_condition_second_lv, city[0]);
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    /**
     * Answers the camera or crop app that the activity started last, as that app would: it writes
     * a small JPEG of one colour to the file the intent names as its output.
     */
    public static void answerImageApp(Activity activity, int rgb) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        writeImage(started.intent, rgb);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * As answerImageApp, but the system recreates the screen (its process was killed) while that
     * app is in front: the answer reaches the new instance, which is returned.
     */
    public static <T extends Activity> T answerImageAppAfterRecreate(ActivityController<T> screen, int rgb) {
        ShadowActivity.IntentForResult started = shadowOf(screen.get()).getNextStartedActivityForResult();
        writeImage(started.intent, rgb);
        screen.recreate();
        shadowOf(screen.get()).callOnActivityResult(started.requestCode, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    /** Answers the gallery app started last with a picture that no content provider serves. */
    public static void answerGalleryWithUnknownPicture(Activity activity) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void writeImage(Intent intent, int rgb) {
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try {
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) image.setRGB(x, y, rgb);
            File file = new File(output.getPath());
            file.getParentFile().mkdirs();
            ImageIO.write(image, "jpg", file);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The fragments that this container shows (added and not hidden). */
    public static int shownFragments(FragmentActivity activity, int container) {
        int shown = 0;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.getId() == container && f.isAdded() && !f.isHidden()) shown++;
        }
        return shown;
    }

    /**
     * Runs the action with the app pointed at a relay that holds each request until the action has
     * ended, then passes it on to the stand-in; lets the answers deliver.
     */
    public static void whileServerHeld(Runnable action) {
        String host = host();
        CountDownLatch release = new CountDownLatch(1);
        HttpServer relay;
        try {
            relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        relay.setExecutor(Executors.newCachedThreadPool());
        relay.createContext("/", exchange -> {
            try {
                release.await();
                HttpURLConnection c = (HttpURLConnection) new URL("http://" + host + exchange.getRequestURI()).openConnection();
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
                try (OutputStream out = c.getOutputStream()) {
                    out.write(exchange.getRequestBody().readAllBytes());
                }
                byte[] body = c.getInputStream().readAllBytes();
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } catch (Exception ignored) { // the app gave the request up
            } finally {
                exchange.close();
            }
        });
        relay.start();
        System.setProperty("logistics.server", "127.0.0.1:" + relay.getAddress().getPort());
        try {
            action.run();
        } finally {
            System.setProperty("logistics.server", host);
            release.countDown();
            settle();
            relay.stop(0);
        }
    }

    /** Installs a camera app, so that the screens' capture intents find one. */
    public static void installCameraApp(Context context) {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /** The code the SMS gateway's stand-in printed last for this phone. */
    public static String smsCode(String phone) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (int i = OUTPUT.size() - 1; i >= 0; i--) {
                String[] p = OUTPUT.get(i).split(" ");
                if (p.length == 3 && p[0].equals("SMS") && p[1].equals(phone)) return p[2];
            }
            sleep(20);
        }
        throw new AssertionError("no SMS for " + phone);
    }

    /** Posts a form to the stand-in as the app would; answers the body. */
    public static String post(String path, String... keyValues) {
        try {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < keyValues.length; i += 2) {
                if (body.length() > 0) body.append('&');
                body.append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL("http://" + host() + "/index.php?s=/api/" + path).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            return read(c);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Fetches a page the app would open in a WebView (url without http://, as the app gets it). */
    public static String get(String url) {
        try {
            return read((HttpURLConnection) new URL(url.startsWith("http") ? url : "http://" + url).openConnection());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(HttpURLConnection c) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) sb.append(line).append('\n');
        }
        return sb.toString();
    }

    /**
     * A person's drag on a pull-to-refresh layout: down with its list at the top (refresh), or up
     * with the list at its end (load more).
     */
    public static void pull(View layout, boolean up) {
        ListView list = (ListView) ((ViewGroup) layout).getChildAt(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the last pull's result is shown, then hidden
        // a data change laid out in the same frame keeps the list where it was: scroll until it shows that end
        waitFor(() -> {
            list.setSelection(up ? list.getCount() - 1 : 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return up ? list.getLastVisiblePosition() == list.getCount() - 1 : list.getFirstVisiblePosition() == 0;
        });
        long t = SystemClock.uptimeMillis();
        float from = 300, to = up ? 0 : 600;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, from, 0));
        for (int i = 1; i <= 10; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, from + (to - from) * i / 10, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 50, to, 0));
    }

    /** Runs the main looper until the condition holds (HTTP answers arrive from another thread). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            sleep(20);
        }
        fail("condition not met in time");
    }

    /**
     * Lets the requests still in flight finish and deliver their callbacks within this test, so
     * that none reaches the next one (the main looper outlives a test). Call it after each test.
     */
    public static void settle() {
        long end = System.currentTimeMillis() + 10000;
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(30);
            quiet = httpBusy() || !shadowOf(Looper.getMainLooper()).isIdle() ? 0 : quiet + 1;
        }
    }

    private static boolean httpBusy() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("http") && t.getState() == Thread.State.RUNNABLE) return true;
        }
        return false;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
