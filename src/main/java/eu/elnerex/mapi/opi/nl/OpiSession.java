/*
 * Runs each terminal request on a thread of its own over length-prefixed XML. start() or abort()
 * builds a session, and its run() connects, sends the request, then reads messages until the
 * answer carrying the request's own RequestID arrives. Meanwhile device() parses each
 * DeviceRequest, hands it to the delegate on the main looper, and answers it through an Answer on
 * the connection it came in on. A static map of running sessions per terminal address lets abort()
 * reuse the open connection, and run() routes the abort's answer to the abort's own outcome.
 * close() frees sockets and threads before any outcome is posted.
 */
package eu.elnerex.mapi.opi.nl;

import android.os.Handler;
import android.os.Looper;

import eu.elnerex.mapi.core.Callback;
import eu.elnerex.mapi.core.CashierInputCallback;
import eu.elnerex.mapi.core.InputCallback;
import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.PasswordCheck;
import eu.elnerex.mapi.core.api.PasswordLevel;
import eu.elnerex.mapi.core.api.request.Flexo;
import eu.elnerex.mapi.core.api.request.Param;
import eu.elnerex.mapi.core.api.response.TransactionOverview;
import eu.elnerex.mapi.core.api.response.delegate.DeviceDelegate;
import eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TokenDelegate;
import eu.elnerex.mapi.core.api.response.result.ConfigData;
import eu.elnerex.mapi.core.api.response.result.ElmeVersionInfo;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.api.response.result.OpenPreAuthorisation;
import eu.elnerex.mapi.core.api.response.result.TerminalConfiguration;
import eu.elnerex.mapi.core.api.response.result.TokenResult;
import eu.elnerex.mapi.core.api.response.result.TunnelResponse;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.payment.CardCircuitStateType;
import eu.elnerex.mapi.core.payment.CardCircuits;
import eu.elnerex.mapi.core.payment.CashierInput;
import eu.elnerex.mapi.core.payment.DisplayTextRequest;
import eu.elnerex.mapi.core.payment.EReceiptRequest;
import eu.elnerex.mapi.core.payment.MainTextRequest;
import eu.elnerex.mapi.core.payment.Money;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.mapi.core.payment.SignatureDelegate;
import eu.elnerex.mapi.core.payment.TextLine;
import eu.elnerex.mapi.core.payment.preAuthorisation.PreAuthReferenceRequest;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.nl.domain.PaymentDetails;
import eu.elnerex.mapi.opi.nl.domain.Result;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Runs one request against the terminal on a thread of its own: sends it, serves the terminal's
 * device requests (on the compatibility port in dual-socket mode, else on the request's own
 * connection) and hands the one outcome to the caller on the main thread. Each message is a
 * 4-byte big-endian length and UTF-8 XML.
 */
public final class OpiSession implements Runnable {

    /**
     * The end of a request: no error and the answer, or the error and the answer if there was one.
     */
    public interface Outcome {
        /**
         * Called once per request on the main thread. error is null only when the answer's overall
         * result is SUCCESS, and result is null when no answer was read.
         */
        void end(MAPIError error, Result result);
    }

    /**
     * Milliseconds Socket.connect waits before it fails; run() reports that failure as
     * TERMINAL_UNREACHABLE.
     */
    private static final int CONNECT_TIMEOUT = 5000;
    /**
     * Listening sessions keyed by key(), ip:port. run() adds the session and close() removes it,
     * so abort() can find the request now open at that terminal.
     */
    private static final Map<String, OpiSession> RUNNING = new ConcurrentHashMap<>();

    private final ExternalTerminal terminal;
    private final OpiRequest request;
    private final DeviceDelegate delegate;
    private final boolean listen;
    /**
     * Maps a request ID to its outcome: the session's own request plus any aborts sent over its
     * socket. close() ends whatever is still here with the error.
     */
    private final Map<String, Outcome> outcomes = new ConcurrentHashMap<>();
    /**
     * Created unconnected so abort() can test isConnected() on it before run() has connected.
     */
    private final Socket socket = new Socket();
    /**
     * Bound to the compatibility port only in dual-socket mode; otherwise it and devices stay
     * null, and close() skips them.
     */
    private ServerSocket listener;
    private Thread devices;
    /**
     * Device connections accepted by serveDevices(), kept so close() can break their blocking
     * reads.
     */
    private final Set<Socket> channels = ConcurrentHashMap.newKeySet();
    /**
     * Guarded by this session's lock; once it is true, abort() no longer adds outcomes or sends on
     * this socket.
     */
    private boolean closed;

