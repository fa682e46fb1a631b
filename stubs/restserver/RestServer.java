/*
 * Stand-in of the REST payment server that the eu.elnerex.pi_api client calls. The real server
 * commands a payment terminal; this one has no terminal: it answers each call from what the
 * request carries and from its own journal, with one simulated card on its reader.
 * Run: java -cp <classes and gson> restserver.RestServer [port]
 */
package restserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import eu.elnerex.pi_api.RestClientProvider;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class RestServer {

    private static final String[] BRANDS = {"MAESTRO", "MASTERCARD", "VISA", "VPAY"};

    /**
     * In this stub the single card is simulated. Its UID is random for each server instance, and
     * its brand and token are derived from that UID, so all three stay the same for every request
     * to one instance.
     */
    private final String cardUid = String.format("04%012X", new Random().nextLong() & 0xFFFFFFFFFFFFL);
    private final String cardBrand = BRANDS[Math.floorMod(cardUid.hashCode(), BRANDS.length)];
    private final String cardToken = UUID.nameUUIDFromBytes(cardUid.getBytes(StandardCharsets.UTF_8)).toString();
    /** Every payment by requestId, in its latest state. */
    private final Map<String, JsonObject> journal = new HashMap<>();
    /** Open reservations by authReference. */
    private final Map<String, JsonObject> reservations = new HashMap<>();
    /** Completed payments since the last period closing. */
    private final List<JsonObject> period = new ArrayList<>();
    private int periodNumber = 1;
    /** The SALE waiting for the delivery box, and its receipt texts. */
    private JsonObject running;
    private JsonElement runningEReceipt;
    private JsonArray lastTicket;
    private int status;
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = new RestServer().start(args.length > 0 ? Integer.parseInt(args[0]) : RestClientProvider.DEFAULT_PORT);
        System.out.println("REST server stand-in on http://127.0.0.1:" + port + "/");
    }

    /** Listens on the loopback; port 0 picks a free one. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Requests are served one at a time, because status is a field shared by answer() and error()
     * for the request in progress. error() sets it, and a SALE sets 201.
     */
    private synchronized void handle(HttpExchange exchange) throws IOException {
        status = 200;
        JsonObject answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer = answer(exchange.getRequestURI().getPath(),
                body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject());
        } catch (RuntimeException e) {
            answer = error(400, "bad request: " + e);
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private JsonObject answer(String path, JsonObject req) {
        switch (path) {
            case "/payment":
                return payment(req);
            case "/payment/deliveryBox":
                return deliveryBox(req.get("delivered").getAsBoolean());
            case "/payment/displayMessage":
                JsonObject message = new JsonObject();
                // The display text is built here from the waiting SALE; with no SALE waiting it is
                // empty.
                message.addProperty("message", running == null ? ""
                    : running.get("currency").getAsString() + " " + running.get("amount").getAsString()
                        + " authorised: waiting for the delivery box");
                return message;
            case "/payment/abort":
                if (running == null) {
                    return terminalAnswer("ABORT", null, "nothing to abort");
                }
                JsonObject aborted = finish(running, "ABORTED", "FAILURE");
                aborted.addProperty("errorText", "aborted");
                return terminalAnswer("ABORT", aborted, null);
            case "/token":
                if (!"CARD".equals(str(req, "tokenType"))) {
                    return error(400, "token type " + str(req, "tokenType") + " not supported");
                }
                JsonObject token = new JsonObject();
                token.addProperty("result", "SUCCESS");
                token.addProperty("tokenType", "CARD");
                token.addProperty("token", cardToken);
                token.addProperty("cardBrand", cardBrand);
                token.add("amount", req.get("amount"));
                token.add("currency", req.get("currency"));
                return token;
            default:
                return path.startsWith("/terminal/") ? terminal(path.substring(10), req)
                    : error(404, "no endpoint " + path);
        }
    }

    private JsonObject payment(JsonObject req) {
        String type = str(req, "paymentType");
        JsonObject p = new JsonObject();
        p.addProperty("requestId", str(req, "requestId"));
        p.addProperty("paymentType", type);
        p.add("amount", req.get("amount"));
        p.add("currency", req.get("currency"));
        p.addProperty("cardBrand", cardBrand);
        if ("SALE".equals(type)) {
            // This stub accepts one SALE at a time. A second SALE gets HTTP 409 until a delivery
            // box answer or an abort finishes the first.
            if (running != null) {
                return error(409, "busy with payment " + str(running, "requestId"));
            }
            p.addProperty("state", "WAITING_FOR_DELIVERY");
            running = p;
            runningEReceipt = req.get("eReceipt");
            journal.put(str(p, "requestId"), p);
            status = 201;
            JsonObject answer = p.deepCopy();
            answer.addProperty("userActionRequired", "DELIVERYBOX");
            return answer;
        }
        if ("AUTHORISE".equals(type)) {
            // Reference and version are made up here: eight characters of a random UUID, and
            // always version 1.
            String ref = UUID.randomUUID().toString().substring(0, 8).toUpperCase();
            p.add("minimumCaptureAmount", req.get("minimumCaptureAmount"));
            p.addProperty("authReference", ref);
            p.addProperty("authReferenceVersion", "1");
            p.addProperty("tokenType", str(req, "tokenType"));
            p.addProperty("token", cardToken);
            if (req.has("supportMifareCards") && req.get("supportMifareCards").getAsBoolean()) {
                p.addProperty("cardUid", cardUid);
            }
            p.addProperty("result", "SUCCESS");
            p.addProperty("state", "RESERVED");
            reservations.put(ref, p);
            journal.put(str(p, "requestId"), p);
            p.add("receipt", ticket(p, req.get("eReceipt")));
            return p;
        }
        if ("CAPTURE".equals(type)) {
            String ref = str(req, "authReference");
            JsonObject reserved = reservations.get(ref);
            if (reserved == null || !str(reserved, "authReferenceVersion").equals(str(req, "authReferenceVersion"))) {
                return error(404, "no open reservation " + ref + " version " + str(req, "authReferenceVersion"));
            }
            BigDecimal amount = req.get("amount").getAsBigDecimal();
            if (amount.compareTo(reserved.get("amount").getAsBigDecimal()) > 0) {
                return error(422, "capture of " + amount + " exceeds the reserved " + reserved.get("amount"));
            }
            reservations.remove(ref);
            p.addProperty("authReference", ref);
            p.addProperty("reservedAmount", reserved.get("amount").getAsBigDecimal());
            // A capture of zero that carries a reason code cancels the reservation. For example,
            // 0.00 against 40.00 ends CANCELLED and stays out of the period totals, while 12.34
            // ends CAPTURED and counts.
            boolean cancel = amount.signum() == 0 && req.has("captureCancellationReasonCode");
            if (cancel) {
                p.add("captureCancellationReasonCode", req.get("captureCancellationReasonCode"));
            }
            reserved.addProperty("state", cancel ? "CANCELLED" : "CAPTURED");
            journal.put(str(p, "requestId"), p);
            finish(p, cancel ? "CANCELLED" : "CAPTURED", "SUCCESS");
            p.add("receipt", ticket(p, req.get("eReceipt")));
            return p;
        }
        return error(400, "payment type " + type + " not supported");
    }

    private JsonObject deliveryBox(boolean delivered) {
        if (running == null) {
            return error(409, "no payment waits for the delivery box");
        }
        JsonObject p = finish(running, delivered ? "PAID" : "REVERSED", delivered ? "SUCCESS" : "FAILURE");
        p.add("receipt", ticket(p, runningEReceipt));
        return p;
    }

    /** Ends a payment in the given state; paid and captured ones count in the period totals. */
    private JsonObject finish(JsonObject p, String state, String result) {
        if (p == running) {
            running = null;
        }
        p.addProperty("state", state);
        p.addProperty("result", result);
        if (state.equals("PAID") || state.equals("CAPTURED")) {
            period.add(p);
        }
        return p;
    }

    private JsonObject terminal(String action, JsonObject req) {
        JsonObject data = new JsonObject();
        switch (action) {
            case "retrieveLastTicket":
                if (lastTicket == null) {
                    return terminalAnswer(action, null, "no ticket yet");
                }
                data.add("ticket", lastTicket);
                break;
            case "paymentRecovery":
                JsonObject p = journal.get(str(req, "paymentRequestId"));
                if (p == null) {
                    return terminalAnswer(action, null, "unknown paymentRequestId " + str(req, "paymentRequestId"));
                }
                data = p;
                break;
            case "readMifareUID":
                data.addProperty("cardUid", cardUid);
                break;
            case "transactionOverview":
                data = totals();
                break;
            case "periodClosing":
                data = totals();
                // The totals are taken before the period list is cleared, so the closing still
                // reports what it closed.
                period.clear();
                periodNumber++;
                break;
            case "brands":
                data.add("brands", new Gson().toJsonTree(BRANDS));
                break;
            case "status":
                data.addProperty("state", running == null ? "IDLE" : "BUSY");
                data.addProperty("runningRequestId", running == null ? null : str(running, "requestId"));
                data.addProperty("openReservations", reservations.size());
                data.addProperty("payments", journal.size());
                data.addProperty("periodNumber", periodNumber);
                break;
            default:
                return error(404, "no terminal action " + action);
        }
        return terminalAnswer(action, data, null);
    }

    private JsonObject totals() {
        JsonObject totals = new JsonObject();
        totals.addProperty("periodNumber", periodNumber);
        for (JsonObject p : period) {
            String key = str(p, "paymentType") + " " + str(p, "currency");
            JsonObject t = totals.has(key) ? totals.getAsJsonObject(key) : new JsonObject();
            t.addProperty("count", t.has("count") ? t.get("count").getAsInt() + 1 : 1);
            // Totals are grouped by paymentType and currency: two SALE EUR payments of 12.34 give
            // count 2 and amount 24.68.
            t.addProperty("amount", p.get("amount").getAsBigDecimal()
                .add(t.has("amount") ? t.get("amount").getAsBigDecimal() : BigDecimal.ZERO));
            totals.add(key, t);
        }
        return totals;
    }

    /** Receipt lines of a payment, framed by the request's eReceipt texts; kept as the last ticket. */
    private JsonArray ticket(JsonObject p, JsonElement eReceipt) {
        JsonArray t = new JsonArray();
        lines(t, eReceipt, "header");
        t.add(str(p, "paymentType") + " " + str(p, "currency") + " " + p.get("amount").getAsString());
        t.add(cardBrand + " " + cardToken.substring(0, 8));
        t.add("Ref " + str(p, "requestId"));
        t.add(str(p, "state"));
        lines(t, eReceipt, "body");
        lines(t, eReceipt, "footer");
        lastTicket = t;
        return t;
    }

    private static void lines(JsonArray t, JsonElement eReceipt, String part) {
        if (eReceipt != null && eReceipt.isJsonObject() && eReceipt.getAsJsonObject().has(part)) {
            t.addAll(eReceipt.getAsJsonObject().getAsJsonArray(part));
        }
    }

    private static JsonObject terminalAnswer(String action, JsonObject data, String errorText) {
        JsonObject answer = new JsonObject();
        answer.addProperty("requestType", action);
        answer.addProperty("result", errorText == null ? "SUCCESS" : "FAILURE");
        if (errorText != null) {
            answer.addProperty("errorText", errorText);
        }
        if (data != null) {
            answer.add("data", data);
        }
        return answer;
    }

    private JsonObject error(int code, String text) {
        status = code;
        JsonObject answer = new JsonObject();
        answer.addProperty("result", "FAILURE");
        answer.addProperty("errorText", text);
        return answer;
    }

    private static String str(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }
}
