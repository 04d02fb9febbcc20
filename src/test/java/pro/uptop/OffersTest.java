package pro.uptop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class OffersTest extends AppTest {
static final String TWO = "[{\"apphash\":\"h1\",\"idapp\":\"com.example.one\",\"imgs\":\"1.png\",\"name\":\"Первое\","
        + "\"launch2day\":\"0\",\"data\":\"202\",\"ispPrice\":\"5\"},"
        + "{\"apphash\":\"h2\",\"idapp\":\"com.example.two\",\"imgs\":\"2.png\",\"name\":\"Второе\","
        + "\"launch2day\":\"1\",\"data\":\"202\",\"ispPrice\":\"15\"}]";

static Offers open(String getoffers) {
    Intent intent = new Intent();
    if (getoffers != null) intent.putExtra("getoffers", getoffers);
    TabOffers tabOffers = Robolectric.buildActivity(TabOffers.class, intent).setup().get();
    Offers offers = (Offers) tabOffers.getCurrentActivity();
    assertSame(tabOffers, offers.getParent());
    return offers;
}

static String row(ListView list, int position, int id) {
    return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
}

@Test
public void startAsksThePanelAndListsItsOffers() throws Exception {
    replies.put("getOffers", TWO);
    hold();
    Offers offers = open(null);
    assertNull(offers.getListAdapter());
    settle();
    ListView list = offers.getListView();
    assertNotNull(posted("getOffers"));
    assertEquals(2, list.getCount());
    assertEquals("Второе", row(list, 1, R.id.label));
    assertEquals("15 p. 1 day", row(list, 1, R.id.price));
}

@Test
public void statusWordsShowAToastOrTheNoOffersDialog() {
    Offers offers = open("403");
    assertEquals("Error Connection", ShadowToast.getTextOfLatestToast());
    assertNull(offers.getListAdapter());

    open("404");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    assertEquals(offers.getString(R.string.done_body_dialog), shadowOf(dialog).getMessage().toString());
}

@Test
public void panelRepliesOfNoOffersOrAFailure() throws Exception {
    replies.put("getOffers", "404");
    open("null");
    settle();
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

    server.stop(0);
    ShadowToast.reset();
    Offers offers = open("null");
    settle();
    assertNull(offers.getListAdapter());
    assertEquals("Error Connection", ShadowToast.getTextOfLatestToast());
}

@Test
public void priceTextFollowsLaunch2dayAndData() {
    String offer = "{\"apphash\":\"h\",\"idapp\":\"i\",\"name\":\"n\",\"ispPrice\":\"15\",";
    ListView list = open("[" + offer + "\"launch2day\":\"1\",\"data\":\"101\"}," + offer + "\"launch2day\":\"1\",\"data\":\"12:30\"},"
            + offer + "\"launch2day\":\"0\",\"data\":\"101\"}]").getListView();
    assertEquals("15 p. 00:00", row(list, 0, R.id.price));
    assertEquals("15 p. 12:30", row(list, 1, R.id.price));
    assertEquals("15 p.", row(list, 2, R.id.price));
}

@Test
public void aRowWhoseAppIsInstalledIsReportedFound() throws Exception {
    install("com.example.two", false);
    open(TWO);
    assertEquals("found", posted("setStateStatus").get("status"));
    for (Map<String, String> form : posted) assertEquals("h2", form.get("apphash"));
}

@Test
public void tappingARowOpensOrdersWithItsApphash() {
    ListView list = open(TWO).getListView();
    list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
    Intent intent = nextStarted();
    assertEquals(Orders.class.getName(), intent.getComponent().getClassName());
    assertEquals("h2", intent.getStringExtra("apphash"));
}
}
