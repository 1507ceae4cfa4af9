/*
 * Callback that handles a license challenge for a given server URL.
 */
package com.cytavex.splayer;

public interface SPlayerPlayreadyHandler {
    public boolean handleLicenseRequest(String challenge, String licenseServerUrl, StringBuffer response);	
}
