package ai.fxt.app.network;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

public class HttpHelper {
	public static final String MY_ACCEPT_CHARSET = "UTF-8";
	public static final String CONTENT_TYPE_APP = "application/x-www-form-urlencoded";
	private static final String CONTENT_TYPE_HTMLORXML = "html/xml";
	private static final String UTF_8 = "UTF-8";
	public static final String PREFIX_HTTP = "http://";
	public static final String PREFIX_HTTPS = "https://";
	public static final int REDIRECT_TIME = 10;
	private String host = null;

	/**
	 * Accepts a TLS host only if it equals the host captured when the connection was built and the
	 * platform's default verifier also accepts it for the session.
	 */
	private static class MyHostnameVerifier implements HostnameVerifier {
		// Platform verifier
		private static final HostnameVerifier DEFAULT_VERIFIER = HttpsURLConnection
				.getDefaultHostnameVerifier();
		private String hostname = null;

		public MyHostnameVerifier(String h) {
			hostname = h;
		}

		@Override
		public boolean verify(String host, SSLSession session) {
			return hostname.equals(host)
					&& DEFAULT_VERIFIER.verify(host, session);
		}

	}

	public String getHost() {
		return host;
	}

	/**
	 * Builds the connection but does not connect it; callers call connect themselves. Output is
	 * enabled only for the exact string "POST", and Content-Type and Cookie headers are added only
	 * when non-null.
	 */
	private HttpURLConnection initHttpConn(String url, String method,
			String cookie, String contentType)
			throws NoSuchAlgorithmException, KeyManagementException,
			MalformedURLException, IOException {
		HttpURLConnection conn = null;
		String httpUrl = buildURL(url);
		if (checkIsHttps(httpUrl)) {
			SSLContext sslcontext = SSLContext.getInstance("TLS");
			// Default trust managers validate the server certificate chain
			sslcontext.init(null, null, new SecureRandom());
			// Set on this connection only, so other HTTPS connections keep the process defaults.
			HttpsURLConnection httpsConn = (HttpsURLConnection) new URL(httpUrl)
					.openConnection();
			httpsConn.setSSLSocketFactory(sslcontext.getSocketFactory());
			// The expected host comes from the same normalized URL, so only the host this request
			// was addressed to passes.
			httpsConn.setHostnameVerifier(new MyHostnameVerifier(new URL(httpUrl).getHost()));
			conn = httpsConn;
		} else {
			conn = (HttpURLConnection) new URL(httpUrl)
					.openConnection();
		}
		HttpURLConnection.setFollowRedirects(true);
		conn.setDoInput(true);
		if ("POST".equals(method)) {
			conn.setDoOutput(true);
		} else {
			conn.setDoOutput(false);
		}
		conn.setReadTimeout(30 * 1000);
		conn.setConnectTimeout(12 * 1000);
		conn.setRequestProperty("Accept-Charset", MY_ACCEPT_CHARSET);
		if (contentType != null) {
			conn.setRequestProperty("Content-Type", contentType);
		}
		// With following off for this connection, a 302 reaches the send methods as a status code,
		// so they can carry the cookie over and switch to GET themselves.
		conn.setInstanceFollowRedirects(false);
		conn.setRequestMethod(method);
		if (cookie != null) {
			conn.setRequestProperty("Cookie", cookie);
		}
		return conn;

	}

