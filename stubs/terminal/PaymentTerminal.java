/*
 * A plain stand-in of a payment terminal device, for development and tests; it is not a real terminal.
 *
 * It speaks OPI-style XML over TCP, each message a 4-byte big-endian length and UTF-8 XML: it
 * answers CardServiceRequest and ServiceRequest on its port and sends its DeviceRequests (display,
 * printer, questions, delivery box) on a connection it opens to the POS's compatibility port
 * (POSdata SocketMode DUAL_SOCKET) or else on the request's own connection.
 * Start: java -cp target/classes terminal.PaymentTerminal 4100 4102   (its port, the compatibility port)
 *
 * It answers from what a request carries and from its own journal: transactions get a STAN and an
 * approval code; sales, refunds, captures and voids change the shift's totals, reservations and
 * pre-authorisations the reserved amount; a void finds its transaction by STAN or approval code,
 * recovery its answer by request id; last ticket and repeat last (service) message return the last
 * ones; the overview and the partial period closing report the totals of the request's shift, the
 * period closing also clears them; open pre-authorisations lists those not yet captured. An
 * unknown STAN or a capture with no reservation fails with a reason; a request that comes while
 * another runs is answered DeviceUnavailable.
 * Test card: MAESTRO 6731000000001234, MIFARE UID 04A1B2C3D4E5F6; manager password 1234, service
 * password 4321; gift card balance EUR 25.00, kept apart per currency of its activations.
 *
 * Amount rules (the cents of a card payment's amount):
 *   .13  no card is presented: the terminal waits until the request is aborted (120 s: fails)
 *   .55  a DCC offer is printed first
 *   .66  declined by the host (error code 05)
 *   .77  customer signature drawn, asked and checked, then the merchant's signature
 *   .78  customer identification asked
 *   .88  the receipt can't be printed: approved, answered PrintLastTicket (TicketReprint prints it)
 * A sale asks the delivery box whether the goods were delivered; not delivered: reversed, fails.
 * Cashier questions: TERMINAL_MENU GetMenu, then GetAmount (floor limit) or GetDecimals (tip
 * percentage); INITIALISATION and the resets GetConfirmation; SERVICE_MENU and CHECK_PASSWORD GetChar.
 */
package terminal;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.xml.parsers.DocumentBuilderFactory;

public class PaymentTerminal {

    private static final Map<String, String> DEFAULTS = Map.of("TerminalID", "ST000001", "LanguageCode", "EN",
            "FloorLimit", "50.00", "TipPercentage", "10", "ConfigVersion", "1", "ElmeVersion", "4.2.0");
    private static final List<String> CIRCUITS = List.of("MAESTRO", "VPAY", "MASTERCARD", "VISA");
    private static final String PAN = "6731000000001234", CIRCUIT = "MAESTRO", UID = "04A1B2C3D4E5F6";
    /**
     * The token and the hash data are fixed values derived only from the one built-in PAN, so
     * every card operation answers with the same ones. A real terminal derives them from whichever
     * card is presented.
     */
    private static final String TOKEN = "CT" + Integer.toHexString(PAN.hashCode()).toUpperCase();
    private static final String HASH = "H" + Integer.toHexString((PAN + "hash").hashCode()).toUpperCase();
    private static final long WAIT = 120_000;
    private static final Set<String> PAYMENTS = Set.of("CardPayment", "CardVoiceAuthorisation", "PaymentRefund",
            "PaymentReversal", "CardReservation", "CardPreAuthorisation", "CardExtendedPreAuthorisation",
            "CardFinancialAdvice", "CardExtendedFinancialAdvice", "AccountVerification", "GiftCardActivation");

    private final int port;
    private final int compatibilityPort;
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private final Map<String, String> settings = new HashMap<>(DEFAULTS);
    private final List<Tx> journal = new ArrayList<>();
    private final Map<String, String> answers = new HashMap<>();
    private ServerSocket server;
    private Thread acceptor;
    private Job current;
    private volatile String followUp;
    private String lastCardAnswer;
    private String lastServiceAnswer;
    private List<String> lastTicket;
    private List<String> lastClosing;
    private int stan;
    private final Map<String, BigDecimal> giftCardBalances = new TreeMap<>(Map.of("EUR", new BigDecimal("25.00")));

    public PaymentTerminal(int port, int compatibilityPort) {
        this.port = port;
        this.compatibilityPort = compatibilityPort;
    }

    public static void main(String[] args) throws Exception {
        new PaymentTerminal(Integer.parseInt(args[0]), Integer.parseInt(args[1])).start();
        System.out.println("Stand-in terminal on port " + args[0] + ", POS compatibility port " + args[1]);
        Thread.currentThread().join();
    }

