package com.tencent.base.os;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * Minimal HTTP requests that report only the status code.
 */
public class Http {

	/**
	 * Timeouts of 0 keep the system defaults.
	 */
	public static int doRequest(String url, String method, String data, boolean followRedirects, HttpProxy proxy) {
		byte[] body = (data == null) ? null : data.getBytes(Charset.forName("UTF-8"));
		return doRequest(url, method, body, followRedirects, proxy, 0, 0, null);
	}

	/**
	 * Sends the request (directly, or through the proxy when it has a host), reads and drops the
	 * response and returns its status code; -1 on any error. A body is sent only with a non-GET
	 * method; redirectHost goes into an X-Online-Host header.
	 */
	public static int doRequest(String url, String method, byte[] data, boolean followRedirects, HttpProxy proxy,
			int connectTimeoutMs, int readTimeoutMs, String redirectHost) {
		HttpURLConnection conn = null;
		try {
			String proxyHost = (proxy == null) ? null : proxy.getHost();
			Proxy via = (proxyHost == null) ? Proxy.NO_PROXY
					: new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxy.getPort()));
			conn = (HttpURLConnection) new URL(url).openConnection(via);
			conn.setInstanceFollowRedirects(followRedirects);
			conn.setConnectTimeout(connectTimeoutMs);
			conn.setReadTimeout(readTimeoutMs);
			conn.setUseCaches(false);
			conn.setRequestMethod(method);
			if (redirectHost != null) {
				conn.setRequestProperty("X-Online-Host", redirectHost);
			}
			if (data != null && data.length > 0 && !"GET".equalsIgnoreCase(method)) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/octet-stream");
				conn.setFixedLengthStreamingMode(data.length);
				OutputStream out = conn.getOutputStream();
				try {
					out.write(data);
				} finally {
					out.close();
				}
			}
			int code = conn.getResponseCode();
			InputStream in = (code >= 400) ? conn.getErrorStream() : conn.getInputStream();
			if (in != null) {
				try {
					byte[] buf = new byte[4096];
					while (in.read(buf) > 0) {
						// drain
					}
				} finally {
					in.close();
				}
			}
			return code;
		} catch (Throwable e) {
			return -1;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static boolean isSuccess(int code) {
		return code >= 200 && code < 300;
	}

	/**
	 * The carrier (WAP) proxy as the system reports it; there is no proxy when none is set.
	 */
	public static class HttpProxy {
		public static final HttpProxy Default = new HttpProxy();

		public String getHost() {
			String host = System.getProperty("http.proxyHost");
			return (host == null || host.length() == 0) ? null : host;
		}

		public int getPort() {
			try {
				return Integer.parseInt(System.getProperty("http.proxyPort"));
			} catch (NumberFormatException e) {
				return 80;
			}
		}
	}

	public enum HttpProxyMode {
		NeverTry, Direct, ViaProxy
	}
}
