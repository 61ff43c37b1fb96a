/*
 * Small working replacement for Android's AndroidHttpClient, which is served
 * nowhere: it answers an httpclient request over java.net, with httpcore's
 * response classes (httpclient's own SSL classes clash with android-all's).
 */
package android.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;

public final class AndroidHttpClient
{
	private final String user_agent;
	private HttpURLConnection connection;

	private AndroidHttpClient(String user_agent)
	{
		this.user_agent = user_agent;
	}

	public static AndroidHttpClient newInstance(String user_agent)
	{
		return new AndroidHttpClient(user_agent);
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException
	{
		// HttpURLConnection follows same-protocol redirects and this stub sends no request body,
		// whereas Android's AndroidHttpClient turns redirect handling off and does send a POST's
		// entity.
		connection = (HttpURLConnection) request.getURI().toURL().openConnection();
		connection.setRequestMethod(request.getMethod());
		if (user_agent != null)
			connection.setRequestProperty("User-Agent", user_agent);
		for (Header header : request.getAllHeaders())
			connection.addRequestProperty(header.getName(), header.getValue());

		int status = connection.getResponseCode();
		InputStream content = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		BasicHttpEntity entity = new BasicHttpEntity();
		entity.setContent(content != null ? content : InputStream.nullInputStream());
		entity.setContentLength(connection.getContentLengthLong());
		entity.setContentType(connection.getContentType());
		HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, connection.getResponseMessage());
		response.setEntity(entity);
		return response;
	}

	public void close()
	{
		if (connection != null)
			connection.disconnect();
	}
}