    private OpiSession(ExternalTerminal terminal, OpiRequest request, DeviceDelegate delegate, Outcome outcome, boolean listen) {
        this.terminal = terminal;
        this.request = request;
        this.delegate = delegate;
        this.listen = listen;
        // Keyed by the request's ID so run() can match an answer's RequestID to it.
        outcomes.put(request.id(), outcome);
    }

    public static void start(ExternalTerminal terminal, OpiRequest request, DeviceDelegate delegate, Outcome outcome) {
        // listen is true, so the session registers in RUNNING and may open the device port. The
        // caller returns at once and hears back through outcome on the main thread.
        new Thread(new OpiSession(terminal, request, delegate, outcome, true), "opi-" + request.id()).start();
    }

    /**
     * Sends an abort over the connection of the request that runs at this terminal, or over a new
     * connection when none runs or when asked to.
     */
    public static void abort(ExternalTerminal terminal, OpiRequest request, Outcome outcome, boolean newConnection) {
        // newConnection skips the lookup, so the abort always goes through a fresh session.
        OpiSession running = newConnection ? null : RUNNING.get(key(terminal));
        if (running != null) {
            // Checking closed and registering under the lock that close() takes to set closed
            // means one of two things: either the outcome is in the map before close() drains it,
            // or the abort falls through to its own connection.
            synchronized (running) {
                if (!running.closed && running.socket.isConnected()) {
                    running.outcomes.put(request.id(), outcome);
                    try {
                        send(running.socket, request.toString());
                        return;
                    } catch (IOException e) {
                        // Taken back before falling through; otherwise the running session's
                        // close() would end this outcome a second time, after the new session ends
                        // it.
                        running.outcomes.remove(request.id());
                    }
                }
            }
        }
        // listen is false, so this session neither registers in RUNNING nor binds the device port,
        // and the running request's entry is left as it is.
        new Thread(new OpiSession(terminal, request, null, outcome, false), "opi-" + request.id()).start();
    }

    @Override
    public void run() {
        // Starts as COMMUNICATION_ERROR, so a failure before connecting, such as binding the
        // device port, reports that.
        MAPIError error = MAPIError.COMMUNICATION_ERROR;
        Result answer = null;
        if (listen) {
            // Registered before connecting; until the connect succeeds, abort() sees the socket
            // unconnected and uses a connection of its own.
            RUNNING.put(key(terminal), this);
        }
        try {
            // The device port is opened before the request is sent, so it already listens when the
            // terminal's first device request can arrive.
            if (listen && terminal.socketMode() == ExternalTerminal.SocketMode.DUAL_SOCKET) {
                listener = new ServerSocket();
                // SO_REUSEADDR lets the port be bound again right after the previous session
                // closed it.
                listener.setReuseAddress(true);
                listener.bind(new InetSocketAddress(terminal.compatibilityPort()));
                devices = new Thread(this::serveDevices, "opi-device-" + request.id());
                devices.start();
            }
            // Only the connect step reports TERMINAL_UNREACHABLE; the error goes back to
            // COMMUNICATION_ERROR once connected.
            error = MAPIError.TERMINAL_UNREACHABLE;
            socket.connect(new InetSocketAddress(terminal.ipAddress(), terminal.port()), CONNECT_TIMEOUT);
            error = MAPIError.COMMUNICATION_ERROR;
            send(socket, request.toString());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // Loops until this request's own answer arrives. End of stream or an unreadable
            // message throws out of the loop and leaves answer null.
            while (answer == null) {
                Element message = read(in);
                String id = message.getAttribute("RequestID");
                // In single-socket mode, device requests arrive here, interleaved with answers,
                // and are answered on this same socket.
                if ("DeviceRequest".equals(message.getTagName())) {
                    device(message, socket);
                } else if (request.id().equals(id)) {
                    answer = parse(message);
                } else if (outcomes.containsKey(id)) {
                    Result other = parse(message);
                    end(outcomes.remove(id), other);
                }
            }
        } catch (Exception e) {
            MPALogging.log("Terminal request " + request.id() + " failed: " + e);
        }
        // Reached on every path, with answer null if the loop was left by an exception.
        close(error, answer);
    }

