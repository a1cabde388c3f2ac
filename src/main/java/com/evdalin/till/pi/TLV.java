/*
 * Encodes and decodes tag-length-value messages in BER style. Each Tag constant fixes a wire
 * identifier, a length rule and a value type, and each TLV pairs a tag with a String, byte[], Long
 * or list of child TLVs. To build a message, use the typed constructors and then toBytes, which
 * serializes values by type, recurses into child lists and closes indefinite-length ones with two
 * zero bytes. Parsing runs the other way: fromInputStream reads identifier and length with
 * readTag, looks the identifier up in a map shared by all tags, and then either recurses until an
 * end-of-content marker or reads one typed value. Unknown tags are skipped and dropped from their
 * parent list, and main prints the tag table as C declarations.
 */
package com.evdalin.till.pi;

import com.evdalin.util.ByteUtils;
import com.evdalin.util.IOUtils;
import com.evdalin.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TLV encoding per ISO/IEC 8825-1
 * (aka ASN.1 Basic Encoding Rules)
 *
 * I.e. restricted to DER, but with indefinite length values as in BER
 */
public class TLV {
    /**
     * Both sentinels are negative, so they cannot clash with a real length, and checks such as
     * length() > 0 and length() >= 0 treat them as "no fixed width". They also differ from -1,
     * which readTag uses for end of stream. IND_LEN marks tags written with the 0x80 length byte
     * and closed by an end-of-content pair. VAR_LEN marks tags whose length bytes carry the actual
     * value size.
     */
    public static final int IND_LEN = 0xFFFFFC18; // Indefinite Length value
    public static final int VAR_LEN = 0xFFFFFC17; // Variable Length value

    /**
     * Used for warnings only: unknown tag codes in fromCode and length mismatches while parsing.
     */
    private static final Logger logger = LoggerFactory.getLogger(TLV.class);

    /**
     * Each constant packs its class, number and constructed bit into the identifier bytes held in
     * code. It also holds the expected length rule (IND_LEN, VAR_LEN or a byte count), the value
     * type that decides how values are serialized and parsed, and a description printed by main.
     */
    public enum Tag {
        /**
         * End-of-content marker. Code 0 and a null type go through the four-argument constructor,
         * so the parser can match the two zero bytes that close an indefinite-length object. Its
         * null type also keeps it out of main's meta output.
         */
        EOC(           0,                               0, null, "End-of-content."),

        // Base commands
        TILL_PING(         TagClass.APPLICATION,    0x1000, IND_LEN, Type.CDO, "Discovery probe"),
        TILL_CONNECT(      TagClass.APPLICATION,    0x1001, IND_LEN, Type.CDO, "Connect"),
        TILL_DISCONNECT(   TagClass.APPLICATION,    0x1010, IND_LEN, Type.CDO, "Disconnect"),
        TILL_ENUM_SERVICES(TagClass.APPLICATION,    0x1011, IND_LEN, Type.CDO, "Enumerate services"),
        TILL_PROP_SET(     TagClass.APPLICATION,    0x1012, IND_LEN, Type.CDO, "Set properties"),
        TILL_PROP_GET(     TagClass.APPLICATION,    0x1013, IND_LEN, Type.CDO, "Get properties"),

        // Serial port service
        TILL_SERIAL_OPEN(  TagClass.APPLICATION,    0x1030, IND_LEN, Type.CDO, "Open serial service"),
        TILL_SERIAL_READ(  TagClass.APPLICATION,    0x1031, IND_LEN, Type.CDO, "Read from serial service"),
        TILL_SERIAL_WRITE( TagClass.APPLICATION,    0x1032, IND_LEN, Type.CDO, "Write to serial service"),
        TILL_SERIAL_CLOSE( TagClass.APPLICATION,    0x1033, IND_LEN, Type.CDO, "Close serial service"),

        // Terminal services
        TILL_TERM_TRIGGER(    TagClass.APPLICATION,    0x1040, IND_LEN, Type.CDO, "Trigger a transaction"),
        TILL_TERM_CANCEL(     TagClass.APPLICATION,    0x1041, IND_LEN, Type.CDO, "Cancel the current transaction"),
        TILL_TERM_EVENT(      TagClass.APPLICATION,    0x1050, IND_LEN, Type.CDO, "State report"),
        TILL_TERM_DIALOG(     TagClass.APPLICATION,    0x1060, IND_LEN, Type.CDO, "Remote ECR dialog"),

        // HID services
        TILL_HID_EVENTS(      TagClass.APPLICATION,    0x1080, IND_LEN, Type.CDO, "HID events"),

        // Card services
        TILL_CARD_RECEIPT(    TagClass.APPLICATION,    0x10B0, IND_LEN, Type.CDO, "Card receipt"),

        // Printer services
        TILL_PRINT(        TagClass.APPLICATION,       0x10C0, IND_LEN, Type.CDO, "Print"),

        // Simple response codes
        TILL_ACK(          TagClass.APPLICATION,       0x10FE, IND_LEN, Type.CDO, "Positive response"),
        TILL_NACK(         TagClass.APPLICATION,       0x10FF, IND_LEN, Type.CDO, "Negative response"),

        // Device description tags
        TILL_DEVICE(       TagClass.CONTEXT_SPECIFIC,  0x1100, IND_LEN, Type.CDO, "Device entry"),
        TILL_DEVICE_ID(    TagClass.CONTEXT_SPECIFIC,  0x1101, VAR_LEN, Type.ANS, "ID of device"),
        TILL_DEVICE_TYPE(  TagClass.CONTEXT_SPECIFIC,  0x1102, VAR_LEN, Type.ANS, "Type of device"),
        TILL_DEVICE_NAME(  TagClass.CONTEXT_SPECIFIC,  0x1103, VAR_LEN, Type.ANS, "Name of device"),
        TILL_DEVICE_VERSION(TagClass.CONTEXT_SPECIFIC, 0x1104, VAR_LEN, Type.ANS, "Version of device"),
        TILL_DEVICE_MODEL( TagClass.CONTEXT_SPECIFIC,  0x1105, VAR_LEN, Type.ANS, "Device model"),

        TILL_REMOTE_ID(    TagClass.CONTEXT_SPECIFIC,  0x1110, VAR_LEN, Type.ANS, "Remote device ID"),
        TILL_COOKIE(       TagClass.CONTEXT_SPECIFIC,  0x1111, VAR_LEN, Type.ANS, "Cookie"),
        TILL_SECURE_CONNECTION(TagClass.CONTEXT_SPECIFIC, 0x1112, VAR_LEN, Type.N, "Use SSL/TLS for TCP connection if 1"),
        TILL_UNAVAILABLE(   TagClass.CONTEXT_SPECIFIC, 0x1113, VAR_LEN, Type.N,   "Device unavailable if 1"),
        TILL_P2P_REALM(    TagClass.CONTEXT_SPECIFIC,  0x1118, VAR_LEN, Type.ANS, "Peer-to-peer realm"),
        TILL_P2P_CHALLENGE(TagClass.CONTEXT_SPECIFIC,  0x1119, VAR_LEN, Type.BIN, "Peer-to-peer challenge"),
        TILL_P2P_RESPONSE( TagClass.CONTEXT_SPECIFIC,  0x111A, VAR_LEN, Type.BIN, "Peer-to-peer response"),

