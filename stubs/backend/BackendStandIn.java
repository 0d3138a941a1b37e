/*
 * STAND-IN for the app's REST backend (the real server cannot be had here).
 * A small HTTPS server on this machine that keeps accounts, guests, licence plates, sensors, push references,
 * pending push messages and emergency events, and answers every endpoint the app calls (PUT, JSON in and out)
 * from what it was sent and what it holds. The app reaches it by setting: its uri_* strings name the host
 * api.backend.example, which the test JVM resolves to this machine (stubs/hosts, -Djdk.net.hosts.file) and
 * whose certificate it trusts (-Djavax.net.ssl.trustStore, made by the build with keytool).
 * Error answers follow the app's error mapping: HTTP 400/401/500 with {"status":"ERROR_<NAME>"}.
 * Accounts to register against are given to it as data when it starts.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendStandIn {

	/** Port of the https URLs in the app's uri_* strings. */
	public static final int PORT = 8443;

	/** Push message codes the backend sends (the app's PushMessageCode numbers). */
	public static final int FUNCTIONAL_TEST_RESULT = 2;
	public static final int GUEST_ACCOUNT_DELETED = 3;
	public static final int NEW_CAR_LICENSE_PLATE = 7;

	/** One account the backend knows. */
	public static class Account {
		public final String accountId;
		public final String activationCode;
		public final String mainAccountId;
		public String alias;
		public long validFrom;
		public String securityToken;
		public String mobileNumber;
		public String appDeviceId;
		public String pushReference;
		public String licensePlate;
		public boolean registered;
		public final List<JsonObject> sensors = new ArrayList<>();
		public final List<JsonObject> pendingMessages = new ArrayList<>();

		public Account(String accountId, String activationCode, String mainAccountId) {
			this.accountId = accountId;
			this.activationCode = activationCode;
			this.mainAccountId = mainAccountId;
		}
	}

	private final Map<String, Account> accounts = new LinkedHashMap<>();
	private final List<JsonObject> emergencyEvents = new ArrayList<>();
	private final List<JsonObject> positionUpdates = new ArrayList<>();
	private final List<JsonObject> aborts = new ArrayList<>();
	private final SecureRandom random = new SecureRandom();
	private long nextEventId = 1;
	private HttpsServer server;

	/** Accounts to register against: each entry "accountID:activationCode[:licensePlate]". */
	public BackendStandIn(String... seeds) {
		for (String seed : seeds) {
			String[] parts = seed.split(":");
			Account account = new Account(parts[0], parts[1], null);
			if (parts.length > 2) {
				account.licensePlate = parts[2];
			}
			accounts.put(account.accountId, account);
		}
	}

	public synchronized Account account(String accountId) {
		return accounts.get(accountId);
	}

	/** A guest account the main account created earlier (as through guest/create). */
	public synchronized Account addGuest(String mainAccountId, String guestAccountId, String alias) {
		Account guest = new Account(guestAccountId, String.valueOf(100000 + random.nextInt(900000)), mainAccountId);
		guest.alias = alias;
		accounts.put(guest.accountId, guest);
		return guest;
	}

	public synchronized List<JsonObject> emergencyEvents() {
		return new ArrayList<>(emergencyEvents);
	}

	public synchronized List<JsonObject> positionUpdates() {
		return new ArrayList<>(positionUpdates);
	}

	public synchronized List<JsonObject> aborts() {
		return new ArrayList<>(aborts);
	}

	/**
	 * Queues a push message for an account, as the backend's operators would (lock, new version, ...).
	 * A message about another account (a guest of it) names that one as "accountID" in fields.
	 */
	public synchronized void queueMessage(String accountId, int messageCode, JsonObject fields) {
		JsonObject message = fields == null ? new JsonObject() : fields.deepCopy();
		message.addProperty("messageCode", messageCode);
		if (!message.has("accountID")) {
			message.addProperty("accountID", accountId);
		}
		message.addProperty("messageTime", System.currentTimeMillis());
		accounts.get(accountId).pendingMessages.add(message);
	}

	public void start() throws Exception {
		server = httpsServer(PORT);
		server.createContext("/umd/v1/", this::handle);
		server.start();
	}

	/** An HTTPS server on this machine with the stand-ins' certificate (made by the build, see pom.xml). */
	public static HttpsServer httpsServer(int port) throws Exception {
		String keyStorePath = System.getProperty("standin.keyStore");
		char[] password = System.getProperty("standin.keyStorePassword", "").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStorePath)) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		return server;
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status;
		JsonObject answer;
		try {
			JsonObject body;
			try (InputStream in = exchange.getRequestBody()) {
				body = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
			} catch (RuntimeException e) {
				throw new Failure(400, "ERROR_INVALID_JSON");
			}
			String path = exchange.getRequestURI().getPath().substring("/umd/v1/".length());
			synchronized (this) {
				answer = answer(path, body);
			}
			answer.addProperty("status", "SUCCESS");
			status = 200;
		} catch (Failure failure) {
			status = failure.httpStatus;
			answer = new JsonObject();
			answer.addProperty("status", failure.getMessage());
		} catch (RuntimeException e) {
			status = 500;
			answer = new JsonObject();
			answer.addProperty("status", "ERROR_TECHNICAL_PROBLEM");
		}
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private JsonObject answer(String path, JsonObject body) throws Failure {
		JsonObject answer = new JsonObject();
		long now = System.currentTimeMillis();
		switch (path) {
			case "account/registerSmartphone": {
				Account account = accounts.get(required(body, "accountID"));
				if (account == null || !account.activationCode.equals(required(body, "activationCode"))) {
					throw new Failure(401, "ERROR_UNAUTHORIZED");
				}
				account.mobileNumber = required(body, "mobileNumber");
				account.pushReference = required(body, "pushReference");
				account.appDeviceId = text(body, "appDeviceID");
				answer.addProperty("initialRegistration", !account.registered);
				account.registered = true;
				account.securityToken = UUID.randomUUID().toString();
				answer.addProperty("securityToken", account.securityToken);
				answer.addProperty("validFromTimestamp", account.validFrom);
				answer.addProperty("validUntilTimestamp", Long.MAX_VALUE);
				answer.addProperty("licensePlateNumber", account.mainAccountId == null
						? account.licensePlate : accounts.get(account.mainAccountId).licensePlate);
				answer.addProperty("isGuestAccount", account.mainAccountId != null);
				return answer;
			}
			case "account/licensePlate": {
				Account account = authorized(body);
				String plate = required(body, "licensePlateNumber1") + "-" + required(body, "licensePlateNumber2")
						+ required(body, "licensePlateNumber3");
				for (Account other : accounts.values()) {
					if (other != account && other.mainAccountId == null && plate.equals(other.licensePlate)) {
						throw new Failure(400, "ERROR_EXISTING_CAR");
					}
				}
				account.licensePlate = plate;
				// the guests drive the same car: each guest's app learns the new plate from its messages
				for (Account guest : guestsOf(account)) {
					JsonObject change = new JsonObject();
					change.addProperty("licensePlateNumber", plate);
					queueMessage(guest.accountId, NEW_CAR_LICENSE_PLATE, change);
				}
				return answer;
			}
			case "emergency/event": {
				Account account = authorized(body);
				long eventId = nextEventId++;
				if ("TEST".equals(text(body, "eventType"))) {
					// the test message of the function test: its result reaches the app as a push message
					JsonObject result = new JsonObject();
					result.addProperty("testSuccessful", account.mobileNumber != null);
					queueMessage(account.accountId, FUNCTIONAL_TEST_RESULT, result);
				} else {
					JsonObject event = body.deepCopy();
					event.addProperty("eventID", eventId);
					emergencyEvents.add(event);
				}
				answer.addProperty("eventID", eventId);
				answer.addProperty("executedTimestamp", now);
				return answer;
			}
			case "emergency/position": {
				authorized(body);
				knownEvent(body);
				positionUpdates.add(body.deepCopy());
				answer.addProperty("executedTimestamp", now);
				return answer;
			}
			case "emergency/abort": {
				authorized(body);
				knownEvent(body);
				aborts.add(body.deepCopy());
				answer.addProperty("executedTimestamp", now);
				return answer;
			}
			case "push/reference": {
				Account account = authorized(body);
				account.pushReference = required(body, "newPushReference");
				answer.addProperty("executedTimestamp", now);
				return answer;
			}
			case "push/messages": {
				Account account = authorized(body);
				JsonArray list = new JsonArray();
				account.pendingMessages.forEach(list::add);
				account.pendingMessages.clear();
				answer.add("messageList", list);
				answer.addProperty("currentTimestamp", now);
				return answer;
			}
			case "guest/list": {
				Account account = authorized(body);
				JsonArray list = new JsonArray();
				for (Account guest : guestsOf(account)) {
					JsonObject entry = new JsonObject();
					entry.addProperty("guestAccountID", guest.accountId);
					entry.addProperty("guestAccountAlias", guest.alias);
					list.add(entry);
				}
				answer.add("guestAccountList", list);
				answer.addProperty("executedTimestamp", now);
				return answer;
			}
			case "guest/create": {
				Account account = authorized(body);
				String alias = required(body, "guestAccountAlias");
				for (Account guest : guestsOf(account)) {
					if (alias.equals(guest.alias)) {
						throw new Failure(400, "ERROR_ACCOUNT_ALREADY_EXISTS");
					}
				}
				Account guest = new Account(account.accountId + "G" + (guestsOf(account).size() + 1),
						String.valueOf(100000 + random.nextInt(900000)), account.accountId);
				guest.alias = alias;
				accounts.put(guest.accountId, guest);
				answer.addProperty("guestAccountID", guest.accountId);
				answer.addProperty("guestAccountActivationCode", guest.activationCode);
				return answer;
			}
			case "guest/delete": {
				Account account = authorized(body);
				Account guest = accounts.get(required(body, "guestAccountID"));
				if (guest == null || !(account.accountId.equals(guest.mainAccountId) || guest == account)) {
					throw new Failure(400, "ERROR_PERMISSION_DENIED");
				}
				accounts.remove(guest.accountId);
				if (guest == account && guest.mainAccountId != null) {
					// a guest who left: the main account's app learns it from its messages (a guest the
					// main account deleted learns it from the answer to its next request)
					JsonObject deleted = new JsonObject();
					deleted.addProperty("accountID", guest.accountId);
					queueMessage(guest.mainAccountId, GUEST_ACCOUNT_DELETED, deleted);
				}
				return answer;
			}
			case "sensor/register": {
				Account account = authorized(body);
				required(body, "sensorEmbeddedID");
				account.sensors.removeIf(sensor -> text(sensor, "sensorEmbeddedID").equals(text(body, "sensorEmbeddedID")));
				account.sensors.add(body.deepCopy());
				return answer;
			}
			default:
				throw new Failure(400, "ERROR_INVALID_JSON");
		}
	}

	private List<Account> guestsOf(Account main) {
		List<Account> guests = new ArrayList<>();
		for (Account account : accounts.values()) {
			if (main.accountId.equals(account.mainAccountId)) {
				guests.add(account);
			}
		}
		return guests;
	}

	private Account authorized(JsonObject body) throws Failure {
		Account account = accounts.get(text(body, "accountID"));
		if (account == null || account.securityToken == null || !account.securityToken.equals(text(body, "securityToken"))) {
			throw new Failure(401, "ERROR_UNAUTHORIZED");
		}
		return account;
	}

	private void knownEvent(JsonObject body) throws Failure {
		long eventId = body.has("eventID") ? body.get("eventID").getAsLong() : -1;
		for (JsonObject event : emergencyEvents) {
			if (event.get("eventID").getAsLong() == eventId) {
				return;
			}
		}
		throw new Failure(400, "ERROR_MISSING_PARAMETER");
	}

	private static String required(JsonObject body, String key) throws Failure {
		String value = text(body, key);
		if (value == null || value.isEmpty()) {
			throw new Failure(400, "ERROR_MISSING_PARAMETER");
		}
		return value;
	}

	private static String text(JsonObject body, String key) {
		JsonElement element = body.get(key);
		return element == null || element.isJsonNull() ? null : element.getAsString();
	}

	private static class Failure extends Exception {
		final int httpStatus;

		Failure(int httpStatus, String status) {
			super(status);
			this.httpStatus = httpStatus;
		}
	}

	/** Runs the stand-in on its own: java ... backend.BackendStandIn accountID:activationCode ... */
	public static void main(String[] args) throws Exception {
		new BackendStandIn(args).start();
		System.out.println("backend stand-in on https://api.backend.example:" + PORT + "/umd/v1/ " + new Gson().toJson(args));
	}
}
