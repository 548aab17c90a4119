/*
 * Serializes a DOM document to a byte stream in the shared windows-1251 charset using an identity
 * Transformer. The ENCODING property makes the XML declaration name the same charset the writer
 * uses. Transform errors are logged and not thrown.
 */
package ru.galtatra.util;

import java.io.OutputStream;
import java.io.OutputStreamWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import ru.galtatra.util.logging.Log;

public class Xml
{
    private static Log logger = Log.getInstance();

    public static void writeDocument(Document document, OutputStream out)
            throws TransformerFactoryConfigurationError
    {
        try {
            Transformer tr = TransformerFactory.newInstance().newTransformer();
            tr.setOutputProperty(OutputKeys.ENCODING, Utils.defaultCharset().name());
            DOMSource source = new DOMSource(document);
            // The writer wraps out without closing it, so the caller still owns out.
            OutputStreamWriter fos = new OutputStreamWriter(out, Utils.defaultCharset());
            StreamResult result = new StreamResult(fos);
            tr.transform(source, result);
        } catch (TransformerException e) {
            // Index 0 is getStackTrace itself, so index 1 is writeDocument and the logged class
            // name is Xml.
            logger.e(Thread.currentThread().getStackTrace()[1].getClassName(), e);
        }
    }
}
