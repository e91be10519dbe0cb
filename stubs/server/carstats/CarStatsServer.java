/*
 * Stand-in for the car data web service that the app reads (https://carstats.example/api/), which
 * can't be reached from here. It answers the app's requests from cars.csv beside it, on the JDK's
 * own HTTP server, and serves one placeholder picture (car.png) for every car:
 *   getTimeForCar.php?year=Y                  makes of that year         [{"Brand"}]
 *   getTimeForCar.php?year=Y&brand=B          models of that make        [{"Model","ModelTrue"}]
 *   getTimeForCar.php?brand=B&model=M&year=Y  trims of that model        [{"Trim","CarId"}]
 *   getTimeForCar.php?carid=N                 that car                   [car]
 *   get0to60.php?accTime=T                    cars within 0.5 s of T, by time
 * A car is {"CarId","Year","Brand","Model","Trim","BrandModel","AccTime","Img"}.
 * Start it from the project's root: java stubs/server/carstats/CarStatsServer.java [port] [data file]
 */
package carstats;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class CarStatsServer {

    private static final int ID = 0, YEAR = 1, BRAND = 2, MODEL = 3, TRIM = 4, ACC_TIME = 5;

    private final List<String[]> cars = new ArrayList<>();
    private final byte[] picture;
    private final HttpServer server;

    public CarStatsServer(int port, Path data) throws IOException {
        List<String> lines = Files.readAllLines(data);
        for (String line : lines.subList(1, lines.size())) {
            if (!line.isBlank()) cars.add(line.split(","));
        }
        picture = Files.readAllBytes(data.resolveSibling("car.png"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/getTimeForCar.php", exchange -> answer(exchange, this::carQuery));
        server.createContext("/api/get0to60.php", exchange -> answer(exchange, this::similarTimes));
        server.createContext("/img/", this::picture);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private List<String> carQuery(Query q) {
        if (q.has("carid")) {
            return select(car -> car[ID].equals(q.get("carid")), car -> carJson(car, q.host));
        }
        if (q.has("brand") && q.has("model") && q.has("year")) {
            return select(car -> car[YEAR].equals(q.get("year")) && car[BRAND].equals(q.get("brand"))
                    && modelKey(car).equals(q.get("model")),
                    car -> json("Trim", car[TRIM], "CarId", Integer.valueOf(car[ID])));
        }
        // Makes and models are listed once each, in alphabetical order.
        if (q.has("year") && q.has("brand")) {
            return new ArrayList<>(new TreeSet<>(select(car -> car[YEAR].equals(q.get("year")) && car[BRAND].equals(q.get("brand")),
                    car -> json("Model", car[MODEL], "ModelTrue", modelKey(car)))));
        }
        if (q.has("year")) {
            return new ArrayList<>(new TreeSet<>(select(car -> car[YEAR].equals(q.get("year")), car -> json("Brand", car[BRAND]))));
        }
        return List.of();
    }

    private List<String> similarTimes(Query q) {
        double accTime;
        try {
            accTime = Double.parseDouble(q.get("accTime"));
        } catch (RuntimeException e) {
            return List.of();
        }
        return cars.stream()
                .filter(car -> Math.abs(Double.parseDouble(car[ACC_TIME]) - accTime) <= 0.5 + 1e-9)
                .sorted(Comparator.comparingDouble(car -> Double.parseDouble(car[ACC_TIME])))
                .map(car -> carJson(car, q.host))
                .collect(Collectors.toList());
    }

    private List<String> select(Predicate<String[]> filter, Function<String[], String> toJson) {
        return cars.stream().filter(filter).map(toJson).collect(Collectors.toList());
    }

    /** The model as the trims request sends it back: lower case, with dashes for spaces. */
    private static String modelKey(String[] car) {
        return car[MODEL].toLowerCase().replace(' ', '-');
    }

    private static String carJson(String[] car, String host) {
        return json("CarId", Integer.valueOf(car[ID]), "Year", car[YEAR], "Brand", car[BRAND], "Model", car[MODEL],
                "Trim", car[TRIM], "BrandModel", car[BRAND] + " " + car[MODEL] + " " + car[TRIM],
                "AccTime", car[ACC_TIME], "Img", "http://" + host + "/img/" + car[ID] + ".png");
    }

    /** One JSON object from name and value pairs; numbers stay bare, text is quoted. */
    private static String json(Object... pairs) {
        StringBuilder out = new StringBuilder("{");
        for (int i = 0; i < pairs.length; i += 2) {
            if (i > 0) out.append(',');
            out.append(quote(pairs[i].toString())).append(':');
            out.append(pairs[i + 1] instanceof Number ? pairs[i + 1].toString() : quote(pairs[i + 1].toString()));
        }
        return out.append('}').toString();
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private void answer(HttpExchange exchange, Function<Query, List<String>> handler) throws IOException {
        String body = "[" + String.join(",", handler.apply(new Query(exchange))) + "]";
        send(exchange, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private void picture(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/img/".length());
        boolean known = cars.stream().anyMatch(car -> name.equals(car[ID] + ".png"));
        send(exchange, known ? 200 : 404, "image/png", known ? picture : new byte[0]);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The request's decoded query parameters and the host it was sent to. */
    private static class Query {
        final Map<String, String> params = new HashMap<>();
        final String host;

        Query(HttpExchange exchange) {
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    String[] kv = pair.split("=", 2);
                    params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            }
            host = exchange.getRequestHeaders().getFirst("Host");
        }

        boolean has(String name) {
            return params.containsKey(name);
        }

        String get(String name) {
            return params.get(name);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/carstats/cars.csv");
        CarStatsServer server = new CarStatsServer(port, data);
        System.out.println("Car data stand-in at http://127.0.0.1:" + server.port() + "/api/");
    }
}
