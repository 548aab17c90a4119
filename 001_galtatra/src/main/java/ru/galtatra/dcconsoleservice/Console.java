/*
 * Command-line tool that turns options into SA protocol fields, wraps them in an XML request,
 * sends it over HTTP through Sender and, on a 200 reply, parses the XML answer back into SA
 * fields, writing them to result.txt and the receipt text to receipt.txt. main applies the
 * connection and format settings first, then collects SA fields from the numeric options and from
 * the letter aliases in map. The static format field set in main is read later by saveReceipt. The
 * process always ends through System.exit with the code held in result.
 */
package ru.galtatra.dcconsoleservice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.MissingArgumentException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

import ru.galtatra.http.HTTPResponse;
import ru.galtatra.http.Sender;
import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;
import ru.galtatra.xml.Request;
import ru.galtatra.xml.Response;
import ru.galtatra.xml.XMLCommon;

/**
 * Консоль. Обрабатывает переданные ей параметры, составляет пакет с запросом
 * и передаёт его в модуль связи с ДЦ по HTTP протоколу
 * полученный ответ разбирает и помещает в файл результата
 *
 */
public class Console {

    /**
     * Maps single-letter options to SA field IDs; it is applied after the numeric field options,
     * so for a shared ID the alias value is put last.
     */
    private static final Map<String, Integer> map = new HashMap<>();

	private static final String FN_RESULT 	= "result.txt";
	private static final String FN_RECEIPT 	= "receipt.txt";
	private static final String GLOBAL_NAME = "DCControl";
	private static final Log logger = Log.getInstance(false, GLOBAL_NAME);
	/**
	 * Stays -1 unless -f is given; only the value 1 changes how saveReceipt writes the receipt.
	 */
	private static int format = -1;

	static {
		map.put("a", 	0);
		map.put("o", 	25);	// SA_OPERATION
		map.put("c", 	4);		// CURRENCY
		map.put("z", 	27);	// TERMINAL
		map.put("r", 	14);	// RRN
		map.put("n", 	26);    // TRANSACTION_NUMBER_EXTERNAL
		map.put("t", 	12);    // TRACK2
		map.put("u", 	13);
		map.put("l",	64);
		map.put("m",	65);
	}

