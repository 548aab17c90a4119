package ru.galtatra.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.SystemUtils;

public class Utils {

	private static final Charset charset = Charset.forName("windows-1251");
	private static String currentFolder = null;
	private static String userHomeFolder;

	//Возвращает кодировку windows-1251
	public static Charset defaultCharset()
	{
		return charset;
	}

	//Вернет имя текущей папки
	public static String getCurrentFolder() {

		// Computed on the first call only; later calls return the cached path.
		if (currentFolder == null) {
			if (getOSType() == OSType.ANDROID) {
				currentFolder = AndroidContextProvider.getInstance().getContext().getCacheDir().getAbsolutePath();
			} else {
				currentFolder = System.getProperty("user.dir");
			}
			return currentFolder;
		} else {
			return currentFolder;
		}
	}

	/**
	 * Returns the home folder of the user.
	 *
	 * @return String with pathname of the home folder.
	 */
	public static String getUserHomeFolder() {

		if (userHomeFolder == null) {
			if (getOSType() == OSType.ANDROID) {
				userHomeFolder = getCurrentFolder();
			} else {
				userHomeFolder = System.getProperty("user.home");
			}
		}
		return userHomeFolder;
	}

	private static final String tempFolder = System.getProperty("java.io.tmpdir");

	/**
	 * Returns a path with name of the temporary folder.
	 *
	 * @return String with  pathname of the temp folder.
	 */
	public static String getTempFolder() {
		return tempFolder;
	}

	private static String logFolder = null;

	//Вернет имя папки для логов (для linux вернет /var/log/dualconnector)
	public static String getLogFolder() {
		// Only the default branch ends with a separator. For example, user.dir "C:\svc\bin" gives
		// "C:\svc\bin\..\log\".
		if (logFolder==null) {
			switch (getOSType()) {
				case LINUX:
					logFolder = "/var/log" + File.separator + "dualconnector";
					break;
				case ANDROID:
					logFolder = getCurrentFolder();
					break;
				default:
					// Папка log на уровень выше текущей папки
					logFolder = getCurrentFolder() + File.separator + ".." + File.separator + "log" + File.separator;
					break;
			}
		}
		return logFolder;
	}

	private static String configFolder = null;

	//Вернет имя текущей папки с файлом конфигурации
	public static String getConfigFolder() {
		if (configFolder==null) {
			switch (getOSType()) {
				case LINUX:
					configFolder = "/etc" + File.separator;
					break;
				case ANDROID:
					// Throws NullPointerException if AndroidContextProvider has no context yet.
					configFolder = AndroidContextProvider.getInstance().getContext().getFilesDir().getAbsolutePath();
					break;
				default:
					configFolder = getCurrentFolder() + File.separator + ".." + File.separator + "config" + File.separator;
					break;
			}
		}
		return configFolder;
	}

	public enum OSType {
		UNKNOWN,
		WINDOWS,
		ANDROID,
		LINUX,
		MAC_OS
	}
	private static OSType osType = OSType.UNKNOWN;

	//Определение платформы.
	private static String JavaSpecVendorAndroid = "The Android Project";
	public static OSType getOSType() {
		// A detected type is cached. Any other OS stays UNKNOWN and is re-tested on every call.
		// Android counts as Linux with the Android spec vendor.
		if (osType == OSType.UNKNOWN) {
			if (SystemUtils.IS_OS_LINUX) {
				boolean android = JavaSpecVendorAndroid.equals( System.getProperty( "java.specification.vendor" ) );
				osType = android ? OSType.ANDROID : OSType.LINUX;
			} else if (SystemUtils.IS_OS_WINDOWS) {
				osType = OSType.WINDOWS;
			} else if (SystemUtils.IS_OS_MAC || SystemUtils.IS_OS_MAC_OSX) {
				osType = OSType.MAC_OS;
			}

		}
		return osType;
	}

	// возвращает целое из куска массива (младший байт первым)
	public static int binToInt(byte[] data, int offset, int size)
	{
		// Little-endian. For example, {0x34, 0x12}, offset 0, size 2 gives 0x1234 = 4660. Size 0
		// gives 0. For size above 4 only bytes offset..offset+3 survive. Size 4 with the top bit
		// set gives a negative int.
		int result = 0;
		int x = offset + size - 1;
		for (int y = size; y > 0; y--) {
			result <<= 8;
			int n = data[x--];
			// Undoes sign extension, so 0xFF adds 255, not -1.
			if (n < 0) n += 256; // byte -> (0-255)
			result |= n;
		}
		return result;
	}