	/**
	 * Returns the trimmed body of the first 200 response, or "" if any step throws, the final
	 * status is neither 200 nor 302, or redirects do not settle within the loop. Example: the POST
	 * answers 302 with Location and Set-Cookie, the next pass GETs that location with that cookie,
	 * and a 200 there is returned.
	 */
	public String sendDataPost(final String serviceUrl, final String data,
			String cookie) {
		HttpURLConnection conn = null;
		String response = "";
		OutputStream out = null;

		try {
			conn = initHttpConn(serviceUrl, "POST", cookie, CONTENT_TYPE_APP);
			conn.connect();
			out = conn.getOutputStream();
			writeOutData(out, data);
			// writeOutData has already closed the body stream, so the whole body is sent before
			// the status is read.
			int status = conn.getResponseCode();
			for (int i = 0; i < REDIRECT_TIME; i++) {
				if (status == HttpURLConnection.HTTP_OK) {
					response = readData(conn.getInputStream(), MY_ACCEPT_CHARSET);
					break;
				} else if (status == HttpURLConnection.HTTP_MOVED_TEMP) {
					// A relative Location is resolved against the URL that answered.
					String location = new URL(conn.getURL(), conn.getHeaderField("Location")).toString();
					// Only the redirect response's Set-Cookie is sent on, replacing the caller's
					// cookie; HttpURLConnection gives just the last value when the header repeats.
					String newCookie = conn.getHeaderField("Set-Cookie");
					conn.disconnect();
					conn = initHttpConn(location, "GET", newCookie,
							CONTENT_TYPE_APP);
					conn.connect();
					status = conn.getResponseCode();
				} else {
					break;
				}
			}
		} catch (Exception e) {
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return response;
	}

	/**
	 * Encodes the text as UTF-8 whatever charset the header names; closing the wrapper also closes
	 * the connection's output stream, ending the body. A null text throws NullPointerException.
	 */
	private void writeOutData(OutputStream outputStream, String outdata)
			throws IOException {
		DataOutputStream out = new DataOutputStream(outputStream);
		try {
			out.write(outdata.getBytes(UTF_8));
			out.flush();
		} finally {
			out.close();
		}
	}

	/**
	 * Returns null for a null stream or an unsupported charset, the latter without closing the
	 * stream.
	 */
	private String readData(InputStream in, String acceptCharset)
			throws IOException {
		String response = null;
		if (in != null) {
			StringBuffer reply = new StringBuffer();
			BufferedReader reader;
			try {
				reader = new BufferedReader(new InputStreamReader(in,
						acceptCharset));
			} catch (UnsupportedEncodingException e) {
				return response;
			}
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// readLine drops both \n and \r\n endings, so "a\r\nb\r\n" becomes "a\nb\n"
					// here and "a\nb" after trim.
					reply.append(line + "\n");
				}
			} finally {
				reader.close();
				in.close();
			}
			response = reply.toString().trim();
		}
		return response;
	}

	/**
	 * Same redirect handling as sendDataPost with no body or starting cookie, but it returns null
	 * instead of "" on failure or a non-200 final status.
	 */
	public String sendDataGet(String serviceUrl) {
		HttpURLConnection conn = null;
		String response = null;
		try {
			conn = initHttpConn(serviceUrl, "GET", null,
					CONTENT_TYPE_APP);
			conn.connect();
			int status = conn.getResponseCode();
			for (int i = 0; i < REDIRECT_TIME; i++) {
				if (status == HttpURLConnection.HTTP_OK) {
					response = readData(conn.getInputStream(), MY_ACCEPT_CHARSET);
					break;
				} else if (status == HttpURLConnection.HTTP_MOVED_TEMP) {
					String location = new URL(conn.getURL(), conn.getHeaderField("Location")).toString();
					String cookie = conn.getHeaderField("Set-Cookie");
					conn.disconnect();
					conn = initHttpConn(location, "GET", cookie,
							CONTENT_TYPE_APP);
					conn.connect();
					status = conn.getResponseCode();
				} else {
					break;
				}
			}
		} catch (Exception e) {
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		return response;
	}

	/**
	 * Redirects keep the caller's cookie instead of Set-Cookie, and the 200 check runs after the
	 * loop, so a 200 reached by the tenth redirect is still read. Only checked TLS and I/O
	 * exceptions become null; unchecked ones, such as from a null body, reach the caller.
	 */
	public String sendPostRequest(final String serviceUrl,
			final String outdata, String cookie) {
		HttpURLConnection conn = null;
		try {
			conn = initHttpConn(serviceUrl, "POST", cookie,
					CONTENT_TYPE_HTMLORXML);
			conn.connect();
			writeOutData(conn.getOutputStream(), outdata);
			int status = conn.getResponseCode();
			for (int i = 0; i < REDIRECT_TIME; i++) {
				if (status == HttpURLConnection.HTTP_OK) {
					break;
				} else if (status == HttpURLConnection.HTTP_MOVED_TEMP) {
					String location = new URL(conn.getURL(), conn.getHeaderField("Location")).toString();

					conn.disconnect();
					// A redirected POST is repeated as a GET without the body.
					conn = initHttpConn(location, "GET", cookie,
							CONTENT_TYPE_HTMLORXML);
					conn.connect();
					status = conn.getResponseCode();
				} else {
					break;
				}
			}
			if (status == HttpURLConnection.HTTP_OK) {
				return readData(conn.getInputStream(), MY_ACCEPT_CHARSET);
			} else {
				return null;
			}
		} catch (KeyManagementException e) {
			return null;
		} catch (NoSuchAlgorithmException e) {
			return null;
		} catch (IOException e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

	}

	public boolean checkIsHttps(String serviceUrl) {
		return serviceUrl != null && serviceUrl.startsWith(PREFIX_HTTPS);
	}

	private String buildURL(String serviceUrl) {
		String url = null;
		if (serviceUrl != null) {
			StringBuilder urlBuilder = new StringBuilder();
			if (serviceUrl.startsWith(PREFIX_HTTPS)) {
				urlBuilder.append(serviceUrl);
			} else if (serviceUrl.startsWith(PREFIX_HTTP)) {
				urlBuilder.append(serviceUrl);
			} else {
				urlBuilder.append(PREFIX_HTTP).append(serviceUrl);
			}
			url = urlBuilder.toString();
		}
		return url;
	}
}