    public synchronized void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(port));
        acceptor = daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket connection = server.accept();
                    daemon(() -> serve(connection));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    /** Returns once the port is free: it stays taken until the thread waiting on it has left. */
    public synchronized void stop() throws IOException, InterruptedException {
        server.close();
        for (Socket connection : connections) {
            connection.close();
        }
        acceptor.join();
    }

    private static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private void serve(Socket connection) {
        connections.add(connection);
        try (Socket c = connection) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            while (true) {
                Element message = read(in);
                Job job = current;
                if ("DeviceResponse".equals(message.getTagName())) {
                    if (job != null && job.connection == c) {
                        job.deviceAnswers.add(message);
                    }
                } else if ("AbortRequest".equals(message.getAttribute("RequestType"))) {
                    send(c, abort(message));
                } else {
                    daemon(() -> {
                        try {
                            send(c, handle(message, c));
                        } catch (IOException e) {
                            // the POS went away
                        }
                    });
                }
            }
        } catch (IOException e) {
            connections.remove(connection);
        }
    }

    // ---- one request

    private static final class Stop extends RuntimeException {
        final String state;
        final String code;

        Stop(String state, String code, String text) {
            super(text);
            this.state = state;
            this.code = code;
        }
    }

    private static Stop fail(String text) {
        return new Stop("Failure", null, text);
    }

    private static final class Tx {
        String type;
        String state;
        String approval;
        String requestId;
        String authReference;
        BigDecimal amount;
        String currency;
        int stan;
        int shift;
        int version = 1;
        boolean closed;
    }

    /**
     * The answer being built: attributes on its root, child elements in its body.
     */
    private static final class Reply {
        final StringBuilder attributes = new StringBuilder();
        final StringBuilder body = new StringBuilder();
        String state = "Success";

        Reply a(String name, Object value) {
            if (value != null) {
                attributes.append(' ').append(name).append("=\"").append(escape(value)).append('"');
            }
            return this;
        }

        Reply element(String tag, Object text, Object... nameValues) {
            body.append('<').append(tag);
            for (int i = 0; i < nameValues.length; i += 2) {
                body.append(' ').append(nameValues[i]).append("=\"").append(escape(nameValues[i + 1])).append('"');
            }
            body.append(text == null ? "/>" : ">" + escape(text) + "</" + tag + ">");
            return this;
        }

        String xml(String root) {
            return "<" + root + attributes + ">" + body + "</" + root + ">";
        }
    }

    private final class Job {
        final Element request;
        final Socket connection;
        final String type;
        final String id;
        final Element pos;
        final BlockingQueue<Element> deviceAnswers = new LinkedBlockingQueue<>();
        volatile String aborted;
        boolean presented;
        Socket device;
        int sequence;

        Job(Element request, Socket connection) {
            this.request = request;
            this.connection = connection;
            this.type = request.getAttribute("RequestType");
            this.id = request.getAttribute("RequestID");
            List<Element> pos = children(request, "POSdata");
            this.pos = pos.isEmpty() ? request : pos.get(0);
        }

        String a(String name) {
            return attribute(request, name);
        }

        boolean flag(String name) {
            return "true".equals(attribute(pos, name));
        }

        int shift() {
            return pos.hasAttribute("ShiftNumber") ? Integer.parseInt(pos.getAttribute("ShiftNumber")) : 1;
        }

        /** The currency of the request's amount; the terminal's own is EUR. */
        String currency() {
            List<Element> amount = children(request, "TotalAmount");
            return amount.isEmpty() || !amount.get(0).hasAttribute("Currency") ? "EUR" : amount.get(0).getAttribute("Currency");
        }

        BigDecimal amount(String tag) {
            List<Element> amount = children(request, tag);
            return amount.isEmpty() ? null : new BigDecimal(amount.get(0).getTextContent());
        }

        String original(String name) {
            List<Element> original = children(request, "OriginalTransaction");
            return original.isEmpty() ? null : attribute(original.get(0), name);
        }

        List<String> texts(String tag, String name, String value) {
            List<String> texts = new ArrayList<>();
            for (Element element : children(request, tag)) {
                if (value.equals(element.getAttribute(name))) {
                    texts.add(element.getTextContent());
                }
            }
            return texts;
        }

        void out(String target, List<String> lines) {
            device(false, target, null, lines, false);
        }

        Element in(String target, String command, boolean menu, String... lines) {
            Element answer = device(true, target, command, Arrays.asList(lines), menu);
            if ("Aborted".equals(answer.getAttribute("OverallResult"))) {
                throw new Stop("Aborted", null, command + " cancelled at the " + target);
            }
            if (!"Success".equals(answer.getAttribute("OverallResult"))) {
                throw fail("No answer to " + command + " at the " + target);
            }
            return answer;
        }

        private Element device(boolean input, String target, String command, List<String> lines, boolean menu) {
            StringBuilder xml = new StringBuilder("<DeviceRequest RequestType=\"").append(input ? "Input" : "Output")
                    .append("\" RequestID=\"").append(id).append("\" SequenceID=\"").append(++sequence).append("\"><")
                    .append(input ? "Input InDeviceTarget" : "Output OutDeviceTarget").append("=\"").append(target)
                    .append(target.equals("EReceipt") ? "\" ReceiptType=\"Customer\">" : "\">");
            if (command != null) {
                xml.append("<Command>").append(command).append("</Command>");
            }
            for (int i = 0; i < lines.size(); i++) {
                xml.append(menu && i > 0 ? "<TextLine MenuItem=\"" + i + "\">" : "<TextLine>")
                        .append(escape(lines.get(i))).append("</TextLine>");
            }
            xml.append(input ? "</Input>" : "</Output>").append("</DeviceRequest>");
            try {
                send(channel(), xml.toString());
            } catch (IOException e) {
                throw fail("The POS can't be reached at its compatibility port " + compatibilityPort);
            }
            long end = System.currentTimeMillis() + WAIT;
            while (System.currentTimeMillis() < end) {
                check();
                try {
                    Element answer = deviceAnswers.poll(50, TimeUnit.MILLISECONDS);
                    if (answer != null) {
                        return answer;
                    }
                } catch (InterruptedException e) {
                    break;
                }
            }
            throw fail("No answer from the POS");
        }

        private Socket channel() throws IOException {
            if (!"DUAL_SOCKET".equals(attribute(pos, "SocketMode"))) {
                return connection;
            }
            if (device == null) {
                device = new Socket(connection.getInetAddress(), compatibilityPort);
                Socket channel = device;
                daemon(() -> {
                    try {
                        DataInputStream in = new DataInputStream(channel.getInputStream());
                        while (true) {
                            deviceAnswers.add(read(in));
                        }
                    } catch (IOException e) {
                        // the device connection is closed
                    }
                });
            }
            return device;
        }

        void check() {
            if (aborted != null) {
                throw new Stop("Aborted", null, aborted);
            }
        }

        void close() {
            try {
                if (device != null) {
                    device.close();
                }
            } catch (IOException e) {
                // the POS closed it already
            }
        }
    }

    private String abort(Element message) {
        Reply reply = new Reply().a("RequestType", "AbortRequest").a("RequestID", message.getAttribute("RequestID"))
                .a("WorkstationID", attribute(message, "WorkstationID")).a("TerminalID", settings.get("TerminalID"));
        Job job = current;
        if (job != null) {
            job.aborted = "Request " + job.id + " aborted by the POS" + ("true".equals(attribute(message, "Silent")) ? " (silent)" : "");
        } else if (followUp != null) {
            followUp = null;
        } else {
            reply.a("ErrorText", "No request to abort").state = "Failure";
        }
        return reply.a("OverallResult", reply.state).xml("ServiceResponse");
    }

    private String handle(Element message, Socket connection) {
        Job job = new Job(message, connection);
        boolean payment = PAYMENTS.contains(job.type);
        Reply reply = new Reply().a("RequestType", job.type).a("RequestID", job.id)
                .a("WorkstationID", job.a("WorkstationID")).a("TerminalID", settings.get("TerminalID"));
        try {
            synchronized (this) {
                if (job.flag("CutPreviousConnection")) {
                    for (Socket other : connections) {
                        if (other != connection) {
                            other.close();
                        }
                    }
                    if (current != null) {
                        current.aborted = "Connection cut by request " + job.id;
                    }
                    for (long end = System.currentTimeMillis() + 3000; current != null && System.currentTimeMillis() < end; ) {
                        wait(100);
                    }
                }
                if (current != null) {
                    throw new Stop("DeviceUnavailable", null, "Busy with request " + current.id);
                }
                current = job;
            }
            try {
                run(job, reply);
            } finally {
                job.close();
            }
        } catch (Stop stop) {
            reply.a("ErrorCode", stop.code).a("ErrorText", stop.getMessage()).state = stop.state;
        } catch (InterruptedException | IOException | RuntimeException e) {
            reply.a("ErrorText", "Terminal error: " + e).state = "Failure";
        }
        String answer = reply.a("OverallResult", reply.state).xml(message.getTagName().replace("Request", "Response"));
        synchronized (this) {
            if (current == job) {
                current = null;
                notifyAll();
            }
            if (payment) {
                answers.put(job.id, answer);
                lastCardAnswer = answer;
            } else if (message.getTagName().equals("ServiceRequest") && !job.type.startsWith("RepeatLast")) {
                lastServiceAnswer = answer;
            }
        }
        return answer;
    }

    private void run(Job j, Reply r) {
        switch (j.type) {
            case "CardPayment": sale(j, r); break;
            case "CardVoiceAuthorisation": voice(j, r); break;
            case "PaymentRefund": refund(j, r); break;
            case "PaymentReversal": reversal(j, r); break;
            case "CardReservation": reservation(j, r); break;
            case "CardPreAuthorisation": preAuthorisation(j, r); break;
            case "CardExtendedPreAuthorisation": extendPreAuthorisation(j, r); break;
            case "CardFinancialAdvice":
            case "CardExtendedFinancialAdvice": financialAdvice(j, r); break;
            case "AccountVerification": accountVerification(j, r); break;
            case "GiftCardActivation": giftCardActivation(j, r); break;
            case "CardRead":
                card(j, j.amount("TotalAmount"));
                r.a("CardCircuit", CIRCUIT).a("CardPAN", masked()).a("SecureID", j.a("SecureID") == null ? null : "SID" + HASH);
                break;
            case "CardValidation":
            case "CardToken":
                card(j, null);
                r.a("Token", TOKEN).a("HashData", HASH).a("CardCircuit", CIRCUIT);
                break;
            case "CardDetection": cardDetection(j, r); break;
            case "ReadMifareUID":
                card(j, null);
                r.a("CardUID", UID).a("Token", TOKEN);
                break;
            case "OnlineAgent": onlineAgent(j, r); break;
            case "CardReaderStatus": r.a("CardReadingState", followUp == null ? "NO_CARD" : "CARD_PRESENT"); break;
            case "GetStatus":
                r.a("Status", followUp == null ? "IDLE" : "WAITING_FOR_FOLLOW_UP")
                        .a("LanguageCode", j.pos.hasAttribute("LanguageCode") ? j.pos.getAttribute("LanguageCode") : settings.get("LanguageCode"))
                        .a("ShiftNumber", j.shift());
                break;
            case "RepeatLastMessage": nested(r, lastCardAnswer, "No payment message to repeat"); break;
            case "RepeatLastServiceMessage": nested(r, lastServiceAnswer, "No service message to repeat"); break;
            case "RecoverPayment":
                nested(r, answers.get(j.a("OriginalRequestID")), "Unknown request id " + j.a("OriginalRequestID"));
                break;
            case "TicketReprint": reprint(j, lastTicket, "No ticket to reprint"); break;
            case "TicketReprintPeriodClosing": reprint(j, lastClosing, "No period closing to reprint"); break;
            case "TransactionOverview": overview(j, r, j.shift()); break;
            case "PartialPeriodClosing":
            case "PeriodClosing": closing(j, r); break;
            case "CardCircuits":
                for (String circuit : CIRCUITS) {
                    r.element("CardCircuit", null, "Name", circuit, "State", "ACCEPTED");
                }
                break;
            case "OpenPreAuthorisations":
                for (Tx t : find(t -> "OPEN".equals(t.state))) {
                    r.element("OpenPreAuthorisation", null, "STAN", t.stan, "ApprovalCode", t.approval, "Amount", t.amount, "Currency", t.currency);
                }
                break;
            case "ActivateTerminal": display(j, "Terminal " + settings.get("TerminalID") + " activated"); break;
            case "Startup": display(j, "Terminal started", "Workstation " + j.a("WorkstationID")); break;
            case "Login": display(j, "Workstation " + j.a("WorkstationID") + " logged in", "Shift " + j.shift()); break;
            case "ElmeExecuteCronJobs": display(j, "Cron jobs run", journal.size() + " transactions in the journal"); break;
            case "TerminalAdministration": administration(j, r); break;
            case "TerminalCommand": terminalCommand(j, r); break;
            default: throw fail("Unsupported request type " + j.type);
        }
    }

    // ---- payments

    private static int cents(BigDecimal amount) {
        return amount == null ? 0 : amount.movePointRight(2).intValue() % 100;
    }

    private static String money(String currency, BigDecimal amount) {
        return currency + " " + amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static String masked() {
        return "************" + PAN.substring(12);
    }

    private static BigDecimal required(Job j) {
        BigDecimal amount = j.amount("TotalAmount");
        if (amount == null || amount.signum() < 0) {
            throw fail("No amount given");
        }
        return amount;
    }

    /**
     * Waits for the test card: shows the request's wait-for-card texts or the amount.
     */
    private void card(Job j, BigDecimal amount) {
        j.presented = true;
        List<String> texts = j.texts("DisplayText", "Window", "SCREEN_WAIT_FOR_CARD");
        j.out("CustomerDisplay", texts.isEmpty() ? List.of(amount == null ? "Welcome" : money(j.currency(), amount), "Present card") : texts);
        // Apart from the .13 amount rule, card() returns at once as though the test card had been
        // presented, without consulting any card reader. A real terminal blocks until a card is
        // read or the wait times out.
        if (cents(amount) == 13) {
            for (long end = System.currentTimeMillis() + WAIT; System.currentTimeMillis() < end; ) {
                j.check();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    break;
                }
            }
            throw fail("No card presented");
        }
    }

    /**
     * Uses the card of the card detection the request refers to, else waits for the card.
     */
    private boolean linkedCard(Job j, Reply r, BigDecimal amount) {
        String reference = j.a("ReferenceNumber");
        if (reference != null && reference.equals(followUp)) {
            followUp = null;
            j.presented = true;
            r.a("ReferenceNumber", reference);
            return true;
        }
        card(j, amount);
        return false;
    }

    private static void rules(Job j, BigDecimal amount) {
        switch (cents(amount)) {
            case 55:
                // The conversion rate is fixed at 0.86 for every DCC offer, so the GBP figure is
                // always the amount times 0.86 rounded half-up. For example, EUR 10.55 becomes GBP
                // 9.07. A real terminal takes the current rate from its DCC provider.
                j.out("DccOffer", List.of("DCC OFFER", money(j.currency(), amount) + " = GBP " + amount.multiply(new BigDecimal("0.86"))
                        .setScale(2, RoundingMode.HALF_UP), "Rate 0.86"));
                break;
            case 66:
                throw new Stop("Failure", "05", "Declined by the host");
            case 77:
                j.in("CustomerSignature", "DrawSignature", false, "Please sign");
                j.in("CustomerSignature", "SignatureAsked", false, "Signature asked");
                j.in("CustomerSignature", "CheckSignature", false, "Check the signature");
                j.in("MerchantSignature", "CheckMerchantSignature", false, "Merchant signature");
                break;
            case 78:
                j.in("CustomerIdentification", "CheckIdentification", false, "Check the customer's identity");
                break;
            default:
        }
    }

    private Tx record(Job j, String type, BigDecimal amount, String state) {
        Tx t = new Tx();
        t.type = type;
        t.amount = amount;
        t.currency = j.currency();
        t.state = state;
        t.stan = ++stan;
        // The approval code is computed locally from the STAN and the amount in cents, so no
        // authorisation host is asked. For example, STAN 1 and 10.00 give (7919 + 1000 × 31) %
        // 1000000 = 38919, which is formatted as "038919".
        t.approval = String.format("%06d", (t.stan * 7919L + amount.movePointRight(2).longValue() * 31) % 1_000_000);
        t.requestId = j.id;
        t.shift = j.shift();
        journal.add(t);
        return t;
    }

    /**
     * The transaction's values in the answer, its receipts through the POS: an e-receipt when the
     * request brings receipt texts, else printed (unless the amount says the printer fails).
     */
    private void done(Job j, Reply r, Tx t, String... extra) {
        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME).substring(0, 19);
        r.a("STAN", t.stan).a("ApprovalCode", t.approval).a("TimeStamp", timestamp)
                .element("TotalAmount", t.amount.toPlainString(), "Currency", t.currency);
        if (j.flag("RequestTransactionInformation")) {
            r.a("CardCircuit", CIRCUIT).a("CardPAN", masked());
        }
        if (j.flag("RequestToken")) {
            r.a("Token", TOKEN).a("HashData", HASH);
        }
        if (j.flag("SupportMifareCards") && j.presented) {
            r.a("CardUID", UID);
        }
        List<String> ticket = new ArrayList<>(List.of("TERMINAL " + settings.get("TerminalID") + (j.a("WorkstationID") == null ? "" : "  WS " + j.a("WorkstationID")),
                j.type.toUpperCase(), CIRCUIT + " " + masked(), money(t.currency, t.amount), "STAN " + t.stan + "  APPROVAL " + t.approval, timestamp));
        ticket.addAll(Arrays.asList(extra));
        if (j.a("LastReceiptNumber") != null) {
            ticket.add("POS receipt after " + j.a("LastReceiptNumber"));
        }
        for (Element eichrecht : children(j.request, "GermanEichrecht")) {
            ticket.add("Meter " + eichrecht.getAttribute("StartValue") + " - " + eichrecht.getAttribute("EndValue"));
        }
        lastTicket = ticket;
        List<String> header = j.texts("ReceiptText", "Placement", "HEADER");
        List<String> footer = j.texts("ReceiptText", "Placement", "FOOTER");
        if (!header.isEmpty() || !footer.isEmpty()) {
            List<String> receipt = new ArrayList<>(header);
            receipt.addAll(ticket);
            receipt.addAll(footer);
            j.out("EReceipt", receipt);
        } else if (cents(t.amount) == 88) {
            r.state = "PrintLastTicket";
            r.a("ErrorText", "Receipt not printed: printer out of paper");
        } else {
            j.out("Printer", ticket);
            List<String> merchant = new ArrayList<>(ticket);
            merchant.add(0, "MERCHANT COPY");
            j.out("PrinterReceipt", merchant);
        }
        j.out("EJournal", List.of(t.stan + ";" + t.type + ";" + t.amount + ";" + t.approval));
    }

    private List<Tx> find(Predicate<Tx> condition) {
        List<Tx> found = new ArrayList<>();
        for (Tx t : journal) {
            if (condition.test(t)) {
                found.add(t);
            }
        }
        return found;
    }

    private Tx open(String type, Predicate<Tx> condition, String missing) {
        List<Tx> found = find(t -> type.equals(t.type) && "OPEN".equals(t.state) && condition.test(t));
        if (found.isEmpty()) {
            throw fail(missing);
        }
        return found.get(0);
    }

    private void sale(Job j, Reply r) {
        BigDecimal amount = required(j);
        String approval = j.original("ApprovalCode");
        if (approval != null) {
            Tx reservation = open("CardReservation", t -> t.approval.equals(approval), "No open reservation with approval code " + approval);
            if (amount.compareTo(reservation.amount) > 0) {
                throw fail("Amount exceeds the reservation of " + money(reservation.currency, reservation.amount));
            }
            if (j.a("Token") == null) {
                card(j, amount);
            } else if (!j.a("Token").equals(TOKEN) && !j.a("Token").equals(HASH)) {
                throw fail("Token does not match reservation " + reservation.stan);
            }
            reservation.state = "CAPTURED";
            done(j, r, record(j, j.type, amount, "DONE"), "Reservation " + reservation.stan + " captured");
            return;
        }
        boolean linked = linkedCard(j, r, amount);
        rules(j, amount);
        Element delivered = j.in("DeliveryBox", "DeliverGoods", false, "Deliver goods or services", money(j.currency(), amount));
        if (!yes(delivered)) {
            Tx t = record(j, j.type, amount, "REVERSED");
            throw fail("Goods not delivered: payment " + t.stan + " reversed");
        }
        done(j, r, record(j, j.type, amount, "DONE"), linked ? "Card detection " + j.a("ReferenceNumber") : "Goods delivered");
    }

    private void voice(Job j, Reply r) {
        BigDecimal amount = required(j);
        String code = j.original("ApprovalCode");
        if (code == null || code.isEmpty()) {
            throw fail("No voice authorisation code given");
        }
        card(j, amount);
        Tx t = record(j, j.type, amount, "DONE");
        t.approval = code;
        done(j, r, t, "Authorised by voice");
    }

    private void refund(Job j, Reply r) {
        BigDecimal amount = required(j);
        String token = j.a("Token");
        if (token != null && !token.equals(TOKEN) && !token.equals(HASH)) {
            throw fail("Unknown token " + token);
        }
        if (token == null) {
            linkedCard(j, r, amount);
        }
        rules(j, amount);
        done(j, r, record(j, j.type, amount, "DONE"), token != null ? "Refund to token" : "Refund");
    }

    private void reversal(Job j, Reply r) {
        String stanText = j.original("STAN");
        String approval = j.original("ApprovalCode");
        String type = j.original("RequestType");
        if (stanText == null && approval == null) {
            throw fail("No STAN or approval code to reverse");
        }
        List<Tx> found = find(t -> !t.type.equals("PaymentReversal")
                && (stanText != null ? stanText.replaceFirst("^0+", "").equals(String.valueOf(t.stan)) : t.approval.equals(approval)));
        if (found.isEmpty()) {
            throw fail(stanText != null ? "Unknown STAN " + stanText : "Unknown approval code " + approval);
        }
        Tx original = found.get(found.size() - 1);
        BigDecimal amount = j.amount("TotalAmount");
        if (type != null && !type.equals(original.type)) {
            throw fail("Transaction " + original.stan + " is a " + original.type + ", not a " + type);
        } else if (amount != null && amount.compareTo(original.amount) != 0) {
            throw fail("Amount differs from transaction " + original.stan + " (" + money(original.currency, original.amount) + ")");
        } else if ("REVERSED".equals(original.state)) {
            throw fail("Transaction " + original.stan + " is already reversed");
        } else if (original.closed) {
            throw fail("Transaction " + original.stan + " is in a closed period");
        }
        original.state = "REVERSED";
        Tx reversal = record(j, j.type, original.amount, "DONE");
        reversal.currency = original.currency;
        done(j, r, reversal, "Reversal of " + original.stan);
    }

    private void reservation(Job j, Reply r) {
        BigDecimal amount = required(j);
        String approval = j.original("ApprovalCode");
        if (approval == null) {
            linkedCard(j, r, amount);
            rules(j, amount);
            done(j, r, record(j, j.type, amount, "OPEN"), "Reservation");
            return;
        }
        Tx reservation = open("CardReservation", t -> t.approval.equals(approval), "No open reservation with approval code " + approval);
        if (j.a("Token") == null) {
            card(j, amount);
        }
        BigDecimal before = reservation.amount;
        reservation.amount = amount;
        done(j, r, reservation, "Adjusted from " + money(reservation.currency, before));
    }

    private void preAuthorisation(Job j, Reply r) {
        BigDecimal amount = required(j);
        BigDecimal minimum = j.amount("MinimumAmount");
        if (minimum != null && minimum.compareTo(amount) > 0) {
            throw fail("Minimum amount " + money(j.currency(), minimum) + " exceeds the total amount " + money(j.currency(), amount));
        }
        linkedCard(j, r, amount);
        rules(j, amount);
        Tx t = record(j, "CardPreAuthorisation", amount, "OPEN");
        t.authReference = String.format("PA%06d", t.stan);
        r.a("AuthReference", t.authReference).a("AuthReferenceVersion", t.version);
        done(j, r, t, "Pre-authorisation " + t.authReference);
    }

    private Tx authorisation(Job j) {
        String reference = j.a("AuthReference");
        String stanText = j.original("STAN");
        String approval = j.original("ApprovalCode");
        return open("CardPreAuthorisation", t -> reference != null ? reference.equals(t.authReference)
                        : String.valueOf(t.stan).equals(stanText) && (approval == null || approval.equals(t.approval)),
                "No open pre-authorisation " + (reference != null ? reference : "with STAN " + stanText));
    }

    private void extendPreAuthorisation(Job j, Reply r) {
        BigDecimal amount = required(j);
        Tx t = authorisation(j);
        t.amount = t.amount.add(amount);
        t.version++;
        r.a("AuthReference", t.authReference).a("AuthReferenceVersion", t.version);
        done(j, r, t, "Extended by " + money(j.currency(), amount));
    }

    private void financialAdvice(Job j, Reply r) {
        BigDecimal amount = required(j);
        Tx authorisation = authorisation(j);
        r.a("AuthReference", authorisation.authReference).a("AuthReferenceVersion", authorisation.version);
        String reason = j.a("CancellationReason");
        if (reason != null || amount.signum() == 0) {
            authorisation.state = "CANCELLED";
            done(j, r, record(j, "CardFinancialAdvice", BigDecimal.ZERO, "DONE"),
                    "Pre-authorisation " + authorisation.stan + " cancelled" + (reason == null ? "" : ": " + reason));
            return;
        }
        if (amount.compareTo(authorisation.amount) > 0) {
            throw fail("Amount " + money(j.currency(), amount) + " exceeds the pre-authorised " + money(authorisation.currency, authorisation.amount));
        }
        boolean extended = j.type.equals("CardExtendedFinancialAdvice");
        authorisation.amount = extended ? authorisation.amount.subtract(amount) : authorisation.amount;
        authorisation.state = extended ? "OPEN" : "CAPTURED";
        done(j, r, record(j, "CardFinancialAdvice", amount, "DONE"), "Capture of " + authorisation.stan,
                extended ? money(authorisation.currency, authorisation.amount) + " stays authorised" : "Pre-authorisation closed");
    }

    private void accountVerification(Job j, Reply r) {
        card(j, null);
        List<Element> accepted = children(j.request, "CardCircuit");
        if (!accepted.isEmpty() && accepted.stream().noneMatch(c -> CIRCUIT.equalsIgnoreCase(c.getAttribute("Name")))) {
            throw fail("Card circuit " + CIRCUIT + " is not accepted");
        }
        r.a("CardCircuit", CIRCUIT).a("CardPAN", masked()).a("Token", j.flag("RequestToken") ? TOKEN : null);
    }

    private void giftCardActivation(Job j, Reply r) {
        BigDecimal amount = required(j);
        card(j, amount);
        BigDecimal balance = giftCardBalances.merge(j.currency(), amount, BigDecimal::add);
        done(j, r, record(j, j.type, amount, "DONE"), "Gift card balance " + money(j.currency(), balance));
    }

    private void cardDetection(Job j, Reply r) {
        card(j, j.amount("TotalAmount"));
        followUp = j.id;
        List<String> texts = j.texts("DisplayText", "Window", "SCREEN_AT_WAIT_FOR_FOLLOW_UP");
        j.out("CustomerDisplay", texts.isEmpty() ? List.of("Card detected", "Please wait") : texts);
        r.a("Token", "TRK" + HASH).a("CardCircuit", CIRCUIT)
                .a("CardUID", j.a("IncludeFlexo") != null || j.a("IncludeCardTunnel") != null ? UID : null);
    }

    private void onlineAgent(Job j, Reply r) {
        for (Element flexo : children(j.request, "Flexo")) {
            if (!"DISPLAY_AND_BEEP".equals(flexo.getAttribute("ScriptName"))) {
                throw fail("Unknown Flexo script " + flexo.getAttribute("ScriptName"));
            }
            Map<String, String> params = new LinkedHashMap<>();
            for (Element param : children(j.request, "Param")) {
                params.put(param.getAttribute("Name"), param.getAttribute("Value"));
            }
            List<String> lines = new ArrayList<>();
            for (String line : List.of("line1", "line2")) {
                if (params.containsKey(line)) {
                    lines.add(params.get(line));
                }
            }
            j.out("CustomerDisplay", lines);
            r.body.append("<Flexo ServiceName=\"").append(escape(flexo.getAttribute("ServiceName"))).append("\" ScriptName=\"DISPLAY_AND_BEEP\">")
                    .append("<Param Name=\"displayed\" Value=\"").append(escape(String.join(" / ", lines))).append("\"/>")
                    .append("<Param Name=\"beep\" Value=\"").append(escape(params.getOrDefault("beep", "0"))).append("\"/></Flexo>");
        }
        for (Element tunnel : children(j.request, "Tunnel")) {
            if (!"CUSTOMER_CONTACTLESS_READER".equals(tunnel.getAttribute("CardSlotNo"))) {
                throw fail("No card reader in slot " + tunnel.getAttribute("CardSlotNo"));
            }
            card(j, null);
            String command = tunnel.getTextContent().toUpperCase();
            // Any tunnelled command whose hex text has A4 at offset 2 gets the fixed UID with 9000
            // appended, and every other command gets 6D00. No card is actually addressed, whatever
            // the command says.
            r.a("TunnelResponse", command.length() >= 4 && command.startsWith("A4", 2) ? UID + "9000" : "6D00");
        }
    }

    // ---- administration

    private static boolean yes(Element answer) {
        String value = value(answer);
        return value != null && List.of("true", "Y", "y", "J", "j", "1").contains(value);
    }

    private static String value(Element answer) {
        for (String tag : List.of("InBoolean", "InNumber", "InString")) {
            List<Element> value = children(answer, tag);
            if (!value.isEmpty()) {
                return value.get(0).getTextContent();
            }
        }
        return null;
    }

    private static int number(Element answer) {
        try {
            return Integer.parseInt(value(answer).trim());
        } catch (RuntimeException e) {
            throw fail("Not a number: " + value(answer));
        }
    }

    private void display(Job j, String... lines) {
        j.out("CashierDisplay", Arrays.asList(lines));
    }

    private static void nested(Reply r, String answer, String missing) {
        if (answer == null) {
            throw fail(missing);
        }
        r.body.append(answer);
    }

    private static void reprint(Job j, List<String> ticket, String missing) {
        if (ticket == null) {
            throw fail(missing);
        }
        List<String> copy = new ArrayList<>(ticket);
        copy.add(0, "** COPY **");
        j.out("Printer", copy);
    }

    private void overview(Job j, Reply r, int shift) {
        BigDecimal total = BigDecimal.ZERO;
        BigDecimal reserved = BigDecimal.ZERO;
        int count = 0;
        for (Tx t : find(t -> t.shift == shift && !t.closed)) {
            if ("OPEN".equals(t.state)) {
                reserved = reserved.add(t.amount);
            } else if (!"REVERSED".equals(t.state) && List.of("CardPayment", "CardVoiceAuthorisation", "CardFinancialAdvice", "PaymentRefund").contains(t.type)) {
                total = t.type.equals("PaymentRefund") ? total.subtract(t.amount) : total.add(t.amount);
                count++;
            }
        }
        r.element("TransactionOverview", null, "ShiftNumber", shift, "Count", count, "Total", total, "Reserved", reserved);
    }

    private void closing(Job j, Reply r) {
        int shift = j.shift();
        overview(j, r, shift);
        String totals = r.body.substring(r.body.lastIndexOf("<TransactionOverview"));
        List<String> report = new ArrayList<>(List.of(j.type.equals("PeriodClosing") ? "PERIOD CLOSING" : "PARTIAL PERIOD CLOSING",
                "TERMINAL " + settings.get("TerminalID") + "  SHIFT " + shift));
        for (String name : List.of("Count", "Total", "Reserved")) {
            report.add(name + " " + totals.replaceFirst(".*" + name + "=\"([^\"]*)\".*", "$1"));
        }
        if (j.type.equals("PeriodClosing")) {
            for (Tx t : find(t -> t.shift == shift && !"OPEN".equals(t.state))) {
                t.closed = true;
            }
            report.add("Totals cleared");
        }
        lastClosing = report;
        j.out("Printer", report);
    }

    private void administration(Job j, Reply r) {
        String operation = j.a("Operation");
        switch (operation == null ? "" : operation) {
            case "INITIALISATION":
                confirm(j, "Initialise terminal " + settings.get("TerminalID") + "?");
                display(j, "Terminal initialised", "Configuration version " + settings.get("ConfigVersion"));
                break;
            case "TERMINAL_MENU":
                int item = number(j.in("CashierKeyboard", "GetMenu", true, "Terminal menu", "Floor limit", "Tip percentage"));
                if (item == 1) {
                    Element answer = j.in("CashierKeyboard", "GetAmount", false, "Floor limit", "now EUR " + settings.get("FloorLimit"));
                    BigDecimal limit = children(answer, "InNumber").isEmpty() ? new BigDecimal(value(answer).replace(',', '.'))
                            : new BigDecimal(value(answer)).movePointLeft(2);
                    settings.put("FloorLimit", limit.setScale(2, RoundingMode.HALF_UP).toPlainString());
                    display(j, "Floor limit " + money("EUR", limit));
                } else if (item == 2) {
                    settings.put("TipPercentage", String.valueOf(number(j.in("CashierKeyboard", "GetDecimals", false,
                            "Tip percentage", "now " + settings.get("TipPercentage")))));
                    display(j, "Tip percentage " + settings.get("TipPercentage"));
                } else {
                    throw fail("No menu item " + item);
                }
                break;
            case "SERVICE_MENU":
                password(j, "Service password", "4321");
                display(j, "Service menu", "Configuration version " + settings.get("ConfigVersion"));
                break;
            case "CHECK_PASSWORD":
                String level = j.pos.hasAttribute("PasswordLevel") ? j.pos.getAttribute("PasswordLevel") : "MANAGER";
                String password = value(j.in("CashierKeyboard", "GetChar", false, "Enter the " + level.toLowerCase() + " password"));
                r.a("PasswordLevel", level).a("PasswordCheck", "1234".equals(password) ? "PASSED" : "FAILED");
                break;
            case "FACTORY_RESET":
            case "RESET_TO_FACTORY_SETTINGS":
                confirm(j, operation.equals("FACTORY_RESET") ? "Erase the journal and all settings?" : "Reset all settings?");
                settings.clear();
                settings.putAll(DEFAULTS);
                if (operation.equals("FACTORY_RESET")) {
                    journal.clear();
                    answers.clear();
                }
                display(j, "Factory settings restored");
                break;
            case "CALL_TMS":
                settings.put("ConfigVersion", String.valueOf(Integer.parseInt(settings.get("ConfigVersion")) + 1));
                display(j, "TMS called" + (j.a("Parameter") == null || j.a("Parameter").isEmpty() ? "" : ": " + j.a("Parameter")),
                        "Configuration version " + settings.get("ConfigVersion"));
                break;
            case "CONFIG_DATA":
                settings.forEach((name, value) -> r.element("Config", null, "Name", name, "Value", value));
                break;
            case "OAM_APPLICATIONS":
                r.element("Application", "PAYMENT " + settings.get("ElmeVersion")).element("Application", "FLEXO 1.3.1");
                break;
            case "ELME_VERSION_INFO":
                r.a("ElmeVersion", settings.get("ElmeVersion"));
                break;
            case "GIFT_CARD_BALANCE":
                card(j, null);
                List<String> balances = new ArrayList<>(List.of("Gift card " + masked()));
                giftCardBalances.forEach((currency, balance) -> balances.add("Balance " + money(currency, balance)));
                display(j, balances.toArray(new String[0]));
                break;
            case "DIAGNOSIS":
            case "EMV_DIAGNOSIS":
            case "CONFIGURATION_DIAGNOSIS":
                List<String> lines = new ArrayList<>(List.of(operation.replace('_', ' '), "TERMINAL " + settings.get("TerminalID"),
                        "WS " + j.a("WorkstationID") + "  SHIFT " + j.shift()));
                lines.add(operation.equals("EMV_DIAGNOSIS") ? "Card circuits " + String.join(",", CIRCUITS)
                        : operation.equals("DIAGNOSIS") ? "Journal " + journal.size() + " transactions, host OK"
                        : "Floor limit " + settings.get("FloorLimit") + ", tip " + settings.get("TipPercentage") + "%");
                j.out("Printer", lines);
                break;
            default:
                throw fail("Unsupported operation " + operation);
        }
    }

    private static void confirm(Job j, String question) {
        if (!yes(j.in("CashierKeyboard", "GetConfirmation", false, question))) {
            throw fail("Not confirmed: " + question);
        }
    }

    private static void password(Job j, String prompt, String expected) {
        if (!expected.equals(value(j.in("CashierKeyboard", "GetChar", false, prompt)))) {
            throw fail("Wrong " + prompt.toLowerCase());
        }
    }

    private void terminalCommand(Job j, Reply r) {
        BigDecimal total = required(j);
        List<String> lines = new ArrayList<>();
        if ("TAXFREE".equals(j.a("Agent"))) {
            BigDecimal reduced = j.amount("ReducedTaxAmount") == null ? BigDecimal.ZERO : j.amount("ReducedTaxAmount");
            lines.addAll(List.of("TAX FREE FORM", "Total " + money(j.currency(), total), "Reduced rate " + money(j.currency(), reduced),
                    "Standard rate " + money(j.currency(), total.subtract(reduced))));
        } else if ("MOBILE_PHONE_PREPAID".equals(j.a("Agent"))) {
            lines.addAll(List.of("PREPAID TOP-UP " + money(j.currency(), total), "Card " + j.a("PrepaidCard"), "Serial " + j.a("SerialNumber"),
                    "Code " + String.format("%012d", Math.abs((j.a("PrepaidCard") + j.a("SerialNumber") + total).hashCode()) * 1000L)));
        } else {
            throw fail("Unknown agent " + j.a("Agent"));
        }
        j.out("Printer", lines);
    }

    // ---- messages

    private static String escape(Object value) {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String attribute(Element element, String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> children = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && tag.equals(node.getNodeName())) {
                children.add((Element) node);
            }
        }
        return children;
    }

    private static void send(Socket socket, String xml) throws IOException {
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        synchronized (socket) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(bytes.length);
            out.write(bytes);
            out.flush();
        }
    }

    private static Element read(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(bytes)).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("Unreadable message", e);
        }
    }
}