        // Service description tags
        TILL_SERVICE(          TagClass.CONTEXT_SPECIFIC,  0x1120, IND_LEN, Type.CDO, "Service entry"),
        TILL_SERVICE_ID(       TagClass.CONTEXT_SPECIFIC,  0x1121, VAR_LEN, Type.ANS, "Service ID"),
        TILL_SERVICE_TYPE(     TagClass.CONTEXT_SPECIFIC,  0x1122, VAR_LEN, Type.AN, "Service type"),
        TILL_SERVICE_NAME(     TagClass.CONTEXT_SPECIFIC,  0x1123, VAR_LEN, Type.ANS, "Service name"),
        TILL_SERVICE_HINT(     TagClass.CONTEXT_SPECIFIC,  0x1124, VAR_LEN, Type.ANS, "Service hint"),
        TILL_SERVICE_ID_OBSOLETE(TagClass.CONTEXT_SPECIFIC,0x1125, VAR_LEN, Type.ANS, "Service ID (obsolete)"),

        // Serial device services
        TILL_SERIAL_DATA(      TagClass.CONTEXT_SPECIFIC,  0x1130, VAR_LEN, Type.BIN, "Data"),
        TILL_SERIAL_RATE(      TagClass.CONTEXT_SPECIFIC,  0x1131, VAR_LEN, Type.N,   "Baud rate"),
        TILL_SERIAL_LENGTH(    TagClass.CONTEXT_SPECIFIC,  0x1132, VAR_LEN, Type.N,   "Number of bytes to read"),
        TILL_SERIAL_TIMEOUT(   TagClass.CONTEXT_SPECIFIC,  0x1133, VAR_LEN, Type.N,   "Timeout in ms"),
        TILL_SERIAL_STOP(      TagClass.CONTEXT_SPECIFIC,  0x1134, VAR_LEN, Type.BIN, "Stop bytes when reading"),

        // Terminal services
        TILL_TERM_ACTIVATED(   TagClass.CONTEXT_SPECIFIC,  0x1140, VAR_LEN, Type.N,   "Enable (1)/Disable (0) events & lockdown"),
        TILL_TERM_REQUEST_ID(  TagClass.CONTEXT_SPECIFIC,  0x1143, VAR_LEN, Type.ANS, "Custom request identifier generated by the ECR"),
        TILL_TERM_ORIG_REF(    TagClass.CONTEXT_SPECIFIC,  0x1144, VAR_LEN, Type.ANS, "Reference to original transaction"),
        TILL_TERM_MAY_CANCEL(  TagClass.CONTEXT_SPECIFIC,  0x1145, VAR_LEN, Type.N,   "It is possible for ECR to current transaction"),
        TILL_TERM_CURRENCY_EXPONENT(TagClass.CONTEXT_SPECIFIC, 0x1146, VAR_LEN, Type.N, "Transaction amounts currency exponent (fraction digits)"),
        TILL_TERM_CURRENCY_CODE(TagClass.CONTEXT_SPECIFIC, 0x1147, VAR_LEN, Type.AN, "Transaction amounts currency code"),

        TILL_TERM_TX_TYPE(    TagClass.CONTEXT_SPECIFIC,   0x1148, VAR_LEN, Type.ANS, "Transaction type (logon/purchase/refund/reversal/reversal/close-batch)"),
        TILL_TERM_TX_AMOUNT(  TagClass.CONTEXT_SPECIFIC,   0x1149, VAR_LEN, Type.N, "Transaction amount, in cents"),
        TILL_TERM_CB_AMOUNT(  TagClass.CONTEXT_SPECIFIC,   0x114A, VAR_LEN, Type.N, "Cashback amount, in cents"),
        TILL_TERM_VAT_AMOUNT( TagClass.CONTEXT_SPECIFIC,   0x114B, VAR_LEN, Type.N, "VAT amount, in cents"),
        TILL_TERM_EXTRA_AMOUNT(TagClass.CONTEXT_SPECIFIC,  0x114C, VAR_LEN, Type.N, "Extra amount, in cents"),
        TILL_TERM_SEND_RECEIPT(TagClass.CONTEXT_SPECIFIC,  0x114D, VAR_LEN, Type.N, "Do (1)/Don't (0) send receipt to remote ECR"),
        TILL_TERM_TERMINAL_ID( TagClass.CONTEXT_SPECIFIC,  0x114E, VAR_LEN, Type.ANS,"Use account matching this terminal-id"),
        TILL_TERM_ORG_NUMBER(  TagClass.CONTEXT_SPECIFIC,  0x114F, VAR_LEN, Type.ANS,"Use account matching this org-number"),

        TILL_TERM_EVENT_TYPE(TagClass.CONTEXT_SPECIFIC,    0x1150, VAR_LEN, Type.ANS,"ui/comm/net/tx"),
        TILL_TERM_UI_DIALOG(TagClass.CONTEXT_SPECIFIC,     0x1151, VAR_LEN, Type.ANS,"Dialog/Form identifier"),
        TILL_TERM_UI_PARAM(TagClass.CONTEXT_SPECIFIC,      0x1152, VAR_LEN, Type.ANS,"Dialog/Form parameter"),
        TILL_TERM_COMM_MODULE(TagClass.CONTEXT_SPECIFIC,   0x1153, VAR_LEN, Type.ANS,"Comm module"),
        TILL_TERM_COMM_STATE(TagClass.CONTEXT_SPECIFIC,    0x1154, VAR_LEN, Type.ANS,"Comm state"),
        TILL_TERM_NET_MODULE(TagClass.CONTEXT_SPECIFIC,    0x1155, VAR_LEN, Type.ANS,"Net module (PPL/SPDH)"),
        TILL_TERM_NET_STATE(TagClass.CONTEXT_SPECIFIC,     0x1156, VAR_LEN, Type.ANS,"Net state"),
        TILL_TERM_NET_PARAM(TagClass.CONTEXT_SPECIFIC,     0x1157, VAR_LEN, Type.ANS,"Net param"),
        TILL_TERM_TX_STATE(TagClass.CONTEXT_SPECIFIC,      0x1158, VAR_LEN, Type.ANS,"Transaction response code"),
        TILL_TERM_CARD_PAN(TagClass.CONTEXT_SPECIFIC,     0x1159, VAR_LEN, Type.ANS,"Truncated PAN"),
        TILL_TERM_CARD_HOLDER(TagClass.CONTEXT_SPECIFIC,  0x115A, VAR_LEN, Type.ANS,"Card holder name"),
        TILL_TERM_CARD_APP(TagClass.CONTEXT_SPECIFIC,     0x115B, VAR_LEN, Type.ANS,"Card application name"),
        TILL_TERM_CARD_CNA(TagClass.CONTEXT_SPECIFIC,     0x115C, VAR_LEN, Type.ANS,"Card number alias"),