	public static void main(String[] args) {

		// The exit code stays 13 for help, stray arguments, a missing or non-200 HTTP reply, or an
		// exception while parsing the reply XML.
		int result = 13;
	    // setup all command line options
		Option opt_help = new Option("h", "help", false, "Вывод справочных сведений.");

		Option opt_p = new Option("p", true,"задаёт COM порт подключения терминала (-p1)");
		Option opt_b = new Option("b", true, "скорость обмена данными по порту (-b115200)");
		Option opt_s = new Option("s", true, "задает в секундах таймаут на выполнение операции");

		Option opt_f = new Option("f", true, "параметр форматирования образа чека; (-f1)");

		Option opt_address	= new Option("ip", 	true, "Адрес для запроса на DC");
		Option opt_port		= new Option("port", 	true, "Порт для запроса на DC");

		Option opt_a = new Option("a", true, "Сумма операции в минимальных единицах валюты (-a1200 - 12р00коп.)");
		Option opt_o = new Option("o", true, "тип операции (по протоколу SA) (-o1)");
		Option opt_c = new Option("c", true, "код валюты операции (-c643)");
		Option opt_z = new Option("z", true, "Идентификатор (номер) терминала (-z00000001)");
		Option opt_r = new Option("r", true, "RRN (номер ссылки от хоста)");
		Option opt_n = new Option("n", true, "номер транзакции на внешнем устройстве");

		Option opt_t = new Option("t", true, "данные TRACK2");
		Option opt_u = new Option("u", true, "код авторизации");
		Option opt_l = new Option("l", true, "режим выполнения команды 1 (-l1 - в запросе копии последнего чека)");
		Option opt_m = new Option("m", true, "режим выполнения команды 2 (-m20 - запрос краткого отчёта)");

		Option opt_cp = new Option("cp", true, "Кодировка файлов. Кодировка по умолчанию cp1251");

        // create the Options
		Options options = new Options();
		options.addOption( opt_help );
		options.addOption( opt_p );
		options.addOption( opt_b );
		options.addOption( opt_s );
		options.addOption( opt_f );

		options.addOption( opt_address );
		options.addOption( opt_port );

		options.addOption( opt_a );
		options.addOption( opt_o );
		options.addOption( opt_c );
		options.addOption( opt_z );
		options.addOption( opt_r );
		options.addOption( opt_n );
		options.addOption( opt_t );
		options.addOption( opt_u );
		options.addOption( opt_l );
		options.addOption( opt_m );

		options.addOption( opt_cp );

		// Registers 256 options "0f" to "255f", one per SA field ID; IDs below 10 also get a long
		// name with a leading zero, so -5f and --05f both reach field 5.
		for (int i = 0x00; i <= 0xFF; i++) {
			if (i < 10)
				options.addOption(i + "f", "0" + i + "f", true, "поле " + i + " SA протокола");
			else
				options.addOption(i + "f", true, "поле " + i + " SA протокола");
		}

		CommandLineParser parser = new DefaultParser();

		try {
			Charset charset = null;
			SAParam saParam = new SAParam();
			Request request = new Request();
            // parse the command line arguments
            CommandLine cmd = parser.parse( options, args, true );

            if (cmd.getArgList().size() > 0) {
            	System.out.println("Неопознанный аргумент(ы): " + cmd.getArgList());
            	System.exit(result);
            	return;
            }
            else if(cmd.hasOption( "h" ) || cmd.hasOption( "help" ) || args.length == 0) {
            	printHelp(options);
            	System.exit(result);
            	return;
            }
            String opt = "cp";
     		// A bad charset name ends the run with code 4; without -cp, charset stays null and the
     		// writers fall back to a default.
     		if (cmd.hasOption(opt)) {
     			try {
     				charset = Charset.forName(cmd.getOptionValue(opt));
     				System.out.println("Установлена кодировка '" + charset + "'"); 
     			}
     			catch(IllegalArgumentException e) {
     				System.out.println("Ошибка имени кодировки '" + e.getMessage() +"'");
	     			result = 4;
	     			System.exit(result);
	     			return;
	     		}	
     		}

            opt = "p";
            if( cmd.hasOption(opt) ) {
            	request.setPort(cmd.getOptionValue(opt));
            }
            opt = "b";
            if( cmd.hasOption(opt) ) {
            	request.setBaudrate(cmd.getOptionValue(opt));
            }
            opt = "s";
            if( cmd.hasOption(opt) ) {
            	request.setTimeout(cmd.getOptionValue(opt));
            }
            opt = "f";
            if( cmd.hasOption(opt) ) {
                format = Utils.tryParseInt(cmd.getOptionValue( opt ));
            }
            opt = "ip";
            if( cmd.hasOption(opt) ) {
            	Sender.setAddress(cmd.getOptionValue(opt));
            }
            opt = "port";
            if( cmd.hasOption(opt) ) {
                int value = Utils.tryParseInt(cmd.getOptionValue(opt));
                Sender.setPort(value);
            }
            // For IDs below 10 both spellings are checked, and "05f" is put after "5f", so its
            // value is the later one when both are present.
            for (int i = 0x00; i <= 0xFF; i++) {
            	opt = i + "f";
            	if( cmd.hasOption(opt) ) {
        			saParam.putString(SAParam.ID.valueOf(i), cmd.getOptionValue( opt ));
            	}
            	if (i < 0x0A) {
                	opt = "0" + i + "f";
                	if( cmd.hasOption(opt) ) {
                		saParam.putString(SAParam.ID.valueOf(i), cmd.getOptionValue( opt ));
                	}
            	}
			}

			for (String key : map.keySet()) {
				if (cmd.hasOption(key))
					saParam.putString(SAParam.ID.valueOf(map.get(key)), cmd.getOptionValue(key));
			}

            // Without at least one SA field nothing is sent and the exit code is 4.
            if (!saParam.isEmpty()) {
            	request.setSaParam(saParam);

    			ByteArrayOutputStream xml = request.getXML();
    			Sender.setName("DCConsole");
    			HTTPResponse response = Sender.sendFile(xml.toByteArray());

    			// Any other HTTP code, or a null response, skips all file output and leaves result
    			// at 13.
    			if (response != null && response.getCode() == 200) {
    				SAParam dataIn = new SAParam();
    				File f = new File(FN_RESULT);
    				File fr= new File(FN_RECEIPT);
    				try {
    					// Output files from an earlier run are removed first, so a failed parse
    					// does not leave old results next to the new exit code.
    					f.delete();
    					fr.delete();
    				}
    				catch(Exception e) {
    					System.out.println("File delete: " + e.getMessage());
    				}
    				
    				try {
        				Response resp = new Response();	    				
        				resp.setSaParam(dataIn);
        				// The return of XMLToSA becomes the exit code; only 0 goes on to write
        				// files.
        				result = resp.XMLToSA(response.getInputStream(), false);
    				}
    				catch(Exception e) {
    					System.out.println("Error get data from XML");
    				}
    				
    				if (result == 0) {

    					if (!dataIn.isEmpty()) {

    						// The receipt is taken out and its field set to null before the text
    						// result is built, and is then written on its own to receipt.txt.
    						String receipt = dataIn.getString(SAParam.ID.SAF_RECEIPT_DATA);
    						dataIn.putString(SAParam.ID.SAF_RECEIPT_DATA, null);

    						Response resp = new Response();
    						resp.setSaParam(dataIn);
    						resp.getData(XMLCommon.Format.TEXT);
    					    System.out.println("Save to " + f.getAbsolutePath());
        					resp.saveToFile(FN_RESULT, charset);

        					if (null != receipt) {
        					    System.out.println("Save to " + fr.getAbsolutePath());
        						saveReceipt(FN_RECEIPT, receipt, charset);
        					}
    					}
    					else {
    						// A successful parse that yields no SA fields is reported with exit
    						// code 11.
    						result = 11;
    					    System.out.println("Response SA data is empty");
    					}
    				}
    			}
            }
            else {
   				result = 4;
   			    System.out.println("Request data is empty");
            }
        }
        catch( MissingArgumentException e ) {
        	result = 4;
   		    System.out.println("Отсутствует обязательный параметр для '" + e.getOption().getOpt() + "'");
        }
		catch( ParseException e ) {
			result = 4;
		    System.out.println("Ошибка разбора параметров " + e.getMessage());
		}
		System.exit(result);
	}

