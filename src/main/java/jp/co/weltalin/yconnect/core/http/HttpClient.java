package jp.co.weltalin.yconnect.core.http;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import jp.co.weltalin.yconnect.sso.api.remoteconfiguration.TimeoutSetting;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The login SDK's HTTP client: one request at a time, redirects are not followed (callers read
 * Location themselves). After a request it holds the status, the body, the headers (looked up
 * ignoring case), the Set-Cookie values and the server time of the response. Network errors are
 * thrown as IOException.
 */
public class HttpClient {

    private static final OkHttpClient BASE_CLIENT = new OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .build();

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private TimeoutSetting timeout = new TimeoutSetting();

    private int statusCode;
    private String responseBody;
    private HttpHeaders responseHeaders = new HttpHeaders();
    private List<String> responseCookies = new ArrayList<>();
    private long responseTime;

    public void setTimeout(TimeoutSetting timeout) {
        if (timeout != null) {
            this.timeout = timeout;
        }
    }

    /** GET; parameters (may be null) go into the query. */
    public void requestGet(String url, HttpParameters parameters, HttpHeaders headers) throws IOException {
        HttpUrl base = HttpUrl.parse(app.prefs.ServerUrl.rewrite(url));
        if (base == null) {
            throw new IOException("Invalid URL: " + url);
        }
        HttpUrl.Builder urlBuilder = base.newBuilder();
        if (parameters != null) {
            for (Map.Entry<String, String> e : parameters.entrySet()) {
                if (e.getValue() != null) {
                    urlBuilder.addQueryParameter(e.getKey(), e.getValue());
                }
            }
        }
        execute(new Request.Builder().url(urlBuilder.build()).get(), headers);
    }

    /** POST; parameters (may be null) go into a form body. */
    public void requestPost(String url, HttpParameters parameters, HttpHeaders headers) throws IOException {
        FormBody.Builder form = new FormBody.Builder();
        if (parameters != null) {
            for (Map.Entry<String, String> e : parameters.entrySet()) {
                if (e.getValue() != null) {
                    form.add(e.getKey(), e.getValue());
                }
            }
        }
        execute(newRequest(url).post(form.build()), headers);
    }

    /** POST of a JSON body, or of the Content-Type that headers name. */
    public void requestPostBody(String url, String body, HttpHeaders headers) throws IOException {
        MediaType type = JSON;
        if (headers != null && headers.get("Content-Type") != null) {
            type = MediaType.parse(headers.get("Content-Type"));
        }
        execute(newRequest(url).post(RequestBody.create(body == null ? "" : body, type)), headers);
    }

    private static Request.Builder newRequest(String url) throws IOException {
        HttpUrl parsed = HttpUrl.parse(app.prefs.ServerUrl.rewrite(url));
        if (parsed == null) {
            throw new IOException("Invalid URL: " + url);
        }
        return new Request.Builder().url(parsed);
    }

    private void execute(Request.Builder builder, HttpHeaders headers) throws IOException {
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                if (e.getValue() != null) {
                    builder.header(e.getKey(), e.getValue());
                }
            }
        }
        OkHttpClient client = BASE_CLIENT.newBuilder()
                .connectTimeout(timeout.getConnectTimeout(), TimeUnit.MILLISECONDS)
                .readTimeout(timeout.getReadTimeout(), TimeUnit.MILLISECONDS)
                .build();

        statusCode = 0;
        responseBody = null;
        responseHeaders = new HttpHeaders();
        responseCookies = new ArrayList<>();
        responseTime = 0;

        try (Response response = client.newCall(builder.build()).execute()) {
            statusCode = response.code();
            for (String name : response.headers().names()) {
                responseHeaders.put(name, response.header(name));
            }
            responseCookies = new ArrayList<>(response.headers("Set-Cookie"));
            Date date = response.headers().getDate("Date");
            responseTime = date == null ? 0 : date.getTime() / 1000;
            ResponseBody body = response.body();
            responseBody = body == null ? "" : body.string();
        }
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public HttpHeaders getResponseHeaders() {
        return responseHeaders;
    }

    /** Every Set-Cookie value of the response, in order. */
    public List<String> getResponseCookies() {
        return responseCookies;
    }

    /** The response's Date header in epoch seconds; 0 when it has none. */
    public long getResponseTime() {
        return responseTime;
    }
}
