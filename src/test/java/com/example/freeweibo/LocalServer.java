/*
 * Serves the tests on a free loopback port and logs every request path so tests can count hits. It
 * answers from three fields a test may set: the version code put into the data, how many data
 * answers come back undecodable, and whether the APK is served. The constructor starts the server
 * and sets data_urls, so a LocalServer must exist before the app launches; stop frees the port.
 */
package com.example.freeweibo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/*
 * A plain HTTP server on this machine in place of the data hosts and the
 * proxy, which can't be reached here: it serves the data file, the proxied
 * pages and the APK, and points the app's data_urls setting at itself.
 */
class LocalServer
{
	static final byte[] APK = "an APK".getBytes(StandardCharsets.UTF_8);
	final String url;
	final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	int live_app_version_code = 1;
	int undecodable_answers = 0;
	boolean apk = true;
	private final HttpServer server;

	LocalServer() throws IOException
	{
		// Port 0 lets the system pick a free port, which the next line reads back to build url.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", exchange ->
		{
			String path = exchange.getRequestURI().getPath();
			requests.add(path);
			byte[] body = null;
			if (path.equals("/mb2"))
				body = data().getBytes(StandardCharsets.UTF_8);
			else if (path.equals("/app.apk") && apk)
				body = APK;
			else if (!path.equals("/app.apk") && !path.startsWith("/missing"))
			{
				// a proxied page tells what it was asked for, on a line of its own
				exchange.getResponseHeaders().set("Content-Type", "text/html; charset=ISO-8859-1");
				body = ("page " + exchange.getRequestURI() + "\n").getBytes(StandardCharsets.ISO_8859_1);
			}
			// A length of -1 sends no body; the 404 goes to /app.apk while apk is false and to
			// every path under /missing.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
				exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// the first data url is missing, the second serves the data
		System.setProperty("data_urls", url + "/missing/mb2," + url + "/mb2");
	}

	private synchronized String data()
	{
		// Each undecodable answer is used up once: with undecodable_answers at 1, the first data
		// request gets "<html>" and the next gets the real data.
		if (undecodable_answers > 0)
		{
			undecodable_answers--;
			return "<html>";
		}
		// The first listed proxy, port 1 on localhost, is not this server; the tests expect only
		// the second one to answer.
		String json = "{\"proxy_urls\": [\"http://localhost:1\", \"" + url + "\"], "
			+ "\"live_app_version_code\": " + live_app_version_code + ", "
			+ "\"live_app_url\": \"" + url + "/app.apk\"}";
		// the data file's format: reversed, base64, reversed again
		String reversed = new StringBuilder(json).reverse().toString();
		return new StringBuilder(Base64.getEncoder().encodeToString(reversed.getBytes(StandardCharsets.UTF_8))).reverse().toString();
	}

	int count(String path)
	{
		return Collections.frequency(requests, path);
	}

	void stop()
	{
		server.stop(0);
	}

	// runs the main looper, while the app's tasks talk to this server, until done
	static void serve_until(BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; !done.getAsBoolean(); i++)
		{
			// 2000 rounds of at least 10 ms each bound the wait at roughly 20 seconds plus the
			// looper's own work.
			assertTrue("timed out", i < 2000);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
