/*
 * Holds the outcome of a request as one mutable object, with a status, error details and many
 * optional payload fields, most of which stay null for any given response. Lombok generates a
 * protected field for each declared field, fluent getters named after the fields, chained setters
 * that return this, and a toString. Subclasses are built through the nested self-typed
 * ResultBuilder. Its setters collect values, the subclass's build() creates the concrete instance,
 * and the protected constructor copies every builder field into the new object. None of the shown
 * code checks values or rejects nulls.
 */
package eu.elnerex.mapi.core;

import eu.elnerex.mapi.core.api.PasswordCheck;
import eu.elnerex.mapi.core.api.PasswordLevel;
import eu.elnerex.mapi.core.api.request.Flexo;
import eu.elnerex.mapi.core.api.request.TokenItem;
import eu.elnerex.mapi.core.api.response.TransactionOverview;
import eu.elnerex.mapi.core.api.response.result.AgeVerification;
import eu.elnerex.mapi.core.api.response.result.DisplayResponse;
import eu.elnerex.mapi.core.api.response.result.ElmeVersionInfo;
import eu.elnerex.mapi.core.api.response.result.OpenPreAuthorisation;
import eu.elnerex.mapi.core.api.response.result.ReconciliationResponse;
import eu.elnerex.mapi.core.api.response.result.TerminalConfiguration;
import eu.elnerex.mapi.core.api.response.result.TrackingToken;
import eu.elnerex.mapi.core.api.response.result.TunnelResponse;
import eu.elnerex.mapi.core.api.response.result.privateData.DefaultPrivateData;
import eu.elnerex.mapi.core.api.response.result.privateData.PrivateDataResponse;
import eu.elnerex.mapi.core.payment.AuthorisationResponse;
import eu.elnerex.mapi.core.payment.CardCircuits;
import eu.elnerex.mapi.core.payment.FlexoParameter;
import eu.elnerex.mapi.core.payment.OriginalHeader;
import eu.elnerex.mapi.core.payment.preAuthorisation.PreAuthReferenceRequest;
import eu.elnerex.mapi.core.requests.ResultState;
import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import java.util.List;
import java.util.Map;

/**
 * With fluent and chained accessors, a field such as errorCode gets errorCode() as its getter and
 * errorCode(String) as a setter that returns this. Callers can therefore write
 * result.errorCode("x").errorText("y"), and no getX or setX names exist. Lombok's FieldDefaults
 * makes every declared field protected, so subclasses read them directly.
 */
@Getter
@Setter
@Accessors(fluent = true, chain = true)
@ToString
@FieldDefaults(level = AccessLevel.PROTECTED)
public abstract class Result {

