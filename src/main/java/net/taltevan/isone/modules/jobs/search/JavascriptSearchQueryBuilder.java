/*
 * Turns the JSON held in JavascriptSearchArgs.queryArgs into a query tree for the search client.
 * The public buildQuery parses that JSON and passes it to the private buildQuery, which dispatches
 * on "mode": buildSimple handles a single condition, and buildAdvance handles a list of conditions
 * joined by and, or and not. A simple condition of type "list" goes to buildSubQuery. buildAdvance
 * and buildSubQuery call buildQuery again for each entry, so conditions can nest to any depth; a
 * builder returns null for a condition it cannot use, and callers skip it.
 */
package net.taltevan.isone.modules.jobs.search;

import net.taltevan.discovery.search.client.query.BooleanClause;
import net.taltevan.discovery.search.client.query.BooleanQuery;
import net.taltevan.discovery.search.client.query.MatchAllDocsQuery;
import net.taltevan.discovery.search.client.query.LuceneTextQuery;
import net.taltevan.discovery.search.client.query.Query;
import net.taltevan.discovery.search.client.query.Term;
import net.taltevan.discovery.search.client.query.TermQuery;
import net.taltevan.discovery.search.client.query.TermRangeQuery;
import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 根据查询条件获取检索返回
 * 
 */
public class JavascriptSearchQueryBuilder implements QueryBuilder {

	
	/**
	 * Shared instance handed out by createInstance; the builder keeps no per-query state, so one
	 * object serves every search.
	 */
	static JavascriptSearchQueryBuilder queryBuilder = null;
	
	
	public static JavascriptSearchQueryBuilder createInstance(){
		if (queryBuilder == null) {
			queryBuilder = new JavascriptSearchQueryBuilder();
		}
		return queryBuilder;
	}
	
	private Query buildQuery(JSONObject jQry) throws Exception{
		String mode = jQry.optString("mode");
		if (StringUtils.isBlank(mode)) {
			mode = "simple";
		}	
		// Only the exact value "simple", or a blank mode, selects buildSimple; any other value,
		// such as "advance" or "Simple", goes to buildAdvance.
		if (mode.equals("simple")) {
			return buildSimple(jQry);
		}else {
			return buildAdvance(jQry);
		}
	}
	
	private Query buildAdvance(JSONObject jArgs) throws Exception{
		BooleanQuery resultQuery = new BooleanQuery();
		// Without a "q" array the whole condition yields null, whereas an empty array yields an
		// empty BooleanQuery.
		JSONArray q = jArgs.optJSONArray("q");
		if (q != null) {
			for (int i = 0 ; i< q.length() ; i++) {
				JSONObject jQry = q.optJSONObject(i);
				String op = jQry.optString("op");
				if (StringUtils.isBlank(op)) {
					op = "and";
				}
				
				Query qry = buildQuery(jQry);
				
				if (qry != null) {
					// Unknown or blank ops act like "and". For example, two term entries on a=1
					// with op "and" and on b=2 with op "not" give a query that requires a=1 and
					// excludes b=2.
					if (op.equals("and")) {
						resultQuery.add(qry,BooleanClause.Occur.MUST);
					}else if (op.equals("or")){
						resultQuery.add(qry,BooleanClause.Occur.SHOULD);
					}else if (op.equals("not")){
						resultQuery.add(qry,BooleanClause.Occur.MUST_NOT);
					}else {
						resultQuery.add(qry,BooleanClause.Occur.MUST);
					}
				}
			}
			
			return resultQuery;
		}
		return null;
	}
	
	private Query buildSimple(JSONObject jArgs) throws Exception {
		String type = jArgs.optString("type");
		if (StringUtils.isBlank(type)) {
			return null;
		}
		
		if (type.equals("text")) {
			String fieldName = jArgs.optString("n");
			String fieldValue = jArgs.optString("v");
			if (StringUtils.isNotBlank(fieldName) && StringUtils.isNotBlank(fieldValue)) {
				return new LuceneTextQuery(fieldName, fieldValue);
			} else {
				return null;
			}
		} else if (type.equals("term")) {
			String fieldName = jArgs.optString("n");
			String fieldValue = jArgs.optString("v");
			if (StringUtils.isNotBlank(fieldName) && StringUtils.isNotBlank(fieldValue)) {
				return new TermQuery(new Term(fieldName,fieldValue));
			} else {
				return null;
			}
		} else if (type.equals("range")) {			
			String fieldName = jArgs.optString("n");
			// Passing a null default leaves a missing bound as null, so either bound alone is
			// enough and the absent one reaches TermRangeQuery as null; any bound that is given is
			// inclusive.
			String high = jArgs.optString("high" , null);
			String low = jArgs.optString("low" , null);
			if (StringUtils.isNotBlank(fieldName) && (StringUtils.isNotBlank(high) || StringUtils.isNotBlank(low))) {
				return new TermRangeQuery(fieldName, low, high, true, true);
			} else {
				return null;
			}
		} else if (type.equals("list")) {
			JSONArray subQuery = jArgs.optJSONArray("subQuery");
			if (subQuery != null && subQuery.length() > 0) {
				return buildSubQuery(subQuery);
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	
	private BooleanQuery buildSubQuery(JSONArray subQuery) throws Exception {
		if (subQuery == null || subQuery.length() == 0 ) {
			return null;
		}
		BooleanQuery resultQuery = new BooleanQuery();
		for (int i = 0; i < subQuery.length(); i++) {
			JSONObject jQry = subQuery.optJSONObject(i);
			Query qry = buildQuery(jQry);
			if (qry != null) {
				// Every entry becomes an optional clause, so a list acts as an OR of its usable
				// entries; if no entry is usable the result is an empty BooleanQuery rather than
				// null.
				resultQuery.add(qry, BooleanClause.Occur.SHOULD);
			}
		}
		return resultQuery;
	}
	
	@Override
	public Query buildQuery(SearchArgs searchArgs) throws Exception {
		JavascriptSearchArgs args = (JavascriptSearchArgs) searchArgs;
		BooleanQuery resultQuery = new BooleanQuery();
		// Raises the clause limit through a static setter, so the new limit applies to every
		// BooleanQuery in the process, not just this one.
		BooleanQuery.setMaxClauseCount(16384);
		// queryArgs must be a JSON object string; malformed text makes the JSONObject constructor
		// throw.
		JSONObject jArgs = new JSONObject(args.getQueryArgs());
		Query q = null;
		if (jArgs != null) {
			q = buildQuery(jArgs);
		}
		
		// A query that yields nothing usable matches all documents. For example, {} has a blank
		// mode, so it goes to buildSimple, which returns null for its blank type, and this line
		// then adds MatchAllDocsQuery.
		if (q == null){
			resultQuery.add(new MatchAllDocsQuery(),BooleanClause.Occur.MUST);
		}else{
			resultQuery.add(q,BooleanClause.Occur.MUST);
		}
		
		return resultQuery;
	}

	@Override
	public Query buildFilter(SearchArgs searchArgs) throws Exception {
		// No filter is applied, so results are narrowed only by the query from buildQuery.
		return new MatchAllDocsQuery();
	}

}
