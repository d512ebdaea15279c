/* Stand-in for the maker's discovery search client (not served by any registry): only the members this project calls. */
package net.taltevan.discovery.search.client.services;

public class SumArg {
    private final String field;
    private final String function;

    public SumArg(String field, String function) {
        this.field = field;
        this.function = function;
    }
}
