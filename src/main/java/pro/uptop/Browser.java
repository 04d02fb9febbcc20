package pro.uptop;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

/** Shows the "link" extra in a WebView, sent with the "referer" extra as its Referer header. */
public class Browser extends Activity {
@Override
protected void onCreate(Bundle savedInstanceState) {
super.onCreate(savedInstanceState);
WebView webView = new WebView(this);
setContentView(webView);
Map<String,String> headers = new HashMap<String,String>();
headers.put("Referer", getIntent().getStringExtra("referer"));
webView.loadUrl(getIntent().getStringExtra("link"), headers);
}
}
