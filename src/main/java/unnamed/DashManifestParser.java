/*
 * SAX handler that turns a DASH MPD into one HSSDownloadPlaylist per Representation, each holding
 * an init segment followed by media segment URLs. startElement reads the presentation duration,
 * opens Representations and builds segments either from a SegmentTemplate duration or from each
 * SegmentTimeline S entry. endElement collects finished Representations and, at the end of an
 * AdaptationSet, copies segments built from a set-level template (pendingPlaylist) into
 * Representations that have none. Fields such as the template strings, startNumber and
 * currentTimeTicks carry state between callbacks, so elements must arrive in document order.
 * Content-id element text is collected into marlinContentIds.
 */
package unnamed;

import android.net.Uri;

import com.cytavex.hss.HSSDownloadPlaylist;
import com.cytavex.hss.HSSDownloadSegment;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses a DashMPD and creates a {@link HSSDownloadPlaylist} structure, to get all the URIs. This
 * parser can handle templates, numbered and timed.
 */
public final class DashManifestParser extends DefaultHandler {

  /**
   * Output list: every Representation with a new id, in document order.
   */
  public ArrayList<HSSDownloadPlaylist> playlists = new ArrayList<>();
  /**
   * Content ids stored as the bytes of their text, grouped under an integer key.
   */
  public HashMap<Integer, ArrayList<byte[]>> marlinContentIds = new HashMap<>();
  private HSSDownloadPlaylist currentRepresentation;
  private String baseUrl = null;
  /**
   * Length of the whole presentation in seconds, set by the MPD element; it must be read before
   * any SegmentTemplate uses it.
   */
  private double presentationDurationSec = 0;
  /**
   * Zero-based position of the current AdaptationSet, copied into each playlist's index and
   * advanced when the set ends.
   */
  private int adaptationSetIndex = 0;

  private String initUrlTemplate;
  private String mediaUrlTemplate;
  private int startNumber;
  private int timescale;
  private int segmentCount;
  /**
   * Media time, in timescale ticks, of the next timeline segment; used to fill $Time$.
   */
  private long currentTimeTicks = 0;
  private boolean inRepresentation = false;

  /**
   * Segments from a SegmentTemplate found outside a Representation; any $RepresentationID$ in
   * their URLs is filled in per Representation when the AdaptationSet ends.
   */
  private HSSDownloadPlaylist pendingPlaylist; // for templatized manifest
  /**
   * Representations of the current AdaptationSet; an AdaptationSet start must create it before any
   * Representation ends.
   */
  private ArrayList<HSSDownloadPlaylist> adaptationPlaylists = null;
  /**
   * Text of the current element; it is cleared at every start tag.
   */
  private StringBuilder textBuffer = new StringBuilder();

  public DashManifestParser(String absoluteManifestUrl) {
    baseUrl = Uri.parse(absoluteManifestUrl).getPath();

    if (baseUrl.indexOf(".mpd") < 0) {
      throw new IllegalArgumentException("Manifest must have a .mpd in URL");
    }

    // Only the URL path up to its last slash is kept, so a manifest at path /a/b/m.mpd gives /a/b/
    // and segment URLs built from it are paths without scheme or host.
    baseUrl = baseUrl.substring(0, baseUrl.lastIndexOf('/') + 1);
  }

