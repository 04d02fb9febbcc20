package pro.uptop;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here, where Robolectric is its host: launches the real TabOffers, as the
 * launcher does, and prints its list, a line a row. The README runs it against the panel
 * stand-in (mvn test -Dtest=Start -Dpanel=...).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
@Test
public void start() throws InterruptedException {
    TabOffers tabOffers = Robolectric.buildActivity(TabOffers.class).setup().get();
    AppTest.settle();
    ListView list = ((Offers) tabOffers.getCurrentActivity()).getListView();
    for (int i = 0; i < list.getCount(); i++) {
        View row = list.getAdapter().getView(i, null, list);
        System.out.println(((TextView) row.findViewById(R.id.label)).getText() + " | "
                + ((TextView) row.findViewById(R.id.price)).getText());
    }
}
}