    /**
     * Frees the ports before the outcome is told, so the caller can start the next request at once.
     */
    private void close(MAPIError error, Result answer) {
        // Set under the lock abort() takes, so no outcome is added after this point.
        synchronized (this) {
            closed = true;
        }
        // The two-argument remove leaves a newer session for the same terminal in place.
        RUNNING.remove(key(terminal), this);
        try {
            socket.close();
            // Closing the listener only stops accept(). The open channels are closed too, so a
            // read blocked in serveDevices() throws and the thread can end.
            if (listener != null) {
                listener.close();
                for (Socket channel : channels) {
                    channel.close();
                }
            }
            // A port that a thread still waits on stays taken until that thread has left.
            if (devices != null) {
                devices.join();
            }
        } catch (IOException | InterruptedException ignored) {
            // nothing is left to tell
        }
        // The request's own answer is posted first; if no answer was read, its outcome stays in
        // the map and gets the error below.
        if (answer != null) {
            end(outcomes.remove(request.id()), answer);
        }
        // Each remaining outcome, unanswered aborts included, gets the error run() held when it
        // stopped. The remove-and-null check ends each one only once.
        for (String id : outcomes.keySet()) {
            Outcome outcome = outcomes.remove(id);
            if (outcome != null) {
                post(() -> outcome.end(error, null));
            }
        }
    }

    /**
     * Accepts one device connection at a time on the compatibility port and answers its requests
     * until that connection breaks, then accepts the next. It returns once close() has closed the
     * listener, because accept and read then throw IOException.
     */
    private void serveDevices() {
        try {
            while (true) {
                try (Socket channel = listener.accept()) {
                    channels.add(channel);
                    // A connection accepted just as close() ran is dropped here instead of being
                    // served.
                    if (listener.isClosed()) {
                        return;
                    }
                    DataInputStream in = new DataInputStream(channel.getInputStream());
                    while (true) {
                        device(read(in), channel);
                    }
                } catch (IOException e) {
                    // A broken connection while the listener is still open does not end the
                    // thread: try-with-resources closes the channel and the loop accepts again.
                    if (listener.isClosed()) {
                        return;
                    }
                }
            }
        } catch (RuntimeException e) {
            // A RuntimeException, such as a device request with no child element, ends the device
            // thread for the rest of the session.
            MPALogging.log("Device request failed: " + e);
        }
    }

    /**
     * Sessions are told apart by address and port only, so requests at the same terminal share one
     * RUNNING entry.
     */
    private static String key(ExternalTerminal terminal) {
        return terminal.ipAddress() + ":" + terminal.port();
    }

    private void end(Outcome outcome, Result result) {
        // OverallResult SUCCESS gives no error and ABORTED gives ABORTED; any other state, UNKNOWN
        // included, gives REQUEST_FAILED.
        ResultState state = result.paymentDetails().overallResult();
        MAPIError error = state == ResultState.SUCCESS ? null
                : state == ResultState.ABORTED ? MAPIError.ABORTED : MAPIError.REQUEST_FAILED;
        // A card UID in the answer reaches the delegate before the outcome, in the same
        // main-thread task; abort sessions have no delegate and skip it.
        String cardUID = result.paymentDetails().cardUID();
        post(() -> {
            if (cardUID != null && delegate != null) {
                delegate.cardUID(cardUID);
            }
            outcome.end(error, result);
        });
    }

    /**
     * Uses a new Handler on the main looper for each call. Tasks run on the main thread in the
     * order they were posted, so device outputs and earlier outcomes come before later ones.
     */
    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    // ---- outcomes per delegate

    /**
     * Ends in the success callback with the converted answer, or in onError with the error and
     * the failed answer.
     */
    public static <T> Outcome outcome(DeviceDelegate delegate, Function<Result, T> success, Consumer<T> onSuccess,
                                      Function<PaymentDetails, eu.elnerex.mapi.core.Result> failure) {
        return (error, result) -> {
            if (error == null) {
                onSuccess.accept(success.apply(result));
            } else {
                // result is null when no answer was read, for example after a connection failure,
                // and then the Error carries no converted answer.
                delegate.onError(new Error(error, result == null ? null : failure.apply(result.paymentDetails())));
            }
        };
    }

    public static Outcome payment(PaymentDelegate delegate) {
        // Both paths convert the answer's PaymentDetails with PaymentResult.from.
        return outcome(delegate, result -> PaymentResult.from(result.paymentDetails()), delegate::onPaymentSuccess, PaymentResult::from);
    }

