/*
 * Sends JSON or form-encoded HTTP requests with a common set of headers and wraps each answer's
 * status code and body text in a MyHttpResponse. Each public request method has a short overload
 * that passes tryAgain as true. On an IOException the method calls itself once more with tryAgain
 * false, so a request is tried at most twice before the exception reaches the caller; the
 * form-encoded token POST is the exception, rethrowing a ClientProtocolException at once. Most
 * methods use HttpURLConnection, where responseStream picks the body stream by status and
 * convertStreamToString reads it, while the plain and long-timeout JSON POSTs use the Apache
 * HttpClient. Header values come from CommonUtils.getApiKey, getDeviceId and, for the token
 * variants, createTokenHeader.
 */
package com.mellabex.library.utils;

import com.mellabex.library.MellabexLib;
import com.mellabex.library.model.Customer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Class for http utils
 */
public class HTTPUtils {
	/*
	 * time in milliseconds
	 */
	private static final int CONNECT_TIMEOUT = 10 * 1000; // always
														  // 10,000 ms

	private static final int CONNECT_TIMEOUT_LONG = 10 * 1000; // when it says
															   // longTimeOut;
															   // 10,000ms

	private static final int READ_TIMEOUT = 20 * 1000;

	/**
	 * Read timeout for the long variants, 20,000 ms like READ_TIMEOUT; used by
	 * doHTTPPostRequestLongTimeout, doHTTPPostRequestWithTokenLongTimeout and the GET called with
	 * longTimeOut set.
	 */
	private static final int READ_TIMEOUT_LONG = 20 * 1000;

	/**
	 * Plain JSON GET without token headers, allowing one retry.
	 */
	public static MyHttpResponse doHTTPGetRequest(String url) throws ClientProtocolException, IOException {
		return doHTTPGetRequest(url, true);
	}

	/**
	 * Opens a fresh HttpURLConnection on each attempt, so a retry never reuses the failed
	 * connection; the recursive call with tryAgain false is the last attempt and its IOException
	 * propagates to the caller.
	 */
	public static MyHttpResponse doHTTPGetRequest(String url, boolean tryAgain)
			throws ClientProtocolException, IOException {
		MyHttpResponse myHttpResponse;

		try {
			URL u = new URL(url);

			HttpURLConnection connection;
			connection = (HttpURLConnection) u.openConnection();

			connection.setRequestMethod("GET");
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setRequestProperty("Accept", "application/json");
			connection.setRequestProperty("ApiKey", CommonUtils.getApiKey());
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("DeviceId", getDeviceId());
			connection.connect();

			// getResponseCode blocks until the status line arrives, bounded by READ_TIMEOUT; a
			// timeout surfaces as an IOException and so triggers the retry.
			int code = connection.getResponseCode();
			// For a status of 400 or more the error stream can be null, in which case
			// convertStreamToString returns null and the response carries a null body.
			InputStream is = responseStream(connection, code);
			String result = convertStreamToString(is);
			myHttpResponse = new MyHttpResponse(code, result);
		} catch (IOException e) {

			// A malformed URL also raises an IOException, so it fails twice before being thrown;
			// exceptions that are not IOExceptions are neither caught nor retried.
			if (tryAgain) {
				myHttpResponse = doHTTPGetRequest(url, false);
			} else {
				throw e;
			}
		}
		return myHttpResponse;
	}

	/**
	 * JSON POST through the Apache client with one retry.
	 */
	public static MyHttpResponse doHTTPPostRequest(String url, String param) throws Exception {
		return doHTTPPostRequest(url, param, true);
	}

