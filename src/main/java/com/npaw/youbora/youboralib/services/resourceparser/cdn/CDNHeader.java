/*
 * Holds one CDN header entry as public mutable fields: its HeaderType, host and value; HeaderType
 * lists five host/type combinations.
 */
package com.npaw.youbora.youboralib.services.resourceparser.cdn;

public final class CDNHeader {
    public HeaderType type;
    public String host;
    public String value;

    public CDNHeader(HeaderType type, String host, String value) {
        this.type = type;
        this.host = host;
        this.value = value;
    }

    public enum HeaderType {
        kHeaderHost,
        kHeaderType,
        kHeaderHostAndType,
        kHeaderTypeAndHost,
        kHeaderNone
    }
}