    /**
     * Both the generated state() and the hand-written resultState() return this field.
     */
    ResultState state;
    /**
     * errorCode and errorText are stored exactly as given, and nothing shown ties them to state. A
     * result can carry an error code while its state says something else, so callers must check
     * each field themselves.
     */
    String errorCode;
    String errorText;
    TransactionOverview transactionOverview;
    String terminalId;
    TerminalConfiguration terminalConfiguration;
    /**
     * All list fields hold whatever reference was passed in, because the constructor and the
     * setters only assign references. A list that is changed after being handed to the builder or
     * setter shows the change here as well.
     */
    List<String> oamServerApplications;
    List<CardCircuits> cardCircuits;
    List<RequestType> requestTypes;
    ReconciliationResponse reconciliationResponse;
    TransactionDeclineInformation transactionDeclineInformation;
    PaymentAuthenticationDetails paymentAuthenticationDetails;
    TrackingToken trackingToken;
    PasswordLevel passwordLevel;
    PasswordCheck passwordCheck;
    List<OpenPreAuthorisation> openPreAuthorisations;
    ElmeVersionInfo elmeVersionInfo;
    /**
     * Boolean wrappers keep three states: true, false and null for not supplied. Unboxing one into
     * a boolean, as in if (r.cashbackPossible()), throws NullPointerException when the value is
     * null.
     */
    Boolean cashbackPossible;
    String serialNumber;
    /**
     * merchantReferenceNumber is a Boolean flag, not a string or number, so it follows the same
     * null-or-true-or-false rule as the fields around it.
     */
    Boolean merchantReferenceNumber;
    Boolean regularCustomer;
    DisplayResponse displayResponse;
    AgeVerification ageVerification;
    String eReceiptUrl;
    String hashData;
    /**
     * The timestamp is kept as raw text, and nothing here parses or checks its format.
     */
    String timestamp;
    List<String> accounts;
    AuthorisationResponse authorisationResponse;
    String cardLanguageCode;
    List<FlexoParameter> flexoParameters;
    TunnelResponse tunnelResponse;
    TokenItem tokenItem;
    String requestId;
    Flexo flexoResponse;
    /**
     * The element types here are easy to mix up: privateDataResponse holds DefaultPrivateData,
     * while privateData further down holds PrivateDataResponse. Check the declared type before
     * using either one.
     */
    List<DefaultPrivateData> privateDataResponse;
    OriginalHeader originalHeader;
    PreAuthReferenceRequest preAuthReference;
    List<PrivateDataResponse> privateData;
    /**
     * The map is stored by reference like the lists, so later changes to the caller's map show
     * through. Duplicate keys are impossible by definition of Map, so only the last value put for
     * a key survives.
     */
    Map<String, String> privateDataKeyValuePairs;
    String hostCorrelationID;
    String posCorrelationID;
    /**
     * requestType is a single value, separate from the requestTypes list above, and the two are
     * set independently.
     */
    RequestType requestType;

    /**
     * Copies every builder field into the instance one by one. Adding a field to Result means
     * adding it in five places: the field, the builder field, the builder setter, an assignment
     * here and the builder's toString. A missed assignment here drops that value silently when the
     * object is built, leaving the field null.
     */
    protected Result(ResultBuilder<?, ?> builder) {
        this.state = builder.state;
        this.errorCode = builder.errorCode;
        this.errorText = builder.errorText;
        this.transactionOverview = builder.transactionOverview;
        this.terminalId = builder.terminalId;
        this.terminalConfiguration = builder.terminalConfiguration;
        this.oamServerApplications = builder.oamServerApplications;
        this.cardCircuits = builder.cardCircuits;
        this.requestTypes = builder.requestTypes;
        this.reconciliationResponse = builder.reconciliationResponse;
        this.transactionDeclineInformation = builder.transactionDeclineInformation;
        this.paymentAuthenticationDetails = builder.paymentAuthenticationDetails;
        this.trackingToken = builder.trackingToken;
        this.passwordLevel = builder.passwordLevel;
        this.passwordCheck = builder.passwordCheck;
        this.openPreAuthorisations = builder.openPreAuthorisations;
        this.elmeVersionInfo = builder.elmeVersionInfo;
        this.cashbackPossible = builder.cashbackPossible;
        this.serialNumber = builder.serialNumber;
        this.merchantReferenceNumber = builder.merchantReferenceNumber;
        this.regularCustomer = builder.regularCustomer;
        this.displayResponse = builder.displayResponse;
        this.ageVerification = builder.ageVerification;
        this.eReceiptUrl = builder.eReceiptUrl;
        this.hashData = builder.hashData;
        this.timestamp = builder.timestamp;
        this.accounts = builder.accounts;
        this.authorisationResponse = builder.authorisationResponse;
        this.cardLanguageCode = builder.cardLanguageCode;
        this.flexoParameters = builder.flexoParameters;
        this.tunnelResponse = builder.tunnelResponse;
        this.tokenItem = builder.tokenItem;
        this.requestId = builder.requestId;
        this.flexoResponse = builder.flexoResponse;
        this.privateDataResponse = builder.privateDataResponse;
        this.originalHeader = builder.originalHeader;
        this.preAuthReference = builder.preAuthReference;
        this.privateData = builder.privateData;
        this.privateDataKeyValuePairs = builder.privateDataKeyValuePairs;
        this.hostCorrelationID = builder.hostCorrelationID;
        this.posCorrelationID = builder.posCorrelationID;
        this.requestType = builder.requestType;
    }