    public static Outcome token(TokenDelegate delegate) {
        return outcome(delegate, result -> TokenResult.from(result.paymentDetails()), delegate::onTokenSuccess, TokenResult::from);
    }

    /**
     * Config data goes to its own callback first; a repeated or recovered payment becomes the
     * administration result's result.
     */
    public static Outcome administration(TerminalDelegate delegate) {
        return outcome(delegate, result -> {
            // configData is null when the answer had no Config elements, so this callback fires
            // only when some came.
            if (result.paymentDetails().configData() != null) {
                delegate.configData(result.paymentDetails().configData());
            }
            PaymentAdministrationResult<PaymentResult> administration = PaymentAdministrationResult.success(result.paymentDetails());
            Result last = result.lastPaymentResult();
            // Without a nested answer, the administration result carries no payment result.
            return last == null ? administration : administration.result(PaymentResult.from(last.paymentDetails()));
        }, delegate::onPaymentAdministrationSuccess, PaymentAdministrationResult::failure);
    }

    // ---- device requests

    private void device(Element message, Socket channel) {
        // The first child element is the Input or Output block; any tag other than Input is
        // handled as output.
        Element io = children(message, null).get(0);
        boolean input = "Input".equals(io.getTagName());
        String target = io.getAttribute(input ? "InDeviceTarget" : "OutDeviceTarget");
        List<TextLine> lines = new ArrayList<>();
        for (Element line : children(io, "TextLine")) {
            lines.add(new TextLine(attribute(line, "MenuItem"), line.getTextContent()));
        }
        // The Answer keeps the request element and its connection, so the response goes back the
        // way the request came.
        Answer answer = new Answer(message, channel);
        if (input) {
            String command = children(io, "Command").isEmpty() ? "" : children(io, "Command").get(0).getTextContent();
            // Input is answered later, when the delegate calls back through answer.
            post(() -> input(target, command, lines, answer));
        } else {
            // receiptType is an empty string when the attribute is absent.
            post(() -> output(target, io.getAttribute("ReceiptType"), lines));
            // Output is acknowledged at once on this thread, while the delegate's display or print
            // runs later on the main thread.
            answer.send("Success", "");
        }
    }

    private void output(String target, String receiptType, List<TextLine> lines) {
        PaymentReceipt receipt = new PaymentReceipt(texts(lines), null, null);
        switch (target) {
            case "CustomerDisplay":
                // With lines A, B and C, A is shown as main text and "B\nC" as display text. A
                // single line gives no display text, and no lines give an empty main text.
                delegate.showOnCustomerDisplay(new MainTextRequest(lines.isEmpty() ? "" : lines.get(0).getText()),
                        lines.size() < 2 ? null : new DisplayTextRequest(join(lines.subList(1, lines.size()))));
                break;
            case "Printer":
                delegate.printCustomerReceiptAndSignature(receipt);
                break;
            case "PrinterReceipt":
                delegate.printMerchantReceiptAndSignature(receipt);
                break;
            case "JournalPrinter":
                delegate.printJournalReceipt(receipt);
                break;
            case "EJournal":
                delegate.storeEJournal(join(lines));
                break;
            case "EReceipt":
                delegate.eReceipt(new EReceiptRequest(receiptType, texts(lines)));
                break;
            // Non-payment delegates fall through to default and get the DCC offer lines as plain
            // terminal output.
            case "DccOffer":
                if (delegate instanceof PaymentDelegate) {
                    ((PaymentDelegate) delegate).printDccOffer(receipt);
                    break;
                }
            default:
                delegate.showTerminalOutputLines(lines);
        }
    }