	/**
	 * A new DefaultHttpClient is built for each attempt with the short connect and socket
	 * timeouts, and its connection manager is shut down in finally. On a retry the inner call
	 * shuts down its own client before the outer finally shuts down the first one.
	 */
	public static MyHttpResponse doHTTPPostRequest(String url, String param, boolean tryAgain)
			throws IOException {
		MyHttpResponse myHttpResponse;
		HttpClient httpclient = null;

		try {
			// Stays empty when the response has no entity, whereas the HttpURLConnection methods
			// can return a null body.
			String result = "";

			HttpParams my_httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(my_httpParams, CONNECT_TIMEOUT);
			HttpConnectionParams.setSoTimeout(my_httpParams, READ_TIMEOUT);
			httpclient = new DefaultHttpClient(my_httpParams);
			HttpPost httppost = new HttpPost(url);

			httppost.addHeader("Accept", "application/json");
			httppost.addHeader("ApiKey", CommonUtils.getApiKey());
			httppost.addHeader("DeviceId", getDeviceId());
			httppost.addHeader("Content-Type", "application/json");
			// StringEntity encodes param as UTF-8 bytes for the request body.
			httppost.setEntity(new StringEntity(param, "UTF-8"));
			HttpResponse httpResponse;
			httpResponse = httpclient.execute(httppost);
			int status = httpResponse.getStatusLine().getStatusCode();
			HttpEntity entity = httpResponse.getEntity();
			if (entity != null) {
				InputStream is = entity.getContent();
				result = convertStreamToString(is);
			}
			// The raw status is stored; 4xx and 5xx answers are returned, not thrown, so callers
			// must check the code.
			myHttpResponse = new MyHttpResponse(status, result);
		} catch (IOException e) {

			if (tryAgain) {
				myHttpResponse = doHTTPPostRequest(url, param, false);
			} else {
				throw e;
			}
		} finally {
			if (httpclient != null) {
				// Runs after success, after a rethrow and after a retry, releasing this attempt's
				// connections in every case.
				httpclient.getConnectionManager().shutdown();
			}
		}
		return myHttpResponse;
	}

	public static MyHttpResponse doHTTPPostRequestLongTimeout(String url, String param) throws Exception {
		return doHTTPPostRequestLongTimeout(url, param, true);
	}

	/**
	 * Same flow as doHTTPPostRequest but with the _LONG timeout pair; the retry recurses into this
	 * method, so both attempts keep those timeouts.
	 */
	public static MyHttpResponse doHTTPPostRequestLongTimeout(String url, String param, boolean tryAgain)
			throws IOException {
		MyHttpResponse myHttpResponse;
		HttpClient httpclient = null;

		try {
			String result = "";

			HttpParams my_httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(my_httpParams, CONNECT_TIMEOUT_LONG);
			HttpConnectionParams.setSoTimeout(my_httpParams, READ_TIMEOUT_LONG);
			httpclient = new DefaultHttpClient(my_httpParams);
			HttpPost httppost = new HttpPost(url);

			httppost.addHeader("Accept", "application/json");
			httppost.addHeader("ApiKey", CommonUtils.getApiKey());
			httppost.addHeader("DeviceId", getDeviceId());
			httppost.addHeader("Content-Type", "application/json");
			httppost.setEntity(new StringEntity(param, "UTF-8"));
			HttpResponse httpResponse;

			httpResponse = httpclient.execute(httppost);

			int status = httpResponse.getStatusLine().getStatusCode();
			HttpEntity entity = httpResponse.getEntity();
			if (entity != null) {
				InputStream is = entity.getContent();
				result = convertStreamToString(is);
			}
			myHttpResponse = new MyHttpResponse(status, result);
		} catch (IOException e) {

			if (tryAgain) {
				myHttpResponse = doHTTPPostRequestLongTimeout(url, param, false);
			} else {
				throw e;
			}
		} finally {
			if (httpclient != null) {
				httpclient.getConnectionManager().shutdown();
			}
		}
		return myHttpResponse;
	}

	/**
	 * JSON POST over HttpURLConnection without token headers, allowing one retry.
	 */
	public static MyHttpResponse doHTTPPostRequestToOutsideServer(String url, String param) throws Exception {
		return doHTTPPostRequestToOutsideServer(url, param, true);
	}