        TILL_TERM_DIALOG_KEY(TagClass.CONTEXT_SPECIFIC,    0x1160, VAR_LEN, Type.ANS,"Dialog key/identifier"),
        TILL_TERM_DIALOG_ACTIVE(TagClass.CONTEXT_SPECIFIC, 0x1161, VAR_LEN, Type.N,  "Dialog active field"),
        /**
         * Nested constructed tags need IND_LEN too, because fromInputStream refuses an
         * indefinite-length value for any tag not declared with it.
         */
        TILL_TERM_DIALOG_FIELD(TagClass.CONTEXT_SPECIFIC,  0x1162,  IND_LEN, Type.CDO,"Dialog field"),
        TILL_TERM_DIALOG_RC(TagClass.CONTEXT_SPECIFIC,     0x1163, VAR_LEN, Type.N,  "Dialog return code"),
        TILL_TERM_DIALOG_ENTER(TagClass.CONTEXT_SPECIFIC,  0x1164, VAR_LEN, Type.N,  "Dialog enter key"),
        TILL_TERM_DIALOG_CANCEL(TagClass.CONTEXT_SPECIFIC, 0x1165, VAR_LEN, Type.N,  "Dialog cancel key"),
        TILL_TERM_DIALOG_TIMEOUT(TagClass.CONTEXT_SPECIFIC,0x1166, VAR_LEN, Type.N,  "Dialog timeout [ms]"),
        TILL_TERM_DIALOG_PARAM(TagClass.CONTEXT_SPECIFIC,  0x1167, VAR_LEN, Type.ANS,"Dialog param"),
        TILL_TERM_FIELD_VALUE(TagClass.CONTEXT_SPECIFIC,   0x1168, VAR_LEN, Type.ANS,"Dialog field value"),
        TILL_TERM_FIELD_SIZE(TagClass.CONTEXT_SPECIFIC,    0x1169, VAR_LEN, Type.N,  "Dialog field size"),
        TILL_TERM_FIELD_FLAGS(TagClass.CONTEXT_SPECIFIC,   0x116A, VAR_LEN, Type.N,  "Dialog field flags"),
        TILL_TERM_FIELD_LABEL(TagClass.CONTEXT_SPECIFIC,   0x116B, VAR_LEN, Type.ANS,"Dialog field name/label"),

        // Cashdrawer services
        TILL_CASHDRAWER_OPENED(TagClass.CONTEXT_SPECIFIC,  0x1170, VAR_LEN, Type.N, "Cashdrawer status"),

        // HID services
        TILL_HID_ACTIVATED(    TagClass.CONTEXT_SPECIFIC,  0x1180, VAR_LEN, Type.N, "Enable (1)/Disable (0) events"),
        TILL_HID_EVENT(        TagClass.CONTEXT_SPECIFIC,  0x1188,  IND_LEN, Type.CDO,"HID event"),
        TILL_HID_TYPE(         TagClass.CONTEXT_SPECIFIC,  0x1189, VAR_LEN, Type.N, "HID type"),
        TILL_HID_CODE(         TagClass.CONTEXT_SPECIFIC,  0x118A, VAR_LEN, Type.N, "HID code"),
        TILL_HID_VALUE(        TagClass.CONTEXT_SPECIFIC,  0x118B, VAR_LEN, Type.N, "HID value"),

        // Terminal configuration
        TILL_TERM_VW_CLIENT(    TagClass.CONTEXT_SPECIFIC,  0x1190, VAR_LEN, Type.ANS,"Viva.com Client ID"),
        TILL_TERM_VW_SECRET(    TagClass.CONTEXT_SPECIFIC,  0x1191, VAR_LEN, Type.ANS,"Viva.com Client Secret"),
        TILL_TERM_VW_FEE_RATE(  TagClass.CONTEXT_SPECIFIC,  0x1192, VAR_LEN, Type.N,  "Viva.com Fee Rate (% × 100)"),

