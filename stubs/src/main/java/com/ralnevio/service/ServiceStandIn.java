/*
 * Stand-in for the remote liveness service, which cannot be had here. A small HTTP server on
 * 127.0.0.1 that answers what the SDK sends, computed from what it is sent: liveness
 * transactions, a liveness verdict from the captured JPEG's pixels, the video uploads it keeps,
 * and face detection on the image sent. It runs in a plain JVM with org.json on the class path.
 *
 * Start: ServiceStandIn.start(port) (0 = any free port), or main with the port as its argument.
 * Errors are answered as {"code": n, "message": ..}: 1 a request it cannot read, 2 an unknown
 * transaction or session, 3 an unknown path.
 */
package com.ralnevio.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServiceStandIn {
    private static final int UNREADABLE_REQUEST = 1;
    private static final int UNKNOWN_TRANSACTION = 2;
    private static final int UNKNOWN_PATH = 3;
    /**
     * Quality characteristics it measures: name -> {group, recommended min, max}.
     */
    private static final Map<String, double[]> QUALITY = new TreeMap<>(Map.of(
            "ImageWidth", new double[]{0, 180, 4000},
            "ImageHeight", new double[]{0, 240, 4000},
            "FaceWidthRatio", new double[]{1, 0.3, 0.7},
            "BackgroundColorMatch", new double[]{2, 0.9, 1}));
    /**
     * Crop types: width to height.
     */
    private static final double[] CROP_RATIOS = {3 / 4.0, 1};

    private final HttpServer server;
    /**
     * Transaction id -> {session id, device info JSON}.
     */
    private final Map<String, String[]> transactions = new ConcurrentHashMap<>();
    private final Map<String, Map<String, byte[]>> videos = new ConcurrentHashMap<>();

    private ServiceStandIn(HttpServer server) {
        this.server = server;
    }

    public static ServiceStandIn start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ServiceStandIn service = new ServiceStandIn(server);
        server.createContext("/", service::handle);
        server.start();
        return service;
    }

    public static void main(String[] args) throws IOException {
        ServiceStandIn service = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Liveness service stand-in listening at " + service.getUrl());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The videos kept for a transaction id (/api/v2/liveness/video) or for "sessionId/tryId"
     * (/api/liveness), by tag; empty when none.
     */
    public Map<String, byte[]> getVideos(String key) {
        return Collections.unmodifiableMap(videos.getOrDefault(key, Collections.emptyMap()));
    }

    /**
     * The device info that started a transaction, as JSON text, or null for an unknown one.
     */
    public String getDeviceInfo(String transactionId) {
        String[] transaction = transactions.get(transactionId);
        return transaction == null ? null : transaction[1];
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        try {
            switch (exchange.getRequestURI().getPath()) {
                case "/api/v2/liveness/start":
                    startTransaction(exchange, new JSONObject(new String(body, StandardCharsets.UTF_8)));
                    break;
                case "/api/v2/liveness/process":
                    judgeLiveness(exchange, new JSONObject(new String(body, StandardCharsets.UTF_8)));
                    break;
                case "/api/v2/liveness/video":
                    keepVideo(exchange, transactions.containsKey(query.get("transactionId")),
                            query.get("transactionId"), query.get("tag"), body);
                    break;
                case "/api/liveness":
                    keepVideo(exchange, hasSession(query.get("id")),
                            query.get("id") + "/" + query.get("try_id"), query.get("tag"), body);
                    break;
                case "/api/detect":
                    detectFaces(exchange, new JSONObject(new String(body, StandardCharsets.UTF_8)));
                    break;
                default:
                    error(exchange, 404, UNKNOWN_PATH, "Unknown path");
            }
        } catch (JSONException | IllegalArgumentException e) {
            error(exchange, 400, UNREADABLE_REQUEST, "Cannot read the request: " + e.getMessage());
        }
    }

    /**
     * Makes a transaction for the session sent, or for a new session, and remembers the device
     * info.
     */
    private void startTransaction(HttpExchange exchange, JSONObject request) throws IOException, JSONException {
        JSONObject deviceInfo = request.getJSONObject("deviceInfo");
        String sessionId = request.optString("sessionId", UUID.randomUUID().toString());
        String transactionId = UUID.randomUUID().toString();
        transactions.put(transactionId, new String[]{sessionId, deviceInfo.toString()});
        answer(exchange, 200, new JSONObject().put("code", 0)
                .put("transactionId", transactionId).put("sessionId", sessionId));
    }

    /**
     * Passed and final when a face-like region is found in the JPEG sent; otherwise not final,
     * with "environment" for a picture too dark or flat, else "subject".
     */
    private void judgeLiveness(HttpExchange exchange, JSONObject request) throws IOException, JSONException {
        String transactionId = request.getString("transactionId");
        if (!transactions.containsKey(transactionId)) {
            error(exchange, 404, UNKNOWN_TRANSACTION, "Unknown transaction " + transactionId);
            return;
        }
        BufferedImage image = decodeImage(request.getString("data"));
        if (image == null) {
            error(exchange, 400, UNREADABLE_REQUEST, "The data is not an image");
            return;
        }
        FaceFinder finder = new FaceFinder(image);
        JSONArray reasons = new JSONArray();
        if (finder.tooDark() || finder.lowContrast())
            reasons.put("environment");
        else if (finder.faces.isEmpty())
            reasons.put("subject");
        boolean passed = reasons.length() == 0;
        answer(exchange, 200, new JSONObject().put("code", 0).put("transactionId", transactionId)
                .put("liveness", passed ? 0 : 1).put("final", passed).put("reasons", reasons)
                .put("faces", finder.faces.size()).put("brightMean", finder.brightMean).put("darkMean", finder.darkMean));
    }

    private void keepVideo(HttpExchange exchange, boolean known, String key, String tag, byte[] body) throws IOException, JSONException {
        if (!known || body.length == 0) {
            error(exchange, 404, UNKNOWN_TRANSACTION, "No video or unknown transaction");
            return;
        }
        videos.computeIfAbsent(key, k -> new ConcurrentHashMap<>()).put(tag, body);
        answer(exchange, 200, new JSONObject().put("code", 0).put("size", body.length));
    }

    /**
     * A scenario stands for the processParam it implies; each face-like region found gives a
     * result with its rect and what processParam asks for.
     */
    private void detectFaces(HttpExchange exchange, JSONObject request) throws IOException, JSONException {
        BufferedImage image = decodeImage(request.getString("image"));
        if (image == null) {
            error(exchange, 400, UNREADABLE_REQUEST, "The image cannot be read");
            return;
        }
        JSONObject params = request.optJSONObject("processParam");
        if (params == null)
            params = new JSONObject();
        String scenario = params.optString("scenario");
        if (scenario.equals("AttributesAll"))
            params.put("attributes", new JSONObject().put("config", new JSONArray()
                    .put(new JSONObject().put("name", "Glasses")).put(new JSONObject().put("name", "HeadRoll"))));
        if (scenario.startsWith("Quality")) {
            JSONArray config = new JSONArray();
            for (String name : QUALITY.keySet())
                config.put(new JSONObject().put("name", name));
            params.put("quality", new JSONObject().put("config", config));
        }
        if (scenario.startsWith("Crop") || scenario.equals("Thumbnail")) {
            JSONObject crop = new JSONObject().put("type", 0);
            if (scenario.equals("Thumbnail"))
                crop.put("size", new JSONArray().put(160).put(120));
            params.put("outputImageParams", new JSONObject().put("crop", crop));
            params.put("onlyCentralFace", scenario.equals("CropCentralFace"));
        }

        FaceFinder finder = new FaceFinder(image);
        List<FaceFinder.Region> faces = finder.faces;
        if (params.optBoolean("onlyCentralFace") && !faces.isEmpty())
            faces = List.of(finder.centralFace());
        JSONArray results = new JSONArray();
        for (FaceFinder.Region face : faces) {
            JSONObject result = new JSONObject().put("rect", rect(face.minX, face.minY, face.width(), face.height()));
            JSONObject attributes = params.optJSONObject("attributes");
            if (attributes != null)
                result.put("attributes", attributes(finder, face, attributes.getJSONArray("config")));
            JSONObject quality = params.optJSONObject("quality");
            if (quality != null)
                result.put("quality", quality(finder, face, quality));
            JSONObject output = params.optJSONObject("outputImageParams");
            if (output != null && output.has("crop"))
                crop(finder, face, output, result);
            results.put(result);
        }
        answer(exchange, 200, new JSONObject().put("code", 0).put("results", results));
    }

    /**
     * Glasses: a dark eye band; HeadRoll: the tilt of the region's long axis.
     */
    private static JSONArray attributes(FaceFinder finder, FaceFinder.Region face, JSONArray config) throws JSONException {
        JSONArray attributes = new JSONArray();
        for (int i = 0; i < config.length(); i++) {
            String name = config.getJSONObject(i).getString("name");
            if (name.equals("Glasses")) {
                double share = finder.eyeBandDarkShare(face);
                boolean glasses = share > 0.15;
                attributes.put(new JSONObject().put("name", name).put("value", glasses ? "yes" : "no")
                        .put("confidence", glasses ? Math.min(1, share / 0.3) : 1 - share / 0.15));
            } else if (name.equals("HeadRoll")) {
                attributes.put(new JSONObject().put("name", name)
                        .put("value", String.format(Locale.ROOT, "%.1f", face.rollDegrees()))
                        .put("confidence", face.elongation()));
            }
        }
        return attributes;
    }

    /**
     * Each characteristic measured and judged against the range sent, else its recommended one:
     * status 1 inside, 0 outside, 2 when it cannot be measured.
     */
    private static JSONArray quality(FaceFinder finder, FaceFinder.Region face, JSONObject quality) throws JSONException {
        JSONArray config = quality.getJSONArray("config");
        JSONArray matchColor = quality.optJSONArray("backgroundMatchColor");
        JSONArray results = new JSONArray();
        for (int i = 0; i < config.length(); i++) {
            JSONObject item = config.getJSONObject(i);
            String name = item.getString("name");
            double[] known = QUALITY.get(name);
            if (known == null)
                continue;
            JSONArray range = item.optJSONArray("range");
            double min = range != null ? range.getDouble(0) : known[1];
            double max = range != null ? range.getDouble(1) : known[2];
            double value;
            int status = -1;
            switch (name) {
                case "ImageWidth":
                    value = finder.width;
                    break;
                case "ImageHeight":
                    value = finder.height;
                    break;
                case "FaceWidthRatio":
                    value = face.width() / (double) finder.width;
                    break;
                default:
                    double[] background = finder.backgroundColor();
                    double[] target = matchColor == null ? new double[]{255, 255, 255}
                            : new double[]{matchColor.getDouble(0), matchColor.getDouble(1), matchColor.getDouble(2)};
                    value = background == null ? 0 : 1 - Math.sqrt(Math.pow(background[0] - target[0], 2)
                            + Math.pow(background[1] - target[1], 2) + Math.pow(background[2] - target[2], 2)) / (255 * Math.sqrt(3));
                    if (background == null)
                        status = 2;
            }
            if (status < 0)
                status = value >= min && value <= max ? 1 : 0;
            results.put(new JSONObject().put("name", name).put("group", (int) known[0]).put("status", status)
                    .put("range", new JSONArray().put(min).put(max)).put("value", value));
        }
        return results;
    }

    /**
     * The face with a margin, at the crop type's aspect ratio, padded where it leaves the
     * picture, its background painted over when a colour is given, scaled to the size sent
     * ([height, width]).
     */
    private static void crop(FaceFinder finder, FaceFinder.Region face, JSONObject output, JSONObject result) throws IOException, JSONException {
        JSONObject crop = output.getJSONObject("crop");
        int cropHeight = (int) Math.round(face.height() * 1.5);
        int cropWidth = (int) Math.round(cropHeight * CROP_RATIOS[crop.getInt("type")]);
        int left = (int) Math.round(face.centerX() - cropWidth / 2.0);
        int top = (int) Math.round(face.centerY() - cropHeight / 2.0);
        JSONArray size = crop.optJSONArray("size");
        int outHeight = size == null ? cropHeight : size.getInt(0);
        int outWidth = size == null ? cropWidth : size.getInt(1);
        int pad = color(crop.optJSONArray("padColor"), 0);
        JSONArray background = output.optJSONArray("backgroundColor");
        BufferedImage out = new BufferedImage(outWidth, outHeight, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < outHeight; y++) {
            for (int x = 0; x < outWidth; x++) {
                int sx = left + x * cropWidth / outWidth, sy = top + y * cropHeight / outHeight;
                int rgb = pad;
                if (sx >= 0 && sy >= 0 && sx < finder.width && sy < finder.height) {
                    rgb = background != null && finder.luma[sy * finder.width + sx] <= finder.threshold
                            ? color(background, 0) : finder.image.getRGB(sx, sy);
                }
                out.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(out, "jpg", jpeg);
        result.put("crop", Base64.getEncoder().encodeToString(jpeg.toByteArray()));
        if (crop.optBoolean("returnOriginalRect"))
            result.put("originalRect", rect(left, top, cropWidth, cropHeight));
    }

    private static int color(JSONArray rgb, int fallback) throws JSONException {
        return rgb == null ? fallback : (rgb.getInt(0) << 16) | (rgb.getInt(1) << 8) | rgb.getInt(2);
    }

    private static JSONArray rect(int x, int y, int width, int height) {
        return new JSONArray().put(x).put(y).put(width).put(height);
    }

    private boolean hasSession(String sessionId) {
        for (String[] transaction : transactions.values())
            if (transaction[0].equals(sessionId))
                return true;
        return false;
    }

    private static BufferedImage decodeImage(String base64) throws IOException {
        return ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> values = new HashMap<>();
        if (query == null)
            return values;
        for (String pair : query.split("&")) {
            int split = pair.indexOf('=');
            if (split > 0)
                values.put(URLDecoder.decode(pair.substring(0, split), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void error(HttpExchange exchange, int status, int code, String message) throws IOException {
        try {
            answer(exchange, status, new JSONObject().put("code", code).put("message", message));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void answer(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
