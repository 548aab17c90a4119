package ru.galtatra.protocol.sa;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

import ru.galtatra.util.Utils;

/**
 * Набор полей SA-пакета.
 * <p>
 * Each field is kept as bytes; strings go in and out as windows-1251 (Utils.defaultCharset()). On
 * the wire a field is one id byte, a two-byte length (low byte first) and the value, and the
 * fields follow each other in ID order.
 */
public class SAParam {

    /**
     * Номера полей SA-протокола: one constant per number 0..255, declared in number order, so
     * values()[n] is the field numbered n. Fields no code names are named by their number.
     */
    public enum ID {
        SAF_00,                 // сумма операции
        SAF_TRX_ADD_AMOUNT,     // in SOH headers: the packet version
        SAF_02_NOT_USED,        // in SOH headers: the packet number, 0 for the last one
        SAF_PAN,
        SAF_04,                 // код валюты
        SAF_EXP_DATE,
        SAF_TRACK1_DATA,
        SAF_TRACK3_DATA,
        SAF_CVV2_DATA,
        SAF_PIN_DATA,
        SAF_EMV_DATA,
        SAF_MAC,
        SAF_TRACK2_DATA,
        SAF_13,                 // код авторизации
        SAF_14,                 // RRN
        SAF_RESULT,
        SAF_STAN,
        SAF_RECEIPT_DATA,
        SAF_CARD_TIMEOUT,
        SAF_FORCED_REQUEST,
        SAF_FORCED_RESPONSE,
        SAF_MODELNO,
        SAF_PROCESSING_FLAG,
        SAF_SETT_CRED_VOID_CNT,
        SAF_SETT_DEB_VOID_CNT,
        SAF_OPER_ID,
        SAF_26,                 // номер транзакции на внешнем устройстве
        SAF_TERMINAL_ID,
        SAF_PULSAR_TAGS,
        SAF_29, SAF_30, SAF_31, SAF_32, SAF_33, SAF_34, SAF_35, SAF_36, SAF_37, SAF_38, SAF_39,
        SAF_40, SAF_41, SAF_42, SAF_43, SAF_44, SAF_45, SAF_46, SAF_47, SAF_48, SAF_49,
        SAF_50, SAF_51, SAF_52, SAF_53, SAF_54, SAF_55, SAF_56, SAF_57, SAF_58, SAF_59,
        SAF_60, SAF_61, SAF_62, SAF_63,
        SAF_CMD_MODE1,          // режим выполнения команды 1
        SAF_CMD_MODE2,          // режим выполнения команды 2
        SAF_66, SAF_67, SAF_68, SAF_69,
        SAF_70, SAF_71, SAF_72, SAF_73, SAF_74, SAF_75, SAF_76, SAF_77, SAF_78, SAF_79,
        SAF_80, SAF_81, SAF_82, SAF_83, SAF_84, SAF_85, SAF_86, SAF_87, SAF_88, SAF_89,
        SAF_90, SAF_91, SAF_92, SAF_93, SAF_94, SAF_95, SAF_96, SAF_97, SAF_98, SAF_99,
        SAF_100, SAF_101, SAF_102, SAF_103, SAF_104, SAF_105, SAF_106, SAF_107, SAF_108, SAF_109,
        SAF_110, SAF_111, SAF_112, SAF_113, SAF_114, SAF_115, SAF_116, SAF_117, SAF_118, SAF_119,
        SAF_120, SAF_121, SAF_122, SAF_123, SAF_124, SAF_125, SAF_126, SAF_127, SAF_128, SAF_129,
        SAF_130, SAF_131, SAF_132, SAF_133, SAF_134, SAF_135, SAF_136, SAF_137, SAF_138, SAF_139,
        SAF_140, SAF_141, SAF_142, SAF_143, SAF_144, SAF_145, SAF_146, SAF_147, SAF_148, SAF_149,
        SAF_150, SAF_151, SAF_152, SAF_153, SAF_154, SAF_155, SAF_156, SAF_157, SAF_158, SAF_159,
        SAF_160, SAF_161, SAF_162, SAF_163, SAF_164, SAF_165, SAF_166, SAF_167, SAF_168, SAF_169,
        SAF_170, SAF_171, SAF_172, SAF_173, SAF_174, SAF_175, SAF_176, SAF_177, SAF_178, SAF_179,
        SAF_180, SAF_181, SAF_182, SAF_183, SAF_184, SAF_185, SAF_186, SAF_187, SAF_188, SAF_189,
        SAF_190, SAF_191, SAF_192, SAF_193, SAF_194, SAF_195, SAF_196, SAF_197, SAF_198, SAF_199,
        SAF_200, SAF_201, SAF_202, SAF_203, SAF_204, SAF_205, SAF_206, SAF_207, SAF_208, SAF_209,
        SAF_210, SAF_211, SAF_212, SAF_213, SAF_214, SAF_215, SAF_216, SAF_217, SAF_218, SAF_219,
        SAF_220, SAF_221, SAF_222, SAF_223, SAF_224, SAF_225, SAF_226, SAF_227, SAF_228, SAF_229,
        SAF_230, SAF_231, SAF_232, SAF_233, SAF_234, SAF_235, SAF_236, SAF_237, SAF_238, SAF_239,
        SAF_240, SAF_241, SAF_242, SAF_243, SAF_244, SAF_245, SAF_246, SAF_247, SAF_248, SAF_249,
        SAF_250, SAF_251, SAF_252, SAF_253, SAF_254, SAF_255;

