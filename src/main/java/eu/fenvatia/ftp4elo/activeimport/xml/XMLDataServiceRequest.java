/*
 * Sends data service requests over HTTP and returns the answer parsed as XML or JSON. Both public
 * methods share one private request routine that builds the query, sets the method and
 * authentication, and reads the whole body as bytes.
 */
package eu.fenvatia.ftp4elo.activeimport.xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONTokener;
import org.w3c.dom.Document;

/**
 * Sends a data service request over HTTP: the parameters go URL-encoded into the query string
 * (GET) or the form body (POST), with basic authentication when a user is given.
 */
public class XMLDataServiceRequest {

	/** @return the answer parsed as XML */
	public static Document commitRequestXML(String url, String method, Map<String, String> params, String user, String password) throws Exception
	{
		byte[] answer = commitRequest(url, method, params, user, password);
		// The whole answer is read into memory before the XML parser sees it.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(answer));
	}

	/** @return the answer parsed as JSON: a JSONObject, JSONArray or plain value */
	public static Object commitRequestJSON(String url, String method, Map<String, String> params, String user, String password) throws Exception
	{
		byte[] answer = commitRequest(url, method, params, user, password);
		// The bytes are decoded as UTF-8, and only the first JSON value in the text is read.
		return new JSONTokener(new String(answer, StandardCharsets.UTF_8)).nextValue();
	}

	private static byte[] commitRequest(String url, String method, Map<String, String> params, String user, String password) throws Exception
	{
		// Pairs are joined in the map's iteration order, and a null value is sent as empty. For
		// example, {a:"x y", b:null} gives "a=x+y&b=".
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet())
		{
			if (query.length() > 0)
				query.append('&');
			query.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=');
			query.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
		}
		// Any method other than POST, in any case, is sent as GET.
		boolean post = "POST".equalsIgnoreCase(method);
		if (!post && query.length() > 0)
			url += (url.contains("?") ? (url.endsWith("?") ? "" : "&") : "?") + query;
		HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
		try
		{
			conn.setRequestMethod(post ? "POST" : "GET");
			// Basic authentication is added only for a non-empty user name; a null password is
			// encoded as empty, so "u" becomes "u:".
			if (user != null && user.length() > 0)
			{
				String auth = user + ":" + (password == null ? "" : password);
				conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
			}
			if (post)
			{
				// Output must be enabled before getOutputStream is called, or the body cannot be
				// written.
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				try (OutputStream out = conn.getOutputStream())
				{
					out.write(query.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
			// Status 400 or higher is turned into an exception with the status code and message,
			// so no response body is read in that case.
			if (conn.getResponseCode() >= 400)
				throw new Exception("Data service " + url + " answered " + conn.getResponseCode() + " " + conn.getResponseMessage());
			try (InputStream in = conn.getInputStream())
			{
				return in.readAllBytes();
			}
		}
		finally
		{
			// The connection is released on success and on every failure.
			conn.disconnect();
		}
	}
}
