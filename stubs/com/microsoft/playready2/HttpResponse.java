/*
 * Stand-in for the PlayReady SDK (com.microsoft.playready2), a native library that is not served.
 * It asks for no licence and decrypts nothing: the session fetches the manifest it is given over
 * HTTP and hands out its bytes; HttpClient posts for real.
 */
package com.microsoft.playready2;

public class HttpResponse {

    private final int statusCode;
    private final String statusMessage;
    private final byte[] response;
    private final String url;

    HttpResponse(int statusCode, String statusMessage, byte[] response, String url) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.response = response;
        this.url = url;
    }

    public int getStatusCode() { return statusCode; }
    public String getStatusMessage() { return statusMessage; }
    public byte[] getResponse() { return response; }
    public String getUrl() { return url; }
}
