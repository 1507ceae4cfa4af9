/*
 * Callback contract for DRM module setup, selection, sessions and per-session data, installed
 * through setModuleHandler.
 */
package com.cytavex.splayer;

public interface SPlayerModuleInitHandler {
    public boolean initModule(int moduleType);
    public int selectModule(int[] drmScheme);
    public int openSession(int moduleType, byte[] drmID, int[] error);
    public int closeSession(int moduleType, int session);
    public Object getSpecificData(int moduleType, int session, int dataType);
}
