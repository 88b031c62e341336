/*
 * Sends ApiRequest objects over OkHttp and turns each reply into a BaseResponse, mapping network
 * failures to numbered PSApiClientException codes. send and sendWithRetries lead to
 * sendWithTokenRefresh, which runs executeWithRetry. That loops over executeOnce, which calls
 * performRequest to build a per-call client, add the bearer token and headers, execute the request
 * and check redirects. When a reply matches an ErrorType, a new token is taken from the
 * TokenProvider and the whole retry loop runs again. The in-flight Call is kept in a volatile
 * field so cancel can abort it from another thread.
 */
package app.api;

import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import jp.co.weltalin.android.photostorage.lib.core.PSApiClientException;

import api.photo.request.ApiRequest;

import app.api.response.BaseResponse;
import app.api.response.FileResponse;
import app.api.response.JsonResponse;
import app.api.response.RawResponse;
import app.api.response.TextResponse;

public class ApiClient {
	/**
	 * Supplies a replacement access token after a token error; returning null makes
	 * sendWithTokenRefresh fail with code 6.
	 */
	public interface TokenProvider {
		String getToken() throws PSApiClientException;
	}

	/**
	 * Per-call timeouts in milliseconds, where UNSET_VALUE (-1) keeps the client default, plus a
	 * body kind that picks which response type performRequest returns.
	 */
	public static class RequestOptions {
		public static int UNSET_VALUE = -1;

		private int connectTimeout = UNSET_VALUE;
		private int readTimeout = UNSET_VALUE;
		private int writeTimeout = UNSET_VALUE;
		private RequestBody body = null;

		public interface RequestBody {
		}

		public interface StreamReader {
			void read(InputStream response);
		}

		public static class StreamBody implements RequestBody {

			public StreamReader getCallback() {
				return null;
			}
		}

		public static class FileBody implements RequestBody {
			private File file;

			public File getFile() {
				return file;
			}
		}

		public RequestOptions() {
		}

		public int getConnectTimeout() {
			return connectTimeout;
		}

		public RequestBody getBody() {
			return body;
		}

		public int getReadTimeout() {
			return readTimeout;
		}

		public int getWriteTimeout() {
			return writeTimeout;
		}

		public boolean isStreamBody() {
			return (body instanceof StreamBody);
		}

		public boolean isFileBody() {
			return (body instanceof FileBody);
		}

		public void setConnectTimeout(int connectTimeout) {
			this.connectTimeout = connectTimeout;
		}

		public void setReadTimeout(int readTimeout) {
			this.readTimeout = readTimeout;
		}

		public void setWriteTimeout(int writeTimeout) {
			this.writeTimeout = writeTimeout;
		}
	}

	/**
	 * Set just before execute and reset to null in finally, so it is non-null only while a request
	 * is in flight.
	 */
	private volatile Call call;
	private OkHttpClient client;
	/**
	 * Sent as a bearer token when non-null; a null token also turns off the refresh path in
	 * sendWithTokenRefresh.
	 */
	private String accessToken = null;
	private TokenProvider tokenProvider;
	/**
	 * Number of token refreshes allowed after a token error; 0 returns the first response
	 * unchanged.
	 */
	private int retryCount;

	@Deprecated
	public ApiClient(String accessToken) {
		super();
		setAccessToken(accessToken);
		client = createClient();
	}

	private OkHttpClient createClient() {
		return new OkHttpClient();
	}

	private BaseResponse executeOnce(ApiRequest request, RequestOptions option) throws
			PSApiClientException {
		return performRequest(request, option, true);
	}

	/**
	 * Each attempt is a full performRequest. Example: maxRetries 3 with two timeouts (code 8) and
	 * then a success makes three calls and returns the third result; with maxRetries 1 any failure
	 * is rethrown at once.
	 */
	private BaseResponse executeWithRetry(ApiRequest request, RequestOptions option, int maxRetries)
			throws PSApiClientException {
		PSApiClientException e = null;
		for (int i = 0; i < maxRetries; i++) {
			try {
				return executeOnce(request, option);
			} catch (PSApiClientException ex) {
				e = ex;
				// 7: cancelled; 1 and 8 (socket timeout) are retried
				if (e.getErrorCode() == 7) {
					throw e;
				} else if (i + 1 >= maxRetries) {
					// （再送なし）
					throw e;
				} else if (e.getErrorCode() == 1 || e.getErrorCode() == 8) {
					// （再送あり）
				} else {
					// （再送なし）
					throw e;
				}
			}
		}
		// Reached only when maxRetries is 0 or less, since every failing attempt inside the loop
		// either throws or moves on to the next attempt.
		throw new PSApiClientException(99);
	}

