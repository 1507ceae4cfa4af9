/*
 * Two-level target that mirrors the reply's nesting; getMessage or getSuccess returns null when
 * its key is absent, so check both before reading the manifest.
 */
package com.raltavo.beinsports.apirest.response;

import com.raltavo.beinsports.model.ManifestMessageSuccess;

/**
 * The VOD manifest reply, {"message": {"success": {"manifest": url}}}.
 */
public class VodServiceResponse {

    private Message message;

    public Message getMessage() {
        return message;
    }

    public static class Message {

        private ManifestMessageSuccess success;

        public ManifestMessageSuccess getSuccess() {
            return success;
        }
    }
}
