/*
 * Holds one POS dialog request or answer as string-coded fields: a dialog type, a '^'-separated
 * dialog description, an auxiliary string adata and a timeout in seconds. Setters parse incoming
 * strings and fall back to defaults on bad input instead of throwing, and getters turn the values
 * back into strings. PosGUI reads one instance as the request and fills a second as its result.
 */
package ru.galtatra.connector.posgui;

import ru.galtatra.connector.utils.Utils;

public class PosGUIData {

    DialogType type;

    public enum DialogType {
        DIALOG_TYPE_UNKNOWN(0), DIALOG_TYPE_INFO(1), DIALOG_TYPE_CONFORM(2), DIALOG_TYPE_SELECT(3), DIALOG_TYPE_INPUT(4), DIALOG_TYPE_PRINT(5);

        private final int value;

        DialogType(int i) {
            this.value = i;
        }

        public int getValue() {
            return value;
        }

        /**
         * Lookup by numeric code; any code not listed, e.g. 9, yields DIALOG_TYPE_UNKNOWN, which
         * PosGUI shows as an error dialog.
         */
        static public DialogType valueOf(Integer i) {
            DialogType result = DIALOG_TYPE_UNKNOWN;
            for (DialogType value : DialogType.values()) {
                if (i == value.getValue()) {
                    result = value;
                    break;
                }
            }
            return result;
        }
    }

    public enum DialogIconType {
        DIALOG_ICON_TYPE_INFO(1), DIALOG_ICON_TYPE_CONFORM(2), DIALOG_ICON_TYPE_WARNING(3), DIALOG_ICON_TYPE_ERROR(4);

        private final int value;

        DialogIconType(int i) {
            this.value = i;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unlisted codes fall back to DIALOG_ICON_TYPE_INFO instead of failing.
         */
        static public DialogIconType valueOf(Integer i) {
            DialogIconType result = DIALOG_ICON_TYPE_INFO;
            for (DialogIconType value : DialogIconType.values()) {
                if (i == value.getValue()) {
                    result = value;
                    break;
                }
            }
            return result;
        }
    }

    /**
     * An inner, non-static class, so each instance belongs to an enclosing PosGUIData, as created
     * in setData.
     */
    public class DialogData {

        DialogIconType dialogIconType;
        int buttons;
        String title;
        String message;

        /**
         * Set only when the input lacks three '^' separators; toString then returns this text
         * unchanged instead of the parsed fields.
         */
        String out;

        private DialogData() {
            this.dialogIconType = DialogIconType.DIALOG_ICON_TYPE_INFO;
            this.buttons = 0;
            this.title = "";
            this.message = "";
        }

        /**
         * Takes the text before each of the first three '^' as icon code, button mask and title,
         * and everything after the third as the message. "3^5^Hi^Pay now" gives WARNING, buttons 5
         * (OK and CANCEL), title "Hi" and message "Pay now". Empty or unparseable fields keep the
         * defaults from the private constructor.
         */
        public DialogData(String data) {
            this();

            if (!Utils.isNullOrEmpty(data)) {

                int symbolsCount = 0;
                int startIndex = 0;
                String[] split = new String[4];
                while (symbolsCount < 3) {
                    final int endIndex = data.indexOf("^", startIndex);
                    if (endIndex >= 0) {
                        split[symbolsCount++] = data.substring(startIndex, endIndex);
                        startIndex = endIndex + 1;
                    } else {
                        break;
                    }
                }

                // With fewer than three separators, e.g. "0" or "A^B", the whole string goes to
                // out and the fields stay at their defaults.
                if (symbolsCount == 3) {
                    split[symbolsCount] = data.substring(startIndex);

                    if (!Utils.isNullOrEmpty(split[0])) try {
                        this.dialogIconType = DialogIconType.valueOf(Integer.parseInt(split[0]));
                    } catch (Exception e) {
                    }

                    if (!Utils.isNullOrEmpty(split[1])) try {
                        this.buttons = Integer.parseInt(split[1]);
                    } catch (Exception e) {
                    }

                    if (!Utils.isNullOrEmpty(split[2])) this.title = split[2];

                    if (!Utils.isNullOrEmpty(split[3])) this.message = split[3];

                } else out = data;
            }
        }

