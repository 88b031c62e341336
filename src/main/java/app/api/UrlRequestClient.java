/*
 * Fetches a plain URL with OkHttp and returns the reply as a raw, text or file response chosen by
 * the options body, mapping failures to numbered PSApiClientException codes. send holds the
 * instance lock and calls performRequest, which builds a per-call client with any set timeouts,
 * runs the request and closes the body afterward. The in-flight Call sits in a volatile field so
 * cancel, which takes no lock, can abort it from another thread.
 */
package app.api;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import jp.co.weltalin.android.photostorage.lib.core.PSApiClientException;

import app.api.response.BaseResponse;
import app.api.response.FileResponse;
import app.api.response.RawResponse;
import app.api.response.TextResponse;

public class UrlRequestClient {
	/**
	 * Timeouts are in milliseconds, where UNSET_VALUE (-1) keeps the client default. The body
	 * picks the result: SimpleStreamBody hands the stream to its reader, SimpleFileBody saves to a
	 * file, and null gives a RawResponse.
	 */
	public static class StringRequestOptions {
		public static int UNSET_VALUE = -1;

		private int connectTimeout = UNSET_VALUE;
		private int readTimeout = UNSET_VALUE;
		private int writeTimeout = UNSET_VALUE;
		private SimpleRequestBody body = null;

		public interface SimpleRequestBody {
		}

		public interface SimpleStreamReader {
			void read(InputStream response) throws IOException;
		}

		/**
		 * Built only through of, since the constructor is private; SimpleFileBody follows the same
		 * pattern.
		 */
		public static class SimpleStreamBody implements SimpleRequestBody {
			private SimpleStreamReader callback;

			private SimpleStreamBody(SimpleStreamReader callback) {
				this.callback = callback;
			}

			public static SimpleStreamBody of(SimpleStreamReader callback) {
				return new SimpleStreamBody(callback);
			}

			public SimpleStreamReader getCallback() {
				return callback;
			}
		}

		public static class SimpleFileBody implements SimpleRequestBody {
			private File file;

			private SimpleFileBody(File file) {
				this.file = file;
			}

			public static SimpleFileBody of(File file) {
				return new SimpleFileBody(file);
			}

			public File getFile() {
				return file;
			}
		}

		public int getConnectTimeout() {
			return connectTimeout;
		}

		public SimpleRequestBody getBody() {
			return body;
		}

		public int getReadTimeout() {
			return readTimeout;
		}

		public int getWriteTimeout() {
			return writeTimeout;
		}

		public void setBody(SimpleRequestBody body) {
			this.body = body;
		}
	}

	private volatile Call call;
	private OkHttpClient client;

	public UrlRequestClient() {
		super();
		client = createClient();
	}

	private OkHttpClient createClient() {
		return new OkHttpClient();
	}

	/**
	 * Copies the field before the null check so a concurrent finally clearing it cannot cause a
	 * null dereference; returns false when nothing is running.
	 */
	public boolean cancel() {
		Call current = call;
		if (current == null) {
			return false;
		}
		current.cancel();
		return true;
	}

	synchronized public BaseResponse send(String url, StringRequestOptions options) throws PSApiClientException {
		return performRequest(url, options);
	}

	private BaseResponse performRequest(String url, StringRequestOptions options) throws PSApiClientException {
		Response response = null;
		int connectTimeout = StringRequestOptions.UNSET_VALUE;
		int readTimeout = StringRequestOptions.UNSET_VALUE;
		int writeTimeout = StringRequestOptions.UNSET_VALUE;

		StringRequestOptions.SimpleRequestBody optionsBody = null;
		if (options != null) {
			connectTimeout = options.getConnectTimeout();
			readTimeout = options.getReadTimeout();
			writeTimeout = options.getWriteTimeout();
			optionsBody = options.getBody();
		}
		try {
			OkHttpClient.Builder clientBuilder = client.newBuilder();
			// No method, headers or body are set, so Request.Builder sends a GET with no added
			// headers.
			Request.Builder requestBuilder = new Request.Builder().url(url);

			if (connectTimeout != StringRequestOptions.UNSET_VALUE) {
				clientBuilder.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
			}
			if (readTimeout != StringRequestOptions.UNSET_VALUE) {
				clientBuilder.readTimeout(readTimeout, TimeUnit.MILLISECONDS);
			}
			if (writeTimeout != StringRequestOptions.UNSET_VALUE) {
				clientBuilder.writeTimeout(writeTimeout, TimeUnit.MILLISECONDS);
			}
			OkHttpClient httpClient = clientBuilder.build();
			call = httpClient.newCall(requestBuilder.build());
			response = call.execute();
			// When httpClient.followRedirects() is false, any status from 300 to 399 (e.g. 302) becomes code 5.
			if (!httpClient.followRedirects()) {
				int responseCode = response.code();
				if (responseCode >= 300 && responseCode < 400) {
					throw new PSApiClientException(5);
				}
			}
			if (optionsBody instanceof StringRequestOptions.SimpleStreamBody) {
				StringRequestOptions.SimpleStreamReader callback = ((StringRequestOptions.SimpleStreamBody) optionsBody).getCallback();
				// The reader is passed on to loadTextAlt, and the IOException its read may throw
				// is mapped by the catch blocks below.
				return TextResponse.loadTextAlt(response, callback);
			} else if (optionsBody instanceof StringRequestOptions.SimpleFileBody) {
				return FileResponse.downloadToFile(response, ((StringRequestOptions.SimpleFileBody) optionsBody).getFile());
			}
			return RawResponse.fromResponse(response);
		} catch (MalformedURLException e) {
			throw new PSApiClientException(2, e);

		} catch (UnknownHostException e) {
			throw new PSApiClientException(3, e);

		} catch (FileNotFoundException e) {
			throw new PSApiClientException(4, e);

		} catch (SocketTimeoutException e) {
			throw new PSApiClientException(8, e);

		} catch (IOException e) {
			// Code 7 when call.isCanceled() is true, otherwise 13. The IOException subclasses above are
			// caught first.
			if (call.isCanceled()) {
				throw new PSApiClientException(7, e);
			} else {
				throw new PSApiClientException(13, e);
			}

		} catch (Exception e) {
			throw new PSApiClientException(e);
		} finally {
			// The body is closed only after the result is built, so returned objects cannot read
			// it afterward; close errors are swallowed so they never replace the result or the
			// thrown code.
			try {
				if (response != null) {
					response.body().close();
				}
				call = null;
			} catch (Exception e) {
			}
		}
	}
}
