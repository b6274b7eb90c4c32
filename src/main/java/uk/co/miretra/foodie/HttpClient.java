package uk.co.miretra.foodie;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Blocking GET requests over one shared OkHttp client; must not run on the main thread. A page
 * that can't be had, including any status other than 2xx, throws IOException.
 */
public class HttpClient {
	private final OkHttpClient client = new OkHttpClient();

	private Response get(String url) throws IOException {
		Request request = new Request.Builder().url(url).header("User-Agent", "Foodie").build();
		Response response = client.newCall(request).execute();
		if (!response.isSuccessful()) {
			response.close();
			throw new IOException("HTTP " + response.code() + " for " + url);
		}
		return response;
	}

	public String geturl_string(String url) throws IOException {
		try (Response response = get(url)) {
			return response.body().string();
		}
	}

	public byte[] geturl_bytes(String url) throws IOException {
		try (Response response = get(url)) {
			return response.body().bytes();
		}
	}
}
