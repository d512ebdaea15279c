/*
 * Holds a map of named engines in a static field, so calling the setter on any instance makes the
 * map visible to all code.
 */
package net.taltevan.pigeonAdapter;

import java.util.Map;

import net.taltevan.pigeon.adapter.IPigeonEngine;

public class PigeonEngines {
    public static Map pigeons;

    public void setPigeons(Map<String, IPigeonEngine> pigeons) {
        PigeonEngines.pigeons = pigeons;
    }

    public Map<String, IPigeonEngine> getPigeons() {
        return pigeons;
    }
}
