package ru.galtatra.connector.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.galtatra.connector.lib.PosExchange;
import ru.galtatra.connector.lib.SAParam;

public class Utils {

    private final static String LOG_PREFF = "dc.";
    private final static String LOG_SUFF = ".log";
    private final static String LOG_ZIP_NAME = "dc.log.zip";
    private final static String LOG_MID = "yyMMdd";
    private final static SimpleDateFormat LOG_SDF_FILE = new SimpleDateFormat(LOG_MID);
    private final static SimpleDateFormat LOG_SDF_TEXT = new SimpleDateFormat("HH:mm:ss ");
    public static String IPADDRESS_PATTERN =
            "(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";
    private static Activity activity = null;
    private static Context context = null;
    private static File cacheDir = null;
    private static PosExchange.LogMode logMode = PosExchange.LogMode.DISABLED;
    private static String logTag = "A-DC";

    /**
     * Method check string isNullOrEmpty.
     *
     * @param string string
     * @return retult
     */
    public static boolean isNullOrEmpty(String string) {
        return null == string || string.isEmpty();
    }

    /**
     * Method set default file path.
     */
    static void setDefaultFilePath(){
        if (null == cacheDir) {
            try {
                // ActivityThread.currentApplication is reached by reflection so that a cache
                // directory is found even when no Activity or Context was supplied. Any failure
                // leaves cacheDir null, and getFilePath then returns null.
                Application application = (Application)
                        Class
                                .forName("android.app.ActivityThread")
                                .getMethod("currentApplication")
                                .invoke(null, (Object[]) null);
                cacheDir = application.getCacheDir();
            }
            catch (Exception e) {
                // ignore
            }
        }
    }

    /// @brief compute crc16 (polynomial 0x8005, initial value 0) of some data chunk from the given length,
    /// result is stored big-endian at result_offset
    public static void Crc16(byte[] data, int offset, int size, int result_offset)
    {
        boolean x16, x15, x2;
        int s = 0;  // unsigned short
        byte msg;
        while (size-- > 0){
            msg = data[offset++];
            for (int n = 0; n < 8; n++){
                // One step of a bit-serial CRC register. x16 is the incoming message bit XORed
                // with the register's top bit, and it is fed back into bits 0, 2 and 15, which are
                // the taps of polynomial 0x8005.
                x16 = ((msg & 0x80) != 0) != ((s & 0x8000) != 0);
                x15 = x16 != ((s & 0x4000) != 0);
                x2 = x16 != ((s & 0x2) != 0);

                s <<= 1;        /// shift by 1 left
                // msg stays a byte, so after the shift bit 7 again holds the next message bit,
                // which the 0x80 test reads.
                msg <<= 1;      /// shift msg by 1 left

                if (x16) s |= 0x1;

                if (x2) s |= 0x4;       /// set bit2
                else s &= 0xfffb;       /// clear bit2

                // Bits above 15 can build up in s after the shift. Only bits 15, 14 and 1 are ever
                // tested and only bits 0..15 are written out, so those upper bits never affect the
                // result.
                if (x15) s |= 0x8000;   /// set bit15
                else s &= 0x7fff;       /// clear bit15
            }
        }
        // The high byte goes to result_offset and the low byte to result_offset + 1, so data must
        // have room for both.
        data[result_offset + 1] = (byte) (s & 0xFF);
        s >>= 8;
        data[result_offset] = (byte) (s & 0xFF);
    }

