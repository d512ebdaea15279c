/*
 * Carries a search type name and a JSON query string for the search client, which reads the type
 * through getSearchType and builds the query through the shared JavascriptSearchQueryBuilder.
 */
package net.taltevan.isone.modules.jobs.search;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

/**
 * 获取查询字符串
 * 
 */
public class JavascriptSearchArgs extends SearchArgs {

	String type;
	
	String queryArgs;
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	
	public String getQueryArgs() {
		return queryArgs;
	}
	
	public void setQueryArgs(String queryArgs) {
		this.queryArgs = queryArgs;
	}
	
	@Override
	public SearchType getSearchType() {
		// When no type is given the search uses GENERAL; any other value is looked up by its exact
		// name in SearchTypes.
		if (type == null) {
			return SearchTypes.GENERAL;
		} else {
			return SearchTypes.valueOf(type);
		}
	}

	@Override
	public QueryBuilder getQueryBuilder() {
		// Every call returns the same lazily created builder, which parses queryArgs only when its
		// buildQuery is called.
		return JavascriptSearchQueryBuilder.createInstance();
	}

}
