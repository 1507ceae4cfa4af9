package unnamed;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Serves one player's stream on the local proxy, under its root path: the playlist, formatted for
 * the device, and any other path as the session's data from the start the Range header asks for.
 * Failures go to the error listener and answer 500.
 */
final class PlaylistHandler implements HttpRequestHandler {

    final URI rootUri;
    private final String playlistPath;
    private final SessionProxy proxy;
    private final DrmMediaPlayer.ErrorListener errorListener;

    PlaylistHandler(String rootUrl, String playlistUrl, SessionProxy proxy, DrmMediaPlayer.ErrorListener errorListener)
            throws URISyntaxException {
        this.rootUri = new URI(rootUrl);
        this.playlistPath = new URI(playlistUrl).getPath();
        this.proxy = proxy;
        this.errorListener = errorListener;
    }

    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
        try {
            String path = new URI(request.getRequestLine().getUri()).getPath();
            if (path.equals(playlistPath)) {
                String playlist = new String(proxy.fetchData(0, Integer.MAX_VALUE), "UTF-8");
                ByteArrayEntity entity = new ByteArrayEntity(PlaylistFormatter.formatPlaylist(playlist).getBytes("UTF-8"));
                entity.setContentType("application/vnd.apple.mpegurl");
                response.setEntity(entity);
            } else {
                int start = 0;
                if (request.containsHeader("Range"))
                    start = Integer.parseInt(request.getFirstHeader("Range").getValue().replaceAll("bytes=(\\d+)-.*", "$1"));
                response.setEntity(new ByteArrayEntity(proxy.fetchData(start, Integer.MAX_VALUE)));
            }
            response.setStatusCode(HttpStatus.SC_OK);
        } catch (Exception e) {
            errorListener.onError(e);
            response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
        }
    }
}