	public static MyHttpResponse doHTTPPostRequestToOutsideServer(String url, String param, boolean tryAgain)
			throws IOException {
		MyHttpResponse myHttpResponse;

		try {
			URL u = new URL(url);

			HttpURLConnection connection;
			connection = (HttpURLConnection) u.openConnection();

			connection.setRequestMethod("POST");
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setRequestProperty("Accept", "application/json");
			connection.setRequestProperty("ApiKey", CommonUtils.getApiKey());
			connection.setRequestProperty("DeviceId", getDeviceId());
			connection.setRequestProperty("Content-Type", "application/json");
			byte[] postData = param.getBytes("UTF-8");
			// setDoOutput(true) must come before getOutputStream, which otherwise throws;
			// getOutputStream also opens the connection, so the later connect() has no further
			// effect.
			connection.setDoOutput(true);
			OutputStream os = connection.getOutputStream();
			os.write(postData);
			connection.connect();

			int code = connection.getResponseCode();
			InputStream is = responseStream(connection, code);
			String result = convertStreamToString(is);
			myHttpResponse = new MyHttpResponse(code, result);
		} catch (IOException e) {

			if (tryAgain) {
				myHttpResponse = doHTTPPostRequestToOutsideServer(url, param, false);
			} else {
				throw e;
			}
		}
		return myHttpResponse;
	}

	/**
	 * Form-encoded POST built from name/value pairs, without token headers.
	 */
	public static MyHttpResponse doHTTPPostRequestToSageServer(String url,
			List<BasicNameValuePair> nameValuePairs) throws Exception {

		return doHTTPPostRequestToSageServer(url, nameValuePairs, true);
	}

	public static MyHttpResponse doHTTPPostRequestToSageServer(String url,
			List<BasicNameValuePair> nameValuePairs, boolean tryAgain) throws IOException {
		MyHttpResponse myHttpResponse;

		try {
			URL u = new URL(url);

			HttpURLConnection connection;
			connection = (HttpURLConnection) u.openConnection();

			connection.setRequestMethod("POST");
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setRequestProperty("Accept", "application/json");
			connection.setRequestProperty("ApiKey", CommonUtils.getApiKey());
			connection.setRequestProperty("DeviceId", getDeviceId());
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// getDataString turns the pairs into name=value text joined by '&' before it is
			// converted to UTF-8 bytes.
			byte[] postData = getDataString(nameValuePairs).getBytes("UTF-8");
			connection.setDoOutput(true);
			OutputStream os = connection.getOutputStream();
			os.write(postData);
			connection.connect();

			int code = connection.getResponseCode();
			InputStream is = responseStream(connection, code);
			String result = convertStreamToString(is);
			myHttpResponse = new MyHttpResponse(code, result);
		} catch (IOException e) {

			if (tryAgain) {
				myHttpResponse = doHTTPPostRequestToSageServer(url, nameValuePairs, false);
			} else {
				throw e;
			}
		}
		return myHttpResponse;
	}

	/**
	 * Builds an application/x-www-form-urlencoded body by percent-encoding each name and value as
	 * UTF-8. Example: the pairs (q, "a b") and (t, "x&y") give q=a+b&t=x%26y, and an empty list
	 * gives an empty string.
	 */
	private static String getDataString(List<BasicNameValuePair> params)
			throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		// Puts '&' before every pair except the first, so no separator leads or trails.
		boolean first = true;

