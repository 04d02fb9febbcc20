package pro.uptop;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

/**
 * The launcher screen. Its one tab holds Offers, which reads what to list from getOffers().
 */
public class TabOffers extends TabActivity {
@Override
protected void onCreate(Bundle savedInstanceState) {
super.onCreate(savedInstanceState);
TabHost tabHost = getTabHost();
tabHost.addTab(tabHost.newTabSpec("offers").setIndicator(getString(R.string.app_name))
        .setContent(new Intent(this, Offers.class)));
}

/**
 * The "getoffers" extra this screen was started with, or "null" when there is none, so that
 * Offers asks the panel itself.
 */
public String getOffers() {
String getOffers = getIntent().getStringExtra("getoffers");
return getOffers == null ? "null" : getOffers;
}
}
