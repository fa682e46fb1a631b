/*
 * Builds one request as an XML string from two buffers: attributes for the root element and body
 * for its children, which toString joins inside the root tag. The constructor writes RequestType,
 * RequestID and WorkstationID, then POSdata and DisplayText from the terminal. Callers then chain
 * attr, element, amount, receiptTexts and eichrecht, and the output keeps call order. Values are
 * escaped, and null values are left out instead of written empty.
 */
package eu.elnerex.mapi.opi.nl;

import eu.elnerex.mapi.core.payment.GermanEichrecht;
import eu.elnerex.mapi.core.payment.Money;
import eu.elnerex.mapi.core.payment.eReceipt.EReceiptAdditionalTextRequest;
import eu.elnerex.mapi.core.terminal.EaaMode;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.terminal.TerminalDisplayText;
import eu.elnerex.mapi.core.util.Id;

import java.util.List;

/**
 * One request as OPI-style XML: the root element with its request type, RequestID and
 * workstation, the terminal's settings in POSdata and DisplayText, then the request's own values.
 */
public final class OpiRequest {

    public static final String CARD = "CardServiceRequest";
    public static final String SERVICE = "ServiceRequest";

    private final String root;
    private final String id;
    private final StringBuilder attributes = new StringBuilder();
    private final StringBuilder body = new StringBuilder();

    /**
     * Without a request id of its own the request gets a new one.
     */
    public OpiRequest(String root, Object requestType, String requestId, ExternalTerminal terminal) {
        this.root = root;
        // A missing requestId gets a new Id.generate value; id() returns it so the caller knows
        // which id was sent.
        this.id = requestId != null ? requestId : Id.generate();
        attr("RequestType", requestType).attr("RequestID", id).attr("WorkstationID", terminal.workstationId());
        // An absent EaaMode becomes an empty one, so the three Eaa attributes below are null and
        // omitted.
        EaaMode eaa = terminal.eaaMode() != null ? terminal.eaaMode() : EaaMode.builder().build();
        // A shift number of zero or below counts as unset and is omitted, and flag turns false
        // into null. If every value is null, no POSdata element is written.
        element("POSdata", null, "LanguageCode", terminal.languageCode(), "SocketMode", terminal.socketMode(),
                "ShiftNumber", terminal.shiftNumber() > 0 ? terminal.shiftNumber() : null, "PrinterStatus", terminal.printerStatus(),
                "RequestToken", flag(terminal.requestToken()),
                "RequestTransactionInformation", flag(terminal.requestTransactionInformation()),
                "SupportMifareCards", flag(terminal.supportMifareCards()), "PasswordLevel", terminal.passwordLevel(),
                "CutPreviousConnection", flag(terminal.cutPreviousConnection()), "EaaMode", eaa.startEaaMode(),
                "AudioDevice", eaa.audioDevice(), "AudioVolume", eaa.audioVolume());
        if (terminal.terminalDisplayText() != null) {
            for (TerminalDisplayText text : terminal.terminalDisplayText()) {
                for (String line : text.lines()) {
                    element("DisplayText", line, "Window", text.window());
                }
            }
        }
    }

    public String id() {
        return id;
    }

    /**
     * Returns null for false so that append skips the attribute; true is written as "true".
     */
    public static String flag(boolean value) {
        return value ? "true" : null;
    }

    public OpiRequest attr(String name, Object value) {
        append(attributes, name, value);
        return this;
    }

    /**
     * Adds a child element; attributes come as name, value pairs. Null values are left out, and
     * so is an element with no text and no attribute.
     */
    public OpiRequest element(String tag, Object text, Object... nameValues) {
        StringBuilder element = new StringBuilder("<").append(tag);
        // The element is kept only with text or at least one non-null attribute: element("X",
        // null, "A", null) adds nothing, while element("X", null, "A", 1) adds <X A="1"/>.
        boolean empty = text == null;
        // nameValues must alternate a String name and its value; an odd count runs past the array
        // end.
        for (int i = 0; i < nameValues.length; i += 2) {
            empty &= nameValues[i + 1] == null;
            append(element, (String) nameValues[i], nameValues[i + 1]);
        }
        if (!empty) {
            body.append(element).append(text == null ? "/>" : ">" + escape(text) + "</" + tag + ">");
        }
        return this;
    }

    public OpiRequest amount(String tag, Money money) {
        // Writes the plain amount, never in exponent form, with the ISO currency code:
        // Money.EUR(12.5) gives <tag Currency="EUR">12.5</tag>. A null Money adds nothing.
        return money == null ? this
                : element(tag, money.amount().toPlainString(), "Currency", money.currency().getCurrencyCode());
    }

    public OpiRequest receiptTexts(List<EReceiptAdditionalTextRequest> texts) {
        if (texts != null) {
            for (EReceiptAdditionalTextRequest text : texts) {
                for (String line : text.text()) {
                    element("ReceiptText", line, "Placement", text.placement());
                }
            }
        }
        return this;
    }

    public OpiRequest eichrecht(GermanEichrecht eichrecht) {
        return eichrecht == null ? this
                : element("GermanEichrecht", null, "StartValue", eichrecht.startValue(), "EndValue", eichrecht.endValue());
    }

    static String escape(Object value) {
        // & is replaced first, since replacing it last would turn the &lt; made for < into
        // &amp;lt;. For example, a<b&c becomes a&lt;b&amp;c.
        return value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void append(StringBuilder to, String name, Object value) {
        if (value != null) {
            to.append(' ').append(name).append("=\"").append(escape(value)).append('"');
        }
    }

    @Override
    public String toString() {
        // Each attribute already starts with a space, so the attributes follow the root name
        // directly.
        return "<" + root + attributes + ">" + body + "</" + root + ">";
    }
}