	/**
	 * Writes the receipt in the given charset, or Utils.defaultCharset when none was set. With
	 * format 1 it keeps only the 0xDF payload and then the 0xDA payload, joined by a line
	 * separator; if neither tag yields text, the full receipt is written unchanged.
	 */
	private static void saveReceipt(String fileName, String receipt, Charset charset) {

		String toPrint = receipt;
		if (format == 1) {
			StringBuilder builder = new StringBuilder();
			String dfText = getPrintableTag("0xDF", receipt);
			if (dfText != null && !dfText.isEmpty())
				builder.append(dfText);
			
			String daText = getPrintableTag("0xDA", receipt);
			if (daText != null && !daText.isEmpty()) {
				if (dfText != null && !dfText.isEmpty())
					builder.append(System.lineSeparator());
				builder.append(daText);
			}
			if (builder.length() > 0)
				toPrint = builder.toString();
		}
		try (OutputStream fos = new FileOutputStream(fileName)) {
			fos.write(toPrint.getBytes(charset != null ? charset : Utils.defaultCharset()));
		} catch (IOException e) {
			System.out.println("Error write to file: " + e.getMessage());
		}
	}

	/**
	 * Splits data on '~' and searches each segment for the tag followed by "^^", returning what
	 * follows those two characters to the end of that segment. For "0xDA^^Hi~0xDF^^Total" and tag
	 * "0xDF", the match starts at 0, the cut is at 0 + 4 + 2 = 6, giving "Total". If several
	 * segments match, the last one wins; null comes back for empty data or no match.
	 */
	private static String getPrintableTag(String tag, String data) {
		String result = null;
		if (data == null || data.isEmpty())
			return result;
		// DOTALL lets ".*" run across line breaks inside a segment; find is not anchored, so any
		// text before the tag in a segment is dropped.
		Pattern pt = Pattern.compile(tag + "\\^{2}.*", Pattern.DOTALL);
		Pattern ptSplit = Pattern.compile("~", Pattern.DOTALL);
		String[] lines = ptSplit.split(data);
		for (String line : lines) {
			Matcher m = pt.matcher(line);
			if (m.find())
				result = line.substring(m.start() + tag.length() + 2, m.end());
		}

		return result;
	}

	private static void printHelp(Options options) {
		System.out.println("DC Console, version 1.0.0.1" + System.lineSeparator() + "Обеспечивает обмен данными с терминалом" + System.lineSeparator());
		System.out.println("\t-Option <обязательный параметр>");
		for (Option opt : options.getOptions()) {
			// Falls back to the long name for options that have no short name.
			String option = opt.getOpt() != null ? opt.getOpt() : opt.getLongOpt();
			// Hides the 256 numeric SA field options so the help lists only the named settings.
			if (option == null	|| option.matches("^\\d+f"))
				continue;
			if (opt.hasArg())
				System.out.println("\t-" + option + " <значение>   \t" + opt.getDescription());
			else
				System.out.println("\t-" + option + " \t" + opt.getDescription());
		}
	}
}
