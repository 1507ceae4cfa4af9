/*
 * Pairs an int type with a free-form extra whose class depends on the type; the whole error
 * serializes only if extra does too.
 */
package com.cytavex.hss.downloads;

import java.io.Serializable;

/**
 * Why a download stopped: its type and what goes with it (a folder, an HSSError, a code...).
 */
public class HSSDownloadError implements Serializable {

    private static final long serialVersionUID = 1L;

    public final int type;
    public final Object extra;

    public HSSDownloadError(int type, Object extra) {
        this.type = type;
        this.extra = extra;
    }
}