  /**
   * Converts an ISO 8601 duration to seconds, skipping years and months: "PT1H2M3.5S" gives 3600 +
   * 120 + 3.5 = 3723.5. Days, hours and minutes are cut to whole numbers by the long cast; only
   * seconds keep their fraction.
   */
  private static double parseIsoDuration(String duration) {
    String input = duration.trim();

    int cursor = 0;
    char firstChar = input.charAt(cursor);
    if (firstChar != 'P') {
      throw new IllegalArgumentException("Invalid Iso8601 duration");
    }

    input = input.substring(1);

    double totalSeconds = 0;
    boolean inTimeSection = false;

    nextNumber:
    while (input.length() > 0) {
      // look for a number
      int numLen = 0;
      double num;
      try {
        while (numLen < input.length()
            && (Character.isDigit(input.charAt(numLen)) || input.charAt(numLen) == '.')) {
          ++numLen;
        }
        // A run of digits and dots becomes the number; an empty run gives 0, and a malformed run
        // such as "1.2.3" falls back to 0 through the catch.
        num = numLen > 0 ? Double.parseDouble(input.substring(0, numLen)) : 0;
      } catch (Exception e) {
        num = 0;
      }

      // skip characters up to the unit designator of that number
      while (input.length() > 0) {
        // The first character after the number is taken as its unit; an unknown character is
        // dropped and the next one tried with the same number.
        char c = input.charAt(0);
        input = input.substring(1);
        switch (c) {
          case 'Y':
            // skip years
            continue nextNumber;
          case 'D':
            totalSeconds += (long) num * 3600 * 24;
            continue nextNumber;
          case 'H':
            totalSeconds += (long) num * 3600;
            continue nextNumber;
          // M means months before the T marker and minutes after it.
          case 'M':
            if (inTimeSection) {
              totalSeconds += (long) num * 60;
            }
            //else: skip months
            continue nextNumber;
          case 'S':
            totalSeconds += num;
            continue nextNumber;
          case 'T':
            inTimeSection = true;
            continue nextNumber;
        }
      }
    }

    return totalSeconds;
  }

