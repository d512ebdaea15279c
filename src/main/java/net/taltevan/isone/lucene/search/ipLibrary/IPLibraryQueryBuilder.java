/*
 * Builds IP-library search queries through a single shared instance. Unlike the interaction-log
 * builder, buildQuery holds every criterion as a MUST clause: id, single IP, address text, region
 * and begin/end range. It falls back to match-all when none is set, and buildFilter returns an
 * empty query. IPs are turned into longs by IPLibraryUtils.coverIpToLong and padded with
 * FullIndexUtils.padInteger, so term ranges compare them as numbers against the padded fields
 * written by IPLibraryDocumentBuilder.
 */
package net.taltevan.isone.lucene.search.ipLibrary;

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
import net.taltevan.isone.modules.ipLibrary.IPLibraryUtils;

import org.apache.commons.lang.StringUtils;

public class IPLibraryQueryBuilder implements QueryBuilder {
    private static IPLibraryQueryBuilder builder;

    private IPLibraryQueryBuilder() {
    }

    public static synchronized IPLibraryQueryBuilder getInstance() {
        if (builder != null) {
            return builder;
        }
        builder = new IPLibraryQueryBuilder();
        return builder;
    }

    public Query buildQuery(SearchArgs searchArgs) throws Exception {
        IPLibrarySearchArgs cargs=(IPLibrarySearchArgs)searchArgs;
        BooleanQuery resultQuery = new BooleanQuery();
        // setMaxClauseCount is called on the class, so the 16384 limit holds for every
        // BooleanQuery built afterwards.
        BooleanQuery.setMaxClauseCount(16384);

        filterById(cargs,resultQuery);

		filterByIP(cargs,resultQuery);

		filterByAddress(cargs,resultQuery);
		
		filterByRegionId(cargs,resultQuery);
		
		filterByBeginIpAndEndIp(cargs,resultQuery);


        // When no criterion added a clause, match-all is used so an empty search lists every
        // record.
        if (resultQuery.clauses().size() <= 0) { // if no query use Matchdocquery to return all documents
            resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        }
        return resultQuery;
    }

    public Query buildFilter(SearchArgs searchArgs) throws Exception {
        // The cast throws ClassCastException for other args types even though no clause is built.
        IPLibrarySearchArgs cargs=(IPLibrarySearchArgs)searchArgs;
        BooleanQuery resultQuery = new BooleanQuery();

        return resultQuery;
    }

