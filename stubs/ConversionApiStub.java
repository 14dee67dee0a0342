/*
 * A stand-in for the Acme conversion API, which can't be reached from here: an HTTPS server on
 * localhost (certificate for localhost in stubs/localhost.p12, password changeit) that records each
 * conversion sent to a path ending in ".json" and answers it as the API does.
 * Run from the project's root: java stubs/ConversionApiStub.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ConversionApiStub
{

	private static final char[] PASSWORD = "changeit".toCharArray();

	/** The query parameters of each recorded conversion, in order. */
	public final List<Map<String, String>> conversions = new CopyOnWriteArrayList<>();
	private final HttpsServer server;

	public ConversionApiStub(int _port) throws Exception
	{
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/localhost.p12"))
		{
			keyStore.load(in, PASSWORD);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("localhost", _port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::_answer);
		server.start();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	private void _answer(HttpExchange _exchange) throws IOException
	{
		String path = _exchange.getRequestURI().getPath();
		Map<String, String> query = new HashMap<>();
		String raw = _exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&"))
		{
			String[] parts = pair.split("=", 2);
			query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
		}
		String slot = query.get("slot");
		String orderId = query.get("orderid");
		int status = 200;
		String body;
		if (!path.endsWith(".json"))
		{
			status = 404;
			body = "{\"error\":{\"type\":\"NotFound\",\"message\":\"No such path: " + path + "\"}}";
		}
		else if (slot == null || slot.isEmpty())
		{
			body = "{\"error\":{\"type\":\"InvalidSlot\",\"message\":\"A conversion needs a slot.\"}}";
		}
		else if (orderId != null && conversions.stream().anyMatch(c -> slot.equals(c.get("slot")) && orderId.equals(c.get("orderid"))))
		{
			body = "{\"data\":{\"successful\":false}}";
		}
		else
		{
			conversions.add(query);
			System.out.println("conversion " + path + " " + query);
			body = "{\"data\":{\"successful\":true}}";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		_exchange.getResponseHeaders().set("Content-Type", "application/json");
		_exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = _exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	public static void main(String[] _args) throws Exception
	{
		new ConversionApiStub(Integer.parseInt(_args[0]));
	}

}
