package eu.elnerex.mapi.core.terminal;

import eu.elnerex.mapi.core.api.PasswordLevel;
import eu.elnerex.mapi.core.api.response.result.PrinterStatusType;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The terminal a request goes to, and the settings that the request carries to it. The fluent
 * setters change this instance and return it, so they can be chained into a call.
 */
@Builder
@Getter
@Setter
@Accessors(fluent = true, chain = true)
@ToString
public class ExternalTerminal {

    private String ipAddress;
    private int port;
    private int compatibilityPort;
    private SocketMode socketMode;
    private TerminalType terminalType;
    private String workstationId;
    private LanguageCode languageCode;
    private boolean requestToken;
    private EaaMode eaaMode;
    private PrinterStatusType printerStatus;
    private List<TerminalDisplayText> terminalDisplayText;
    private boolean requestTransactionInformation;
    private int shiftNumber;
    private boolean cutPreviousConnection;
    private PasswordLevel passwordLevel;
    private boolean supportMifareCards;

    public enum SocketMode {
        SINGLE_SOCKET,
        DUAL_SOCKET
    }

    public enum TerminalType {
        OPI_NL,
        OPI_CH,
        OPI_DE
    }
}
