/*
 * Keeps the app's settings grouped by OPI dialect, each dialect's values in its own DialectState
 * that is made the first time that dialect is asked for. Getters for port, compatibility port, the
 * amounts and the currency return a fixed default while their value is null; the other getters
 * return null, or false for the two booleans. The settings screens load this object, change the
 * values of one dialect and write the whole object back, so values of other dialects survive a
 * save.
 */
package demo.mapi.ccv.eu.mapi_demo;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's settings, kept as state.json with Gson. Every value is kept per OPI dialect
 * ("OPI-NL", "OPI-CH", "OPI-DE"); a value never saved comes back as its default, so a fresh
 * install opens every screen.
 */
public class MapiDemoState {

    /**
     * Returned by selectedOpiProtocol() whenever the field is null, so a null passed to the setter
     * never reaches callers.
     */
    private static final String DEFAULT_PROTOCOL = "OPI-NL";

    private String selectedOpiProtocol = DEFAULT_PROTOCOL;
    /**
     * Keyed by the protocol string exactly as callers pass it; "OPI-NL" and any other spelling of
     * it are separate entries.
     */
    private Map<String, DialectState> dialects = new HashMap<>();

    public String selectedOpiProtocol() {
        return selectedOpiProtocol != null ? selectedOpiProtocol : DEFAULT_PROTOCOL;
    }

    public void selectedOpiProtocol(String selectedOpiProtocol) {
        this.selectedOpiProtocol = selectedOpiProtocol;
    }

    /**
     * Recreates the map if it is null, then adds an empty DialectState on first use, so even a
     * getter call adds an entry; that entry is written out with the rest on the next save, holding
     * only its two false booleans.
     */
    private DialectState dialect(String protocol) {
        if (dialects == null) {
            dialects = new HashMap<>();
        }
        return dialects.computeIfAbsent(protocol, key -> new DialectState());
    }

    /**
     * Only null is replaced; an empty string saved from a cleared text field is not null and comes
     * back as the empty string.
     */
    private static <T> T orDefault(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }

    /**
     * On a fresh state getPort("OPI-CH") gives "4100" and getCompatibilityPort gives "4102"; once
     * a port is set, that value wins for that dialect only.
     */
    public String getPort(String protocol) {
        return orDefault(dialect(protocol).port, "4100");
    }

    public void setPort(String protocol, String port) {
        dialect(protocol).port = port;
    }

    public String getCompatibilityPort(String protocol) {
        return orDefault(dialect(protocol).compatibilityPort, "4102");
    }

    public void setCompatibilityPort(String protocol, String compatibilityPort) {
        dialect(protocol).compatibilityPort = compatibilityPort;
    }

    public String getHostname(String protocol) {
        return dialect(protocol).hostname;
    }

    public void setHostname(String protocol, String hostname) {
        dialect(protocol).hostname = hostname;
    }

    public String getTransactionId(String protocol) {
        return dialect(protocol).transactionId;
    }

    public void setTransactionId(String protocol, String transactionId) {
        dialect(protocol).transactionId = transactionId;
    }

    public String getReceiptNumber(String protocol) {
        return dialect(protocol).receiptNumber;
    }

    public void setReceiptNumber(String protocol, String receiptNumber) {
        dialect(protocol).receiptNumber = receiptNumber;
    }

    public Integer getReferenceNumber(String protocol) {
        return dialect(protocol).referenceNumber;
    }

    public void setReferenceNumber(String protocol, Integer referenceNumber) {
        dialect(protocol).referenceNumber = referenceNumber;
    }

    /**
     * Primitive field, so a dialect never saved reads as false here and in getRestApi.
     */
    public boolean isSingleSocket(String protocol) {
        return dialect(protocol).singleSocket;
    }

    public void setSingleSocket(String protocol, boolean singleSocket) {
        dialect(protocol).singleSocket = singleSocket;
    }

    public String getMyCCVShopLocationId(String protocol) {
        return dialect(protocol).myCCVShopLocationId;
    }

    public void setMyCCVShopLocationId(String protocol, String myCCVShopLocationId) {
        dialect(protocol).myCCVShopLocationId = myCCVShopLocationId;
    }