	// если separator=null, то разделитель не добавляется
	// line_max - выравнивание строк в символах (если <= 0, то не используется)
	public static String binToHex(byte data[], String separator, int line_max, String prefix)
	{
	    StringBuilder buf = new StringBuilder();
	    int len = 0;
		
		if (prefix != null)
			buf.append(prefix);
		
		for (int n = 0; n < data.length; n++) {

		    // The separator is counted in len and is never written at the start of a line, because
		    // len resets to 0.
		    if (separator != null && len > 0) {
		        buf.append(separator);
                len += separator.length();
            }

            int halfbyte = (data[n] >>> 4) & 0x0F;
            buf.append(halfbyte <= 0x09 ? (char)('0' + halfbyte) : (char)('A' + (halfbyte - 0x0A)));
            halfbyte = data[n] & 0x0F;
            buf.append(halfbyte <= 0x09 ? (char)('0' + halfbyte) : (char)('A' + (halfbyte - 0x0A)));
            len += 2;

			// A break is added only when more bytes follow, so there is no trailing newline. For
			// example, line_max 5 with separator " " puts 2 bytes on each line.
			if (line_max > 0 && len >= line_max && (n+1) < data.length)
			{
		        buf.append('\n');
				if (prefix != null)
					buf.append(prefix);
		        len = 0;
			}
        }
		return buf.toString();
	}

	/**
	 * Расчет CRC16
	 * @param data данные для расчета, могут быть больше size, если в конце добавить CRC
	 * @param offset смещение начала данных для расчета в массиве
	 * @param size число байт данных для расчета
	 * @param result_offset смещение рассчитанного CRC в data (+0 и +1, 2 байта, n и n+1)
	 */
	@Deprecated
	public static void crc16(byte[] data, int offset, int size, int result_offset)
	{
		// Bit-serial CRC with polynomial 0x8005 (x^16+x^15+x^2+1), MSB first, initial value 0. x16
		// is the data bit XOR s bit 15.
		int s = 0x0000;
		while (size > 0) {
			byte b = data[offset];
			for (int j = 0; j < 8; j++) {
				boolean x16 = !(((b & 0x80) == 0 && (s & 0x8000) == 0)
						|| ((b & 0x80) != 0 && (s & 0x8000) != 0));
				boolean x15 = !((x16 && (s & 0x4000) != 0) || (!x16 && (s & 0x4000) == 0));
				boolean x2 = !((x16 && (s & 0x0002) != 0) || (!x16 && (s & 0x0002) == 0));
				s <<= 1;
				b <<= 1;
				if (x16)
					s |= 0x0001;
				if (x2)
					s |= 0x0004;
				else
					s &= 0xFFFB;
				if (x15)
					s |= 0x8000;
				else
					s &= 0x7FFF;
			}
			size--;
			offset++;
		}
		// Stored big-endian: the high byte goes at result_offset and the low byte at +1.
		data[result_offset + 1] = (byte) (s & 0xFF);
		s >>= 8;
		data[result_offset + 0] = (byte) (s & 0xFF);
	}

	public static String byteToHexString(byte[] data) {
		StringBuilder sb = new StringBuilder();
	    if (data != null) {
			for (int i = 0; i < data.length; i++) {
				// Every byte is followed by a space, including the last, and a line separator
				// follows every 32 bytes. Null gives "".
				sb.append(String.format("%02X ", data[i]));
				if (((i + 1) % 32) == 0) {
					sb.append(System.lineSeparator());
				}
			}
		}
		return sb.toString();
	}

	public static String readOneLine(File input) {
		try (BufferedReader br = new BufferedReader(new FileReader(input))) {
			// Returns null both on IOException and on an empty file. The file is read with the
			// platform default charset.
			return br.readLine();
		} catch (IOException e) {
			return null;
		}
	}
    
    /**
      * Создание регулярного выражения для выявления нужных портов в списке
      * 
      * @param portName - имя устройств , для которого будет создан список доступных портов
      */
    public static String createRegexByPortName(String portName)
    {
        // Keeps the last path segment, unescaped, anchored at the end; for example, "/dev/ttyUSB0"
        // gives "ttyUSB0$".
        String[] splitStrArr = portName.split("/", -1);
        return splitStrArr[splitStrArr.length - 1] + "$";
    }

	/**
	 * Parsing parameters in format ip_address;port with exceptions
	 * @throws ParseException
	 */
	public static InetSocketAddress parseInetSocketAddress(String in) throws ParseException {
		if (in != null) {
			String[] parts = in.split(";");
			if (parts.length < 2) {
				throw new ParseException("Invalid parameters.", 2);
			}
			String address = parts[0];
			int port = Integer.parseInt(parts[1]);
			return new InetSocketAddress(address, port);
		} else {
			throw new ParseException("Invalid parameters.", 0);
		}
	}

	/**
	 * Dotted IPv4 only, with octets 0-255 and up to three digits, so "010" passes. matches()
	 * requires the whole string, and null input throws.
	 */
	private static final String IPADDRESS_PATTERN =
			"(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";

	public static boolean isInetAddress(String in) {
		Pattern pattern = Pattern.compile(IPADDRESS_PATTERN);
		Matcher matcher = pattern.matcher(in);
		if (matcher.matches()) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the number in the text, or -1 when the text is null or not a decimal int.
	 */
	public static int tryParseInt(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException | NullPointerException e) {
			return -1;
		}
	}

	public static boolean isNullOrEmpty(String string) {
		return null == string || string.isEmpty();
	}
}