    /**
     * Leaves every field null, so a subclass can create an empty instance and fill it later
     * through the chained setters without a builder.
     */
    public Result() {

    }

    /**
     * Gets the resultState attribute of the Result object
     *
     * @return The resultState value
     */
    public ResultState resultState() {
        // Returns the same value as the Lombok-generated state() getter. The second name only
        // gives callers another way to read the field.
        return state;
    }

    /**
     * C is the concrete Result type that build() returns, and B is the concrete builder type. Each
     * setter returns B through self(), so a chain keeps the subclass builder's type. For example,
     * with a SubBuilder that extends ResultBuilder<Sub, SubBuilder>, builder.errorCode("x") still
     * returns SubBuilder, and subclass-only setters can follow in the same chain.
     */
    public abstract static class ResultBuilder<C extends Result, B extends ResultBuilder<C, B>> {

        /**
         * These fields are private, but the enclosing Result constructor may read them because
         * nested-class private members are visible to the outer class. Subclass builders cannot
         * see them and must use the setters.
         */
        private ResultState state;
        private String errorCode;
        private String errorText;
        private TransactionOverview transactionOverview;
        private String terminalId;
        private TerminalConfiguration terminalConfiguration;
        private List<String> oamServerApplications;
        private List<CardCircuits> cardCircuits;
        private List<RequestType> requestTypes;
        private ReconciliationResponse reconciliationResponse;
        private TransactionDeclineInformation transactionDeclineInformation;
        private PaymentAuthenticationDetails paymentAuthenticationDetails;
        private TrackingToken trackingToken;
        private PasswordLevel passwordLevel;
        private PasswordCheck passwordCheck;
        private List<OpenPreAuthorisation> openPreAuthorisations;
        private ElmeVersionInfo elmeVersionInfo;
        private Boolean cashbackPossible;
        private String serialNumber;
        private Boolean merchantReferenceNumber;
        private Boolean regularCustomer;
        private DisplayResponse displayResponse;
        private AgeVerification ageVerification;
        private String eReceiptUrl;
        private String hashData;
        private String timestamp;
        private List<String> accounts;
        private AuthorisationResponse authorisationResponse;
        private String cardLanguageCode;
        private List<FlexoParameter> flexoParameters;
        private TunnelResponse tunnelResponse;
        private TokenItem tokenItem;
        private String requestId;
        private Flexo flexoResponse;
        private List<DefaultPrivateData> privateDataResponse;
        private OriginalHeader originalHeader;
        private PreAuthReferenceRequest preAuthReference;
        private List<PrivateDataResponse> privateData;
        private Map<String, String> privateDataKeyValuePairs;
        private String hostCorrelationID;
        private String posCorrelationID;
        private RequestType requestType;

        /**
         * Every setter here follows the same pattern: it overwrites the stored value, accepts
         * null, and returns self(). Calling the same setter twice keeps only the last value.
         */
        public B state(ResultState state) {
            this.state = state;
            return self();
        }

        public B errorCode(String errorCode) {
            this.errorCode = errorCode;
            return self();
        }

        public B errorText(String errorText) {
            this.errorText = errorText;
            return self();
        }

        public B transactionOverview(TransactionOverview transactionOverview) {
            this.transactionOverview = transactionOverview;
            return self();
        }

        public B terminalId(String terminalId) {
            this.terminalId = terminalId;
            return self();
        }

        public B terminalConfiguration(TerminalConfiguration terminalConfiguration) {
            this.terminalConfiguration = terminalConfiguration;
            return self();
        }

        public B oamServerApplications(List<String> oamServerApplications) {
            this.oamServerApplications = oamServerApplications;
            return self();
        }

        public B cardCircuits(List<CardCircuits> cardCircuits) {
            this.cardCircuits = cardCircuits;
            return self();
        }

        /**
         * The list is kept by reference, not copied, and it is later handed to the built Result
         * unchanged.
         */
        public B requestTypes(List<RequestType> requestTypes) {
            this.requestTypes = requestTypes;
            return self();
        }

