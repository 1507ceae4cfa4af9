/*
 * Acquires a license by posting the challenge blob with the library's HttpClient, following
 * redirects up to a bounded count, and returns the raw response body. The target is serverUrl
 * unless urlOverride is set. getCustomData returns url and getSessionInfo returns the challenge
 * field.
 */
package unnamed;

import com.microsoft.playready2.HttpClient;
import com.microsoft.playready2.HttpException;
import com.microsoft.playready2.HttpRedirectRequestedException;
import com.microsoft.playready2.HttpResponse;

/**
 * An Implementation that does the default license acquisition with Microsoft's HTTP Client over the Native API
 */
public final class LicenseAcquirer implements DrmSession {
    public String urlOverride = null;

    public String url = null;

    @Override
    public final String getCustomData() {
        return this.url;
    }

    @Override
    public final SessionInfo getSessionInfo() {
        return this.challenge;
    }

    @Override
    public final byte[] processResponse(byte[] challengeBlob, String serverUrl) throws Exception {
        final String httpHeaders = "Content-Type: text/xml; charset=utf-8\r\nSOAPAction: \"http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense\"\r\n";
        // Each HttpRedirectRequestedException switches to its redirect URL and retries. Once
        // redirectCount reaches RECCOMENDED_RETRY_COUNT, the exception is rethrown.
        int redirectCount = 0;
        String url = serverUrl;
        if (this.urlOverride != null) {
            url = this.urlOverride;
        }
        HttpResponse response = null;
        boolean done = false;
        do {
            // Checked before every attempt, so an interrupted thread leaves the loop with
            // InterruptedException; Thread.interrupted() also clears the flag.
            if (Thread.interrupted())
                throw new InterruptedException();
            try {
                response = HttpClient.doTransaction(url, null, httpHeaders, challengeBlob);
                done = true;
            } catch (HttpRedirectRequestedException e) {
                if (redirectCount >= HttpClient.RECCOMENDED_RETRY_COUNT)
                    throw e;
                redirectCount++;
                url = e.getRedirectUrl();
            }


        }
        while (!done);

        // A 500 with a body is returned just like a 2xx body. Any other status, or a 500 with no
        // body, becomes an HttpException.
        if (response.getStatusCode() == 500 && response.getResponse() != null ||
                response.getStatusCode() >= 200 && response.getStatusCode() <= 299) {
            return response.getResponse();
        }
        throw new HttpException(response.getStatusCode(), response.getStatusMessage(), response.getUrl());
    }

    private SessionInfo challenge = null;
}