  @Override
  public final void startElement(String namespaceURI, String localName, String qName,
      Attributes attributes)
      throws SAXException {
    // Each element collects its own text, so a start tag discards what the previous element
    // gathered.
    textBuffer.delete(0, textBuffer.length());

    if (localName.equalsIgnoreCase("MPD")) {
      presentationDurationSec =
          parseIsoDuration(attributes.getValue("mediaPresentationDuration"));

      // Only manifests whose profiles include isoff-live are accepted; any other profile stops
      // parsing with an exception.
      if (!attributes.getValue("profiles").contains("isoff-live")) {
        throw new IllegalArgumentException(
            "HSSDownloadManager only supports download of isoff-live profile for dash");
      }
    } else if (localName.equalsIgnoreCase("Representation")) {
      String bandwidth = attributes.getValue("bandwidth");
      String codec = attributes.getValue("codecs");
      inRepresentation = true;
      currentRepresentation = new HSSDownloadPlaylist();
      currentRepresentation.representationId = attributes.getValue("id");
      currentRepresentation.bitrate = Long.parseLong(bandwidth);
      // Links the Representation to its AdaptationSet by position.
      currentRepresentation.index = adaptationSetIndex;

      // The type comes from the codec prefix: "avc1.64001f" gives video, while a missing or
      // unknown codec gives data.
      if (codec != null) {
        if (codec.startsWith("avc1")) {
          currentRepresentation.type = "video";
        } else if (codec.startsWith("mp4a")) {
          currentRepresentation.type = "audio";
        } else if (codec.startsWith("stpp")) {
          currentRepresentation.type = "text";
        } else {
          currentRepresentation.type = "data";
        }
      } else {
        currentRepresentation.type = "data";
      }
    } else if (localName.equalsIgnoreCase("SegmentTemplate")) {
      initUrlTemplate = attributes.getValue("initialization");
      mediaUrlTemplate = attributes.getValue("media");
      // the start number is 1 when the template does not give it
      startNumber = attributes.getValue("startNumber") == null ? 1
          : Integer.parseInt(attributes.getValue("startNumber"));
      timescale = Integer.parseInt(attributes.getValue("timescale"));
      // segmentCount restarts at 0 so the init segment always gets index 0.
      segmentCount = 0;
      currentTimeTicks = 0;

      if (attributes.getValue("duration") != null) {
        int durationTicks = Integer.parseInt(attributes.getValue("duration"));
        // round up to get the correct number of segments
        int totalSegments = (int) ((presentationDurationSec * timescale / durationTicks)
            + (presentationDurationSec * timescale % durationTicks == 0 ? 0 : 1));

        HSSDownloadPlaylist playlist;
        // Inside a Representation the segments go straight into it; otherwise the template covers
        // the whole AdaptationSet and is kept in pendingPlaylist for copying later.
        if (inRepresentation) {
          playlist = currentRepresentation;
        } else {
          playlist = new HSSDownloadPlaylist();
          pendingPlaylist = playlist;
        }

        // add init segment
        HSSDownloadSegment segment =
            new HSSDownloadSegment(baseUrl + initUrlTemplate, segmentCount++);
        segment.originalUri = initUrlTemplate;
        playlist.addSegment(segment);

        // With startNumber 1 and 31 segments, numbers 1 to 31 are used and the segments get
        // indexes 1 to 31 after the init segment.
        for (int i = startNumber; i < startNumber + totalSegments; ++i) {
          // for each number there is a segment
          String mediaUrl = mediaUrlTemplate;

          int dollarNumber = mediaUrlTemplate.indexOf("$Number");
          if (dollarNumber != -1) {
            int endDollar = mediaUrlTemplate.indexOf('$', dollarNumber + 1);
            if (endDollar != -1) {
              // Text between "$Number" and the closing '$' is a format such as "%05d", so
              // "seg-$Number%05d$.m4s" with 7 gives "seg-00007.m4s"; a bare "$Number$" uses "%d".
              String formatModifier = mediaUrlTemplate.substring(dollarNumber + 7, endDollar);
              if (formatModifier == null || formatModifier.equals("")) {
                formatModifier = "%d";
              }

              // patch up the url
              mediaUrl = String.format("%s%s%s",
                  mediaUrlTemplate.substring(0, dollarNumber),
                  String.format(formatModifier, i),
                  mediaUrlTemplate.substring(endDollar + 1));
            }
          }

          // add segment
          segment = new HSSDownloadSegment(baseUrl + mediaUrl, segmentCount++);
          segment.originalUri = mediaUrl;
          playlist.addSegment(segment);
        }
      } else {
        // Without a duration only the init segment is added here; the media segments come from the
        // S entries of the SegmentTimeline.
        HSSDownloadPlaylist playlist;
        if (inRepresentation) {
          playlist = currentRepresentation;
        } else {
          playlist = new HSSDownloadPlaylist();
          pendingPlaylist = playlist;
        }

        // add init segment
        HSSDownloadSegment segment =
            new HSSDownloadSegment(baseUrl + initUrlTemplate, segmentCount++);
        segment.originalUri = initUrlTemplate;
        playlist.addSegment(segment);
      }
    } else if (localName.equals("S")) {
      // Each S entry adds r + 1 segments of d ticks each; t, when given, resets the running time.
      HSSDownloadPlaylist playlist;
      if (inRepresentation) {
        playlist = currentRepresentation;
      } else {
        playlist = pendingPlaylist;
      }

      long duration = 0;
      if (attributes.getValue("d") != null) {
        duration = Long.valueOf(attributes.getValue("d"));
      }
      if (attributes.getValue("t") != null) {
        currentTimeTicks = Long.valueOf(attributes.getValue("t"));
      }

      int repeatCount = 0;
      if (attributes.getValue("r") != null) {
        repeatCount = Integer.valueOf(attributes.getValue("r"));
      }

      // For example t=0, d=2000, r=2 gives $Time$ values 0, 2000 and 4000 and leaves
      // currentTimeTicks at 6000 for the next S.
      for (int i = 0; i <= repeatCount; ++i) {
        // for each number there is a segment
        String mediaUrl = mediaUrlTemplate;

        int dollarNumber = mediaUrlTemplate.indexOf("$Number");
        if (dollarNumber != -1) {
          int endDollar = mediaUrlTemplate.indexOf('$', dollarNumber + 1);
          if (endDollar != -1) {
            String formatModifier = mediaUrlTemplate.substring(dollarNumber + 7, endDollar);
            if (formatModifier == null || formatModifier.equals("")) {
              formatModifier = "%d";
            }

            // patch up the url
            mediaUrl = String.format("%s%s%s",
                mediaUrlTemplate.substring(0, dollarNumber),
                String.format(formatModifier, startNumber++),
                mediaUrlTemplate.substring(endDollar + 1));
          }
        }

        int dollarTime = mediaUrlTemplate.indexOf("$Time");
        if (dollarTime != -1) {
          int endDollar = mediaUrlTemplate.indexOf('$', dollarTime + 1);
          if (endDollar != -1) {
            String formatModifier = mediaUrlTemplate.substring(dollarTime + 5, endDollar);
            if (formatModifier == null || formatModifier.equals("")) {
              formatModifier = "%d";
            }

            // patch up the url
            mediaUrl = String.format("%s%s%s",
                mediaUrlTemplate.substring(0, dollarTime),
                String.format(formatModifier, currentTimeTicks),
                mediaUrlTemplate.substring(endDollar + 1));
          }
        }

        currentTimeTicks += duration;

        // add segment
        HSSDownloadSegment segment = new HSSDownloadSegment(baseUrl + mediaUrl, segmentCount++);
        segment.originalUri = mediaUrl;
        playlist.addSegment(segment);
      }
    } else if (localName.equals("AdaptationSet")) {
      // Each AdaptationSet starts an empty list of its own Representations.
      adaptationPlaylists = new ArrayList<>();
    }
  }

