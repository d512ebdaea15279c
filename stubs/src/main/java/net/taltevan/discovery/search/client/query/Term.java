/* Stand-in for the maker's discovery search client (not served by any registry): only the members this project calls. */
package net.taltevan.discovery.search.client.query;

public class Term {
    final String field;
    final String text;

    public Term(String field, String text) {
        this.field = field;
        this.text = text;
    }
}