        @Override
        public String toString() {

            if (out != null) return out;

            StringBuilder sb = new StringBuilder();

            sb.append(this.dialogIconType.getValue());
            sb.append('^');
            sb.append(this.buttons);
            sb.append('^');
            sb.append(this.title);
            sb.append('^');
            sb.append(this.message);
            sb.append('^');

            return sb.toString();
        }

        public DialogIconType getDialogIconType () {
            return this.dialogIconType;
        }

        public int getButtons () {
            return this.buttons;
        }

        public String getTitle () {
            return this.title;
        }

        public String getMessage () {
            return this.message;
        }
    }

    DialogData data;

    String adata;
    int timeout;

    /**
     * Bit flags to be OR-ed into DialogData.buttons; PosGUI's button result codes "1", "2", "4"
     * and "8" equal these values.
     */
    public static final int DIALOG_BUTTON_TYPE_NONE    = 0x00;
    public static final int DIALOG_BUTTON_TYPE_OK      = 0x01;
    public static final int DIALOG_BUTTON_TYPE_YES     = 0x02;
    public static final int DIALOG_BUTTON_TYPE_CANCEL  = 0x04;
    public static final int DIALOG_BUTTON_TYPE_NO      = 0x08;

    public String getType() {
        return String.valueOf(this.type.value);
    }

    public DialogType getDialogType() {
        return this.type;
    }

    /**
     * Non-numeric text, null or an unlisted code all yield DIALOG_TYPE_UNKNOWN.
     */
    public void setType(String type) {
        try {
            this.type = DialogType.valueOf(Integer.parseInt(type));
        } catch (Exception ignore) {
            this.type = DialogType.DIALOG_TYPE_UNKNOWN;
        }
    }

    public String getData() {
        return this.data.toString();
    }

    public DialogData getDialogData() {
        return this.data;
    }

    /**
     * Always builds a fresh DialogData, so null or "" gives the defaults (INFO icon, no buttons,
     * empty title and message) rather than a null field.
     */
    public void setData(String data) {
        this.data = new DialogData(data);
    }

    public String getAdata() {
        return this.adata;
    }

    /**
     * Splits the items of a select dialog: ';' is tried first, then newline, else adata is a
     * single item. "A;B\nC" gives "A" and "B\nC"; null adata gives null.
     */
    public String[] getArrayAdata() {
        if (adata != null) {
            String separator = ";";
            if (adata.contains(separator)) return adata.split(separator);
            separator = "\n";
            if (adata.contains(separator)) return adata.split(separator);
            return new String[] {adata};
        }
        return null;
    }

    public void setAdata(String adata) {
        this.adata = adata;
    }

    public void setAdataInteger(int value) {
        this.adata = String.valueOf(value);
    }

    /**
     * Returns 0 when adata is null or not a whole number, so a reply without a selection reads as
     * no bits set.
     */
    public int getAdataInteger() {
        int i = 0;
        if (adata != null) try {
            i = Integer.parseInt(adata);
        } catch (NumberFormatException ignore) {};
        return i;
    }

    public int getTimeout() {
        return this.timeout;
    }

    /**
     * Text that doesn't parse leaves the previous timeout in place; PosGUI runs a countdown only
     * for values above 0.
     */
    public void setTimeout(String timeout) {
        try {
            this.timeout = Integer.parseInt(timeout);
        } catch (Exception e) {
        }
    }

    /**
     * type and data become null, so getType and getData need setType and setData again before use.
     */
    public void clear() {
        this.type = null;
        this.data = null;
        this.adata = null;
        this.timeout = 0;
    }
}
