/*
 * Holds one queued request: its id, name, URL, body, headers and parameters, with a message and an
 * attempt counter that start as null and zero.
 */
package unnamed;

import java.util.HashMap;

final class Request {
    String name = null;
    int id = 0;
    String url = null;
    byte[] body = null;
    HashMap<String, String> headers = null;
    HashMap<String, String> params = null;
    String message = null;
    /**
     * Counter starts at zero for each new request.
     */
    int attempts = 0;

    Request(int id, String name, String url, byte[] body, HashMap<String, String> headers, HashMap<String, String> params) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.body = body;
        this.headers = headers;
        this.message = null;
        this.params = params;
        this.attempts = 0;
    }
}
