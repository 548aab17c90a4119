/*
 * Lists the operation codes carried in the SAF_OPER_ID field, each with its integer code, and maps
 * a received integer back to a constant. PosExchange compares against the codes of SAO_WAIT,
 * SAO_FORCED_REQUEST and SAO_CUSTOMIZED to steer its read loop, and uses valueOf to decide which
 * requests get a model tag. The codes run from 0x00 to 0x54 in declaration order, with no gaps.
 */
package ru.galtatra.connector.lib;

public enum SAOperation {
    SAO_NULL(0x00),
    SAO_SALE(0x01),
    SAO_CASH(0x02),
    SAO_REFUND(0x03),
    SAO_VOID(0x04),
    SAO_VOID_CASH_OLD(0x05),
    SAO_VOID_REFUND_OLD(0x06),
    SAO_SALE_OFFLINE_OLD(0x07),
    SAO_CASH_OFFLINE_OLD(0x08),
    SAO_REFUND_OFFLINE_OLD(0x09),
    SAO_VOID_SALE_OFFLINE_OLD(0x0a),
    SAO_VOID_CASH_OFFLINE_OLD(0x0b),
    SAO_VOID_REFUND_OFFLINE_OLD(0x0c),
    SAO_BALANCE(0x0d),
    SAO_AUTHORIZATION(0x0e),
    SAO_PRE_AUTHORIZATION(0x0f),
    SAO_COMPLETE(0x10),
    SAO_BALANCE_OFFLINE_OLD(0x11),
    SAO_TRANSACTION_LOG(0x12),
    SAO_TOP_UP(0x13),
    SAO_20_NOT_USED(0x14),
    SAO_WAIT(0x15),     // Команда ожидания завершения обработки операции
    SAO_MAIL_ORDER(0x16),
    SAO_VOID_MAIL_ORDER_OLD(0x17),
    SAO_LOGON(0x18),
    SAO_LOGOFF(0x19),
    SAO_TEST_CONNECTION(0x1a),
    SAO_27_NOT_USED(0x1b),
    SAO_VOID_PRE_AUTHORIZATION_OLD(0x1c),
    SAO_RETURN(0x1d),
    SAO_VOID_COMPLETE_OLD(0x1e),
    SAO_SESSION_OPEN(0x1f),
    SAO_SET_SESSION_KEY(0x20),
    SAO_SESSION_CLOSE(0x21),
    SAO_SEND_DATA_CRYPT(0x22),
    SAO_FILE_OPEN(0x23),
    SAO_FILE_SIZE(0x24),
    SAO_FILE_WRITE(0x25),
    SAO_FILE_READ(0x26),
    SAO_FILE_CLOSE(0x27),
    SAO_DIR_CLEAR(0x28),
    SAO_MESSAGE(0x29),
    SAO_FILE_SEEK(0x2a),
    SAO_FILE_SET_DATE_TIME(0x2b),
    SAO_CALC_MAC(0x2c),
    SAO_GET_PIN(0x2d),
    SAO_UNLOAD_CRYPTOGRAMM(0x2e),
    SAO_SALE_CASH(0x2f),
    SAO_SALE_CASH_OFFLINE_OLD(0x30),
    SAO_SERVICES(0x31),
    SAO_SERVICES_OFFLINE_OLD(0x32),
    SAO_EXCHANGE55(0x33),
    // Незапрошенная операция из POS-терминала
    SAO_FORCED_REQUEST(0x34),
    SAO_REVERSAL(0x35),
    SAO_FILE_DEL(0x36),
    SAO_FILE_FIND(0x37),
    SAO_FILE_RENAME(0x38),
    SAO_GET_TRACK(0x39),
    SAO_BILLING_PAYMENT_AUTHORIZATION(0x3a),
    SAO_SETTLEMENT(0x3b),
    SAO_MINI_STATEMENT(0x3c),
    SAO_PAYMENT(0x3d),
    SAO_BILLING_PAYMENT(0x3e),
    SAO_CUSTOMIZED(0x3f),
    SAO_ENCRYPT_SETMODE(0x40),
    SAO_SET_FILE_SIZE(0x41),
    SAO_LOAD_KEYS(0x42),
    SAO_PRE_AUTHORIZATION_MOTO(0x43),
    SAO_COMPLETE_MOTO(0x44),
    SAO_START_LOAD_DEVICE(0x45),
    SAO_CALC_DES(0x46),
    SAO_CREDIT_VOUCHER(0x47),
    SAO_XML_COMMAND(0x48),
    SAO_PIN_CHANGE(0x49),
    SAO_UNBLOCK_APPLICATION(0x4a),
    SAO_LOYALTY_PRG_REQUEST(0x4b),
    SAO_DYNAMIC_KEY_CHANGE(0x4c),
    SAO_GET_KEY_INFO(0x4d),
    SAO_LOAD_PIN_KEY(0x4e),
    SAO_UNBLOCK_OFFLINE_PIN(0x4f),
    SAO_BILLING_PAYMENT_COMPLETE(0x50),
    SAO_GET_SAM_SERIAL_NUMBERS(0x51), // Предоставление серийных номеров SAM карт
    SAO_ACTIVATION_CARD(0x52),
    SAO_RETURN_CARD(0x53),
    /**
     * Marks the upper bound that valueOf checks against rather than a real operation; valueOf
     * never returns it.
     */
    SAO_COUNT(0x54);
    private final int value;
    private SAOperation(int v) {
        this.value = v;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Overloads the built-in Enum.valueOf(String) with a lookup by integer code. Any v of zero or
     * less, or of 0x54 or more, returns SAO_NULL without searching. Otherwise values() is searched
     * in order, and because the codes between those bounds have no gaps, every such v is found.
     * Example: valueOf(0x3f) gives SAO_CUSTOMIZED, while valueOf(-1) and valueOf(0x54) give
     * SAO_NULL.
     */
    public static SAOperation valueOf(int v) {
        SAOperation ret = SAO_NULL;
        if((v > SAO_NULL.getValue()) && (v < SAO_COUNT.getValue())) {
            for (SAOperation so : SAOperation.values()) {
                if (v == so.getValue()) {
                    ret = so;
                    break;
                }
            }
        }
        return ret;
    }
}
