/*
 * Translates FileSearchArgs into queries over the fields written by FileDocumentBuilder.
 * buildQuery combines the text-like criteria (file name, tags, keyword, creation-time range) and
 * falls back to match-all when none is given. buildFilter combines the exact-term criteria (file
 * id, id, merchant, column, path). Each filterBy helper checks one argument and appends one MUST
 * clause only when it is set, so criteria combine with AND and unset ones add nothing. The builder
 * holds no state and is shared through a lazily created singleton.
 */
package net.taltevan.isone.lucene.search.file;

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
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;

import org.apache.commons.lang.StringUtils;

public class FileQueryBuilder implements QueryBuilder {

	private static FileQueryBuilder builder = null;

	private FileQueryBuilder() {

	}

	/**
	 * Synchronized so that concurrent first calls create a single instance.
	 */
	public static synchronized FileQueryBuilder getInstance() {
		if (builder != null) {
			return builder;
		}
		builder = new FileQueryBuilder();
		return builder;
	}

	public Query buildQuery(SearchArgs searchArgs) throws Exception {
		// Any other SearchArgs type fails here with a ClassCastException.
		FileSearchArgs fileSearchArgs = (FileSearchArgs) searchArgs;
		BooleanQuery resultQuery = new BooleanQuery();
		// This is a static setting on the class, not on this query, so it raises the clause limit
		// for every BooleanQuery built afterwards.
		BooleanQuery.setMaxClauseCount(16384);
        filterByFileName(fileSearchArgs,resultQuery);
        filterByTag(fileSearchArgs,resultQuery);
        filterByKeyword(fileSearchArgs,resultQuery);
        filterByCreateTime(fileSearchArgs,resultQuery);
		// With no criteria set the query would have no clauses, so match-all is added instead.
		if (resultQuery.clauses().size() <= 0) {
			resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
		}
		return resultQuery;
	}

	public Query buildFilter(SearchArgs searchArgs) throws Exception {
        FileSearchArgs cargs = (FileSearchArgs) searchArgs;
        BooleanQuery resultQuery = new BooleanQuery();
        filterByFileId(cargs, resultQuery);
        filterById(cargs,resultQuery);
        filterByMerchantId(cargs,resultQuery);
        filterByColumnId(cargs,resultQuery);
        filterByPath(cargs, resultQuery);
        // Unlike buildQuery, no match-all clause is added, so args with no filter criteria return
        // a BooleanQuery with no clauses.
        return resultQuery;
	}

    private void filterByKeyword(FileSearchArgs searchArgs,BooleanQuery booleanQuery) throws Exception{
        if (StringUtils.isNotBlank(searchArgs.getKeyword())) {
            LuceneTextQuery query = new LuceneTextQuery(FileSearchFields.Indexed.KEYWORD, searchArgs.getKeyword());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByTag(FileSearchArgs args,BooleanQuery booleanQuery) throws Exception{
        if (StringUtils.isNotBlank(args.getTag())) {
            // The tags become SHOULD clauses inside one group that is required as a whole, so a
            // document carrying any one of the listed tags satisfies it, e.g. tag a or tag b for
            // a|b.
            BooleanQuery query = new BooleanQuery();
            String[] tags = args.getTag().split("\\|");
            for (String tag : tags) {
                Query subQuery1 = new TermQuery(new Term(FileSearchFields.Keyword.TAG, tag));
                query.add(subQuery1, BooleanClause.Occur.SHOULD);
            }
            booleanQuery.add(query, BooleanClause.Occur.MUST);

        }
    }

    private void filterByPath(FileSearchArgs args, BooleanQuery booleanQuery)throws Exception{
        if (StringUtils.isNotBlank(args.getPath())) {
            // The argument is a column id, resolved here to its slash-separated path. The exact
            // term matches a file when the resolved string equals that file's full path or one of
            // the ancestor prefixes stored by FileDocumentBuilder.buildPath.
            String path = IsoneBaseEngine.columnService.getColumnIdPath(args.getPath(), "rootcolumn", "/");
            Query query = new TermQuery(new Term(FileSearchFields.Keyword.PATH, path));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByFileName(FileSearchArgs searchArgs,BooleanQuery booleanQuery) throws Exception{
        if (StringUtils.isNotBlank(searchArgs.getFileName())) {
            LuceneTextQuery query = new LuceneTextQuery(FileSearchFields.Keyword.FILENAME, searchArgs.getFileName());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByFileId(FileSearchArgs searchArgs,BooleanQuery booleanQuery) throws Exception{
        if (StringUtils.isNotBlank(searchArgs.getFileId())) {
            Query query = new TermQuery(new Term(FileSearchFields.Keyword.FILEID, searchArgs.getFileId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterById(FileSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception{

        if (StringUtils.isNotBlank(searchArgs.getId())) {
            Query query = new TermQuery(new Term(FileSearchFields.Keyword.ID, searchArgs.getId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByColumnId(FileSearchArgs searchArgs,BooleanQuery booleanQuery) throws Exception{
        if (StringUtils.isNotBlank(searchArgs.getColumnId())) {
            Query query = new TermQuery(new Term(FileSearchFields.Keyword.COLUMNID, searchArgs.getColumnId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }
    private void filterByMerchantId(FileSearchArgs searchArgs,BooleanQuery booleanQuery) throws Exception{
        if (StringUtils.isNotBlank(searchArgs.getMerchantId())) {
            Query query = new TermQuery(new Term(FileSearchFields.Keyword.MERCHANTID, searchArgs.getMerchantId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }
	private void filterByCreateTime(FileSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
		String lowTime = null;
		String hiTime = null;

		// Long.MIN_VALUE and Long.MAX_VALUE mean the bound is unset; a null bound leaves that end
		// of the range open, and both ends are inclusive.
		if (searchArgs.getCreateBeginTime() != Long.MIN_VALUE) {
			lowTime = DateUtil.getLongDate(new java.sql.Timestamp(
					searchArgs.getCreateBeginTime()));
		}

		if (searchArgs.getCreateEndTime() != Long.MAX_VALUE) {
			hiTime = DateUtil.getLongDate(new java.sql.Timestamp(searchArgs
					.getCreateEndTime()));
		}

		if (lowTime != null || hiTime != null) {
			// The range compares the formatted strings, so both bounds go through DateUtil, as the
			// indexed createTime does; with only a begin time set, for example, the range runs
			// from that time with no upper limit.
			TermRangeQuery range = new TermRangeQuery(FileSearchFields.Numeric.CREATE_TIME, lowTime,
					hiTime, true, true);
			booleanQuery.add(range, BooleanClause.Occur.MUST);
		}

	}


}