        // Card services
        TILL_CARD_TRANSACTION_TYPE(TagClass.CONTEXT_SPECIFIC,  0x11B0, VAR_LEN, Type.ANS, "Transaction type (logon/close-batch/purchase/purchase-reversal/refund/refund-reversal/recover)"),
        TILL_CARD_TRANSACTION_ID(TagClass.CONTEXT_SPECIFIC,  0x11B1, VAR_LEN, Type.ANS, "Transaction ID"),
        TILL_CARD_TRANSACTION_DATE(TagClass.CONTEXT_SPECIFIC,  0x11B2, VAR_LEN, Type.ANS, "Transaction date"),
        TILL_CARD_BATCH_ID(TagClass.CONTEXT_SPECIFIC,  0x11B3, VAR_LEN, Type.N, "Transaction batch"),
        TILL_CARD_MERCHANT_COPY(TagClass.CONTEXT_SPECIFIC,  0x11B4, VAR_LEN, Type.N, "Print merchant copy"),
        TILL_CARD_CUSTOMER_COPY(TagClass.CONTEXT_SPECIFIC,  0x11B5, VAR_LEN, Type.N, "Print customer copy"),
        TILL_CARD_TRANSMISSION_ID(TagClass.CONTEXT_SPECIFIC, 0x11B6, VAR_LEN, Type.ANS, "Transmission ID"),
        TILL_CARD_TRANSACTION_RESULT(TagClass.CONTEXT_SPECIFIC, 0x11B7, VAR_LEN, Type.ANS, "Transaction result code/status"),
        TILL_CARD_BANK_AGENT_NAME(TagClass.CONTEXT_SPECIFIC, 0x11B8, VAR_LEN, Type.ANS, "Name of acquirer"),
        TILL_CARD_ACQUIRERS_REF_NO(TagClass.CONTEXT_SPECIFIC, 0x11B9, VAR_LEN, Type.ANS, "Acquirer's reference number"),
        TILL_CARD_TERMINAL_ID(TagClass.CONTEXT_SPECIFIC,    0x11BA, VAR_LEN, Type.ANS, "Terminal ID"),
        TILL_CARD_MERCHANT_ID(TagClass.CONTEXT_SPECIFIC,    0x11BB, VAR_LEN, Type.ANS, "Merchant ID"),
        TILL_CARD_TRANSACTION_REFERENCE( TagClass.CONTEXT_SPECIFIC, 0x11BC, VAR_LEN, Type.ANS, "Transaction reference"),
        TILL_CARD_REQUEST_ID(              TagClass.CONTEXT_SPECIFIC, 0x11BD, VAR_LEN, Type.ANS, "Custom request identifier generated by the ECR"), // Same as TILL_TERM_REQUEST_ID
        TILL_CARD_CONTACT_SUPPORT(         TagClass.CONTEXT_SPECIFIC, 0x11BF, VAR_LEN, Type.N,   "User needs to contact support"),
        TILL_CARD_RECEIPT_STATUS(          TagClass.CONTEXT_SPECIFIC, 0x11C0, VAR_LEN, Type.ANS, "Status"),
        TILL_CARD_RECEIPT_CURRENCY_CODE(   TagClass.CONTEXT_SPECIFIC, 0x11C1, VAR_LEN, Type.AN,  "Amounts currency code"),
        TILL_CARD_RECEIPT_TX_AMOUNT(       TagClass.CONTEXT_SPECIFIC, 0x11C2, VAR_LEN, Type.N,   "Transaction amount, in cents"),
        TILL_CARD_RECEIPT_CB_AMOUNT(       TagClass.CONTEXT_SPECIFIC, 0x11C3, VAR_LEN, Type.N,   "Cashback amount, in cents"),
        TILL_CARD_RECEIPT_VAT_AMOUNT(      TagClass.CONTEXT_SPECIFIC, 0x11C4, VAR_LEN, Type.N,   "VAT amount, in cents"),
        TILL_CARD_RECEIPT_EXTRA_AMOUNT(    TagClass.CONTEXT_SPECIFIC, 0x11C5, VAR_LEN, Type.N,   "Extra amount, in cents"),
        TILL_CARD_RECEIPT_PAN(             TagClass.CONTEXT_SPECIFIC, 0x11C6, VAR_LEN, Type.ANS, "Truncated PAN"),
        TILL_CARD_RECEIPT_CARD_CNA(        TagClass.CONTEXT_SPECIFIC, 0x11C7, VAR_LEN, Type.ANS, "Card number alias"),
        TILL_CARD_RECEIPT_CARD_HOLDER(     TagClass.CONTEXT_SPECIFIC, 0x11C8, VAR_LEN, Type.ANS, "Card holder name"),
        TILL_CARD_RECEIPT_CARD_APP(        TagClass.CONTEXT_SPECIFIC, 0x11C9, VAR_LEN, Type.ANS, "Card application name"),
        TILL_CARD_RECEIPT_CARD_ACCOUNT(    TagClass.CONTEXT_SPECIFIC, 0x11CA, VAR_LEN, Type.ANS, "Card account (debit/credit)"),
        TILL_CARD_RECEIPT_PAYMENT_CODE(    TagClass.CONTEXT_SPECIFIC, 0x11CB, VAR_LEN, Type.ANS, "Payment code"),
        TILL_CARD_RECEIPT_ENTRY_MODE(      TagClass.CONTEXT_SPECIFIC, 0x11CC, VAR_LEN, Type.ANS, "Entry mode (chip/magstripe/contactless/manual)"),
        TILL_CARD_RECEIPT_VERIFICATION_METHOD(TagClass.CONTEXT_SPECIFIC, 0x11CD, VAR_LEN, Type.ANS, "Verification method (none/signature/online-pin/offline-pin/offline-pin-and-signature/cvm-not-required/cvm-not-performed/cvm-failed)"),
        TILL_CARD_RECEIPT_AUTH_CHANNEL(    TagClass.CONTEXT_SPECIFIC, 0x11CE, VAR_LEN, Type.ANS, "Authorization channel"),
        TILL_CARD_RECEIPT_AUTH_RESPONDER(  TagClass.CONTEXT_SPECIFIC, 0x11CF, VAR_LEN, Type.ANS, "Authorization responder"),
        TILL_CARD_RECEIPT_AUTH_RESPONSE_CODE(TagClass.CONTEXT_SPECIFIC, 0x11D0, VAR_LEN, Type.ANS, "Authorization response code"),
        TILL_CARD_RECEIPT_AUTH_APPROVAL_CODE(TagClass.CONTEXT_SPECIFIC, 0x11D1, VAR_LEN, Type.ANS, "Authorization approval code"),
        TILL_CARD_RECEIPT_FINANCIAL_INSTITUTION(TagClass.CONTEXT_SPECIFIC, 0x11D2, VAR_LEN, Type.ANS, "Financial institution"),
        TILL_CARD_RECEIPT_AID(             TagClass.CONTEXT_SPECIFIC, 0x11D3, VAR_LEN, Type.AN,  "EMV AID"),
        TILL_CARD_RECEIPT_TVR(             TagClass.CONTEXT_SPECIFIC, 0x11D4, VAR_LEN, Type.AN,  "EMV TVR"),
        TILL_CARD_RECEIPT_TSI(             TagClass.CONTEXT_SPECIFIC, 0x11D5, VAR_LEN, Type.AN,  "EMV TSI"),
        TILL_CARD_RECEIPT_KSN(             TagClass.CONTEXT_SPECIFIC, 0x11D6, VAR_LEN, Type.AN,  "Current KSN value"),
        TILL_CARD_RECEIPT_CARD_HOLDER_ID(  TagClass.CONTEXT_SPECIFIC, 0x11D8, VAR_LEN, Type.ANS, "Pre-entered card holder ID"),
        TILL_CARD_RECEIPT_CARD_HOLDER_SIGNATURE( TagClass.CONTEXT_SPECIFIC, 0x11D9, VAR_LEN, Type.N,   "Card holder signature required"),
        TILL_CARD_RECEIPT_CASHIER_SIGNATURE( TagClass.CONTEXT_SPECIFIC, 0x11DA, VAR_LEN, Type.N,   "Cashier signature required"),
        TILL_CARD_RECEIPT_CONTACTLESS_KERNEL_ID(TagClass.CONTEXT_SPECIFIC, 0x11DB, VAR_LEN, Type.N, "EMV Contactless Kernel ID"),
        TILL_CARD_RECEIPT_CURRENCY_EXPONENT(  TagClass.CONTEXT_SPECIFIC,    0x11DC, VAR_LEN, Type.N,   "Currency amounts exponent (fraction digits)"),
        TILL_CARD_RECEIPT_AC(                 TagClass.CONTEXT_SPECIFIC,    0x11DD, VAR_LEN, Type.AN,  "Application Cryptogram"),
        TILL_CARD_RECEIPT_PSN(                TagClass.CONTEXT_SPECIFIC,    0x11DE, VAR_LEN, Type.N,   "Application PAN Sequence Number"),
        TILL_CARD_RECEIPT_CARD_HOLDER_SIGNATURE_IMG(TagClass.CONTEXT_SPECIFIC, 0x11DF, VAR_LEN, Type.BIN, "Card holder signature (binary)"),
        TILL_CARD_RECEIPT_STATUS_CODE(              TagClass.CONTEXT_SPECIFIC, 0x11E0, VAR_LEN, Type.ANS, "Extra/Custom receipt status code"),
        TILL_CARD_RECEIPT_STATUS_MESSAGE(           TagClass.CONTEXT_SPECIFIC, 0x11E1, VAR_LEN, Type.ANS, "Extra/Custom receipt status message"),
        TILL_CARD_RECEIPT_LINES(                    TagClass.CONTEXT_SPECIFIC, 0x11E2, VAR_LEN, Type.ANS, "Formatted card meta data"),
        TILL_CARD_RECEIPT_AUTH_SUMMARY(             TagClass.CONTEXT_SPECIFIC, 0x11E3, VAR_LEN, Type.ANS, "Authorization summary a.k.a. BCA/CHAOI character string"),

        TILL_ERROR_CODE(             TagClass.CONTEXT_SPECIFIC, 0x11FE, VAR_LEN, Type.ANS, "NACK error code"),
        TILL_ERROR_MESSAGE(          TagClass.CONTEXT_SPECIFIC, 0x11FF, VAR_LEN, Type.ANS, "NACK error message"),

