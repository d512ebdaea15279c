/*
 * Builds the hotel search query and filter from HotelSearchArgs, using the field names in
 * HotelSearchFields. buildQuery requires the name text, availability terms and keyword text, and
 * falls back to match-all when none is given. buildFilter adds exact-term clauses for id, type,
 * level, region, publish flag and the three states, plus a price range. Each helper adds one MUST
 * clause only when its argument is non-blank, or for price not -1, so unset arguments never
 * restrict results. One shared instance comes from getInstance, and the class keeps no per-search
 * state.
 */
package net.taltevan.isone.lucene.search.hotel;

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
import net.taltevan.isone.lucene.util.FullIndexUtils;

import org.apache.commons.lang.StringUtils;

public class HotelQueryBuilder implements QueryBuilder {
	
	/**
	 * Created lazily; getInstance is synchronized, so concurrent first calls cannot create two
	 * instances.
	 */
	private static HotelQueryBuilder builder = null;
	
	private HotelQueryBuilder(){
		
	}
	
	public static synchronized HotelQueryBuilder getInstance(){
		if(builder != null){
			return builder;
		}
		builder = new HotelQueryBuilder();
		return builder;
	}

	public Query buildQuery(SearchArgs searchArgs) throws Exception {
		// Callers must pass HotelSearchArgs, or the cast throws ClassCastException.
		HotelSearchArgs hotelSearchArgs = (HotelSearchArgs) searchArgs;
		BooleanQuery resultQuery = new BooleanQuery();
		// The limit is set through the class, not on this query, so each call resets it to 16384
		// as a class-wide setting.
		BooleanQuery.setMaxClauseCount(1024*16);

		filterByName(hotelSearchArgs, resultQuery);
		filterByEnable(hotelSearchArgs, resultQuery);
		filterByKeyword(hotelSearchArgs, resultQuery);
		
		// With no text or availability criteria, every document matches and only the filter
		// narrows results.
		if (resultQuery.clauses().size() <= 0) {
			resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
		}

		return resultQuery;
	}
	
	public Query buildFilter(SearchArgs searchArgs) throws Exception {
		HotelSearchArgs cargs = (HotelSearchArgs) searchArgs;
		BooleanQuery resultQuery = new BooleanQuery();

		filterById(cargs, resultQuery);
		filterByType(cargs, resultQuery);
		filterByLevel(cargs, resultQuery);
		filterByRegion(cargs, resultQuery);
		filterByPrice(cargs, resultQuery);
		filterByCanPublish(cargs, resultQuery);
		filterByCertifyState(cargs, resultQuery);
		filterByPublishState(cargs, resultQuery);
		filterByEnableState(cargs, resultQuery);

		// Unlike buildQuery, no match-all clause is added, so this can return a query with no
		// clauses.
		return resultQuery;
	}

	private void filterByKeyword(HotelSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {

		if (StringUtils.isNotBlank(searchArgs.getKeyword())) {
			LuceneTextQuery query = new LuceneTextQuery(HotelSearchFields.Indexed.KEYWORD,searchArgs.getKeyword());
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}
	
	private void filterByName(HotelSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {

		if (StringUtils.isNotBlank(searchArgs.getName())) {
			LuceneTextQuery query = new LuceneTextQuery(HotelSearchFields.Keyword.NAME,searchArgs.getName());
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}

	private void filterByEnable(HotelSearchArgs searchArgs, BooleanQuery booleanQuery)throws Exception {
		if (StringUtils.isNotBlank(searchArgs.getEnable())) {
			BooleanQuery query = new BooleanQuery();
			// The argument holds ";"-separated terms in the form the document builder writes, such
			// as "D_Y". The terms are SHOULD clauses inside one MUST group, so "D1_Y;D2_Y" matches
			// a hotel available on either day.
			String[] enables = searchArgs.getEnable().split(";");
			for (String enable : enables) {
				Query subQuery1 = new TermQuery(new Term(HotelSearchFields.Keyword.ENABLE, enable));
				query.add(subQuery1, BooleanClause.Occur.SHOULD);
			}

			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}
	
	private void filterById(HotelSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {

		if (StringUtils.isNotBlank(searchArgs.getId())) {
			Query query = new TermQuery(new Term(HotelSearchFields.Keyword.ID, searchArgs.getId()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}

    private void filterByCertifyState(HotelSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {

        if (StringUtils.isNotBlank(searchArgs.getCertifyState())) {
            Query query = new TermQuery(new Term(HotelSearchFields.Keyword.CERTIFYSTATE, searchArgs.getCertifyState()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByPublishState(HotelSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {

        if (StringUtils.isNotBlank(searchArgs.getPublishState())) {
            Query query = new TermQuery(new Term(HotelSearchFields.Keyword.PUBLISHSTATE, searchArgs.getPublishState()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByEnableState(HotelSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {

        if (StringUtils.isNotBlank(searchArgs.getEnableState())) {
            Query query = new TermQuery(new Term(HotelSearchFields.Keyword.ENABLESTATE, searchArgs.getEnableState()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }
	
	private void filterByType(HotelSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {

		if (StringUtils.isNotBlank(searchArgs.getHotelType())) {
			Query query = new TermQuery(new Term(HotelSearchFields.Keyword.HOTELTYPE, searchArgs.getHotelType()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}
	
	private void filterByRegion(HotelSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {

		if (StringUtils.isNotBlank(searchArgs.getRegionId())) {
			Query query = new TermQuery(new Term(HotelSearchFields.Keyword.REGIONID, searchArgs.getRegionId()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}
	
	private void filterByLevel(HotelSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {

		if (StringUtils.isNotBlank(searchArgs.getLevel())) {
			Query query = new TermQuery(new Term(HotelSearchFields.Keyword.LEVEL, searchArgs.getLevel()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}
	
	private void filterByPrice(HotelSearchArgs searchArgs,
                               BooleanQuery resultQuery) {
		String lowPrice = null;
		String hiPrice = null;

		// -1 marks an unset bound, and a null bound leaves that end of the range open. Both ends
		// are inclusive. Bounds are padded with padInteger, as the indexed price is, so a low of
		// 100 alone matches padded prices from 100 upward.
		if (searchArgs.getLowTotalPrice() != -1) {
			lowPrice = FullIndexUtils
					.padInteger(searchArgs.getLowTotalPrice());
		}
		if (searchArgs.getHighTotalPrice() != -1) {
			hiPrice = FullIndexUtils.padInteger(searchArgs.getHighTotalPrice());
		}

		if(lowPrice != null || hiPrice != null){
			TermRangeQuery range = new TermRangeQuery(HotelSearchFields.Numeric.PRICE,
					lowPrice, hiPrice, true, true);
			resultQuery.add(range, BooleanClause.Occur.MUST);
		}
	}
	
	private void filterByCanPublish(HotelSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {

		// Matches the "Y" or "N" value that HotelDocumentBuilder computes from the merchant and
		// hotel checks.
		if (StringUtils.isNotBlank(searchArgs.getCanPublish())) {
			Query query = new TermQuery(new Term(HotelSearchFields.Keyword.CANPUBLISH_STATE, searchArgs.getCanPublish()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}


}
