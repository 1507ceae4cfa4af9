package unnamed;

import org.xml.sax.SAXException;

/**
 * Reads a network check reply: its result element, true or false; null when there is none.
 */
final class ResponseParser extends ResponseHandler {

    Boolean result;

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        if (localName.equals("result"))
            result = Boolean.valueOf(buffer.toString().trim());
    }
}
