package unnamed;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the SDK's XML reply parsers: the text of the element being read, and the reply's status
 * from its status element (0 when ok).
 */
public class ResponseHandler extends DefaultHandler {

    protected StringBuilder buffer = new StringBuilder();
    public int statusCode = -1;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        buffer.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        buffer.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (localName.equals("status")) {
            try {
                statusCode = Integer.parseInt(buffer.toString().trim());
            } catch (NumberFormatException e) {
                statusCode = -1;
            }
        }
    }
}