        TILL_CARD_CB_START_DATE(TagClass.CONTEXT_SPECIFIC,    0x1200, VAR_LEN, Type.ANS,"Batch start date"),
        TILL_CARD_CB_END_DATE(TagClass.CONTEXT_SPECIFIC,      0x1201, VAR_LEN, Type.ANS,"Batch end date"),
        TILL_CARD_CB_SUMMARIES(TagClass.CONTEXT_SPECIFIC,     0x1202, IND_LEN, Type.CDO,"Transaction summaries"),
        TILL_CARD_CB_SUMMARY(TagClass.CONTEXT_SPECIFIC,       0x1208, IND_LEN, Type.CDO,"Transaction summary"),
        TILL_CARD_CB_SUMMARY_TYPE(TagClass.CONTEXT_SPECIFIC,  0x1209, VAR_LEN, Type.ANS,"Transaction summary type (totals/group/acquirer-totals"),
        TILL_CARD_CB_SUMMARY_GROUP_NAME(TagClass.CONTEXT_SPECIFIC,  0x120A, VAR_LEN, Type.ANS,"Transaction summary group name"),
        TILL_CARD_RECEIPT_TX_COUNT(       TagClass.CONTEXT_SPECIFIC,    0x1210, VAR_LEN, Type.N,   "Transaction count"),
        TILL_CARD_RECEIPT_CB_COUNT(       TagClass.CONTEXT_SPECIFIC,    0x1211, VAR_LEN, Type.N,   "Cashback count"),
        TILL_CARD_RECEIPT_VAT_COUNT(      TagClass.CONTEXT_SPECIFIC,    0x1212, VAR_LEN, Type.N,   "VAT count"),
        TILL_CARD_RECEIPT_EXTRA_COUNT(    TagClass.CONTEXT_SPECIFIC,    0x1213, VAR_LEN, Type.N,   "Extra count"),

        // Printer services
        TILL_PRINT_DATA(       TagClass.CONTEXT_SPECIFIC,  0x1300, VAR_LEN, Type.ANS, "Text to print");

        /**
         * The order matters: makeCode writes the ordinal into bits 7-6 and the Tag constructor
         * reads it back with values(), so reordering changes every code on the wire.
         */
        public enum TagClass { UNIVERSAL, APPLICATION, CONTEXT_SPECIFIC, PRIVATE }
        /**
         * N is decimal text, AN and ANS are text, BIN and ST are raw bytes, CN is packed BCD, and
         * CDO holds a list of child TLVs. serializedValue and readValue switch on these, and the
         * typed TLV constructors accept only the matching value class.
         */
        public enum Type { N, AN, ANS, BIN, CN, ST, // Primitive
                           CDO }                    // Constructed Data Object

        /**
         * The identifier bytes exactly as written on the wire, packed big-endian with leading zero
         * bytes dropped (0x7FA000 for TILL_PING). readTag assembles the same integer from incoming
         * bytes, so this is also the tagMap key.
         */
        private int code; // Encoded class, type and tag
        /**
         * Decoded back from code by the constructor, e.g. 0x1000 for TILL_PING and 0 for EOC.
         */
        private int tag; // Tag number
        private TagClass tagClass;
        /**
         * Compared with the real value size in toBytes and fromInputStream. A positive value means
         * a fixed width, which serializedValue also uses for padding.
         */
        private int length; // VAR_LEN, IND_LEN or value
        private Type dataType;
        private String description;

        /**
         * Filled by the static block below because enum constructors may not read static fields of
         * their own enum. A later constant with an equal code would replace an earlier one in the
         * map.
         */
        private static HashMap<Integer, Tag> tagMap = new HashMap<Integer, Tag>();

        static { for (Tag tag : values()) tagMap.put(tag.code(), tag); }

        /**
         * Derives the identifier bytes from class, type and number, then lets the other
         * constructor decode them again, which checks the constructed bit and fills tag and
         * tagClass.
         */
        Tag(TagClass cls, int tag, int len, Type t, String d)
        {
            this(makeCode(cls, t, tag), len, t, d);
        }

        /**
         * Takes a ready-made identifier, as EOC does with 0. The parameter code is shifted as a
         * working copy while this.code keeps the packed value, so the decoding below never changes
         * what is written or looked up.
         */
        Tag(int code, int len, Type t, String d)
        {
            this.code = code;
            this.length = len;
            this.dataType = t;
            this.description = d;

            // Zero would never reach the top byte and the loop would not end, so EOC skips the
            // shift and decodes as class UNIVERSAL, tag 0.
            if (code != 0)
                while (true) // Shift the code up until its first byte is in the top byte
                {
                    // Moving the first identifier byte to bits 31-24 puts the class, constructed
                    // and number bits at fixed positions whatever the identifier length; 0x7FA000
                    // becomes 0x7FA00000.
                    int mask = 0xFF << 24;
                    if ((code & mask) != 0) break;
                    code <<= 8;
                }

            // The shift sign-extends when the class bits start with 1, but only the low eight bits
            // of firstByte are used below.
            int firstByte = code >> 24;

            // The top two bits pick the class by ordinal: 0x7F... gives 01, APPLICATION, and
            // 0x9F... gives 10, CONTEXT_SPECIFIC.
            tagClass = TagClass.values()[code >> 30 & 3];
            // A CDO type must come with bit 0x20 set in the first byte, and any other type with it
            // clear; code 0x84 is exempt. makeCode sets the bit exactly for CDO, so this check
            // matters for codes passed straight to the four-argument constructor.
            if ((dataType == Type.CDO) != ((firstByte & 0x20) == 0x20) && this.code != 0x84)
                throw new IllegalArgumentException("Code and type CDO mismatch for tag " + Integer.toHexString(this.code));
            tag = firstByte & 31; // For long tags, this field is 0x1F

            // Number bits 0x1F mean the number follows in base-128 groups. Each pass takes the low
            // seven bits of the second byte and shifts everything up a byte. For 0x7FA00000, the
            // first pass adds 0x20 and leaves 0xA0000000, whose top bit continues. The second pass
            // adds 0x00, giving 0x20 << 7 = 0x1000, and the now-zero top byte ends the loop.
            if (tag == 31) // Long tag
            {
                tag = 0;
                while (true)
                {
                    tag = (tag << 7) | ((code >> 16) & 0x7F);
                    code <<= 8;

                    // The byte just shifted into the top is the one read in this pass; a clear bit
                    // 7 marks it as the last group.
                    if ((code & 0x80000000) != 0x80000000) break;
                }
            }
        }

        /**
         * Builds identifier bytes: class ordinal in bits 7-6, 0x20 for CDO, and the number in the
         * low five bits or, from 31 up, as 0x1F followed by base-128 groups with bit 7 set on all
         * but the last. For example, APPLICATION, CDO and 0x1000 give 0x60 | 0x1F = 0x7F, then
         * 0xA0 (group 0x20 with continuation), then 0x00, so 0x7FA000.
         */
        private static int makeCode(TagClass cls, Type dataType, int tag) {
            // Three seven-bit groups hold at most 21 bits, which is the 0x1FFFFF limit, and the
            // result then fits in four bytes of an int.
            if (tag < 0 || tag > 0x1FFFFF) throw new IllegalArgumentException("Tag value out of range");
            int enc = (cls.ordinal() << 6) | (dataType == Type.CDO ? 0x20 : 0);

            // Numbers 0 to 30 fit in the first byte, because 31 is reserved as the long-form
            // marker.
            if (tag >= 0 && tag < 31) return enc | tag;

            enc |= 0x1F;

            // Each line shifts in one more byte, and only the last lacks 0x80. For 0x1101 the
            // middle line adds 0xA2 and the last adds 0x01.
            if (tag > 0x3FFF) enc = (enc << 8) | 0x80 | (tag >> 14 & 0x7F);
            if (tag > 0x7F)   enc = (enc << 8) | 0x80 | (tag >> 7  & 0x7F);
                              enc = (enc << 8) |        (tag       & 0x7F);
            return enc;
        }

