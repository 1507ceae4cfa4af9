/*
 * Holds the details text of that error body, null when absent; other JSON properties are skipped.
 */
package com.raltavo.beinsports.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Error body of a Youbora call, {"details": "..."}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorYouboraResponse {

    private String details;

    public String getDetails() {
        return details;
    }
}
