// Stand-in for the app's forecast and search service, which can't be had here. It answers the
// three requests UrlBuilder builds (place search, nearest place, forecast as JSON) from the city
// table beside it (cities.csv), computing the weather from each place and the current date.
// The app reaches it through the JVM settings http.proxyHost/http.proxyPort.
// Run alone from the project folder: java stubs/server/forecast/ForecastServer.java PORT
package forecast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ForecastServer {

	record City(int lid, String name, String country, String timezone, double lat, double lon) {
	}

	/** Weather codes sent, each with the cloud cover range it comes with. */
	private static final int[] WW = { 0, 0, 0, 45, 61, 71, 95 };
	private static final DateTimeFormatter HOUR = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'+00:00'");

	private final List<City> cities = new ArrayList<>();

	public ForecastServer(Path table) throws IOException {
		for (String line : Files.readAllLines(table, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			String[] f = line.split(";");
			cities.add(new City(Integer.parseInt(f[0]), f[1], f[2], f[3], Double.parseDouble(f[4]), Double.parseDouble(f[5])));
		}
	}

	/** Starts the server on the loopback address; port 0 takes a free one. */
	public static HttpServer start(int port) throws IOException {
		ForecastServer service = new ForecastServer(Path.of("stubs/server/forecast/cities.csv"));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", service::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("forecast stand-in on 127.0.0.1:" + server.getAddress().getPort());
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		City city = city(number(q.get("lid"), -1));
		String body;
		String type;
		if (path.endsWith("/SearchFeed.php")) {
			body = q.containsKey("next") ? nearest(q.get("next"), number(q.get("limit"), 1)) : search(q.get("search"), number(q.get("offsetCity"), 0), number(q.get("limit"), 15));
			type = "text/xml";
		} else if (path.endsWith("/WeatherServiceFeed.php") && city != null) {
			body = forecast(city, ZonedDateTime.now(ZoneOffset.UTC));
			type = "application/json";
		} else {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> res = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					res.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return res;
	}

	private static int number(String s, int fallback) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private City city(int lid) {
		return cities.stream().filter(c -> c.lid() == lid).findFirst().orElse(null);
	}

	String search(String text, int offset, int limit) {
		String needle = text == null ? "" : text.toLowerCase(Locale.ROOT);
		List<City> hits = cities.stream().filter(c -> c.name().toLowerCase(Locale.ROOT).contains(needle)).toList();
		int end = Math.min(hits.size(), offset + limit);
		return feed(hits.subList(Math.min(offset, end), end), Math.max(0, offset - limit), end);
	}

	String nearest(String next, int limit) {
		String[] lonLat = next.split(",");
		double lon = Double.parseDouble(lonLat[0]);
		double lat = Double.parseDouble(lonLat[1]);
		List<City> sorted = new ArrayList<>(cities);
		sorted.sort(Comparator.comparingDouble(c -> distance(c, lat, lon)));
		return feed(sorted.subList(0, Math.min(limit, sorted.size())), 0, 0);
	}

	/** Great-circle angle between the place and the point, in radians. */
	private static double distance(City c, double lat, double lon) {
		double p1 = Math.toRadians(c.lat()), p2 = Math.toRadians(lat);
		double dl = Math.toRadians(c.lon() - lon);
		return Math.acos(Math.min(1, Math.sin(p1) * Math.sin(p2) + Math.cos(p1) * Math.cos(p2) * Math.cos(dl)));
	}

	private static String feed(List<City> list, int previous, int next) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append(String.format("<cities previousOffset=\"%d\" nextOffset=\"%d\">\n", previous, next));
		for (City c : list) {
			sb.append(String.format(Locale.ROOT, "<city lid=\"%d\" name=\"%s\" country-name=\"%s\" timezone=\"%s\" latitude=\"%.4f\" longitude=\"%.4f\"/>\n",
					c.lid(), xml(c.name()), xml(c.country()), c.timezone(), c.lat(), c.lon()));
		}
		return sb.append("</cities>\n").toString();
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	/** A number from 0 to 1 that stays the same for one place, day and hour. */
	private static double noise(City c, long day, int hour) {
		long h = c.lid() * 7919L + day * 104729L + hour * 1299709L;
		h ^= h >>> 13;
		h *= 0x5DEECE66DL;
		h ^= h >>> 17;
		return (h & 0xFFFF) / 65535.0;
	}

	/** Daily mean temperature: colder towards the poles and in each hemisphere's winter. */
	private static double meanTemp(City c, LocalDate date) {
		double season = Math.cos(2 * Math.PI * (date.getDayOfYear() - 15) / 365.0) * Math.signum(c.lat());
		return 28 - 0.35 * Math.abs(c.lat()) - 0.15 * Math.abs(c.lat()) * season + 4 * (noise(c, date.toEpochDay(), -1) - 0.5);
	}

	private static double temp(City c, ZonedDateTime local) {
		double daily = -4 * Math.cos(2 * Math.PI * (local.getHour() - 3) / 24.0);
		return meanTemp(c, local.toLocalDate()) + daily;
	}

	private static int ww(City c, LocalDate date) {
		int ww = WW[(int) (noise(c, date.toEpochDay(), -2) * WW.length) % WW.length];
		if (ww == 71 && meanTemp(c, date) > 3)
			ww = 61;
		return ww;
	}

	private static int cloud(City c, LocalDate date, int hour) {
		boolean clear = ww(c, date) == 0;
		int base = clear ? (int) (noise(c, date.toEpochDay(), -3) * 6) : 6;
		return Math.min(8, base + (int) (noise(c, date.toEpochDay(), hour) * 3));
	}

	private static int rainChance(City c, LocalDate date) {
		return ww(c, date) == 0 ? (int) (noise(c, date.toEpochDay(), -4) * 20) : 60 + (int) (noise(c, date.toEpochDay(), -4) * 40);
	}

	private static String num(double v) {
		return String.format(Locale.ROOT, "\"%.1f\"", v);
	}

	String forecast(City c, ZonedDateTime now) {
		ZoneId zone = ZoneId.of(c.timezone());
		ZonedDateTime hour = now.truncatedTo(ChronoUnit.HOURS);
		ZonedDateTime local = hour.withZoneSameInstant(zone);
		LocalDate today = local.toLocalDate();
		long day = today.toEpochDay();
		StringBuilder sb = new StringBuilder("{\"observation\":{\"obse\":{\"obs\":[{");
		double tt = temp(c, local);
		sb.append("\"dtg\":\"").append(HOUR.format(hour)).append('"');
		sb.append(",\"tt\":").append(num(tt)).append(",\"td\":").append(num(tt - 2 - 6 * noise(c, day, -5)));
		sb.append(",\"dd\":\"").append(10 * (int) (noise(c, day, -6) * 36)).append('"');
		sb.append(",\"ff\":").append(num(2 + 18 * noise(c, day, local.getHour())));
		sb.append(",\"rrr\":\"").append(rainChance(c, today)).append('"');
		sb.append(",\"rrrh\":\"").append(55 + (int) (40 * noise(c, day, -7))).append('"');
		sb.append(",\"n\":\"").append(cloud(c, today, local.getHour())).append('"');
		sb.append(",\"ww\":\"").append(ww(c, today)).append('"');
		sb.append(",\"ppp\":").append(num(995 + 35 * noise(c, day, -8)));
		sb.append("}]}},\"forecast\":{\"days\":{\"day\":[");
		for (int i = 0; i < 7; i++) {
			LocalDate d = today.plusDays(i);
			double mean = meanTemp(c, d);
			int noonCloud = cloud(c, d, 12);
			double uv = Math.max(0, 10 * Math.cos(Math.toRadians(c.lat() + 23.4 * Math.cos(2 * Math.PI * (d.getDayOfYear() + 10) / 365.0))));
			sb.append(i == 0 ? "{" : ",{");
			sb.append("\"dtg\":\"").append(d).append('"');
			sb.append(",\"tx\":").append(num(mean + 5)).append(",\"tn\":").append(num(mean - 5));
			sb.append(",\"prrr\":\"").append(rainChance(c, d)).append('"');
			sb.append(",\"n\":\"").append(noonCloud).append('"');
			sb.append(",\"ww\":\"").append(ww(c, d)).append('"');
			sb.append(",\"uvi\":\"").append(Math.round(uv * (1 - noonCloud / 10.0))).append("\"}");
		}
		sb.append("]},\"hours\":{\"hour\":[");
		for (int i = 0; i < 24; i++) {
			ZonedDateTime h = hour.plusHours(i);
			ZonedDateTime hl = h.withZoneSameInstant(zone);
			LocalDate d = hl.toLocalDate();
			double t = temp(c, hl);
			sb.append(i == 0 ? "{" : ",{");
			sb.append("\"dtg\":\"").append(HOUR.format(h)).append('"');
			sb.append(",\"tt\":").append(num(t)).append(",\"td\":").append(num(t - 2 - 6 * noise(c, d.toEpochDay(), -5)));
			sb.append(",\"n\":\"").append(cloud(c, d, hl.getHour())).append('"');
			sb.append(",\"ww\":\"").append(ww(c, d)).append('"');
			sb.append(",\"prrr\":\"").append(rainChance(c, d)).append("\"}");
		}
		return sb.append("]}}}").toString();
	}
}
