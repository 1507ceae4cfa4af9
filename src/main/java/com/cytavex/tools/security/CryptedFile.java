/*
 * Serializable record of one stored entry: a save counter and two random file names that the
 * entry's copies alternate between. It holds only plain getters and setters and has no logic of
 * its own.
 */
package com.cytavex.tools.security;

import java.io.Serializable;

/**
 * One entry of the secure store: its name and the two random file names its copies alternate
 * between, with the number of saves.
 */
public class CryptedFile implements Serializable {

    /**
     * Kept fixed so that instances serialized earlier still deserialize; changing it would make
     * those stored records unreadable.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    private int saveCount;
    private String randomName1;
    private String randomName2;

    public void setName(String name) {
        this.name = name;
    }

    public int getSaveCount() {
        return saveCount;
    }

    public void setSaveCount(int saveCount) {
        this.saveCount = saveCount;
    }

    public String getRandomName1() {
        return randomName1;
    }

    public void setRandomName1(String randomName1) {
        this.randomName1 = randomName1;
    }

    public String getRandomName2() {
        return randomName2;
    }

    public void setRandomName2(String randomName2) {
        this.randomName2 = randomName2;
    }
}
