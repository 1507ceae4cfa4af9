/*
 * Reads /proc/cpuinfo once, in the constructor, splitting each line at its first colon; toString
 * gives the result as name/cores. Any read failure is swallowed, which leaves whatever was parsed
 * so far, or unknown/0 if nothing was.
 */
package com.cytavex.player;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * The processor as /proc/cpuinfo names it: its hardware or model name, and its cores.
 */
class CpuInfo {

    private String name = "unknown";
    private int cores = 0;

    CpuInfo() {
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            try {
                for (String line; (line = reader.readLine()) != null; ) {
                    // Lines without a colon, such as blank separators, are skipped.
                    int colon = line.indexOf(':');
                    if (colon < 0)
                        continue;
                    String key = line.substring(0, colon).trim();
                    // Every processor line counts as one core, and a later Hardware or model name
                    // line replaces an earlier one. For example, "processor : 0", "processor : 1",
                    // "Hardware : X" give X/2.
                    if (key.equals("processor"))
                        cores++;
                    else if (key.equals("Hardware") || key.equals("model name"))
                        name = line.substring(colon + 1).trim();
                }
            } finally {
                // Closed in finally, so the reader is released even when a line fails to read.
                reader.close();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public String toString() {
        return name + "/" + cores;
    }
}
