/*
 * Parses a SAX reply into the public url and md5 fields; the parent handler collects each
 * element's text in buffer and reads the status.
 */
package unnamed;

import org.xml.sax.SAXException;

/**
 * Reads a library URL reply: its status, url and md5 elements.
 */
public final class FileEntryHandler extends ResponseHandler {

    public String url;
    public String md5;

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        // Matches on localName; values are trimmed, and a repeated element keeps the last value.
        if (localName.equals("url"))
            url = buffer.toString().trim();
        else if (localName.equals("md5"))
            md5 = buffer.toString().trim();
    }
}