    /**
     * Method get hex from bytes.
     *
     * @param data byte[]
     * @param separator String
     * @param line_max int
     * @param preffix String
     * @return result String
     */
    public static String BinToHex(byte[] data, String separator, int line_max, String preffix) {
        StringBuilder buf = new StringBuilder();
        int len = 0;
        if(preffix != null) buf.append(preffix);
        for (int n = 0; n < data.length; n++) {
            if(separator != null && len>0){
                buf.append(separator);
                len += separator.length();
            }
            // The sign-extended int is shifted and then masked, so a negative byte such as 0xA5
            // still yields the nibbles A and 5.
            int halfbyte = (data[n] >>> 4) & 0x0F;
            buf.append((halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('A' + halfbyte -10));
            halfbyte = data[n] & 0x0F;
            buf.append((halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('A' + halfbyte -10));
            len += 2;
            // len counts characters on the current line, not including the prefix. With separator
            // " " and line_max 51, a line holds 18 bytes, because 3*18-1 = 53 is the first length
            // at or above 51. No break follows the last byte.
            if(line_max > 0 && len>=line_max && n+1 < data.length){
                buf.append('\n');
                if(preffix != null) buf.append(preffix);
                len = 0;
            }
        }
        return buf.toString();
    }

    /**
     * Method get int from bytes.
     *
     * @param data byte[]
     * @param offset int
     * @param size int
     * @return result int
     */
    public static int BinToInt(byte[] data, int offset, int size){
        int result = 0;
        // Little-endian: reading starts at the last byte, so data[offset] ends up least
        // significant. For example, {0x34, 0x12} gives 0x1234. With size above 4, only the four
        // bytes from offset survive the shifts, and size 0 gives 0.
        int x = offset + size - 1;
        for(int y = size; y > 0; y--){
            result <<= 8;
            int n = data[x--];
            if(n < 0) n += 0x100;
            result |= n;
        }
        return result;
    }

    /**
     * Method get bytes from hex.
     *
     * @param textData String
     * @return result byte[]
     */
    public static byte[] HexToBin(String textData){
        // Hex pairs are read left to right, so "0A1F" gives {0x0A, 0x1F}. An odd trailing
        // character is ignored, and a non-hex pair throws NumberFormatException.
        byte[] bytes = new byte[textData.length() / 2];
        for(int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(textData.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    /**
     * Method return activity context used for logging.
     *
     * @return Activity
     */
    public static Activity getActivity(){
        return Utils.activity;
    }

    /**
     * Method set activity context for logging.
     *
     * @param activity Activity context
     */
    public static void LogSetActivity(Activity activity){
        Utils.activity = activity;
        // An Activity or Context replaces whatever directory setFilePath chose with its external
        // cache dir, which may itself be null when shared storage is unavailable. Passing null
        // keeps an existing directory.
        if(null != Utils.activity) cacheDir = activity.getExternalCacheDir();
        else if (null == cacheDir) setDefaultFilePath();
    }

    /**
     * Method return context used for logging.
     *
     * @return Context
     */
    public static Context getContext(){
        return Utils.context;
    }

    /**
     * Method set context for logging.
     *
     * @param context Context
     */
    public static void LogSetContext(Context context){
        Utils.context = context;
        if(null != Utils.context) cacheDir = context.getExternalCacheDir();
        else if (null == cacheDir) setDefaultFilePath();
    }

    /**
     * Method set logging mode.
     *
     * @param mode LogMode
     */
    public static void LogSetMode(PosExchange.LogMode mode){
        logMode = mode;
    }

    /**
     * Method return logging mode.
     *
     * @return LogMode logging mode
     */
    public static PosExchange.LogMode LogGetMode(){
        return logMode;
    }

    /**
     * Method write to log error message.
     *
     * @param text String
     */
    @SuppressLint("LongLogTag")
    public static void e(String text){
        // Every message goes to logcat regardless of mode; only the file copy depends on the mode.
        Log.e(logTag, text);
        logWrite(PosExchange.LogMode.ERROR, text);
    }

    /**
     * Method write to log advanced message.
     *
     * @param text String
     */
    public static void a(String text){
        Log.e(logTag, text);
        logWrite(PosExchange.LogMode.ADVANCED, text);
    }

    /**
     * Method write to log advanced message.
     *
     * @param text  String
     * @param param SAParam
     */
    public static void a(String text, SAParam param) {
        // Fields listed here appear in the log only with their id and length, never as hex.
        SAParam.ID[] masked = new SAParam.ID[]{
                SAParam.ID.SAF_PAN,
                SAParam.ID.SAF_TRACK1_DATA,
                SAParam.ID.SAF_TRACK2_DATA,
                SAParam.ID.SAF_TRACK3_DATA,
                SAParam.ID.SAF_EXP_DATE,
                SAParam.ID.SAF_CVV2_DATA,
                SAParam.ID.SAF_EMV_DATA,
                SAParam.ID.SAF_MAC,
                SAParam.ID.SAF_PIN_DATA,
                SAParam.ID.SAF_PULSAR_TAGS
        };
        // The same level rule as in logWrite is checked here, so the dump is only built when it
        // will be written.
        if (logMode != PosExchange.LogMode.DISABLED && logMode.getValue() >= PosExchange.LogMode.ADVANCED.getValue()) {
            StringBuilder stringBuilder = new StringBuilder(text);
            for (SAParam.ID id : SAParam.ID.values()) {
                if(!param.isEmpty(id)) {
                    byte[] data = param.getBytes(id);
                    stringBuilder.append(System.lineSeparator());
                    stringBuilder.append(id.toString());
                    stringBuilder.append(String.format("(%d): data, %d byte(s)", id.getValue(), data.length));
                    // sensitive fields are logged by size only
                    if (!Arrays.asList(masked).contains(id)) {
                        stringBuilder.append(System.lineSeparator());
                        stringBuilder.append(BinToHex(data, " ", 51, "   "));
                    }
                }
            }
            // Logcat receives only the caption; the field dump goes only to the log file.
            Log.e(logTag, text);
            logWrite(PosExchange.LogMode.ADVANCED, stringBuilder.toString());
        }
    }

    /**
     * Method write to log debug message.
     *
     * @param text String
     */
    @SuppressLint("LongLogTag")
    public static void d(String text){
        Log.e(logTag, text);
        logWrite(PosExchange.LogMode.DEBUG, text);
    }

    /**
     * Method write to log debug message with hex dump of data.
     *
     * @param text String
     * @param data byte[]
     */
    public static void d(String text, byte[] data){
        if(logMode != PosExchange.LogMode.DISABLED && logMode.getValue() >= PosExchange.LogMode.DEBUG.getValue()) {
            // The hex dump is built only when DEBUG output is enabled, so no conversion happens
            // otherwise.
            String str =text + System.lineSeparator() + BinToHex(data, " ", 51, "   ");
            Log.e(logTag, str);
            logWrite(PosExchange.LogMode.DEBUG, str);
        }
    }

    /**
     * Method clear log.
     */
    public static void LogClear() {
        if (null != getFilePath()) {
            // Only files matching the daily log name and the zip are deleted; other files in the
            // directory are left.
            String[] files = getLogsList();
            for( int i = 0; i < files.length; i++) {
                //noinspection ResultOfMethodCallIgnored
                new File(getFilePath().getPath() + "/" + files[i]).delete();
            }
            File file = new File(getFilePath().getPath() + "/" + LOG_ZIP_NAME);
            if (file.exists()) file.delete();
        }
    }

    /**
     * Method get android device serial number.
     *
     * @return String serial number
     */
    public static String getSerialNumber() {
        String serialNumber = "unknown";
        try {
            String[] id = {
                    "sys.serialnumber",
                    "ril.serialnumber",
                    "sys.serial",
                    "ro.serial",
                    "ril.serial",
                    "sys.serialno",
                    "ro.serialno",
                    "ril.serialno"
                    };
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            // Keys are tried in order, and the loop stops at the first one whose value differs
            // from the "unknown" default.
            for (int x = 0; x < id.length && serialNumber.equals("unknown"); ++x) {
                serialNumber = (String) get.invoke(c, id[x], "unknown");
            }
        }
        catch (ReflectiveOperationException ex) {
            // return default value
        }
        return serialNumber;
    }

    private static String GetDeviceInfo(){
        String serialNumber = "unknown";
        try {
            String[] id = {
                    "sys.serialnumber",
                    "ril.serialnumber",
                    "sys.serial",
                    "ro.serial",
                    "ril.serial",
                    "sys.serialno",
                    "ro.serialno",
                    "ril.serialno"
            };
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            for (int x = 0; x < id.length && serialNumber.equals("unknown"); ++x) {
                serialNumber = (String) get.invoke(c, id[x], "unknown");
            }
        }
        catch (IllegalArgumentException | ReflectiveOperationException ex) {
            // return default value
        }
        // This text forms the device.info entry and the mail body.
        String text = "dual connector android device: " + serialNumber + System.lineSeparator();
        text += "Version: 2.0.18.0" + System.lineSeparator();
        text += "Attachments logs: " + new Date().toString() + System.lineSeparator();
        return text;
    }

    /**
     * Method set file path for storing log files.
     *
     * @param dir File
     * @return boolean result
     */
    public static boolean setFilePath( File dir ){
        boolean result = null != dir;
        if(result){
            if(!dir.exists()) result = dir.mkdirs();
            // If mkdirs fails but the directory exists by now, the path is still taken while false
            // is returned.
            if(result || dir.exists()) {
                cacheDir = dir;
            }
        }
        return result;
    }

    /**
     * Method get log files directory full path name.
     *
     * @return File full path name
     */
    public static File getFilePath(){
        if (null == cacheDir) setDefaultFilePath();
        return cacheDir;//!!path may be null!!
    }

    /**
     * Method save to file log zip archive.
     *
     * @param full_path_name String
     * @throws IOException
     */
    public static void LogToFile(String full_path_name) throws IOException {
        String text = GetDeviceInfo();
        File file = new File(full_path_name);
        // An existing archive is deleted first so the zip is always rebuilt from scratch.
        if(file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
        File output_zip_file = new File(full_path_name);
        //noinspection ResultOfMethodCallIgnored
        output_zip_file.createNewFile();
        try (FileOutputStream fileOutputStream = new FileOutputStream(output_zip_file);
             ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream)) {
            // write into zip file info about device
            ZipEntry infoEntry = new ZipEntry("device.info");
            zipOutputStream.putNextEntry(infoEntry);
            byte[] info = text.getBytes();
            zipOutputStream.write(info, 0, info.length);
            zipOutputStream.closeEntry();

            String[] files = getLogsList();
            if( files.length > 0 ) {
                for( int n = 0; n < files.length; n++ ) {
                    ZipEntry zipEntry = new ZipEntry(files[n]);
                    zipOutputStream.putNextEntry(zipEntry);
                    try (FileInputStream fileInputStream = new FileInputStream(getFilePath().getPath() + "/" + files[n])) {
                        byte[] buf = new byte[1024];
                        int bytesRead;
                        while ((bytesRead = fileInputStream.read(buf)) > 0) {
                            zipOutputStream.write(buf, 0, bytesRead);
                        }
                    }
                    zipOutputStream.closeEntry();
                }
            }
        }
    }

    /**
     * Method send email log zip archive to the list of recipients.
     *
     * @param email_recipients String[]
     * @throws IOException
     */
    public static void LogToEmail(String[] email_recipients) throws IOException {
        if ((null != activity || null != context) && null != email_recipients && email_recipients.length > 0) {
            // A single recipient starting with "/" is taken as an output path. The zip is written
            // there and no mail is sent.
            if (email_recipients.length == 1 && email_recipients[0].startsWith("/")) {
                LogToFile( email_recipients[0] );
            }
            else {
                String text = GetDeviceInfo();
                String path = getFilePath().getPath() + "/" + LOG_ZIP_NAME;
                LogToFile(path);
                File shareFile = new File( path );
                shareFile.setReadable(true, false);
                Uri uri = Uri.parse("file://" + shareFile.getPath());

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setType("message/rfc822");
                i.putExtra(Intent.EXTRA_EMAIL, email_recipients);
                i.putExtra(Intent.EXTRA_SUBJECT, "android connector logs");
                i.putExtra(Intent.EXTRA_TEXT, text);
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                i.putExtra(Intent.EXTRA_STREAM, uri);
                // This replaces the message/rfc822 type set above, since setType keeps only the
                // last value.
                i.setType("application/zip");
                if(null != activity) activity.startActivity(Intent.createChooser(i, "Send mail..."));
                else if(null != context) context.startActivity(Intent.createChooser(i, "Send mail...").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }

    /**
     * Method get list of log files.
     *
     * @return String[] logs list
     */
    private static String[] getLogsList(){
        String[] result = new String[0];
        if(null != getFilePath()){
            File [] files = getFilePath().listFiles();
            for( int i = 0; i < files.length; i++ ) {
                String s = files[i].getName();
                // Only names of the exact form dc.yyMMdd.log (3 + 6 + 4 = 13 characters) count as
                // logs, so the zip and any other files in the directory are skipped. The order
                // follows listFiles, which is unspecified.
                if(s.startsWith(LOG_PREFF) && s.endsWith(LOG_SUFF) && s.length() == LOG_PREFF.length() + LOG_MID.length() + LOG_SUFF.length()){
                    if(result.length < 1){
                        result = new String[1];
                        result[0] = s;
                    }
                    else{
                        String[] temp = new String[result.length + 1];
                        System.arraycopy(result, 0, temp, 0, result.length);
                        temp[result.length] = s;
                        result = temp;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Method write log text to file dc.yyMMdd.log.
     *
     * @param mode LogMode
     * @param text String
     */
    @SuppressLint("LongLogTag")
    private static void logWrite(PosExchange.LogMode mode, String text){
        try {
            if(null != text)
            if( logMode != PosExchange.LogMode.DISABLED && logMode.getValue() >= mode.getValue() ){
                // truncate last '\n' character if it is
                while(text.endsWith(System.lineSeparator())) {
                    text = text.substring(0, text.length() - 1);
                }
                if(text.length() > 0) {
                    // The file name carries the current day, so each day writes to a separate
                    // file.
                    String path = getFilePath().getPath() + "/" + LOG_PREFF + LOG_SDF_FILE.format(new Date()) + LOG_SUFF;
                    Boolean append = true;
                    File file = new File(path);
                    if (!file.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        file.createNewFile();
                        append = false;
                    }
                    FileWriter fw = new FileWriter(file.getAbsoluteFile(), append);
                    BufferedWriter bw = new BufferedWriter(fw);
                    // This is the prefix for each line: line separator, time, level letter and ">
                    // ". Replacing every inner separator with it gives each line of a multi-line
                    // text its own timestamp.
                    String s = System.lineSeparator() + LOG_SDF_TEXT.format(new Date());
                    if(mode == PosExchange.LogMode.ERROR) {
                        s += "E";
                    }
                    else if(mode == PosExchange.LogMode.ADVANCED) {
                        s += "I";
                    }
                    else if(mode == PosExchange.LogMode.DEBUG) {
                        s += "D";
                    }
                    s += "> ";
                    // Appended records start on a new prefixed line. A new file gets the text as
                    // is, with only the inner line breaks prefixed.
                    if (append) {
                        text = s + text.replace(System.lineSeparator(), s);
                    }
                    else {
                        text = text.replace(System.lineSeparator(), s);
                    }
                    try {
                        bw.write(text);
                    } finally {
                        bw.close();
                    }
                }
            }
        }
        catch (IOException ex){
            Log.e(logTag, ex.getMessage());
        }
        catch (Exception ex){
            Log.e(logTag, ex.getMessage());
        }
    }

    /**
     * Method convert string to inet socker address.
     *
     * @param in string
     * @return inet socket address
     * @throws UnknownHostException
     * @throws ParseException
     */
    public static InetSocketAddress parseInetSocketAddress(String in) throws UnknownHostException, ParseException {
        if(in != null){
            String[] parts = in.split(";");
            if(parts != null && parts.length >= 2){
                String address = parts[0];
                int port = Integer.parseInt(parts[1]);
                return new InetSocketAddress(address, port);
            } else {
                // split never returns null, so the error offset is 2 here.
                throw new ParseException("Invalid parameters.", (parts == null) ? 0 : 2);
            }
        } else {
            throw new ParseException("Invalid parameters.", 0);
        }
    }

    /**
     * Method check string is inet address.
     *
     * @param in string to check
     * @return result
     */
    public static boolean isInetAddress(String in) {
        // The public pattern is read on each call, so reassigning it changes this check. matches()
        // requires the whole string to be a dotted IPv4 address with octets 0..255.
        Pattern pattern = Pattern.compile(IPADDRESS_PATTERN);
        Matcher matcher = pattern.matcher(in);
        return matcher.matches();
    }

    /**
     * Method return log zip archive file name.
     *
     * @return String
     */
    public static String getLogZipName() {
        return LOG_ZIP_NAME;
    }

    /**
     * Method return log files directory.
     *
     * @return File
     */
    public static File getCacheDir() {
        return Utils.cacheDir;
    }

    /**
     * Method return log tag.
     *
     * @return String
     */
    public static String getLogTag() {
        return Utils.logTag;
    }

    /**
     * Method set log tag, null is ignored.
     *
     * @param tag String
     */
    public static void setLogTag(String tag) {
        if (null != tag) {
            Utils.logTag = tag;
        }
    }

    /**
     * The charset is resolved once at class load; if the platform lacks it, Utils fails to
     * initialize.
     */
    private static final Charset charset = Charset.forName("windows-1251");

    /**
     * Method return default charset.
     *
     * @return default charset
     */
    public static Charset defaultCharset() {
        return Utils.charset;
    }

    public static boolean isNumeric(String strNum) {
        if (strNum == null) {
            return false;
        }
        try {
            // parseDouble also accepts forms such as "NaN", "Infinity", "1e3", "0x1p3" and
            // surrounding whitespace, so all of these count as numeric.
            Double.parseDouble(strNum);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

}