	/**
	 * Not synchronized, so it can run while a sender holds the lock. Copying the field first
	 * avoids a null read if finally clears it between the check and the cancel.
	 */
	public boolean cancel() {
		Call current = call;
		if (current == null) {
			return false;
		}
		current.cancel();
		return true;
	}

	synchronized public BaseResponse sendWithTokenRefresh(ApiRequest request, RequestOptions option, int maxRetries) throws
			PSApiClientException {
		BaseResponse response = executeWithRetry(request, option, maxRetries);
		// Example: with retryCount 2 and two invalid responses in a row, the second refreshed
		// response is returned rather than an exception.
		if (accessToken != null && tokenProvider != null && isTokenInvalid(response)) {
			int refreshCount = retryCount;
			for (int i = 0; i < refreshCount; i++) {
				String token = tokenProvider.getToken();
				if (token == null) {
					throw new PSApiClientException(6);
				}
				accessToken = token;
				response = executeWithRetry(request, option, maxRetries);
				if (!isTokenInvalid(response)) {
					return response;
				}
			}
		}
		return response;
	}

	public RawResponse send(ApiRequest request) throws PSApiClientException {
		return send(request, null);
	}

	public RawResponse send(ApiRequest request, RequestOptions option) throws PSApiClientException {
		return sendWithRetries(request, option, 1);
	}

	public RawResponse sendWithRetries(ApiRequest request,
									   RequestOptions option, int maxRetries) throws PSApiClientException {
		// File and stream bodies make performRequest return FileResponse or TextResponse, which
		// would fail the RawResponse cast below.
		if (option != null && (option.isFileBody() || option.isStreamBody())) {
			throw new IllegalArgumentException("Options is Invalid.");
		}
		return (RawResponse) sendWithTokenRefresh(request, option, maxRetries);
	}

	synchronized public BaseResponse performRequestWithoutRedirects(ApiRequest request, RequestOptions option) throws
			PSApiClientException {
		return performRequest(request, option, false);
	}

