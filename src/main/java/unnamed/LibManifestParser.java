/*
 * SAX handler, built on ResponseHandler, that collects lib elements into Lib objects. Start tags
 * read a lib's attributes into currentLib, and end tags take the element's text from the inherited
 * buffer as its URL and add the lib to libs. A cert element's text is handed to FingerprintManager
 * as a public key.
 */
package unnamed;

import android.text.TextUtils;

import com.cytavex.hss.data.Lib;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class LibManifestParser extends ResponseHandler {

  private Lib currentLib = null;

  public List<Lib> libs = new ArrayList<>();

  @Override
  public final void startElement(String uri, String localName, String qName, Attributes attributes)
      throws SAXException {
    super.startElement(uri, localName, qName, attributes);

    if (localName.equals("libs")) {
      // A libs element starts a fresh list, dropping any libs collected before it.
      libs = new ArrayList<>();
    } else if (localName.equals("lib")) {
      // a lib without a name is skipped, not taken for the previous one
      currentLib = null;
      if (!TextUtils.isEmpty(attributes.getValue("name"))) {
        currentLib = new Lib(-1);

        if (attributes.getValue("id") != null) {
          currentLib.setId(Integer.parseInt(attributes.getValue("id")));
        }

        if (attributes.getValue("type") != null) {
          currentLib.setType(Integer.parseInt(attributes.getValue("type")));
        }

        if (attributes.getValue("encrypted") != null) {
          // Only the exact text "true" counts as encrypted; "TRUE" or "1" give false.
          currentLib.setEncrypted(attributes.getValue("encrypted").equals("true"));
        }

        if (attributes.getValue("name") != null) {
          currentLib.setName(attributes.getValue("name"));
        }

        if (attributes.getValue("md5") != null) {
          currentLib.setMd5(attributes.getValue("md5"));
        }
      }
    }
  }

  @Override
  public final void endElement(String uri, String localName, String qName) throws SAXException {
    super.endElement(uri, localName, qName);

    // lib's text information
    if (localName.equals("lib") && currentLib != null) {
      // Whitespace-only text leaves the URL unset; otherwise the trimmed text becomes the URL and
      // the lib is marked as always having the same URL.
      if (!TextUtils.isEmpty(buffer.toString().trim())) {
        currentLib.setUrl(buffer.toString().trim());
        currentLib.setHasAlwaysSameUrl(true);
      }

      // Reached only for libs that had a name, since unnamed ones leave currentLib null.
      libs.add(currentLib);
    } else if (localName.equals("cert")) { // certificate
      // The certificate text is passed as it is, without trimming.
      FingerprintManager.getInstance().setPublicKey(buffer.toString());
    }
  }
}