        public int code() { return code; }
        public int tag() { return tag; }

        public TagClass tagClass() { return tagClass; }
        public int length() { return length; }
        public Type dataType() { return dataType; }
        public String description() { return description; }
        /**
         * Returns null after a warning for codes that no constant uses. readTag calls this for
         * every identifier, and a null tag makes fromInputStream skip that element.
         */
        public static Tag fromCode(int code)
        {
            Tag tag = tagMap.get(code);
            if (tag == null) logger.warn("No Tag for {}", Integer.toHexString(code));
            return tag;
        }
    }

    /**
     * Both stay null only in the placeholder built by the private constructor; the public
     * constructors set both or throw.
     */
    private Tag tag = null;
    private Object value = null; // String, byte[], Long or List<TLV>

    /**
     * Placeholder returned for skipped unknown tags. fromInputStream leaves it out of child lists
     * because its tag is null, though a top-level unknown element is returned as is.
     */
    private TLV() {} // Empty/ignored

    /**
     * Only AN and ANS tags take text; a null string passes the type check and is then rejected by
     * init.
     */
    public TLV(Tag tag, String value)
    {
        if (tag.dataType() != Tag.Type.AN && tag.dataType() != Tag.Type.ANS)
            throw new IllegalArgumentException("Tag " + tag + " does not accept a string value");
        init(tag, value);
    }

    /**
     * BIN and ST tags take raw bytes; the array reference is stored as given and written unchanged
     * by serializedValue.
     */
    public TLV(Tag tag, byte[] value)
    {
        if (tag.dataType() != Tag.Type.BIN && tag.dataType() != Tag.Type.ST)
            throw new IllegalArgumentException("Tag " + tag + " does not accept a byte array value");
        init(tag, value);
    }

    /**
     * N and CN tags take a number. It is stored boxed as a Long, which numValue and
     * serializedValue read back.
     */
    public TLV(Tag tag, long value)
    {
        if (tag.dataType() != Tag.Type.N && tag.dataType() != Tag.Type.CN)
            throw new IllegalArgumentException("Tag " + tag + " does not accept a numeric value");
        init(tag, value);
    }

    /**
     * Varargs form for building child lists inline. With no arguments the list is empty, and an
     * IND_LEN tag then serializes as its identifier, 0x80 and the two EOC bytes.
     */
    public TLV(Tag tag, TLV... subs)
    {
        this(tag, Arrays.asList(subs));
    }

    /**
     * Only CDO tags take a list. Null elements are dropped and the rest are collected into a new
     * list, so later changes to the caller's list are not seen here.
     */
    public TLV(Tag tag, List<TLV> value)
    {
        if (tag.dataType() != Tag.Type.CDO)
            throw new IllegalArgumentException("Tag " + tag + " does not accept a TLV array value");
        // Filter out null TLVs
        init(tag, value.stream().filter(tlv -> tlv != null).collect(Collectors.toList()));
    }

    /**
     * Shared tail of the typed constructors; it ensures the stored value is never null.
     */
    private void init(Tag tag, Object value)
    {
        if (value == null)
            throw new IllegalArgumentException("TLV value may not be null");

        this.tag = tag;
        this.value = value;
    }

    /**
     * Picks a constructor by the runtime class of value, and the parser uses it for every
     * definite-length element. Any Number is narrowed with longValue, so 2.9 becomes 2. The chosen
     * constructor still throws if the type does not suit the tag.
     */
    public static TLV create(Tag tag, Object value)
    {
        if (value instanceof String) return new TLV(tag, (String) value);
        else if (value instanceof byte[]) return new TLV(tag, (byte[]) value);
        else if (value instanceof Number) return new TLV(tag, ((Number) value).longValue());
        else if (value instanceof List) return new TLV(tag, (List<TLV>) value);
        else throw new IllegalArgumentException("No TLV constructor for value of type " + value.getClass());
    }

    public Tag tag() { return tag; }
    public Object value() { return value; }
    /**
     * The typed accessors cast without checking, so calling the wrong one throws
     * ClassCastException; numValue accepts any Number.
     */
    public String stringValue() { return (String) value(); }
    public long numValue() { return ((Number) value()).longValue(); }
    public byte[] binValue() { return (byte[]) value(); }
    public List<TLV> listValue() { return (List<TLV>) value(); }

    /**
     * True when a direct child has the tag; like get, it needs a list value.
     */
    public boolean has(Tag matchTag)
    {
        return get(matchTag) != null;
    }

    /**
     * Scans direct children only and returns the first match; deeper levels need visit or repeated
     * calls. On a primitive element the cast inside listValue fails.
     */
    public TLV get(Tag matchTag)
    {
        for (TLV tlv : listValue())
            if (tlv.tag() == matchTag)
                return tlv;
        return null;
    }

    /**
     * Returns def when the child is absent. A present child with another value type still throws
     * from the cast, and the same holds for getNum and getBin.
     */
    public String getString(Tag matchTag, String def) {
        TLV tlv = get(matchTag);
        return (tlv != null) ? tlv.stringValue() : def;
    }

    public long getNum(Tag matchTag, long def) {
        TLV tlv = get(matchTag);
        return (tlv != null) ? tlv.numValue() : def;
    }

    public byte[] getBin(Tag matchTag, byte[] def) {
        TLV tlv = get(matchTag);
        return (tlv != null) ? tlv.binValue() : def;
    }

