// Stand-in for the RxHttp library (not served): a form POST to the backend's base URL, its JSON
// answer parsed with Gson, as an RxJava Observable run on the io scheduler.
package rxhttp.wrapper.param;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

public class RxHttp {
    private static String baseUrl = "";
    private final String url;
    private final StringBuilder form = new StringBuilder();

    private RxHttp(String url) {
        this.url = url;
    }

    /** Sets the base URL every relative path is resolved against. */
    public static void init(String url) {
        baseUrl = url;
    }

    /** A POST form request to base URL + path. */
    public static RxHttp r(String path) {
        return new RxHttp(baseUrl + path);
    }

    /** Adds a form parameter. */
    public RxHttp v(String key, Object value) {
        if (form.length() > 0) form.append('&');
        form.append(URLEncoder.encode(key, StandardCharsets.UTF_8)).append('=')
                .append(URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8));
        return this;
    }

    /** Sends the request on subscription and parses the answer into the type. */
    public <T> Observable<T> c(Class<T> type) {
        return Observable.fromCallable(() -> new Gson().fromJson(post(), type))
                .subscribeOn(Schedulers.io());
    }

    private String post() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            if (status / 100 != 2) throw new IOException("HTTP " + status + " from " + url);
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                return body.toString(StandardCharsets.UTF_8);
            }
        } finally {
            conn.disconnect();
        }
    }
}
