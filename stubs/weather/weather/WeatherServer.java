/*
 * Stand-in for the weather web service that WeatherManager reads, which is outside this project and
 * can't be had here. It serves, on loopback only, the five endpoints the app calls (geoposition
 * search by the nearest city, autocomplete by name prefix, the city by key, current conditions and
 * the five-day forecast of a city) from the cities in a small data file (cities.txt beside this
 * folder), with times taken at each request. The apikey and language parameters are ignored.
 *
 * By hand, from the project root: java stubs/weather/weather/WeatherServer.java [port] [data file]
 * (port 8080 and stubs/weather/cities.txt by default), then set the app's default shared
 * preference WEATHER_BASE_URL to the printed base URL.
 */
package weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Serves the cities of a data file as the weather service would. */
public final class WeatherServer implements HttpHandler {

    private final HttpServer server;
    private final List<String[]> cities = new ArrayList<String[]>();
    // Requests answered so far, so a test can tell whether the app asked.
    public volatile int requests;

    /** Serves the cities of dataFile on the loopback port (0 picks a free one). */
    public WeatherServer(int port, String dataFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8))
            if (line.length() > 0 && !line.startsWith("#"))
                cities.add(line.split("\\|"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        requests++;
        String path = exchange.getRequestURI().getPath();
        String q = null;
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null)
            for (String pair : query.split("&"))
                if (pair.startsWith("q="))
                    q = URLDecoder.decode(pair.substring(2), "UTF-8");
        String body = null;
        if (path.equals("/locations/v1/cities/geoposition/search.json") && q != null) {
            String[] at = q.split(",");
            body = city(nearest(Double.parseDouble(at[0].trim()), Double.parseDouble(at[1].trim())));
        } else if (path.equals("/locations/v1/cities/autocomplete.json") && q != null) {
            StringBuilder list = new StringBuilder();
            for (String[] c : cities)
                if (c[1].toLowerCase(Locale.ROOT).startsWith(q.toLowerCase(Locale.ROOT)))
                    list.append(list.length() == 0 ? "" : ",").append(city(c));
            body = "[" + list + "]";
        } else if (path.startsWith("/locations/v1/") && path.endsWith(".json")) {
            body = city(byKey(path.substring(14, path.length() - 5)));
        } else if (path.startsWith("/currentconditions/v1/") && path.endsWith(".json")) {
            body = current(byKey(path.substring(22, path.length() - 5)));
        } else if (path.startsWith("/forecasts/v1/daily/5day/") && path.endsWith(".json")) {
            body = forecast(byKey(path.substring(25, path.length() - 5)));
        }
        byte[] bytes = (body == null ? "{\"Message\":\"not found\"}" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private String[] byKey(String key) {
        for (String[] c : cities)
            if (c[0].equals(key))
                return c;
        return null;
    }

    private String[] nearest(double lat, double lon) {
        String[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (String[] c : cities) {
            double dLat = Double.parseDouble(c[4]) - lat;
            double dLon = (Double.parseDouble(c[5]) - lon) * Math.cos(Math.toRadians(lat));
            if (dLat * dLat + dLon * dLon < bestDistance) {
                bestDistance = dLat * dLat + dLon * dLon;
                best = c;
            }
        }
        return best;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String temperature(String celsius, String unit) {
        double c = Double.parseDouble(celsius);
        double value = unit.equals("C") ? c : Math.round((c * 1.8 + 32) * 10) / 10.0;
        return "{\"Value\":" + value + ",\"Unit\":\"" + unit + "\",\"UnitType\":" + (unit.equals("C") ? 17 : 18) + "}";
    }

    private String city(String[] c) {
        if (c == null)
            return null;
        return "{\"Version\":1,\"Key\":" + quote(c[0]) + ",\"Type\":\"City\",\"LocalizedName\":" + quote(c[1])
                + ",\"Country\":{\"LocalizedName\":" + quote(c[3]) + "},\"AdministrativeArea\":{\"LocalizedName\":"
                + quote(c[2]) + "},\"GeoPosition\":{\"Latitude\":" + c[4] + ",\"Longitude\":" + c[5] + "}}";
    }

    private String current(String[] c) {
        if (c == null)
            return null;
        return "[{\"EpochTime\":" + System.currentTimeMillis() / 1000 + ",\"WeatherText\":" + quote(c[7])
                + ",\"WeatherIcon\":" + c[6] + ",\"IsDayTime\":true,\"Temperature\":{\"Metric\":"
                + temperature(c[8], "C") + ",\"Imperial\":" + temperature(c[8], "F") + "},\"MobileLink\":"
                + quote(baseUrl() + "forecast/" + c[0]) + "}]";
    }

    private String forecast(String[] c) {
        if (c == null)
            return null;
        long today = System.currentTimeMillis() / 1000 / 86400 * 86400;
        StringBuilder days = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            String part = "{\"Icon\":" + c[6] + ",\"IconPhrase\":" + quote(c[7]) + "}";
            days.append(i == 0 ? "" : ",").append("{\"EpochDate\":").append(today + i * 86400L)
                    .append(",\"Temperature\":{\"Minimum\":").append(temperature(c[9], "C"))
                    .append(",\"Maximum\":").append(temperature(c[10], "C")).append("},\"Day\":").append(part)
                    .append(",\"Night\":").append(part).append(",\"MobileLink\":")
                    .append(quote(baseUrl() + "forecast/" + c[0] + "?day=" + (i + 1))).append("}");
        }
        return "{\"DailyForecasts\":[" + days + "]}";
    }

    public static void main(String[] args) throws IOException {
        WeatherServer server = new WeatherServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : "stubs/weather/cities.txt");
        System.out.println("weather stand-in serving " + server.baseUrl());
    }
}