        private static final ID[] BY_NUMBER = values();

        /**
         * Номер поля: the position in declaration order.
         */
        public int getValue() {
            return ordinal();
        }

        /**
         * The field numbered i. Like valueOf(String), a number with no field (outside 0..255)
         * throws IllegalArgumentException.
         */
        public static ID valueOf(int i) {
            if (i < 0 || i >= BY_NUMBER.length) {
                throw new IllegalArgumentException("No SA field " + i);
            }
            return BY_NUMBER[i];
        }
    }

    /**
     * Field id byte and the two length bytes in front of each value.
     */
    private static final int FIELD_HEAD_SIZE = 3;
    private static final int MAX_FIELD_LENGTH = 0xffff;

    private final Map<ID, byte[]> fields = new EnumMap<>(ID.class);

    /**
     * Записать строковое значение поля. null removes the field; an empty string is kept as a
     * zero-length field.
     */
    public void putString(ID id, String value) {
        putBytes(id, value == null ? null : value.getBytes(Utils.defaultCharset()));
    }

    /**
     * Записать значение поля как есть. null removes the field. The array is copied.
     */
    public void putBytes(ID id, byte[] value) {
        if (value == null) {
            fields.remove(id);
        } else {
            fields.put(id, value.clone());
        }
    }

    /**
     * Записать целое значение поля as its decimal text. null removes the field.
     */
    public void putInteger(ID id, Integer value) {
        putString(id, value == null ? null : value.toString());
    }

    /**
     * Значение поля строкой; null when the field is absent.
     */
    public String getString(ID id) {
        byte[] value = fields.get(id);
        return value == null ? null : new String(value, Utils.defaultCharset());
    }

