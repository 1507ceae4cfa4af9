package unnamed;

import android.net.Uri;

import com.cytavex.hss.HSSDownloadPlaylist;
import com.cytavex.hss.HSSDownloadSegment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for a manifest: builds one HSSDownloadPlaylist per QualityLevel, each holding a
 * segment per chunk start time, and keeps the ProtectionHeader SystemID and decoded data.
 */
public final class SmoothManifestParser extends DefaultHandler
{
    public byte[] protectionData;
    public String systemId;
    public ArrayList<HSSDownloadPlaylist> playlists;
    private StringBuilder textBuffer;
    private long currentTime;
    private String streamUrl;
    private String streamType;
    private String urlTemplate;
    private ArrayList<Long> chunkTimes;
    private ArrayList<HSSDownloadPlaylist> streamPlaylists;
    private String baseUrl;
    private int streamIndex;

    public SmoothManifestParser(String manifestUrl)
    {
        super();
        this.textBuffer = new StringBuilder();
        this.currentTime = 0;
        this.streamUrl = null;
        this.streamType = null;
        this.urlTemplate = null;
        this.chunkTimes = null;
        this.streamPlaylists = null;
        this.baseUrl = null;
        this.streamIndex = 0;
        this.playlists = new ArrayList();
        // Keeps the path through its last char 47, so stream URL templates resolve against the
        // manifest's directory; a path without one throws AssertionError. Example:
        // /a/b.ism/Manifest gives /a/b.ism/.
        this.baseUrl = Uri.parse(manifestUrl).getPath();
        if(this.baseUrl.lastIndexOf(47) >= 0)
        {
            this.baseUrl = this.baseUrl.substring(0,this.baseUrl.lastIndexOf(47) + 1);
            return;
        }
        throw new AssertionError("Manifest must have a .ism in URL");
    }

    public final void startElement(String uri, String localName, String qName, Attributes attr) throws SAXException
    {
        // Text is collected per element, so ProtectionHeader's content is whatever follows its
        // start tag.
        this.textBuffer.delete(0,this.textBuffer.length());
        long r;
        long d;
        // A chunk adds r start times, at least one. A given t resets the clock; t of 0 counts as
        // absent. Example: t=100, d=20, r=3 adds 100, 120, 140 and leaves currentTime at 160. A c
        // element before any StreamIndex throws, since chunkTimes is still null.
        if(localName.equalsIgnoreCase("c"))
        {
            r = 0;
            long t = 0;
            d = 0;
            if(attr.getValue("r") != null)
            {
                r = Long.parseLong(attr.getValue("r"));
            }
            if(attr.getValue("t") != null)
            {
                t = Long.parseLong(attr.getValue("t"));
            }
            if(attr.getValue("d") != null)
            {
                d = Long.parseLong(attr.getValue("d"));
            }
            while(true)
            {
                if(t != 0)
                {
                    this.currentTime = t;
                }
                this.chunkTimes.add(Long.valueOf(this.currentTime));
                this.currentTime = this.currentTime + d;
                r = r - 1;
                if(r <= 0)
                {
                    break;
                }
                t = 0;
                if(0 != 0)
                {
                    break;
                }
            }
        }
        else if(localName.equalsIgnoreCase("StreamIndex"))
        {
            this.streamUrl = null;
            this.streamType = null;
            // Spaces become %20, which is why placeholders are later matched as "{start%20time}".
            // A missing Url attribute throws.
            this.streamUrl = attr.getValue("Url").replace(" ","%20");
            this.streamType = attr.getValue("Type");
            this.urlTemplate = String.format("%s%s",this.baseUrl,this.streamUrl);
            this.streamPlaylists = new ArrayList();
            this.chunkTimes = new ArrayList();
            this.currentTime = 0;
        }
        else if(localName.equalsIgnoreCase("QualityLevel"))
        {
            String bitrate = attr.getValue("Bitrate");
            // QualityLevel must follow a StreamIndex, and Bitrate must be present and numeric.
            String urlString = this.urlTemplate.replace("{bitrate}",bitrate);
            HSSDownloadPlaylist playlist = new HSSDownloadPlaylist();
            playlist.bitrate = Long.parseLong(bitrate);
            playlist.url = urlString;
            playlist.originalUrl = this.streamUrl.replace("{bitrate}",bitrate);
            playlist.index = this.streamIndex;
            playlist.type = this.streamType;
            this.streamPlaylists.add(playlist);
        }
        else if(localName.equalsIgnoreCase("ProtectionHeader"))
        {
            this.systemId = attr.getValue("SystemID");
        }
    }

    public final void characters(char[] ch, int start, int length) throws SAXException
    {
        this.textBuffer.append(ch,start,length);
    }

    public final void endElement(String uri, String localName, String qName) throws SAXException
    {
        if(localName.equalsIgnoreCase("StreamIndex"))
        {
            // Incremented at the end, so QualityLevels inside the first StreamIndex get index 0.
            this.streamIndex = this.streamIndex + 1;
            if(this.streamPlaylists != null && this.chunkTimes != null)
            {
                // The segment number keeps counting across all playlists of this stream: two
                // bitrates with three chunks get 0-2 and 3-5.
                int chunkIndex = 0;
                Iterator playlistIterator = this.streamPlaylists.iterator();
                while(playlistIterator.hasNext())
                {
                    HSSDownloadPlaylist playlist = (HSSDownloadPlaylist)playlistIterator.next();
                    Iterator chunkIterator = this.chunkTimes.iterator();
                    while(chunkIterator.hasNext())
                    {
                        Long chunkTime = (Long) chunkIterator.next();
                        String chunkUrl = playlist.url.replace("{start%20time}",String.valueOf(chunkTime));
                        HSSDownloadSegment segment = new HSSDownloadSegment(chunkUrl,chunkIndex);
                        segment.originalUri = playlist.originalUrl.replace("{start%20time}",String.valueOf(chunkTime));
                        playlist.addSegment(segment);
                        chunkIndex++;
                    }
                }
                this.playlists.addAll(this.streamPlaylists);
            }
        }
        else if(localName.equalsIgnoreCase("ProtectionHeader"))
        {
            try
            {
                // A decode failure leaves protectionData unchanged.
                this.protectionData = ProtectionUtils.decode(this.textBuffer.toString());
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