		for (NameValuePair entry : params) {
			if (first)
				first = false;
			else
				result.append("&");

			result.append(URLEncoder.encode(entry.getName(), "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}

		return result.toString();
	}

	/**
	 * JSON POST carrying the token headers from createTokenHeader, allowing one retry.
	 */
	public static MyHttpResponse doHTTPPostRequestWithToken(String url, String param) throws IOException {
		return doHTTPPostRequestWithToken(url, param, true);
	}

	public static MyHttpResponse doHTTPPostRequestWithToken(String url, String param, boolean tryAgain)
			throws IOException {
		MyHttpResponse myHttpResponse;

		try {
			URL u = new URL(url);

			HttpURLConnection connection;
			connection = (HttpURLConnection) u.openConnection();

			connection.setRequestMethod("POST");
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setRequestProperty("Accept", "application/json");
			connection.setRequestProperty("ApiKey", CommonUtils.getApiKey());
			connection.setRequestProperty("DeviceId", getDeviceId());
			// createTokenHeader always returns a three-entry array, so the three token headers are
			// set on every call; an entry left empty by a failed encryption is still sent as an
			// empty header value.
			String[] token = createTokenHeader();

			if (token != null && token.length == 3) {
				connection.setRequestProperty("TokenType", token[0]);
				connection.setRequestProperty("Token", token[1]);
				connection.setRequestProperty("AuthProvider", token[2]);
			}

			connection.setRequestProperty("Content-Type", "application/json");
			byte[] postData = param.getBytes("UTF-8");
			connection.setDoOutput(true);
			OutputStream os = connection.getOutputStream();
			os.write(postData);
			connection.connect();

			int code = connection.getResponseCode();
			InputStream is = responseStream(connection, code);
			String result = convertStreamToString(is);
			myHttpResponse = new MyHttpResponse(code, result);
		} catch (IOException e) {

			if (tryAgain) {
				myHttpResponse = doHTTPPostRequestWithToken(url, param, false);
			} else {
				throw e;
			}
		}
		return myHttpResponse;
	}

	public static MyHttpResponse doHTTPPostRequestWithToken(String url,
			List<BasicNameValuePair> nameValuePairs) throws IOException, IllegalStateException {

		return doHTTPPostRequestWithToken(url, nameValuePairs, true);
	}

	/**
	 * Form-encoded POST with token headers; the catch for ClientProtocolException must precede the
	 * IOException catch because it is a subclass, and it rethrows without retrying.
	 */
	public static MyHttpResponse doHTTPPostRequestWithToken(String url,
			List<BasicNameValuePair> nameValuePairs, boolean tryAgain)
			throws IOException, IllegalStateException {
		MyHttpResponse myHttpResponse;

		try {
			URL u = new URL(url);

			HttpURLConnection connection;
			connection = (HttpURLConnection) u.openConnection();

			connection.setRequestMethod("POST");
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setRequestProperty("Accept", "application/json");
			connection.setRequestProperty("ApiKey", CommonUtils.getApiKey());
			connection.setRequestProperty("DeviceId", getDeviceId());

			String[] token = createTokenHeader();

			if (token != null && token.length == 3) {
				connection.setRequestProperty("TokenType", token[0]);
				connection.setRequestProperty("Token", token[1]);
				connection.setRequestProperty("AuthProvider", token[2]);
			}

			// Sent as form data here, so the body must be the output of getDataString rather than
			// JSON.
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			byte[] postData = getDataString(nameValuePairs).getBytes("UTF-8");
			connection.setDoOutput(true);
			OutputStream os = connection.getOutputStream();
			os.write(postData);
			connection.connect();

			int code = connection.getResponseCode();
			InputStream is = responseStream(connection, code);
			String result = convertStreamToString(is);
			myHttpResponse = new MyHttpResponse(code, result);
		} catch (ClientProtocolException e) {
			throw e;
		} catch (IOException e) {

			if (tryAgain) {
				myHttpResponse = doHTTPPostRequestWithToken(url, nameValuePairs, false);
			} else {
				throw e;
			}
		} catch (IllegalStateException e) {
			throw e;
		}
		return myHttpResponse;
	}

	public static MyHttpResponse doHTTPPostRequestWithTokenLongTimeout(String url, String param)
			throws Exception {
		return doHTTPPostRequestWithTokenLongTimeout(url, param, true);
	}

	/**
	 * JSON POST with token headers where only the read timeout is the long one.
	 */
	public static MyHttpResponse doHTTPPostRequestWithTokenLongTimeout(String url, String param,
			boolean tryAgain) throws IOException {
		MyHttpResponse myHttpResponse;

		try {
			URL u = new URL(url);

			HttpURLConnection connection;
			connection = (HttpURLConnection) u.openConnection();

			connection.setRequestMethod("POST");
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			// The connect timeout stays CONNECT_TIMEOUT; only reading the answer gets
			// READ_TIMEOUT_LONG.
			connection.setReadTimeout(READ_TIMEOUT_LONG);
			connection.setRequestProperty("Accept", "application/json");
			connection.setRequestProperty("ApiKey", CommonUtils.getApiKey());
			connection.setRequestProperty("DeviceId", getDeviceId());

			String[] token = createTokenHeader();

			if (token != null && token.length == 3) {
				connection.setRequestProperty("TokenType", token[0]);
				connection.setRequestProperty("Token", token[1]);
				connection.setRequestProperty("AuthProvider", token[2]);
			}

			connection.setRequestProperty("Content-Type", "application/json");
			byte[] postData = param.getBytes("UTF-8");
			connection.setDoOutput(true);
			OutputStream os = connection.getOutputStream();
			os.write(postData);
			connection.connect();

			int code = connection.getResponseCode();
			InputStream is = responseStream(connection, code);
			String result = convertStreamToString(is);
			myHttpResponse = new MyHttpResponse(code, result);
		} catch (IOException e) {

			if (tryAgain) {
				myHttpResponse = doHTTPPostRequestWithTokenLongTimeout(url, param, false);
			} else {
				throw e;
			}
		}
		return myHttpResponse;
	}

	/**
	 * GET with token headers and the short timeouts; contentType may be null to leave out the
	 * Content-Type header.
	 */
	public static MyHttpResponse doHTTPGetRequest(String url, String contentType) throws IOException {
		return doHTTPGetRequest(url, contentType, true, false);
	}

	/**
	 * longTimeOut picks the _LONG timeout pair, and the retry passes it on unchanged, so both
	 * attempts use the same timeouts.
	 */
	public static MyHttpResponse doHTTPGetRequest(String url, String contentType, boolean tryAgain,
			boolean longTimeOut) throws IOException {
		MyHttpResponse myHttpResponse;

		try {
			URL u = new URL(url);

			HttpURLConnection connection;

			connection = (HttpURLConnection) u.openConnection();

			connection.setRequestMethod("GET");

			if (longTimeOut) {
				connection.setConnectTimeout(CONNECT_TIMEOUT_LONG);
				connection.setReadTimeout(READ_TIMEOUT_LONG);
			} else {
				connection.setConnectTimeout(CONNECT_TIMEOUT);
				connection.setReadTimeout(READ_TIMEOUT);
			}

			connection.setRequestProperty("Accept", "application/json");
			connection.setRequestProperty("ApiKey", CommonUtils.getApiKey());

			if (contentType != null) {
				connection.setRequestProperty("Content-Type", contentType);
			}

			String[] token = createTokenHeader();

			if (token != null && token.length == 3) {
				connection.setRequestProperty("TokenType", token[0]);
				connection.setRequestProperty("Token", token[1]);
				connection.setRequestProperty("AuthProvider", token[2]);
			}

			connection.setRequestProperty("DeviceId", getDeviceId());
			connection.connect();

			int code = connection.getResponseCode();
			InputStream is = responseStream(connection, code);
			String result = convertStreamToString(is);
			myHttpResponse = new MyHttpResponse(code, result);
		} catch (IOException e) {

			if (tryAgain) {
				myHttpResponse = doHTTPGetRequest(url, contentType, false, longTimeOut);
			} else {
				throw e;
			}
		}
		return myHttpResponse;
	}

	public static MyHttpResponse doHTTPPutRequest(String url, String content) throws IOException {
		return doHTTPPutRequest(url, content, true);
	}

	/**
	 * JSON PUT with token headers, following the same write-then-read steps as the token POST.
	 */
	public static MyHttpResponse doHTTPPutRequest(String url, String param, boolean tryAgain)
			throws IOException {
		MyHttpResponse myHttpResponse;

		try {
			URL u = new URL(url);

			HttpURLConnection connection;
			connection = (HttpURLConnection) u.openConnection();

			connection.setRequestMethod("PUT");
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setRequestProperty("Accept", "application/json");
			connection.setRequestProperty("ApiKey", CommonUtils.getApiKey());
			connection.setRequestProperty("DeviceId", getDeviceId());
			String[] token = createTokenHeader();

			if (token != null && token.length == 3) {
				connection.setRequestProperty("TokenType", token[0]);
				connection.setRequestProperty("Token", token[1]);
				connection.setRequestProperty("AuthProvider", token[2]);
			}

			connection.setRequestProperty("Content-Type", "application/json");
			byte[] postData = param.getBytes("UTF-8");
			connection.setDoOutput(true);
			OutputStream os = connection.getOutputStream();
			os.write(postData);
			connection.connect();

			int code = connection.getResponseCode();
			InputStream is = responseStream(connection, code);
			String result = convertStreamToString(is);
			myHttpResponse = new MyHttpResponse(code, result);
		} catch (IOException e) {

			if (tryAgain) {
				myHttpResponse = doHTTPPutRequest(url, param, false);
			} else {
				throw e;
			}
		}
		return myHttpResponse;
	}

	/**
	 * The answer's body: an answer of 400 or more comes on the error stream, so callers can read
	 * the server's reason with the status code.
	 */
	private static InputStream responseStream(HttpURLConnection connection, int code) throws IOException {
		// Example: a 200 reads getInputStream and a 404 reads getErrorStream, which returns null
		// when the server sent no error body.
		return code < 400 ? connection.getInputStream() : connection.getErrorStream();
	}

	/**
	 * Reads the stream as UTF-8 line by line and appends '\n' after each line, so "a\r\nb" becomes
	 * "a\nb\n". An empty stream gives an empty string and a null stream gives null, and the stream
	 * is closed in finally even when reading fails.
	 */
	public static String convertStreamToString(InputStream is) throws IOException {

		if (is != null) {
			BufferedReader reader = null;

			reader = new BufferedReader(new InputStreamReader(is, "utf-8"));

			StringBuilder sb = new StringBuilder();
			String line = null;

			try {
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
			} finally {
				is.close();
			}
			return sb.toString();
		} else {
			return null;
		}
	}

	/**
	 * Copies the stream into memory in reads of up to 16,384 bytes until read returns -1. The
	 * stream is left open for the caller, and a null stream fails with a NullPointerException.
	 */
	public static byte[] convertStreamToByteArray(InputStream is) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int nRead;
		byte[] data = new byte[16384];

		while ((nRead = is.read(data, 0, data.length)) != -1) {
			buffer.write(data, 0, nRead);
		}

		buffer.flush();
		return buffer.toByteArray();
	}

	/**
	 * Reads the device_id entry from the library's shared preferences, falling back to an empty
	 * string; every request sends it in the DeviceId header.
	 */
	public static String getDeviceId() {
		return MellabexLib.getSharedPrefs().getString("device_id",
				"");
	}

	/**
	 * Returns the token type, the encrypted credential and the provider name, in that order. With
	 * an OAuth login the type is "oauth" and the credential encrypts user name, ';' and that
	 * provider's access token; otherwise the first and third entries are empty and the credential
	 * encrypts user name, ';' and password. The first provider checked wins when both report a
	 * login.
	 */
	private static String[] createTokenHeader() {
		MessageCipher cypher = new MessageCipher();
		String[] token = new String[3];
		boolean oauthUser = false;

		if (OAuthUtils.isFacebookLoggedIn() || OAuthUtils.isGoogleLoggedIn()) {
			oauthUser = true;
		}

		if (oauthUser) {
			token[0] = "oauth";
			token[1] = "";
			token[2] = "";

			try {
				if (OAuthUtils.isFacebookLoggedIn()) {
					token[2] = "Facebook";
					token[1] = cypher.encrypt(Customer.getUserName() + ";"
							+ OAuthUtils.getFacebookAccessToken(), "YOUR_CIPHER_KEY_");
				} else if (OAuthUtils.isGoogleLoggedIn()) {
					token[2] = "Google";
					token[1] = cypher.encrypt(Customer.getUserName() + ";"
							+ OAuthUtils.getGoogleAccessToken(), "YOUR_CIPHER_KEY_");
				}

			} catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException
					| InvalidAlgorithmParameterException | IllegalBlockSizeException
					| BadPaddingException e) {
				// The failure is logged and reported but not rethrown, so the caller still gets
				// the array with an empty credential.
				Logger.LOG("UbiC/HTTPUtils", "createTokenHeader(): " + e.toString());
				new SystemReport(MellabexLib.app, e, "HTTPUtils", SystemReport.SEVERE);
			}
		} else { // Using Password
			token[0] = "";
			token[1] = "";
			token[2] = "";

			try {
				token[1] = cypher.encrypt(Customer.getUserName() + ";"
						+ Customer.getPassword(), "YOUR_CIPHER_KEY_");
			} catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException
					| InvalidAlgorithmParameterException | IllegalBlockSizeException
					| BadPaddingException e) {
				Logger.LOG("UbiC/HTTPUtils", "createTokenHeader(): " + e.toString());
				new SystemReport(MellabexLib.app, e, "HTTPUtils", SystemReport.SEVERE);
			}
		}

		return token;
	}
}