    /**
     * Asks the delegate; its answer, from any thread, goes back to the terminal.
     */
    private void input(String target, String command, List<TextLine> lines, Answer answer) {
        if ("CashierKeyboard".equals(target)) {
            if (terminal.terminalType() == ExternalTerminal.TerminalType.OPI_DE) {
                // The OPI_DE terminal type gets plain texts and the sequence number, and its reply
                // is answered as a string; a null string answers Aborted.
                delegate.inputCommand(texts(lines), command, answer.sequence(), answer::string);
            } else {
                // Other terminal types get the Answer itself as InputCallback, whose passInput
                // picks a boolean, number or string reply.
                delegate.askCashierInput(new CashierInput(new CashierInput.CommandRequest(command), lines,
                        join(lines)), answer);
            }
            return;
        }
        PaymentDelegate payment = delegate instanceof PaymentDelegate ? (PaymentDelegate) delegate : null;
        // Each signature or identification check is answered with true as soon as the delegate
        // calls proceed.
        Callback proceed = () -> answer.bool(true);
        if (payment == null) {
            // Only payment delegates can answer these commands; any other delegate, and any
            // unknown command, gets Failure at once.
            answer.send("Failure", "");
        } else if ("DeliverGoods".equals(command)) {
            payment.onDeliverGoodsOrServices(answer::bool);
        } else if ("DrawSignature".equals(command)) {
            payment.drawCustomerSignature(answer::signature);
        } else if ("SignatureAsked".equals(command)) {
            // The lambda is typed as SignatureAsked here, while CheckSignature below passes a
            // plain Callback.
            payment.askCustomerSignature((SignatureDelegate.SignatureAsked) () -> answer.bool(true));
        } else if ("CheckSignature".equals(command)) {
            payment.askCustomerSignature(proceed);
        } else if ("CheckIdentification".equals(command)) {
            payment.askCustomerIdentification(proceed);
        } else if ("CheckMerchantSignature".equals(command)) {
            payment.askMerchantSignature(proceed);
        } else {
            answer.send("Failure", "");
        }
    }

    /**
     * The one DeviceResponse to a device request; later answers are dropped.
     */
    private static final class Answer implements InputCallback {
        private final Element request;
        private final Socket channel;
        /**
         * The first send() wins the compareAndSet. A later answer or abort from the delegate is
         * ignored, so the terminal gets one response per request.
         */
        private final AtomicBoolean sent = new AtomicBoolean();

        Answer(Element request, Socket channel) {
            this.request = request;
            this.channel = channel;
        }

        int sequence() {
            String sequence = request.getAttribute("SequenceID");
            // A missing SequenceID counts as 0; a non-numeric one throws NumberFormatException.
            return sequence.isEmpty() ? 0 : Integer.parseInt(sequence);
        }

        void send(String overallResult, String value) {
            if (sent.compareAndSet(false, true)) {
                try {
                    // Echoes the request's type, ID and sequence so the terminal can pair the
                    // response. value goes in as given, and string() escapes user text first.
                    OpiSession.send(channel, "<DeviceResponse RequestType=\"" + request.getAttribute("RequestType")
                            + "\" RequestID=\"" + request.getAttribute("RequestID") + "\" SequenceID=\""
                            + request.getAttribute("SequenceID") + "\" OverallResult=\"" + overallResult + "\">"
                            + value + "</DeviceResponse>");
                } catch (IOException e) {
                    MPALogging.log("Device response not sent: " + e);
                }
            }
        }

        void bool(boolean value) {
            send("Success", "<InBoolean>" + value + "</InBoolean>");
        }

        void string(String value) {
            // A null string answers Aborted with an empty body; otherwise the text is escaped into
            // InString.
            send(value == null ? "Aborted" : "Success", value == null ? "" : "<InString>" + OpiRequest.escape(value) + "</InString>");
        }

        void signature(byte[] signature) {
            StringBuilder hex = new StringBuilder();
            for (byte b : signature) {
                // Two lowercase hex digits per byte: the bytes 0x0A and 0xFF give "0aff".
                hex.append(String.format("%02x", b));
            }
            string(hex.toString());
        }

        @Override
        public void passInput(CashierInputCallback input) {
            // Boolean wins over number, and number over text. With neither set, the char command
            // is sent, and a null one answers Aborted.
            if (input.booleanCommand() != null) {
                bool(input.booleanCommand());
            } else if (input.numberCommand() != null) {
                send("Success", "<InNumber>" + input.numberCommand() + "</InNumber>");
            } else {
                string(input.charCommand());
            }
        }

        @Override
        public void abort() {
            send("Aborted", "");
        }
    }

    // ---- messages

