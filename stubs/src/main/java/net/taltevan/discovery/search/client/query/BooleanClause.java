/* Stand-in for the maker's discovery search client (not served by any registry): only the members this project calls. */
package net.taltevan.discovery.search.client.query;

public class BooleanClause {

    public enum Occur {
        MUST("must"), SHOULD("should"), MUST_NOT("must_not");

        final String json;

        Occur(String json) {
            this.json = json;
        }
    }

    final Query query;
    final Occur occur;

    BooleanClause(Query query, Occur occur) {
        this.query = query;
        this.occur = occur;
    }
}
