/* Stand-in for org.json's JSONString (the project's org.json is a patched one that no registry serves). */
package org.json;

/** A value that writes its own JSON text. */
public interface JSONString {
    String toJSONString();
}
