/*
 * Stand-in for the publisher's servers at www.news.example (the hosts file in stubs/ points that
 * name at this machine): the news feed, the images, the weather service and the banner-ad service,
 * answered from the data files in stubs/data. The sign-in and paywall service is not rebuilt.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PublisherServer {

	public static final String HOST = "http://www.news.example";

	private static HttpServer server;

	private final File data;

	PublisherServer(File data) {
		this.data = data;
	}

	/** Starts the server on 127.0.0.1 at the port, once per process; a port taken by it already is fine. */
	public static synchronized void start(int port) throws IOException {
		if (server != null) {
			return;
		}
		final PublisherServer publisher = new PublisherServer(new File(System.getProperty("stubs.data", "stubs/data")));
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (BindException e) {
			return;
		}
		server.createContext("/", exchange -> {
			try {
				publisher.handle(exchange);
			} catch (Exception e) {
				send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
	}

	static Map<String, String> query(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return query;
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private void handle(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		if (path.equals("/feed")) {
			send(exchange, 200, "text/xml; charset=utf-8", feed(query.get("lastSeen"), System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("/images/")) {
			File image = image(path.substring("/images/".length()));
			if (image == null) {
				send(exchange, 404, "text/plain", new byte[0]);
			} else {
				send(exchange, 200, "image/png", Files.readAllBytes(image.toPath()));
			}
		} else if (path.equals("/weather/forecast")) {
			String forecast = forecast(query.get("city"), "english".equals(query.get("units")));
			send(exchange, forecast == null ? 404 : 200, "application/json", forecast == null ? new byte[0] : forecast.getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/weather/search")) {
			send(exchange, 200, "application/json", searchCities(query.get("name")).getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/adx/bin/adx_remote.html")) {
			send(exchange, 200, "application/json", ad(query.get("pos")).getBytes(StandardCharsets.UTF_8));
		} else {
			send(exchange, 404, "text/plain", new byte[0]);
		}
	}

	/**
	 * The feed: every section and asset, the articles modified after lastSeen (all of them without
	 * it), the whole existing-articles block, and the time of this answer as its timestamp.
	 */
	String feed(String lastSeen, long now) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(data, "news.xml"));
		long since = lastSeen == null ? Long.MIN_VALUE : Long.parseLong(lastSeen);
		Element articles = (Element) doc.getElementsByTagName("articles").item(0);
		List<Element> old = new ArrayList<>();
		for (Node n = articles.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && Long.parseLong(((Element) n).getAttribute("lastModified")) <= since) {
				old.add((Element) n);
			}
		}
		for (Element e : old) {
			articles.removeChild(e);
		}
		Element root = doc.getDocumentElement();
		root.setAttribute("timestamp", String.valueOf(now));
		root.setAttribute("articleCount", String.valueOf(articles.getElementsByTagName("article").getLength()));
		StringWriter out = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		return out.toString();
	}

	/** The named file, or for an image variant ("name_thumbnail.png") the variant's plain image. */
	File image(String name) {
		if (name.contains("/") || name.contains("..")) {
			return null;
		}
		File file = new File(data, "images/" + name);
		if (!file.isFile() && name.lastIndexOf('_') >= 0) {
			file = new File(data, "images/" + name.substring(name.lastIndexOf('_') + 1));
		}
		return file.isFile() ? file : null;
	}

	private List<String[]> cities() throws IOException {
		List<String[]> cities = new ArrayList<>();
		for (String line : Files.readAllLines(new File(data, "weather.csv").toPath(), StandardCharsets.UTF_8)) {
			if (!line.startsWith("#") && !line.isBlank()) {
				cities.add(line.split(","));
			}
		}
		return cities;
	}

	private static String json(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static String cityJson(String[] c) {
		return "{\"id\":" + json(c[0]) + ",\"name\":" + json(c[1]) + ",\"country\":" + json(c[2])
				+ ",\"adminArea\":" + json(c[3]) + "}";
	}

	static long temperature(String celsius, boolean english) {
		double c = Double.parseDouble(celsius);
		return Math.round(english ? c * 9 / 5 + 32 : c);
	}

	static long speed(String kmh, boolean english) {
		double v = Double.parseDouble(kmh);
		return Math.round(english ? v / 1.609344 : v);
	}

	/** The city's forecast in metric or English units, or null for an unknown city. */
	String forecast(String cityId, boolean english) throws IOException {
		for (String[] c : cities()) {
			if (!c[0].equals(cityId)) {
				continue;
			}
			StringBuilder days = new StringBuilder();
			for (String day : c[9].split("\\|")) {
				String[] d = day.split(":");
				days.append(days.length() == 0 ? "" : ",").append("{\"high\":\"").append(temperature(d[0], english))
						.append("\",\"icon\":").append(json(d[1])).append('}');
			}
			return "{\"city\":" + cityJson(c) + ",\"temperatureUnit\":\"" + (english ? "F" : "C")
					+ "\",\"speedUnit\":\"" + (english ? "mph" : "km/h") + "\",\"current\":{\"temperature\":\""
					+ temperature(c[4], english) + "\",\"windSpeed\":\"" + speed(c[5], english)
					+ "\",\"windDirection\":" + json(c[6]) + ",\"humidity\":\"" + c[7] + "%\",\"icon\":" + json(c[8])
					+ ",\"url\":\"" + HOST + "/weather/" + c[0] + ".html\"},\"days\":[" + days
					+ "],\"radar\":[\"" + HOST + "/images/radar.png?city=" + c[0] + "\"]}";
		}
		return null;
	}

	/** The cities whose name holds the given text, case-insensitive. */
	String searchCities(String name) throws IOException {
		StringBuilder found = new StringBuilder();
		String term = name == null ? "" : name.toLowerCase(Locale.ROOT);
		for (String[] c : cities()) {
			if (!term.isEmpty() && c[1].toLowerCase(Locale.ROOT).contains(term)) {
				found.append(found.length() == 0 ? "" : ",").append(cityJson(c));
			}
		}
		return "{\"cities\":[" + found + "]}";
	}

	/** A banner for the asked slot size, e.g. pos=android_320_50 gives the 320x50 creative. */
	static String ad(String pos) {
		String size = pos != null && pos.startsWith("android_") ? pos.substring("android_".length()) : "320_50";
		return "{\"creativeURL\":\"" + HOST + "/images/ad_" + size + ".png\",\"clickThroughURL\":\"" + HOST
				+ "/ads/" + size + ".html\"}";
	}
}