    /**
     * Serializes the value first so its size is known, then writes identifier, length and value;
     * children are handled recursively through serializedValue. For example, TILL_SERIAL_RATE with
     * 9600 gives 9F A2 31, then length 04, then the Latin-1 digits 39 36 30 30.
     */
    public byte[] toBytes() throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] value = serializedValue();

        // Only a positive fixed length is enforced here; the negative VAR_LEN and IND_LEN
        // sentinels skip the check.
        if (tag.length() > 0 && tag.length() != value.length)
        {
            throw new IllegalArgumentException("Tag " + tag + " value is " + value.length +
                                               " bytes long, but only " + tag.length() + " is expected");
        }

        // For IND_LEN tags the computed size is not written; 0x80 goes out instead, and the reader
        // finds the end by the EOC bytes below.
        writeTagAndLength(tag, value.length, out);
        out.write(value);

        // The two zero bytes form an EOC element, identifier 0 and length 0, which fromInputStream
        // turns into null to end its child loop.
        if (tag.length() == IND_LEN)
        {
            out.write(0); // EOC marker
            out.write(0); // "
        }

        return out.toByteArray();
    }

    /**
     * Serializes fully into memory first, so serialization errors surface here rather than while
     * the stream is read.
     */
    public InputStream toInputStream() throws IOException
    {
        return new ByteArrayInputStream(toBytes());
    }

    /**
     * Parses exactly one element from the array and treats any trailing byte as an error.
     * IOExceptions, including those readTag and readValue raise for bad lengths or numbers, become
     * IllegalArgumentException. An array that starts with an EOC pair yields null.
     */
    public static TLV fromBytes(byte[] bytes)
    {
        try
        {
           InputStream din = new ByteArrayInputStream(bytes);
           TLV tlv = fromInputStream(din);
           if (din.read() != -1)
                throw new IllegalArgumentException(
                    "After byte array has been read, " + din.skip(Long.MAX_VALUE) + " bytes remains");
           return tlv;
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException("When parsing byte array: " + e.getMessage(), e);
        }
    }

    /**
     * Reads one element recursively. It returns null for an EOC marker, and a placeholder with
     * null tag for an unknown identifier after consuming that element's content. For
     * indefinite-length tags it returns a list-valued TLV, and otherwise a typed value read by
     * readValue.
     */
    public static TLV fromInputStream(InputStream in) throws IOException
    {
        TagInfo info = readTag(in);
        // readTag returns null at end of stream or when a length byte is missing, so truncated
        // input ends here.
        if (info == null) throw new IllegalArgumentException("Failed to read another tag from stream (unexpected end of file)");

        // Relies on available() reporting the remaining bytes, which holds for
        // ByteArrayInputStream; the negative IND_LEN always passes.
        if (info.length > in.available())
            throw new IllegalArgumentException("Tag " + info.tag + " value is " + info.length +
                                               " bytes long, but only " + in.available() + " bytes are available");

        // Checked after the available() test, so two zero bytes pass it with length 0 and then end
        // the enclosing loop.
        if (info.tag == Tag.EOC) return null; // End-of-content marker

        if (info.tag == null) // Unknown tag
        {
            // The unknown object's children are parsed and discarded until its EOC, and unknown
            // grandchildren are skipped the same way.
            if (info.length == IND_LEN) // Skip constructed data object
            {
                while (true)
                {
                    TLV tlv = fromInputStream(in);
                    if (tlv == null) break;
                }
            }
            else
            {
                IOUtils.readBytes(in, info.length); // Skip bytes
            }

            return new TLV(); // Empty/ignored
        }
        else
        {
            if (info.length == IND_LEN)
            {
                // A tag declared VAR_LEN or fixed may not arrive with the 0x80 length byte; the
                // reverse case, a definite length on a CDO tag, goes to readValue.
                if (info.tag.length() != IND_LEN)
                    throw new IllegalArgumentException("Tag " + info.tag + " does not expect indefinate length value");

                List<TLV> cdo = new ArrayList<>();

                while (true)
                {
                    TLV tlv = fromInputStream(in);
                    if (tlv == null) break;
                    // Placeholders from unknown children are dropped here, so parsed lists hold
                    // only known tags.
                    if (tlv.tag() != null) cdo.add(tlv);
                }

                return new TLV(info.tag, cdo);
            }
            else
            {
                // On input a fixed-length mismatch only logs a warning, whereas toBytes throws for
                // the same mismatch on output.
                if (info.tag.length() != VAR_LEN && info.tag.length() != info.length)
                {
                    logger.warn("Tag {} expects value length {}, not {}",
                        info.tag, info.tag.length(), info.length);
                }

                Object value = readValue(info, in);
                return create(info.tag, value);
            }
        }
    }

    /**
     * Callback pair for walking a tree: enter runs before an element's children and exit after
     * them, and exit may be left out.
     */
    public interface Visitor {
        public void enter(TLV tlv);
        public default void exit(TLV tlv) {}
    }

    /**
     * Depth-first walk. For a tree P{A, B} the calls are enter P, enter A, exit A, enter B, exit
     * B, exit P; primitive elements get only enter and exit.
     */
    public void visit(Visitor v) {
        v.enter(this);
        if (value() instanceof List<?>)
            for (TLV subTLV: listValue()) subTLV.visit(v);
        v.exit(this);
    }

    /**
     * Renders a one-line tree for logs: text in typographic quotes, bytes through
     * ByteUtils.binToHex with '-' as separator, children inside braces, and numbers by toString. A
     * TILL_ACK holding TILL_ERROR_CODE "E1" prints as TILL_ACK = { TILL_ERROR_CODE = “E1” }.
     */
    @Override public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(tag);
        sb.append(" = ");
        if      (value() instanceof String)
        {
            sb.append('“'); sb.append(stringValue()); sb.append('”');
        }
        else if (value() instanceof byte[])
        {
            sb.append(ByteUtils.binToHex(binValue(), '-'));
        }
        else if (value() instanceof List<?>)
        {
            sb.append('{');
            for (TLV tlv: listValue()) { sb.append(' '); sb.append(tlv.toString()); }
            sb.append(" }");
        }
        else sb.append(value().toString());

        return sb.toString();
    }

    /**
     * Turns the value into bytes by type. Padding happens only when the tag's length is a fixed
     * count; the negative sentinels select the unpadded forms.
     */
    private byte[] serializedValue() throws IOException
    {
        switch (tag.dataType())
        {
            case AN:
            case ANS:
                // Text is left-aligned and space-padded to a fixed width when one is set and
                // written as is otherwise; IOUtils chooses the byte encoding.
                return IOUtils.writeLatin1OrUTF8(
                    tag.length() >= 0 ? StringUtils.leftAlign(stringValue(), tag.length(), ' ')
                                           : stringValue());
            case N:
                // Numbers go out as decimal text in Latin-1, with Locale.ROOT keeping the digits
                // ASCII. A fixed width of 4 turns 42 into "0042", while VAR_LEN gives "42".
                return String.format(Locale.ROOT,
                    tag.length() >= 0 ? "%0" + tag.length() + "d" : "%d",
                    numValue()).getBytes(IOUtils.latin1);
            case BIN:
            case ST:
                return binValue();

            case CN:
                // Packed BCD via ByteUtils, 8 bytes when the tag declares no fixed width.
                return ByteUtils.longToBCD(numValue(),
                           tag.length() >= 0 ? tag.length() : 8);

            case CDO:
                // Each child brings its own header and, for IND_LEN children, its EOC bytes;
                // toBytes then wraps the concatenation in this tag's header.
                ByteArrayOutputStream cdo = new ByteArrayOutputStream();
                for (TLV tlv : listValue())
                    cdo.write(tlv.toBytes());
                return cdo.toByteArray();

            default:
                throw new IllegalStateException("Unhandled data type for tag " + tag + ": " + tag.dataType());
        }
    }

    /**
     * Header result of readTag: tag is null for an unknown identifier, length is a byte count or
     * IND_LEN, and consumed counts the header bytes read.
     */
    private static class TagInfo
    {
        public Tag tag;
        public int length;
        public int consumed;

        public TagInfo(Tag tag, int length, int consumed) {
            this.tag = tag;
            this.length = length;
            this.consumed = consumed;
        }

        public String toString() {
            return "[TagInfo: tag " + tag + ", " + consumed + " bytes consumed, value length " + length;
        }
    }

    /**
     * Reads identifier and length bytes and builds the identifier integer the same big-endian way
     * Tag.code packs it, so 7F A0 00 is looked up as 0x7FA000. Returns null at end of stream.
     */
    private static TagInfo readTag(InputStream in) throws IOException
    {
        int consumed = 0;

        // At end of stream read gives -1, whose low bits are all set, so the loop below is
        // entered. The next read also gives -1, the OR keeps -1, and the loop stops, so an empty
        // stream yields null.
        int tag = in.read();

        // Further bytes are appended while the last one has bit 7 set; a -1 from read turns the
        // whole value into -1.
        if ((tag & 0x1F) == 0x1F) // Long tag
        {
            // MSB of each subsequent byte denotes continuation
            do
            {
                tag = (tag<<8) | in.read();
                consumed += 1;
            }
            while ((tag & 0x80) == 0x80 && tag != -1 && (tag & ~0x20007F) != 0x9F8280);
        }

        consumed++;

        // Tested only after the identifier loop, so end of stream inside a long identifier is
        // caught too.
        if (tag == -1) return null;

        Tag t = Tag.fromCode(tag);

        // A -1 here falls through both branches below and reaches the -1 check.
        int length = in.read();
        consumed++;

        // 0x80 alone is the indefinite form. Above it, the low seven bits count the big-endian
        // length bytes that follow, so 82 01 2C means 300.
        if (length == 128) length = IND_LEN;
        else if (length > 128)
        {
            int cnt = length & 127;
            // More than four length bytes cannot fit in an int.
            if (cnt > 4)
                throw new IOException("Length field of " + cnt + " bytes is not supported");
            length = 0;
            while (--cnt >= 0)
            {
                // A -1 from read turns the result into -1, which is returned as end of stream
                // below.
                length = (length << 8) | in.read();
                consumed++;
            }
            // Any other value with the top bit set is above Integer.MAX_VALUE and is refused, e.g.
            // 84 80 00 00 00.
            if (length < -1)
                throw new IOException("Invalid value length " + Integer.toUnsignedString(length));
        }

        if (length == -1) return null;

        return new TagInfo(t, length, consumed);
    }

    /**
     * Reads exactly length bytes for primitive types, whose size fromInputStream has already
     * compared with available(). N values are decimal text, so "0042" parses to 42 and non-digits
     * raise IOException.
     */
    private static Object readValue(TagInfo tagInfo, InputStream in) throws IOException
    {
        Tag tag = tagInfo.tag;
        switch (tag.dataType())
        {
            case N:
                try
                {
                    return Long.parseLong(IOUtils.readLatin1OrUTF8(in, tagInfo.length));
                }
                catch (NumberFormatException e) { throw new IOException(e.getMessage(), e); }
            case AN:
            case ANS:
                return IOUtils.readLatin1OrUTF8(in, tagInfo.length);
            case BIN:
            case ST:
                return IOUtils.readBytes(in, tagInfo.length);
            case CN:
                // Decodes packed BCD, the inverse of the longToBCD call in serializedValue.
                return ByteUtils.bcdToLong(IOUtils.readBytes(in, tagInfo.length));
            case CDO:
                // Reached only for a CDO tag carrying a definite length, which is parsed as a
                // single nested TLV and kept as a list of it (empty for an end-of-content marker).
                TLV nested = fromInputStream(in);
                return nested == null ? new ArrayList<TLV>() : new ArrayList<>(Arrays.asList(nested));
            default:
                throw new IllegalStateException("Unhandled data type for tag " + tag + ": " + tag.dataType());
        }
    }

    /**
     * An IND_LEN tag always gets the single byte 0x80 whatever size is passed in; other tags get a
     * definite length from writeLength.
     */
    private static void writeTagAndLength(Tag tag, int length, OutputStream out) throws IOException
    {
        writeTag(tag, out);

        if (tag.length() == IND_LEN)
        {
            out.write(0x80);
        }
        else
        {
            writeLength(length, out);
        }
    }

    /**
     * Writes the bytes of code from the highest non-zero one down, so 0x9FA201 becomes 9F A2 01.
     * Code 0 writes nothing, which is why toBytes writes the EOC pair directly.
     */
    private static void writeTag(Tag tag, OutputStream out) throws IOException
    {
        int codeShift = 24;
        while (codeShift >= 0 && (tag.code() & (0xFF << codeShift)) == 0)
            codeShift -= 8;
        while (codeShift >= 0)
        {
            out.write(tag.code()>>codeShift & 0xFF);
            codeShift -= 8;
        }
    }

    /**
     * Uses the short form below 128 and 81 nn up to 255; larger values always take the four-byte
     * form, so 300 becomes 84 00 00 01 2C. readTag accepts all three.
     */
    private static void writeLength(int length, OutputStream out) throws IOException
    {
        if (length < 128)
        {
            out.write(length);
        }
        else if (length < 256)
        {
            out.write(0x80|1);
            out.write(length);
        }
        else
        {
            out.write(0x80|4);
            out.write(length>>24 & 0xFF);
            out.write(length>>16 & 0xFF);
            out.write(length>> 8 & 0xFF);
            out.write(length     & 0xFF);
        }
    }

    /**
     * Prints the tag table as C source into the file named by the second argument. uint32 gives
     * constants, enum gives enum declarations for Type and Tag, and meta gives a lookup array. Any
     * other or missing mode prints the usage and exits with status 10.
     */
    public static void main(String[] args) throws IOException {
        String mode = "", outFile = "";

        if (args.length > 0) mode = args[0];
        if (args.length > 1) outFile = args[1];

        // Widest constant name, used to align the columns in every mode.
        int w = 0; for (Tag t : Tag.class.getEnumConstants()) w = Math.max(w, t.toString().length());

        // An unknown mode opens no file, so that the usage below is printed.
        boolean known = mode.equals("uint32") || mode.equals("enum") || mode.equals("meta");
        // A known mode writes to a new file, and with no file argument FileOutputStream throws
        // FileNotFoundException. try-with-resources closes the writer, which flushes it.
        try (PrintWriter out = new PrintWriter(known ? new FileOutputStream(outFile) : System.err)) {
        // Each line is a constant with the code as six lowercase hex digits, then the type and
        // description in a trailing comment.
        if (mode.equals("uint32"))
            for (Tag t : Tag.class.getEnumConstants())
                out.println(String.format(Locale.ROOT, "static uint32_t const %-" + w + "s = 0x%06x;  // %-6s %s",
                            t.toString(), t.code(), "[" + t.dataType() + "]", t.description()));
        else if (mode.equals("enum"))
        {
            // TagType lists the Type constants in declaration order, so their C values follow the
            // Java ordinals.
            out.println("enum TagType { " + StringUtils.join(Tag.Type.class.getEnumConstants(), ", ") + " };");
            out.println("");
            out.println("enum TillTag {");
            for (Tag t : Tag.class.getEnumConstants())
                out.println(String.format(Locale.ROOT, "  %-" + w + "s = 0x%06x,  // %-6s %s",
                            t.toString(), t.code(), "[" + t.dataType() + "]", t.description()));
            out.println("};");
        }
        else if (mode.equals("meta"))
        {
            // Each row pairs a code constant with its name string and type name, referring to
            // identifiers declared by the uint32 or enum output. The closing { 0, NULL, N } row
            // ends the array.
            out.println("struct TagMeta { uint32_t tag; char const* string; enum TagType type; } TagMeta[] {");
            for (Tag t : Tag.class.getEnumConstants())
                if (t.dataType() != null)
                    out.println(String.format(Locale.ROOT, "  { %-" + (w+1) + "s \"%-" + (w+2) + "s %-3s },", t.toString() + ",", t.toString() + "\",", t.dataType()));
            out.println("  { 0, NULL, N }");
            out.println("};");
        }
        else {
            // Usage goes straight to System.err; the writer opened on it has nothing buffered.
            System.err.println("Usage: TLV.class <uint32|enum|meta> <output file>");
            System.exit(10);
        }
        }
    }
}