	private BaseResponse performRequest(ApiRequest request, RequestOptions option, boolean follow) throws PSApiClientException {
		Response response = null;
		int connectTimeout = RequestOptions.UNSET_VALUE;
		int readTimeout = RequestOptions.UNSET_VALUE;
		int writeTimeout = RequestOptions.UNSET_VALUE;

		RequestOptions.RequestBody optionsBody = null;
		if (option != null) {
			connectTimeout = option.getConnectTimeout();
			readTimeout = option.getReadTimeout();
			writeTimeout = option.getWriteTimeout();
			optionsBody = option.getBody();
		}

		try {
			// newBuilder derives a client from the shared one, so timeout and redirect settings
			// apply only to this call.
			OkHttpClient.Builder clientBuilder = client.newBuilder();
			if (!follow) {
				clientBuilder.followRedirects(false);
			}

			Request.Builder requestBuilder = new Request.Builder().url(request.buildUrl());

			if (connectTimeout != RequestOptions.UNSET_VALUE) {
				clientBuilder.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
			}

			if (readTimeout != RequestOptions.UNSET_VALUE) {
				clientBuilder.readTimeout(readTimeout, TimeUnit.MILLISECONDS);
			}

			if (writeTimeout != RequestOptions.UNSET_VALUE) {
				clientBuilder.writeTimeout(writeTimeout, TimeUnit.MILLISECONDS);
			}

			// Added before request.getHeaders(); addHeader appends, so a request header named
			// Authorization is sent as a second value, not a replacement.
			if (accessToken != null) {
				requestBuilder.addHeader("Authorization", "Bearer " + accessToken); // TODO - これ、request.getHeaders()に移しても良いかも
			}

			Map<String, String> headers = request.getHeaders();
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				requestBuilder.addHeader(entry.getKey(), entry.getValue());
			}

			ApiRequest.RequestBody apiRequestBody = null;
			apiRequestBody = request.getBody();
			byte[] bodyBytes = request.getBodyBytes();
			MediaType mediaType = MediaType.parse(request.getContentType());
			okhttp3.RequestBody requestBody = null;
			// Stays "0" when neither body source is set, so a bodyless request still sends an
			// explicit zero Content-Length.
			String contentLength = "0";
			requestBuilder.cacheControl(CacheControl.FORCE_NETWORK);

			// ContentTypeによってなどではなく request.getBody() か request.getBodyBytes() が有効にセットされていたら、ContentTypeやContentLengthの指定をするようにしておく
			if (apiRequestBody != null) {
				// getBody wins over getBodyBytes when both are set; only the byte array uses the
				// request's content type.
				requestBody = BodyConverter.toRequestBody(apiRequestBody);
				contentLength = String.valueOf(requestBody.contentLength());
			} else if (bodyBytes != null) {
				requestBody = okhttp3.RequestBody.create(mediaType, bodyBytes);
				contentLength = String.valueOf(requestBody.contentLength());
			}

			requestBuilder.method(request.getMethod(), requestBody);
			requestBuilder.addHeader("Content-Length", contentLength);

			OkHttpClient httpClient = clientBuilder.build();
			call = httpClient.newCall(requestBuilder.build());

			response = call.execute();
			// When redirects are followed, a redirect without an x-oct-uid header is an error; otherwise any 3xx is
			if (httpClient.followRedirects()) {
				if (response.isRedirect() && TextUtils.isEmpty(response.header("x-oct-uid"))) {
					throw new PSApiClientException(5, "Redirected to " + response.networkResponse().request().url().host());
				}
			} else {
				int httpResponseCode = response.code();
				if (httpResponseCode >= 300 && httpResponseCode < 400) {
					throw new PSApiClientException(5);
				}
			}

			if (optionsBody instanceof RequestOptions.StreamBody) {
				((RequestOptions.StreamBody) optionsBody).getCallback();
				// Unaccepted return value.    TODO - 利用されないかも
				return TextResponse.loadText(response, null);
			} else if (optionsBody instanceof RequestOptions.FileBody) {
				return FileResponse.downloadToFile(response, ((RequestOptions.FileBody) optionsBody).getFile());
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
			// A cancel surfaces as an IOException from execute, so the call's state tells it apart
			// from other I/O failures.
			if (call.isCanceled()) {
				throw new PSApiClientException(7, e);
			} else {
				throw new PSApiClientException(13, e);
			}
		} catch (PSApiClientException e) {
			// Codes thrown inside the try, such as redirect code 5, pass through unchanged instead
			// of being wrapped by the generic branch below.
			throw e;
		} catch (Exception e) {
			throw new PSApiClientException(e);
		} finally {
			// The body is closed after the result is built, so returned objects cannot read from
			// it later; close errors are ignored so they never hide the real outcome.
			try {
				if (response != null) {
					response.body().close();
				}
				call = null;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Example: code 401 with message "invalid_token" gives true; 401 with any other message, or a
	 * response of another type (message stays null), gives false.
	 */
	boolean isTokenInvalid(BaseResponse response) {
		String errorMessage = null;
		if (response instanceof TextResponse) {
			errorMessage = ((TextResponse) response).getErrorMessage();
		} else if (response instanceof FileResponse) {
			errorMessage = ((FileResponse) response).getErrorMessage();
		} else if (response instanceof RawResponse) {
			// Wraps the raw reply as a JsonResponse so its error message can be read;
			// parseResponse is overridden to do nothing.
			WrappedResult item = new WrappedResult((RawResponse) response);
			errorMessage = item.getErrorMessage();
		}
		return ErrorType.matches(response.getCode(), errorMessage);
	}

	@Deprecated
	public void setAccessToken(String token) {
		this.accessToken = token;
	}

	@Deprecated
	public void setTokenProvider(TokenProvider tokenProvider, int maxRetry) {
		this.tokenProvider = tokenProvider;
		this.retryCount= maxRetry;
	}

	class WrappedResult extends JsonResponse {
		public WrappedResult(RawResponse response) {
			super(response);
		}

		@Override
		protected void parseResponse() {
		}
	}
}
