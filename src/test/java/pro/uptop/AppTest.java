package pro.uptop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A panel for the tests on 127.0.0.1, with PostTask's "panel" setting pointed at it: it records
 * each form that the app posts and answers what the test put in replies for its action.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
final Map<String, String> replies = new ConcurrentHashMap<>();
final List<Map<String, String>> posted = new CopyOnWriteArrayList<>();
HttpServer server;
static final AtomicInteger answered = new AtomicInteger();
static int answeredAtHold;
static volatile CountDownLatch held = new CountDownLatch(0);

@Before
public void startPanel() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this::answer);
    server.start();
    System.setProperty("panel", "http://127.0.0.1:" + server.getAddress().getPort() + "/panel/");
}

@After
public void stopPanel() {
    server.stop(0);
}

void answer(HttpExchange exchange) throws IOException {
    Map<String, String> form = new HashMap<>();
    for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
        String[] kv = pair.split("=", 2);
        form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
    }
    posted.add(form);
    try {
        held.await(3, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
        throw new IOException(e);
    }
    answered.incrementAndGet();
    byte[] reply = replies.getOrDefault(form.get("action"), "403").getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(200, reply.length);
    exchange.getResponseBody().write(reply);
    exchange.close();
}

/** From now until settle(), the panel keeps its replies back. */
static void hold() {
    held = new CountDownLatch(1);
    answeredAtHold = answered.get();
}

/**
 * Fails if the UI thread waited for the panel since hold(); then lets the panel answer, waits for
 * the app's posts to end and runs what they hand to the UI thread.
 */
static void settle() throws InterruptedException {
    if (held.getCount() > 0) assertEquals("the UI thread waited for the panel", answeredAtHold, answered.get());
    held.countDown();
    CountDownLatch done = new CountDownLatch(1);
    AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
    assertTrue(done.await(5, TimeUnit.SECONDS));
    shadowOf(Looper.getMainLooper()).idle();
}

/** The form posted with this action, waiting a little for posts that the app doesn't wait for; null if none came. */
Map<String, String> posted(String action) throws InterruptedException {
    for (int i = 0; i < 50; i++) {
        for (Map<String, String> form : posted) if (action.equals(form.get("action"))) return form;
        Thread.sleep(100);
    }
    return null;
}

/** The intent of the activity started last. */
Intent nextStarted() {
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertNotNull(intent);
    return intent;
}

/** Installs the package, with a launcher activity when launchable. */
static void install(String idapp, boolean launchable) {
    ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    PackageInfo info = new PackageInfo();
    info.packageName = idapp;
    pm.installPackage(info);
    if (launchable) {
        ComponentName main = new ComponentName(idapp, idapp + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }
}
}
