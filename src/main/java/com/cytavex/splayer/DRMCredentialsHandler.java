/*
 * Contract the native DRM calls for keyed byte storage, licence removal by id, a time source and a
 * readiness flag.
 */
package com.cytavex.splayer;

/**
 * Where the native DRM keeps its credentials and licences, and the time it trusts.
 */
public interface DRMCredentialsHandler {

    void saveData(String key, byte[] data);

    byte[] getData(String key);

    void deleteLicenses(String licenseId);

    long getTime();

    boolean isReady();
}
