// Stand-in for Oracle WSM XML utilities: namespace-aware DOM parsing with JAXP.
package oracle.wsm.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.wsm.policy.parser.PolicyParseFailedException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Every parse builds a fresh namespace-aware JAXP builder; malformed XML surfaces as an
 * IOException, or as PolicyParseFailedException from the stream variant, and a parser
 * configuration failure is wrapped in IOException. parseXMLDocument records the URL as the
 * source's system ID.
 */
public class XMLUtils
{
    /** A new empty DOM document. */
    public static Document getEmptyDocument(boolean namespaceAware) throws ParserConfigurationException
    {
        return builder(namespaceAware).newDocument();
    }

    /** Parses XML text; text that is not well-formed XML gives an IOException. */
    public static Document strToDocument(String xml) throws IOException
    {
        return parseOrIOException(new InputSource(new StringReader(xml)));
    }

    /** Parses an XML stream; the second flag is not used by this stand-in. */
    public static Document getDocFromInputStream(InputStream in, boolean useXDK)
        throws IOException, PolicyParseFailedException
    {
        try
        {
            return parse(new InputSource(in));
        }
        catch (SAXException e)
        {
            throw new PolicyParseFailedException("Not a well-formed XML document: " + e.getMessage(), e);
        }
    }

    /** Reads and parses the XML document at a URL. */
    public static Document parseXMLDocument(URL url) throws IOException
    {
        try (InputStream in = url.openStream())
        {
            InputSource source = new InputSource(in);
            source.setSystemId(url.toExternalForm());
            return parseOrIOException(source);
        }
    }

    private static Document parseOrIOException(InputSource source) throws IOException
    {
        try
        {
            return parse(source);
        }
        catch (SAXException e)
        {
            throw new IOException("Not a well-formed XML document: " + e.getMessage(), e);
        }
    }

    private static Document parse(InputSource source) throws IOException, SAXException
    {
        try
        {
            DocumentBuilder builder = builder(true);
            builder.setErrorHandler(new DefaultHandler());
            return builder.parse(source);
        }
        catch (ParserConfigurationException e)
        {
            throw new IOException(e);
        }
    }

    private static DocumentBuilder builder(boolean namespaceAware) throws ParserConfigurationException
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(namespaceAware);
        return factory.newDocumentBuilder();
    }
}
