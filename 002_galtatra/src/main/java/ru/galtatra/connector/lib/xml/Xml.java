/*
 * Serializes a DOM Document as XML text onto an output stream through an identity Transformer,
 * encoding characters with Utils.defaultCharset(). The short overload writes an XML declaration
 * and adds no indentation.
 */
package ru.galtatra.connector.lib.xml;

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

import ru.galtatra.connector.utils.Utils;

public class Xml {

    public static void writeDocument(Document document, OutputStream out) {
        // Defaults: keep the XML declaration and write the whole document without line breaks or
        // indentation.
        writeDocument(document, out, true, false);
    }

    public static void writeDocument(Document document, OutputStream out, boolean header, boolean newstring) {
        try {
            Transformer tr = TransformerFactory.newInstance().newTransformer();
            // The encoding named in the declaration and the writer created below use the same
            // charset, so the written bytes match what the header claims.
            tr.setOutputProperty(OutputKeys.ENCODING, Utils.defaultCharset().name());
            if (!header) tr.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            if (newstring) tr.setOutputProperty(OutputKeys.INDENT, "yes");

            DOMSource source = new DOMSource(document);
            OutputStreamWriter fos = new OutputStreamWriter(out, Utils.defaultCharset());
            StreamResult result = new StreamResult(fos);

            tr.transform(source, result);
        } catch (TransformerException | TransformerFactoryConfigurationError e) {
            // Failures go to Utils.e as a message only, and the caller gets no exception.
            Utils.e(e.getMessage());
        }
    }
}
