package pro.uptop;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * POSTs a form, UTF-8 and form-encoded, to the offers panel and gives its reply body as text, or
 * "error" on any failure. The panel address is the system property "panel".
 */
public class PostTask extends AsyncTask<Map<String,String>, Void, String> {

public PostTask(Context context) {
}

@Override
protected String doInBackground(Map<String,String>... params) {
try {
    StringBuilder form = new StringBuilder();
    for (Map.Entry<String,String> e : params[0].entrySet()) {
        if (form.length() > 0) form.append('&');
        form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
            .append(URLEncoder.encode(e.getValue(), "UTF-8"));
    }
    URL url = new URL(System.getProperty("panel", "http://offers-panel.example/panel/"));
    HttpURLConnection con = (HttpURLConnection) url.openConnection();
    con.setDoOutput(true);
    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
    try (OutputStream out = con.getOutputStream()) {
        out.write(form.toString().getBytes("UTF-8"));
    }
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    try (InputStream in = con.getInputStream()) {
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
    }
    return body.toString("UTF-8");
} catch (Exception e) {
    return "error";
}
}
}