    static void send(Socket socket, String xml) throws IOException {
        MPALogging.log("-> " + xml);
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        // Locked per socket so concurrent senders (the run loop, device answers and abort()) never
        // interleave one frame's length and body.
        synchronized (socket) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // The prefix counts UTF-8 bytes, not chars, so "é" is sent with length 2.
            out.writeInt(bytes.length);
            out.write(bytes);
            out.flush();
        }
    }

    static Element read(DataInputStream in) throws IOException {
        // readInt takes four big-endian bytes. End of stream throws EOFException, which callers
        // treat as a closed connection.
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        MPALogging.log("<- " + new String(bytes, StandardCharsets.UTF_8));
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(bytes)).getDocumentElement();
        } catch (Exception e) {
            // Parser errors become IOException, so callers handle a bad message like a broken
            // connection.
            throw new IOException("Unreadable message", e);
        }
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> children = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            // Takes only direct children, not deeper descendants; a null tag takes every element
            // child and skips text nodes.
            if (node instanceof Element && (tag == null || tag.equals(node.getNodeName()))) {
                children.add((Element) node);
            }
        }
        return children;
    }

    private static String attribute(Element element, String name) {
        // DOM getAttribute returns an empty string for a missing attribute; this returns null
        // instead, so absent values stay null in PaymentDetails.
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    private static List<String> texts(List<TextLine> lines) {
        List<String> texts = new ArrayList<>();
        for (TextLine line : lines) {
            texts.add(line.getText());
        }
        return texts;
    }

    private static String join(List<TextLine> lines) {
        StringBuilder text = new StringBuilder();
        for (TextLine line : lines) {
            // The newline is added only once text is non-empty, so leading empty lines add
            // nothing: "" and "a" give "a".
            text.append(text.length() > 0 ? "\n" : "").append(line.getText());
        }
        return text.toString();
    }

    private static <E extends Enum<E>> E constant(Class<E> type, String wire) {
        try {
            // Wire names are camel case. An underscore goes between each lower-upper pair before
            // upper-casing, so "TimedOut" looks up TIMED_OUT. A name with no matching constant, or
            // null, gives null.
            return wire == null ? null : Enum.valueOf(type, wire.replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static BigDecimal decimal(Element element, String name) {
        String value = attribute(element, name);
        // An absent attribute gives null; a value that is not a number throws
        // NumberFormatException.
        return value == null ? null : new BigDecimal(value);
    }

    /** An amount's Currency attribute; without one the amount is in EUR. */
    private static Currency currency(Element amount) {
        // Currency.getInstance throws IllegalArgumentException for a code it does not know.
        return Currency.getInstance(amount.hasAttribute("Currency") ? amount.getAttribute("Currency") : "EUR");
    }

    /**
     * The parsed answer: its values in PaymentDetails, a nested answer (a repeated or recovered
     * one) as the last payment result.
     */
    static Result parse(Element message) {
        // Only the first TotalAmount counts. Its currency becomes the answer's currency, which is
        // null when there is no TotalAmount.
        Element total = children(message, "TotalAmount").isEmpty() ? null : children(message, "TotalAmount").get(0);
        Currency currency = total == null ? null : currency(total);
        // An OverallResult that matches no constant becomes UNKNOWN, which end() reports as
        // REQUEST_FAILED.
        ResultState state = constant(ResultState.class, attribute(message, "OverallResult"));
        PaymentDetails.PaymentDetailsBuilder details = PaymentDetails.builder()
                .overallResult(state == null ? ResultState.UNKNOWN : state)
                .requestType(RequestType.findByValue(message.getAttribute("RequestType")).orElse(null))
                .requestId(attribute(message, "RequestID")).terminalId(attribute(message, "TerminalID"))
                .workstationId(attribute(message, "WorkstationID")).errorCode(attribute(message, "ErrorCode"))
                .errorText(attribute(message, "ErrorText")).stan(attribute(message, "STAN")).timestamp(attribute(message, "TimeStamp"))
                .approvalCode(attribute(message, "ApprovalCode")).cardCircuit(attribute(message, "CardCircuit"))
                .cardPAN(attribute(message, "CardPAN")).token(attribute(message, "Token")).hashData(attribute(message, "HashData"))
                .trxReferenceNumber(attribute(message, "ReferenceNumber")).cardUID(attribute(message, "CardUID"))
                .cardReadingState(attribute(message, "CardReadingState")).secureId(attribute(message, "SecureID"))
                .passwordLevel(constant(PasswordLevel.class, attribute(message, "PasswordLevel")))
                .passwordCheck(constant(PasswordCheck.class, attribute(message, "PasswordCheck")))
                .amount(total == null ? null : new BigDecimal(total.getTextContent())).currency(currency);
        if (message.hasAttribute("AuthReference")) {
            details.preAuthReference(PreAuthReferenceRequest.builder().authReference(message.getAttribute("AuthReference"))
                    .version(attribute(message, "AuthReferenceVersion")).build());
        }
        if (message.hasAttribute("Status")) {
            details.terminalConfiguration(new TerminalConfiguration().status(message.getAttribute("Status"))
                    .languageCode(attribute(message, "LanguageCode")).shiftNumber(message.hasAttribute("ShiftNumber") ? Integer.valueOf(message.getAttribute("ShiftNumber")) : null));
        }
        if (message.hasAttribute("ElmeVersion")) {
            details.elmeVersionInfo(new ElmeVersionInfo().version(message.getAttribute("ElmeVersion")));
        }
        if (message.hasAttribute("TunnelResponse")) {
            details.tunnelResponse(new TunnelResponse().response(message.getAttribute("TunnelResponse")));
        }
        // The builder holds one overview, so with several elements the last one wins; the same
        // holds for Flexo below.
        for (Element overview : children(message, "TransactionOverview")) {
            details.transactionOverview(new TransactionOverview().shiftNumber(Integer.parseInt(overview.getAttribute("ShiftNumber")))
                    .transactionCount(Integer.parseInt(overview.getAttribute("Count"))).totalAmount(decimal(overview, "Total"))
                    .reservedAmount(decimal(overview, "Reserved")));
        }
        List<CardCircuits> circuits = new ArrayList<>();
        for (Element circuit : children(message, "CardCircuit")) {
            circuits.add(new CardCircuits().name(circuit.getAttribute("Name"))
                    .state(constant(CardCircuitStateType.class, attribute(circuit, "State"))));
        }
        List<OpenPreAuthorisation> open = new ArrayList<>();
        for (Element authorisation : children(message, "OpenPreAuthorisation")) {
            open.add(new OpenPreAuthorisation().stan(authorisation.getAttribute("STAN"))
                    .approvalCode(authorisation.getAttribute("ApprovalCode")).amount(new Money(decimal(authorisation, "Amount"), currency(authorisation))));
        }
        List<String> applications = new ArrayList<>();
        for (Element application : children(message, "Application")) {
            applications.add(application.getTextContent());
        }
        // LinkedHashMap keeps the Config values in message order; no Config elements at all leave
        // configData null.
        Map<String, String> config = new LinkedHashMap<>();
        for (Element value : children(message, "Config")) {
            config.put(value.getAttribute("Name"), value.getAttribute("Value"));
        }
        for (Element flexo : children(message, "Flexo")) {
            List<Param> params = new ArrayList<>();
            for (Element param : children(flexo, "Param")) {
                params.add(Param.builder().name(param.getAttribute("Name")).value(param.getAttribute("Value")).build());
            }
            details.flexoResponse(Flexo.builder().serviceName(attribute(flexo, "ServiceName"))
                    .scriptName(attribute(flexo, "ScriptName")).param(params).build());
        }
        PaymentDetails answer = details.cardCircuits(circuits).openPreAuthorisations(open).oamServerApplications(applications)
                .configData(config.isEmpty() ? null : new ConfigData().values(config)).build();
        Result.ResultBuilder result = Result.builder().withState(message.getAttribute("OverallResult"))
                .terminalId(answer.terminalId()).requestId(answer.requestId()).withRequestType(answer.requestType())
                .transactionOverview(answer.transactionOverview()).terminalConfiguration(answer.terminalConfiguration())
                .cardCircuits(circuits).withOpenPreAuthorisations(open).withTunnel(answer.tunnelResponse())
                .withFlexoResponse(answer.flexoResponse()).preAuthReference(answer.preAuthReference())
                .paymentDetails(answer);
        // Only child elements whose tag ends in Response count as nested answers, and only the
        // first of them is used.
        List<Element> nested = children(message, null);
        nested.removeIf(element -> !element.getTagName().endsWith("Response"));
        // A CardServiceResponse is a payment answer, and its nested answers are not parsed.
        // Otherwise the first nested answer, parsed by this same method, becomes the last payment
        // result.
        if (message.getTagName().equals("CardServiceResponse")) {
            result.initialiseAsPaymentResult(answer);
        } else if (nested.isEmpty()) {
            result.initialiseAsAdministrationResult();
        } else {
            result.initialiseAsAdministrationResult(parse(nested.get(0)));
        }
        return result.build();
    }
}
