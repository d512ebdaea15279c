/* Stand-in for the maker's discovery search client (not served by any registry): only the members this project calls. */
package net.taltevan.discovery.search.client.util;

/** A name and its value, e.g. a facet value and its document count. */
public class NamePair {
    private final String name;
    private final String value;

    public NamePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
