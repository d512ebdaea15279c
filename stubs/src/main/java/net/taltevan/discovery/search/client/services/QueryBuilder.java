/* Stand-in for the maker's discovery search client (not served by any registry): only the members this project calls. */
package net.taltevan.discovery.search.client.services;

import net.taltevan.discovery.search.client.query.Query;

public interface QueryBuilder {

    Query buildQuery(SearchArgs searchArgs) throws Exception;

    Query buildFilter(SearchArgs searchArgs) throws Exception;
}