  @Override
  public final void characters(char[] ch, int start, int length) throws SAXException {
    // Text is appended because SAX may deliver one element's text in several calls.
    textBuffer.append(ch, start, length);
  }

  @Override
  public final void endElement(String namespaceURI, String localName, String qName)
      throws SAXException {
    if (localName.equals("Representation")) {
      inRepresentation = false;

      // check if there is not an already existing property
      boolean alreadyExists = false;
      // A Representation whose id matches an earlier one is left out of both lists; null ids never
      // match.
      for (HSSDownloadPlaylist playlist : playlists) {
        if (playlist.representationId != null
            && playlist.representationId.equals(currentRepresentation.representationId)) {
          alreadyExists = true;
          break;
        }
      }
      if (!alreadyExists) {
        adaptationPlaylists.add(currentRepresentation);
        playlists.add(currentRepresentation);
      }
    } else if (localName.equals("AdaptationSet")) {
      // for all representation in adaptation set add segments from main list (case where only one
      // segmentTemplate is specified for all the adaptation set)
      for (HSSDownloadPlaylist playlist : adaptationPlaylists) {
        if (playlist.segments == null || (playlist.segments.size() == 0) && pendingPlaylist != null
            && pendingPlaylist.segments != null) {
          int index = 0;
          // Copies are renumbered from 0, and $RepresentationID$ is replaced in both the full and
          // the original URI, with an empty string when the id is missing.
          for (HSSDownloadSegment segment : pendingPlaylist.segments) {
            HSSDownloadSegment newSegment =
                new HSSDownloadSegment(
                    segment.uri.replace("$RepresentationID$",
                        playlist.representationId == null ? "" : playlist.representationId),
                    index++);
            newSegment.originalUri =
                segment.originalUri.replace("$RepresentationID$",
                    playlist.representationId == null ? "" : playlist.representationId);
            playlist.addSegment(newSegment);
          }
        }
      }

      // Cleared so a set-level template does not carry into the next AdaptationSet.
      pendingPlaylist = null;
      adaptationSetIndex++;
    } else if (qName.equals("mas:MarlinContentId")) {
      int type = 4; // key under which Marlin content ids are stored
      ArrayList<byte[]> contentIds = marlinContentIds.get(type);
      if (contentIds == null) {
        contentIds = new ArrayList<>();
        marlinContentIds.put(type, contentIds);
      }

      String newContentId = textBuffer.toString();
      int i = 0;
      // An id already stored, compared case-insensitively after decoding the stored bytes with the
      // platform charset, is not added twice; reaching the end of the list means no match was
      // found.
      for (; i < contentIds.size(); i++) {
        String contentId = new String(contentIds.get(i));
        if (contentId.equalsIgnoreCase(newContentId)) {
          break;
        }
      }

      if (i == contentIds.size()) {
        contentIds.add(newContentId.getBytes());
      }
    }
  }
}