    private void filterById(IPLibrarySearchArgs args, BooleanQuery booleanQuery) throws Exception  {
        if(StringUtils.isNotBlank(args.getId())) {
            // Exact term match, so the full id is needed.
            Query query=new TermQuery(new Term(IPLibrarySearchFields.Keyword.ID,args.getId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

	private void filterByIP(IPLibrarySearchArgs args, BooleanQuery booleanQuery) throws Exception  {
        if(StringUtils.isNotBlank(args.getIp())) {
			// The two clauses require beginIpLong <= ip <= endIpLong. Padded 0 and 0xFFFFFFFF
			// (4294967295, the largest 32-bit value) serve as open ends. For example, ip 10
			// matches a record spanning 5 to 20.
			long ipLong = IPLibraryUtils.coverIpToLong(args.getIp());
			String ipParam = FullIndexUtils.padInteger(ipLong);
			BooleanQuery ipQuery = new BooleanQuery();
			Query minQuery = new TermRangeQuery(IPLibrarySearchFields.Numeric.BEGINIP_LONG,FullIndexUtils.padInteger(0L),ipParam,true,true);
			Query maxQuery = new TermRangeQuery(IPLibrarySearchFields.Numeric.ENDIP_LONG,ipParam,FullIndexUtils.padInteger(0xFFFFFFFFL),true,true);
			ipQuery.add(minQuery, BooleanClause.Occur.MUST);
			ipQuery.add(maxQuery, BooleanClause.Occur.MUST);
			booleanQuery.add(ipQuery, BooleanClause.Occur.MUST);
        }
    }
	
	private void filterByBeginIpAndEndIp(IPLibrarySearchArgs args, BooleanQuery booleanQuery) throws Exception  {
        // Both ends must be set. If only one is given, no range clause is added.
        if(StringUtils.isNotBlank(args.getBeginIp()) && StringUtils.isNotBlank(args.getEndIp())) {

			long beginIpLong = IPLibraryUtils.coverIpToLong(args.getBeginIp());
			long endIpLong = IPLibraryUtils.coverIpToLong(args.getEndIp());
/*
	BeginIP <= Begin && EndIP >= Begin
	BeginIP <= End && EndIP >= End
	BeginIP >= Begin && BeginIP <= End
*/			
			BooleanQuery beginQuery = new BooleanQuery();
			// beginQuery holds records whose range contains Begin.
			Query beginMinQuery = new TermRangeQuery(IPLibrarySearchFields.Numeric.BEGINIP_LONG,FullIndexUtils.padInteger(0L),FullIndexUtils.padInteger(beginIpLong),true,true);
			Query beginMaxQuery = new TermRangeQuery(IPLibrarySearchFields.Numeric.ENDIP_LONG,FullIndexUtils.padInteger(beginIpLong),FullIndexUtils.padInteger(0xFFFFFFFFL),true,true);
			beginQuery.add(beginMinQuery, BooleanClause.Occur.MUST);
			beginQuery.add(beginMaxQuery, BooleanClause.Occur.MUST);
			
			BooleanQuery endQuery = new BooleanQuery();
			// endQuery holds records whose range contains End.
			Query endMinQuery = new TermRangeQuery(IPLibrarySearchFields.Numeric.BEGINIP_LONG,FullIndexUtils.padInteger(0L),FullIndexUtils.padInteger(endIpLong),true,true);
			Query endMaxQuery = new TermRangeQuery(IPLibrarySearchFields.Numeric.ENDIP_LONG,FullIndexUtils.padInteger(endIpLong),FullIndexUtils.padInteger(0xFFFFFFFFL),true,true);
			endQuery.add(endMinQuery, BooleanClause.Occur.MUST);
			endQuery.add(endMaxQuery, BooleanClause.Occur.MUST);
			
			BooleanQuery beginAndEndQuery = new BooleanQuery();
			// beginAndEndQuery holds records whose start lies between Begin and End, inclusive.
			Query beginAndEndMinQuery = new TermRangeQuery(IPLibrarySearchFields.Numeric.BEGINIP_LONG,FullIndexUtils.padInteger(beginIpLong),FullIndexUtils.padInteger(0xFFFFFFFFL),true,true);
			Query beginAndEndMaxQuery = new TermRangeQuery(IPLibrarySearchFields.Numeric.BEGINIP_LONG,FullIndexUtils.padInteger(0L),FullIndexUtils.padInteger(endIpLong),true,true);
			beginAndEndQuery.add(beginAndEndMinQuery, BooleanClause.Occur.MUST);
			beginAndEndQuery.add(beginAndEndMaxQuery, BooleanClause.Occur.MUST);
			
			BooleanQuery ipPartQuery = new BooleanQuery();
			// As SHOULD clauses inside a MUST, at least one of the three branches must match. For
			// Begin <= End this selects exactly the records that overlap the searched range. For
			// example, a search of 10 to 30 matches a record of 25 to 40 through endQuery and a
			// record of 12 to 15 through beginAndEndQuery.
			ipPartQuery.add(beginQuery, BooleanClause.Occur.SHOULD);
			ipPartQuery.add(endQuery, BooleanClause.Occur.SHOULD);
			ipPartQuery.add(beginAndEndQuery, BooleanClause.Occur.SHOULD);
			
			booleanQuery.add(ipPartQuery, BooleanClause.Occur.MUST);
        }
    }
	
	private void filterByAddress(IPLibrarySearchArgs args, BooleanQuery booleanQuery) throws Exception  {
        if(StringUtils.isNotBlank(args.getAddress())) {
            // Text query on the address, not an exact term match.
            LuceneTextQuery query=new LuceneTextQuery(IPLibrarySearchFields.Indexed.ADDRESS,args.getAddress());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }
	
	/**
	 * Public, unlike the other filters. It matches records whose stored region path list contains
	 * this id, so a region that lies on another region's path also matches records of that deeper
	 * region.
	 */
	public void filterByRegionId(IPLibrarySearchArgs args, BooleanQuery booleanQuery) {
        String regionId = args.getRegionId();
        if (StringUtils.isBlank(regionId)) {
            return;
        }

        Query query=new TermQuery(new  Term(IPLibrarySearchFields.Indexed.REGION_PATH, regionId));
        booleanQuery.add(query, BooleanClause.Occur.MUST);
    }

}
