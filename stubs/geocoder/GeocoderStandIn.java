/*
 * STAND-IN for Google's geocoding web service (https://maps.googleapis.com/maps/api/geocode/json), which the
 * app's event log asks for the address of an event's position (env/platform/GeocoderImpl). A Google service
 * cannot be had here. This is a small HTTPS server on this machine that answers reverse-geocoding requests
 * (?latlng=<lat>,<lng>) in the form the service has ({"status":"OK","results":[{"formatted_address":...,
 * "geometry":{"location":{"lat":..,"lng":..}}}]} or {"status":"ZERO_RESULTS","results":[]}) from the places
 * it holds: the nearest known place within PLACE_RADIUS_METERS of the coordinates it is sent.
 * The app reaches it by setting: the test JVM resolves maps.googleapis.com to this machine (stubs/hosts,
 * -Djdk.net.hosts.file) and trusts the stand-in certificate, which carries that name (pom.xml, surefire).
 * It listens on 127.0.0.1:443, the port of the https URL, which needs root.
 * Places are given to it as data when it starts: "latitude,longitude=formatted address".
 */
package geocoder;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import backend.BackendStandIn;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;


public class GeocoderStandIn {

	/** Port of the https URL GeocoderImpl calls. */
	public static final int PORT = 443;

	/** A place answers for coordinates up to this distance from it. */
	public static final double PLACE_RADIUS_METERS = 1000;

	private static class Place {
		final double latitude;
		final double longitude;
		final String address;

		Place(double latitude, double longitude, String address) {
			this.latitude = latitude;
			this.longitude = longitude;
			this.address = address;
		}
	}

	private final List<Place> places = new ArrayList<>();
	private final List<String> requests = new ArrayList<>();
	private HttpsServer server;
	private volatile long answerDelayMillis;

	/** Known places, each "latitude,longitude=formatted address". */
	public GeocoderStandIn(String... places) {
		for (String place : places) {
			int split = place.indexOf('=');
			String[] position = place.substring(0, split).split(",");
			this.places.add(new Place(Double.parseDouble(position[0]), Double.parseDouble(position[1]), place.substring(split + 1)));
		}
	}

	/** The latlng values of the requests received so far, as sent. */
	public synchronized List<String> requests() {
		return new ArrayList<>(requests);
	}

	/** Answers each request only after this delay, as over a slow network. */
	public void delayAnswers(long millis) {
		answerDelayMillis = millis;
	}

	public void start() throws Exception {
		server = BackendStandIn.httpsServer(PORT);
		server.createContext("/maps/api/geocode/json", this::handle);
		server.start();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		JsonObject answer = new JsonObject();
		JsonArray results = new JsonArray();
		String latlng = parameter(exchange.getRequestURI().getRawQuery(), "latlng");
		synchronized (this) {
			requests.add(latlng);
		}
		try {
			Thread.sleep(answerDelayMillis);
			String[] parts = latlng.split(",");
			double latitude = Double.parseDouble(parts[0].trim());
			double longitude = Double.parseDouble(parts[1].trim());
			if (Math.abs(latitude) > 90 || Math.abs(longitude) > 180) {
				throw new IllegalArgumentException(latlng);
			}
			Place nearest = nearest(latitude, longitude);
			if (nearest != null) {
				JsonObject location = new JsonObject();
				location.addProperty("lat", nearest.latitude);
				location.addProperty("lng", nearest.longitude);
				JsonObject geometry = new JsonObject();
				geometry.add("location", location);
				JsonObject result = new JsonObject();
				result.addProperty("formatted_address", nearest.address);
				result.add("geometry", geometry);
				results.add(result);
			}
			answer.addProperty("status", nearest != null ? "OK" : "ZERO_RESULTS");
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (RuntimeException e) {
			status = 400;
			answer.addProperty("status", "INVALID_REQUEST");
		}
		answer.add("results", results);
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private Place nearest(double latitude, double longitude) {
		Place nearest = null;
		double nearestDistance = PLACE_RADIUS_METERS;
		for (Place place : places) {
			double distance = distanceMeters(latitude, longitude, place.latitude, place.longitude);
			if (distance <= nearestDistance) {
				nearest = place;
				nearestDistance = distance;
			}
		}
		return nearest;
	}

	/** Great-circle distance (haversine). */
	private static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371000d * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static String parameter(String query, String name) {
		if (query != null) {
			for (String pair : query.split("&")) {
				int split = pair.indexOf('=');
				if (split > 0 && pair.substring(0, split).equals(name)) {
					return URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8);
				}
			}
		}
		return "";
	}
}
