/*
 * Performs one HTTP exchange with a 6-second connect and read timeout, copying the request's
 * method, headers and optional body onto an HttpURLConnection and filling the given Response with
 * status, headers and body. Failures do not throw: they set a timeout or client-error status and
 * store the exception on the response.
 */
package com.dalmeno.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Runs a {@link Request} over HTTP and fills a {@link Response} with the status, headers and body.
 */
public class InternalWebClient {

	public static final int TIMEOUT = 6000;

	public static <T> Response<T> makeRequest(Request request, Response<T> response) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod(request.getMethod().name());
			for (Map.Entry<String, String> header : request.getHeaders().entrySet())
				connection.setRequestProperty(header.getKey(), header.getValue());
			if (request.getBody() != null) {
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(request.getBody());
				out.close();
			}

			// Reading the status completes the request, so the body has to be written before this
			// call.
			response.setStatusCode(connection.getResponseCode());

			// Header names are matched ignoring case; the null key that HttpURLConnection uses for
			// the status line is left out.
			Map<String, List<String>> headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
			for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet())
				if (header.getKey() != null)
					headers.put(header.getKey(), header.getValue());
			response.setHeaderFields(headers);

			// For status 400 or above the body comes from the error stream, since getInputStream
			// throws then; a null stream gives an empty body.
			InputStream in = response.getStatusCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
			response.setBody(in != null ? readAll(in) : new byte[0]);
		} catch (SocketTimeoutException e) {
			response.setStatusCode(Response.TIMEOUT_ERROR);
			response.setInternalWebClientException(e);
		} catch (Exception e) {
			response.setStatusCode(Response.INTERNAL_WEB_CLIENT_ERROR);
			response.setInternalWebClientException(e);
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		return response;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) > 0)
			out.write(buffer, 0, read);
		in.close();
		return out.toByteArray();
	}
}
