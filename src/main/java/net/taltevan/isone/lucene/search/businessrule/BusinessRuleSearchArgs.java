/*
 * Search arguments that report the BUSINESSRULE search type and return the shared
 * BusinessRuleQueryBuilder, whose buildQuery and buildFilter cast them back to this class.
 */
package net.taltevan.isone.lucene.search.businessrule;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

public class BusinessRuleSearchArgs extends SearchArgs {


    @Override
    public SearchType getSearchType() {
        return SearchTypes.BUSINESSRULE;
    }


    @Override
    public QueryBuilder getQueryBuilder() {
        return BusinessRuleQueryBuilder.getInstance();
    }
}