        public B reconciliationResponse(ReconciliationResponse reconciliationResponse) {
            this.reconciliationResponse = reconciliationResponse;
            return self();
        }

        public B transactionDeclineInformation(TransactionDeclineInformation transactionDeclineInformation) {
            this.transactionDeclineInformation = transactionDeclineInformation;
            return self();
        }

        public B paymentAuthenticationDetails(PaymentAuthenticationDetails paymentAuthenticationDetails) {
            this.paymentAuthenticationDetails = paymentAuthenticationDetails;
            return self();
        }

        public B trackingToken(TrackingToken trackingToken) {
            this.trackingToken = trackingToken;
            return self();
        }

        public B passwordLevel(PasswordLevel passwordLevel) {
            this.passwordLevel = passwordLevel;
            return self();
        }

        public B passwordCheck(PasswordCheck passwordCheck) {
            this.passwordCheck = passwordCheck;
            return self();
        }

        public B openPreAuthorisations(List<OpenPreAuthorisation> openPreAuthorisations) {
            this.openPreAuthorisations = openPreAuthorisations;
            return self();
        }

        public B elmeVersionInfo(ElmeVersionInfo elmeVersionInfo) {
            this.elmeVersionInfo = elmeVersionInfo;
            return self();
        }

        public B cashbackPossible(Boolean cashbackPossible) {
            this.cashbackPossible = cashbackPossible;
            return self();
        }

        public B serialNumber(String serialNumber) {
            this.serialNumber = serialNumber;
            return self();
        }

        public B merchantReferenceNumber(Boolean merchantReferenceNumber) {
            this.merchantReferenceNumber = merchantReferenceNumber;
            return self();
        }

        public B regularCustomer(Boolean regularCustomer) {
            this.regularCustomer = regularCustomer;
            return self();
        }

        public B displayResponse(DisplayResponse displayResponse) {
            this.displayResponse = displayResponse;
            return self();
        }

        public B ageVerification(AgeVerification ageVerification) {
            this.ageVerification = ageVerification;
            return self();
        }

        /**
         * The Lombok getter for the matching Result field keeps the same mixed-case name, so
         * callers read it as eReceiptUrl().
         */
        public B eReceiptUrl(String eReceiptUrl) {
            this.eReceiptUrl = eReceiptUrl;
            return self();
        }

        public B hashData(String hashData) {
            this.hashData = hashData;
            return self();
        }

        public B timestamp(String timestamp) {
            this.timestamp = timestamp;
            return self();
        }

        public B accounts(List<String> accounts) {
            this.accounts = accounts;
            return self();
        }

        public B authorisationResponse(AuthorisationResponse authorisationResponse) {
            this.authorisationResponse = authorisationResponse;
            return self();
        }

        public B cardLanguageCode(String cardLanguageCode) {
            this.cardLanguageCode = cardLanguageCode;
            return self();
        }

        public B flexoParameters(List<FlexoParameter> flexoParameters) {
            this.flexoParameters = flexoParameters;
            return self();
        }

        public B tunnelResponse(TunnelResponse tunnelResponse) {
            this.tunnelResponse = tunnelResponse;
            return self();
        }

        public B tokenItem(TokenItem tokenItem) {
            this.tokenItem = tokenItem;
            return self();
        }

        public B requestId(String requestId) {
            this.requestId = requestId;
            return self();
        }

        public B flexoResponse(Flexo flexoResponse) {
            this.flexoResponse = flexoResponse;
            return self();
        }

        public B privateDataResponse(List<DefaultPrivateData> privateDataResponse) {
            this.privateDataResponse = privateDataResponse;
            return self();
        }

        public B originalHeader(OriginalHeader originalHeader) {
            this.originalHeader = originalHeader;
            return self();
        }

        public B preAuthReference(PreAuthReferenceRequest preAuthReference) {
            this.preAuthReference = preAuthReference;
            return self();
        }

        public B privateData(List<PrivateDataResponse> privateData) {
            this.privateData = privateData;
            return self();
        }

