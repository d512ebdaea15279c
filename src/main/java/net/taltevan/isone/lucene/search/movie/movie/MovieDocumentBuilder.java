/*
 * Turns movie ids into JSON search documents. getDoc(String) loads the movie, copies its
 * descriptive fields, resolves its columns into a pipe-joined type string, and gathers its
 * merchant ids into an array. It then joins everything into one keyword string and adds a position
 * field through buildSort. getDoc() applies this to each id passed to the constructor, skipping
 * ids that yield null; getKeys returns those same ids.
 */
package net.taltevan.isone.lucene.search.movie.movie;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.taltevan.discovery.search.client.services.DocumentBuilder;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.lucene.util.FullIndexUtils;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.movie.tools.MovieUtil;
import net.taltevan.isone.modules.movie.tools.MovieValueUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MovieDocumentBuilder implements DocumentBuilder {
    private Collection<String> ids;
    private SearchTypes searchType;

    public MovieDocumentBuilder(Collection<String> ids) {
        this.ids = ids;
    }

    public JSONObject getDoc(String id) throws Exception {
        System.out.println("indexing : " + id);
        JSONObject doc = null;
        try {
            if (StringUtils.isBlank(id)) {
                return null;
            }
            // Ids lacking the "mov_" prefix, like blank ones, yield null and are skipped by
            // getDoc() without error.
            if (!id.startsWith("mov_")) {
                return null;
            }

            JSONObject jMovie = IsoneModulesEngine.movieService.getMovie(id);
            if(jMovie == null) {
                return null;
            }

            doc = new JSONObject();

            StringBuilder keyword = new StringBuilder();

            String name_cn = MovieValueUtil.getName_cn(jMovie);
            String name_en = MovieValueUtil.getName_en(jMovie);
            String director = MovieValueUtil.getDirector(jMovie);
            String language = MovieValueUtil.getLanguage(jMovie);
            String stars = MovieValueUtil.getStars(jMovie);
            String region = MovieValueUtil.getRegion(jMovie);

            // Each entry's object id is looked up as a column; ids with no column are skipped, and
            // each found column's name is appended with a trailing pipe, so columns "T1" and "T2"
            // give "T1|T2|".
            ISortList slist = IsoneModulesEngine.movieService
                    .getMultiColumnList(id);
            List<SortListObject> sortListObjects = slist.getRange(0, -1);

            StringBuilder types = new StringBuilder();
            for (SortListObject sObj : sortListObjects) {
                JSONObject jColumn = IsoneBaseEngine.columnService
                        .getColumn(sObj.getObjid());
                if (jColumn == null) {
                    continue;
                }
                String name = jColumn.optString("name");
                types.append(name).append("|");
            }
            String publishState = MovieUtil.getPublishState(jMovie);

            // Parts in order: id, name_cn, name_en, director, language, stars, region, then the
            // type string, e.g. "mov_1|X|Y|D|L|S|R|T1|T2|", so every one of these values is
            // searchable through keyword_text.
            keyword.append(id).append("|");
            keyword.append(name_cn).append("|");
			keyword.append(name_en).append("|");
            keyword.append(director).append("|");
            keyword.append(language).append("|");
            keyword.append(stars).append("|");
            keyword.append(region).append("|");
            keyword.append(types.toString());

            doc.put("id", id);
            doc.put("name_cn", name_cn);
			doc.put("name_en", name_en);
            doc.put("director", director);
            doc.put("language", language);
            doc.put("stars", stars);
            doc.put("region", region);
            doc.put("movieType", types.toString());
            doc.put("keyword_text", keyword.toString());
            doc.put("publishState", publishState);

            doc.put("createTime",
                    DateUtil.getLongDate(jMovie.optLong("createTime")));

			// Stored as a JSON array under merchantId_multiValued, the field MovieQueryBuilder's
			// merchant filter matches against, so one movie can carry several merchant ids.
			JSONArray jMerchantIds = new JSONArray();
			ISortList movie2MerchantList = IsoneModulesEngine.movieService
				.getMovie2MerchantList(id);
			List<SortListObject> movie2MerchantListRange = movie2MerchantList
				.getRange(0, -1);
			for (SortListObject sObj : movie2MerchantListRange) {
				jMerchantIds.put(sObj.getObjid());
			}
			doc.put("merchantId_multiValued", jMerchantIds);

            buildSort(id, doc, jMovie);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        return doc;
    }

    public
    @Override
    SearchType getSearchType() {
        return SearchTypes.MOVIE;
    }

    @Override
    public String getSearchTypeString() {
        return getSearchType().toString();
    }

    @Override
    public Collection<JSONObject> getDoc() throws Exception {
        // Raw list type; it holds only the JSONObject documents added below.
        List docs = new ArrayList();
        for (String id : ids) {
            JSONObject doc = getDoc(id);
            if (doc != null) {
                docs.add(doc);
            }
        }
        return docs;
    }

    @Override
    public Collection<String> getKeys() throws Exception {
        return this.ids;
    }

    /**
     * Stores, as head_merchant_PosOrder, the position the cinema service reports for the given id
     * under "col_Movie_002" and "head_merchant", passed through FullIndexUtils.padInteger; callers
     * pass the movie id here.
     */
    private void buildSort(String cinemaId, JSONObject doc, JSONObject jMovie)
        throws Exception {
        String posKey = "head_merchant_PosOrder";
        int pos = IsoneModulesEngine.cinemaService.getPos(cinemaId,
			"col_Movie_002", "head_merchant");
        doc.put(posKey, FullIndexUtils.padInteger(pos));
    }

}