    public String getCOFRTF(String protocol) {
        return dialect(protocol).cofrtf;
    }

    public void setCOFRTF(String protocol, String cofrtf) {
        dialect(protocol).cofrtf = cofrtf;
    }

    public String getPreviousPaymentId(String protocol) {
        return dialect(protocol).previousPaymentId;
    }

    public void setPreviousPaymentId(String protocol, String previousPaymentId) {
        dialect(protocol).previousPaymentId = previousPaymentId;
    }

    /**
     * Amounts are kept as text such as "10.00"; turning them into money is left to the caller.
     */
    public String getAmount(String protocol) {
        return orDefault(dialect(protocol).amount, "10.00");
    }

    public void setAmount(String protocol, String amount) {
        dialect(protocol).amount = amount;
    }

    public String getCurrency(String protocol) {
        return orDefault(dialect(protocol).currency, "EUR");
    }

    public void setCurrency(String protocol, String currency) {
        dialect(protocol).currency = currency;
    }

    public String getEaaStartMode(String protocol) {
        return dialect(protocol).eaaStartMode;
    }

    public void setEaaStartMode(String protocol, String eaaStartMode) {
        dialect(protocol).eaaStartMode = eaaStartMode;
    }

    public String getEaaAudioDevice(String protocol) {
        return dialect(protocol).eaaAudioDevice;
    }

    public void setEaaAudioDevice(String protocol, String eaaAudioDevice) {
        dialect(protocol).eaaAudioDevice = eaaAudioDevice;
    }

    public Integer getEaaAudioVolume(String protocol) {
        return dialect(protocol).eaaAudioVolume;
    }

    public void setEaaAudioVolume(String protocol, Integer eaaAudioVolume) {
        dialect(protocol).eaaAudioVolume = eaaAudioVolume;
    }

    public String getUnAttendedHostname(String protocol) {
        return dialect(protocol).unAttendedHostname;
    }

    public void setUnAttendedHostname(String protocol, String unAttendedHostname) {
        dialect(protocol).unAttendedHostname = unAttendedHostname;
    }

    /**
     * The unattended amounts default to "10.00", minimum "1.00" and total "50.00" until a value is
     * saved.
     */
    public String getUnAttendedAmount(String protocol) {
        return orDefault(dialect(protocol).unAttendedAmount, "10.00");
    }

    public void setUnAttendedAmount(String protocol, String unAttendedAmount) {
        dialect(protocol).unAttendedAmount = unAttendedAmount;
    }

    public String getUnAttendedMinimumAmount(String protocol) {
        return orDefault(dialect(protocol).unAttendedMinimumAmount, "1.00");
    }

    public void setUnAttendedMinimumAmount(String protocol, String unAttendedMinimumAmount) {
        dialect(protocol).unAttendedMinimumAmount = unAttendedMinimumAmount;
    }

    public String getUnAttendedTotalAmount(String protocol) {
        return orDefault(dialect(protocol).unAttendedTotalAmount, "50.00");
    }

    public void setUnAttendedTotalAmount(String protocol, String unAttendedTotalAmount) {
        dialect(protocol).unAttendedTotalAmount = unAttendedTotalAmount;
    }

    public boolean getRestApi(String protocol) {
        return dialect(protocol).restApi;
    }

    public void setRestApi(String protocol, boolean restApi) {
        dialect(protocol).restApi = restApi;
    }

    /**
     * The values of one dialect; null means never saved.
     */
    private static class DialectState {
        String port;
        String compatibilityPort;
        String hostname;
        String transactionId;
        String receiptNumber;
        Integer referenceNumber;
        boolean singleSocket;
        String myCCVShopLocationId;
        String cofrtf;
        String previousPaymentId;
        String amount;
        String currency;
        String eaaStartMode;
        String eaaAudioDevice;
        Integer eaaAudioVolume;
        String unAttendedHostname;
        String unAttendedAmount;
        String unAttendedMinimumAmount;
        String unAttendedTotalAmount;
        boolean restApi;
    }
}
