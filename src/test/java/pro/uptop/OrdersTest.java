package pro.uptop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class OrdersTest extends AppTest {
static final String IDAPP = "com.example.app";
Orders orders;

/** Opens Orders for apphash "h1"; the panel answers getOffer with an active offer, changed by the pairs given. */
void open(String... changes) throws InterruptedException {
    String[] fields = {"apphash", "h1", "idapp", IDAPP, "name", "Погода", "text", "Описание", "imgs", "p.png",
            "ispPrice", "15", "launch", "1", "launch2day", "0", "link", "", "referer", "", "onKey", "0",
            "searchKey", "", "status", "active", "install", "0", "launchStat", "0", "data", "202"};
    Map<String, String> offer = new LinkedHashMap<>();
    for (int i = 0; i < fields.length; i += 2) offer.put(fields[i], fields[i + 1]);
    for (int i = 0; i < changes.length; i += 2) offer.put(changes[i], changes[i + 1]);
    replies.put("getOffer", "[" + new Gson().toJson(offer) + "]");
    hold();
    orders = Robolectric.buildActivity(Orders.class, new Intent().putExtra("apphash", "h1")).setup().get();
    assertFalse(orders.findViewById(R.id.btnDownload).isEnabled());
    settle();
}

String text(int id) {
    return ((TextView) orders.findViewById(id)).getText().toString();
}

Button click(int id) throws InterruptedException {
    Button button = orders.findViewById(id);
    assertTrue(button.isEnabled());
    hold();
    button.performClick();
    settle();
    return button;
}

void assertGone(int... ids) {
    for (int id : ids) assertEquals(View.GONE, orders.findViewById(id).getVisibility());
}

void assertLocked(int id) {
    Button button = orders.findViewById(id);
    assertFalse(button.isEnabled());
    assertEquals(R.drawable.button_pressed, shadowOf(button.getBackground()).getCreatedFromResId());
}

void assertToast(int string) {
    assertEquals(orders.getString(string), ShadowToast.getTextOfLatestToast());
}

static void running(String process) {
    ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
    info.processName = process;
    Context app = RuntimeEnvironment.getApplication();
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
}

@Test
public void detailsOfAnActiveOfferWithANextDayLaunch() throws Exception {
    open("launch2day", "1", "install", "1", "launchStat", "1", "data", "12:30");
    assertEquals("h1", posted("getOffer").get("apphash"));
    assertEquals("Погода", text(R.id.tvName));
    assertEquals("Описание", text(R.id.tvText));
    assertEquals("15 p. 12:30", text(R.id.tvPrice));
    assertLocked(R.id.btnInstall);
    assertLocked(R.id.btnLaunch);
    assertGone(R.id.btnDownload);
    assertEquals(View.VISIBLE, orders.findViewById(R.id.btnLaunch2day).getVisibility());
    assertFalse(orders.findViewById(R.id.btnLaunch2day).isEnabled());
    assertTrue(text(R.id.btnLaunch2day).startsWith("Время до запуска: 12:30\n"));

    open("launch2day", "1", "launchStat", "1", "data", "101");
    assertEquals("15 p. 00:00", text(R.id.tvPrice));
    assertTrue(orders.findViewById(R.id.btnLaunch2day).isEnabled());

    open("launch2day", "1", "data", "12:30");
    assertEquals("15 p. 1 day", text(R.id.tvPrice));
    assertTrue(orders.findViewById(R.id.btnLaunch).isEnabled());
    open("launch2day", "1", "launchStat", "1");
    assertEquals("15 p. 1 day", text(R.id.tvPrice));
}

@Test
public void detailsOfOffersWithoutLaunchStepsOrNotActive() throws Exception {
    open("launch", "0");
    assertEquals("15 р.", text(R.id.tvPrice));
    assertGone(R.id.btnLaunch, R.id.tvMinutes, R.id.tv2day, R.id.btnLaunch2day);
    assertTrue(orders.findViewById(R.id.btnInstall).isEnabled());

    open("status", "complete");
    assertEquals("Погода", text(R.id.tvName));
    assertEquals(orders.getString(R.string.orders_not_active), text(R.id.tvText));
    assertGone(R.id.btnDownload, R.id.btnInstall, R.id.btnLaunch);

    open("referer", null);
    assertFalse(orders.findViewById(R.id.btnDownload).isEnabled());
    assertToast(R.string.main_error_connect);
}

@Test
public void getTheAppOpensTheLinkAsTheOfferSays() throws Exception {
    open();
    click(R.id.btnDownload);
    assertEquals("notfound", posted("setStateStatus").get("status"));
    assertEquals("market://details?id=" + IDAPP, nextStarted().getDataString());

    open("link", "https://shop.example/app", "referer", "http://ref.example/");
    click(R.id.btnDownload);
    Intent browser = nextStarted();
    assertEquals(Browser.class.getName(), browser.getComponent().getClassName());
    ViewGroup content = Robolectric.buildActivity(Browser.class, browser).setup().get().findViewById(android.R.id.content);
    ShadowWebView web = shadowOf((WebView) content.getChildAt(0));
    assertEquals("https://shop.example/app", web.getLastLoadedUrl());
    assertEquals("http://ref.example/", web.getLastAdditionalHttpHeaders().get("Referer"));

    open("onKey", "1", "searchKey", "погода");
    click(R.id.btnDownload);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(((TextView) dialog.findViewById(R.id.dialogTextViewCaption)).getText().toString().contains("\"погода\""));
    dialog.findViewById(R.id.dialogButtonYES).performClick();
    assertEquals("market://search?q=погода", Uri.decode(nextStarted().getDataString()));
}

@Test
public void getAnAppAlreadyInstalledReportsItFound() throws Exception {
    install(IDAPP, false);
    open();
    click(R.id.btnDownload);
    assertEquals("found", posted("setStateStatus").get("status"));
    assertGone(R.id.btnDownload, R.id.btnInstall, R.id.btnLaunch);
    assertEquals(orders.getString(R.string.orders_not_active), text(R.id.tvText));
    assertNull(shadowOf(orders).getNextStartedActivity());
}

@Test
public void confirmInstall() throws Exception {
    open();
    click(R.id.btnInstall);
    assertToast(R.string.orders_bad_install);
    assertEquals(1, posted.size());

    install(IDAPP, false);
    replies.put("setInstall", "OK");
    click(R.id.btnInstall);
    assertLocked(R.id.btnInstall);
    assertEquals("h1", posted("setInstall").get("apphash"));
    assertNull(shadowOf(orders).getNextStartedActivity());

    replies.put("setInstall", "403");
    open();
    assertTrue(click(R.id.btnInstall).isEnabled());
    assertToast(R.string.main_error_connect);
}

@Test
public void completingAnOfferListsTheOffersAnew() throws Exception {
    install(IDAPP, false);
    replies.put("setInstall", "complet");
    open("launch", "0");
    click(R.id.btnInstall);
    assertLocked(R.id.btnInstall);
    assertToast(R.string.orders_complete);
    Intent tabOffers = nextStarted();
    assertEquals("null", tabOffers.getStringExtra("getoffers"));

    replies.put("getOffers", OffersTest.TWO);
    Offers offers = (Offers) Robolectric.buildActivity(TabOffers.class, tabOffers).setup().get().getCurrentActivity();
    settle();
    assertNotNull(posted("getOffers"));
    assertEquals(2, offers.getListView().getCount());
}

@Test
public void confirmLaunchOfARunningApp() throws Exception {
    running(IDAPP);
    replies.put("setLaunch", "OK");
    open("launch2day", "1");
    click(R.id.btnLaunch);
    assertLocked(R.id.btnLaunch);
    assertEquals("h1", posted("setLaunch").get("apphash"));
    assertEquals(orders.getString(R.string.launch2day), text(R.id.tv2day));
    assertTrue(text(R.id.btnLaunch2day).startsWith("Время до запуска: 24:00"));

    replies.put("setLaunch", "403");
    open();
    assertTrue(click(R.id.btnLaunch).isEnabled());
    assertToast(R.string.main_error_connect);
}

@Test
public void confirmLaunchStartsTheAppFirst() throws Exception {
    open();
    click(R.id.btnLaunch);
    assertToast(R.string.orders_bad_launch);
    assertEquals(1, posted.size());

    install(IDAPP, true);
    replies.put("setLaunch", "complet");
    click(R.id.btnLaunch);
    assertLocked(R.id.btnLaunch);
    assertEquals(TabOffers.class.getName(), nextStarted().getComponent().getClassName());
    assertEquals(IDAPP, nextStarted().getComponent().getPackageName());
}

@Test
public void confirmNextDayLaunch() throws Exception {
    running(IDAPP);
    replies.put("setLaunch2day", "424");
    open("launch2day", "1", "launchStat", "1", "data", "101");
    assertTrue(click(R.id.btnLaunch2day).isEnabled());
    assertToast(R.string.error_lay_btn_launch2day);
    replies.put("setLaunch2day", "complet");
    click(R.id.btnLaunch2day);
    assertLocked(R.id.btnLaunch2day);
    assertEquals(TabOffers.class.getName(), nextStarted().getComponent().getClassName());

    running("other.app");
    open("launch2day", "1", "launchStat", "1", "data", "101");
    click(R.id.btnLaunch2day);
    assertToast(R.string.orders_bad_launch);
    install(IDAPP, true);
    replies.put("setLaunch2day", "error");
    click(R.id.btnLaunch2day);
    assertEquals(IDAPP, nextStarted().getComponent().getPackageName());
    assertToast(R.string.main_error_connect);
}
}
