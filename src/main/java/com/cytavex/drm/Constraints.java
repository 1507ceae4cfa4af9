/*
 * A read-only holder: it has getters and no setters, so an instance that is never filled in
 * reports zero plays, a zero validity window and false.
 */
package com.cytavex.drm;

/**
 * The rights of a licence, filled in by MSDrmWrapper.check_rights: how many plays, the validity
 * window (ms) and whether it changes after the first play.
 */
public class Constraints {

    private int count;
    private long start;
    private long end;
    private boolean changeAfterFirstPlay;

    public int getCount() {
        return count;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public boolean isChangeAfterFirstPlay() {
        return changeAfterFirstPlay;
    }
}
