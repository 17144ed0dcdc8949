/*
 * Stand-in for the city-code and weather services (servers): a small HTTP server on 127.0.0.1
 * answering from weather.json. The app's URLs stay as written; while it runs, the JVM's
 * http.proxyHost and http.proxyPort point HttpURLConnection at it, so each request arrives with
 * its absolute URL and no name is looked up.
 *   GET /citycode/?city=NAME&encode=utf-8  -> a JSON array with the city's code (empty if unknown)
 *   GET /wtr-v2/weather?cityId=CODE         -> that city's weather object, or 404
 */
package com.example.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;

public class WeatherServer implements Closeable {
	private final HttpServer server;
	private final JSONObject cities, weathers;

	public WeatherServer() throws Exception {
		InputStream in = WeatherServer.class.getResourceAsStream("/weather.json");
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;) {
			text.write(b);
		}
		JSONObject data = new JSONObject(text.toString("UTF-8"));
		cities = data.getJSONObject("cities");
		weathers = data.getJSONObject("weather");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	private void answer(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
		String body = null;
		if (uri.getPath().startsWith("/citycode")) {
			String code = cities.optString(param(query, "city"), null);
			body = (code == null ? new JSONArray() : new JSONArray().put(code)).toString();
		} else if (uri.getPath().startsWith("/wtr-v2/weather")) {
			JSONObject weather = weathers.optJSONObject(param(query, "cityId"));
			body = weather == null ? null : weather.toString();
		}
		byte[] bytes = (body == null ? "not found" : body).getBytes("UTF-8");
		exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static String param(String query, String name) throws IOException {
		for (String pair : query.split("&")) {
			if (pair.startsWith(name + "=")) {
				return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
			}
		}
		return "";
	}

	@Override
	public void close() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}
}