    /**
     * Значение поля числом; null when the field is absent or its text is not a decimal int.
     */
    public Integer getInteger(ID id) {
        String value = getString(id);
        if (value == null) {
            return null;
        }
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Значение поля байтами (a copy); null when the field is absent.
     */
    public byte[] getBytes(ID id) {
        byte[] value = fields.get(id);
        return value == null ? null : value.clone();
    }

    /**
     * Writes every field at buf[offset] in ID order: id byte, length low byte, length high byte,
     * value. getSize() bytes are written; a buffer too short for them throws
     * ArrayIndexOutOfBoundsException, as does a value longer than 0xffff, which the two length
     * bytes can't hold.
     */
    public void getBytes(byte[] buf, int offset) {
        for (Map.Entry<ID, byte[]> field : fields.entrySet()) {
            byte[] value = field.getValue();
            if (value.length > MAX_FIELD_LENGTH) {
                throw new ArrayIndexOutOfBoundsException("SA field " + field.getKey().getValue() + " is " + value.length + " bytes long");
            }
            if (offset < 0 || offset + FIELD_HEAD_SIZE + value.length > buf.length) {
                throw new ArrayIndexOutOfBoundsException("No room for SA field " + field.getKey().getValue() + " at " + offset);
            }
            buf[offset++] = (byte) (field.getKey().getValue() & 0xff);
            buf[offset++] = (byte) (value.length & 0xff);
            buf[offset++] = (byte) ((value.length >> 8) & 0xff);
            System.arraycopy(value, 0, buf, offset, value.length);
            offset += value.length;
        }
    }

    /**
     * Размер полей в упакованном виде: 3 bytes plus the value for each field.
     */
    public int getSize() {
        int size = 0;
        for (byte[] value : fields.values()) {
            size += FIELD_HEAD_SIZE + value.length;
        }
        return size;
    }

    /**
     * Clears the set, then reads the fields packed in data[offset, offset + length). A field id
     * met again appends its value to the one before, so a field split over the parts of a SOH
     * reply comes out whole. Throws SAException when the fields don't fill the span exactly (a
     * cut id or length, or a length past the end), or when the span lies outside data; the set
     * is left empty then.
     */
    public void init(byte[] data, int offset, int length) throws SAException {
        clear();
        if (data == null || offset < 0 || length < 0 || offset + length > data.length) {
            throw new SAException("SA data out of range: offset " + offset + ", length " + length
                    + ", buffer " + (data == null ? "null" : String.valueOf(data.length)));
        }
        int end = offset + length;
        int pos = offset;
        while (pos < end) {
            if (pos + FIELD_HEAD_SIZE > end) {
                clear();
                throw new SAException("SA field header cut at " + (pos - offset) + " of " + length);
            }
            ID id = ID.valueOf(data[pos] & 0xff);
            int len = Utils.binToInt(data, pos + 1, 2);
            pos += FIELD_HEAD_SIZE;
            if (pos + len > end) {
                clear();
                throw new SAException("SA field " + id.getValue() + " of " + len + " bytes runs past the end of the data");
            }
            byte[] value = Arrays.copyOfRange(data, pos, pos + len);
            byte[] before = fields.get(id);
            if (before != null) {
                byte[] joined = Arrays.copyOf(before, before.length + len);
                System.arraycopy(value, 0, joined, before.length, len);
                value = joined;
            }
            fields.put(id, value);
            pos += len;
        }
    }

    /**
     * true when no field is set.
     */
    public boolean isEmpty() {
        return fields.isEmpty();
    }

    /**
     * true when the field is absent or has zero length.
     */
    public boolean isEmpty(ID id) {
        byte[] value = fields.get(id);
        return value == null || value.length == 0;
    }

    public void clear() {
        fields.clear();
    }

    /**
     * Makes to a copy of this set: its own fields are dropped first.
     */
    public void copy(SAParam to) {
        if (to == null || to == this) {
            return;
        }
        to.clear();
        for (Map.Entry<ID, byte[]> field : fields.entrySet()) {
            to.fields.put(field.getKey(), field.getValue().clone());
        }
    }

    /**
     * One line per field for the debug log: name(number) = value. A value with control characters
     * other than tab, CR and LF is shown in hex.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<ID, byte[]> field : fields.entrySet()) {
            byte[] value = field.getValue();
            builder.append(System.lineSeparator())
                    .append(field.getKey()).append('(').append(field.getKey().getValue()).append(") = ");
            if (isText(value)) {
                builder.append(new String(value, Utils.defaultCharset()));
            } else {
                builder.append(Utils.byteToHexString(value).trim());
            }
        }
        return builder.toString();
    }

    private static boolean isText(byte[] value) {
        for (byte b : value) {
            if ((b & 0xff) < 0x20 && b != '\t' && b != '\r' && b != '\n') {
                return false;
            }
        }
        return true;
    }
}