        /**
         * Passing null clears any earlier map, because the field is simply reassigned.
         */
        public B privateDataKeyValuePairs(Map<String, String> privateDataKeyValuePairs) {
            this.privateDataKeyValuePairs = privateDataKeyValuePairs;
            return self();
        }

        /**
         * hostCorrelationID and posCorrelationID are two separate strings with their own setters,
         * and nothing links or checks them against each other.
         */
        public B hostCorrelationID(String hostCorrelationID) {
            this.hostCorrelationID = hostCorrelationID;
            return self();
        }

        public B posCorrelationID(String posCorrelationID) {
            this.posCorrelationID = posCorrelationID;
            return self();
        }

        /**
         * This is the single requestType value. It is unrelated to the requestTypes list setter
         * above.
         */
        public B requestType(RequestType requestType) {
            this.requestType = requestType;
            return self();
        }

        /**
         * Implementations should return this. If they return another builder, the setters still
         * write to the current one, but any calls chained afterwards go to the returned builder,
         * and values end up split across two objects.
         */
        protected abstract B self();

        /**
         * The concrete builder creates the C instance. The protected Result(ResultBuilder)
         * constructor shown above is the path that copies the collected fields, so build() has to
         * reach it for those values to appear.
         */
        public abstract C build();

        /**
         * This is written out by hand because the builder carries no Lombok ToString. It must list
         * the same fields as the class for debug output to stay complete.
         */
        @Override
        public String toString() {
            // Fields appear in declaration order in the form name=value, separated by ", ". Null
            // values print as null, and lists and maps print through their own toString. A builder
            // with only state set prints state=... followed by null for the other fields.
            return "Result.ResultBuilder(" +
                    "state=" + this.state +
                    ", errorCode=" + this.errorCode +
                    ", errorText=" + this.errorText +
                    ", transactionOverview=" + this.transactionOverview +
                    ", terminalId=" + this.terminalId +
                    ", terminalConfiguration=" + this.terminalConfiguration +
                    ", oamServerApplications=" + this.oamServerApplications +
                    ", cardCircuits=" + this.cardCircuits +
                    ", requestTypes=" + this.requestTypes +
                    ", reconciliationResponse=" + this.reconciliationResponse +
                    ", transactionDeclineInformation=" + this.transactionDeclineInformation +
                    ", paymentAuthenticationDetails=" + this.paymentAuthenticationDetails +
                    ", trackingToken=" + this.trackingToken +
                    ", passwordLevel=" + this.passwordLevel +
                    ", passwordCheck=" + this.passwordCheck +
                    ", openPreAuthorisations=" + this.openPreAuthorisations +
                    ", elmeVersionInfo=" + this.elmeVersionInfo +
                    ", cashbackPossible=" + this.cashbackPossible +
                    ", serialNumber=" + this.serialNumber +
                    ", merchantReferenceNumber=" + this.merchantReferenceNumber +
                    ", regularCustomer=" + this.regularCustomer +
                    ", displayResponse=" + this.displayResponse +
                    ", ageVerification=" + this.ageVerification +
                    ", eReceiptUrl=" + this.eReceiptUrl +
                    ", hashData=" + this.hashData +
                    ", timestamp=" + this.timestamp +
                    ", accounts=" + this.accounts +
                    ", authorisationResponse=" + this.authorisationResponse +
                    ", cardLanguageCode=" + this.cardLanguageCode +
                    ", flexoParameters=" + this.flexoParameters +
                    ", tunnelResponse=" + this.tunnelResponse +
                    ", tokenItem=" + this.tokenItem +
                    ", requestId=" + this.requestId +
                    ", flexoResponse=" + this.flexoResponse +
                    ", privateDataResponse=" + this.privateDataResponse +
                    ", originalHeader=" + this.originalHeader +
                    ", preAuthReference=" + this.preAuthReference +
                    ", privateData=" + this.privateData +
                    ", privateDataKeyValuePairs=" + this.privateDataKeyValuePairs +
                    ", hostCorrelationID=" + this.hostCorrelationID +
                    ", posCorrelationID=" + this.posCorrelationID +
                    ", requestType=" + this.requestType +
                    ")";
        }
    }
}
