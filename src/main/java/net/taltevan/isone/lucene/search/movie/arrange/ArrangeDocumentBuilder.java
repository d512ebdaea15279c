/*
 * Builds one JSON search document per arrange id. It loads the arrange record, follows its movie
 * id and room id to the movie and the room, and follows the room's cinema id to the cinema,
 * copying ids and any non-blank names into the document. The id and each name found are also
 * joined into one "|"-separated keyword string. getDoc() walks the id collection given to the
 * constructor and skips ids for which getDoc(id) returns null. Any exception is printed and
 * rethrown, so one failing id stops the whole batch.
 */
package net.taltevan.isone.lucene.search.movie.arrange;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.taltevan.discovery.search.client.services.DocumentBuilder;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.lucene.util.FullIndexUtils;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneMovieEngine;
import net.taltevan.isone.modules.movie.tools.ArrangeUtil;
import net.taltevan.isone.modules.movie.tools.ArrangeValueUtil;
import net.taltevan.isone.modules.movie.tools.CinemaRoomValueUtil;
import net.taltevan.isone.modules.movie.tools.CinemaValueUtil;
import net.taltevan.isone.modules.movie.tools.MovieValueUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class ArrangeDocumentBuilder implements DocumentBuilder {

    /**
     * Held as passed in; getDoc() iterates it and getKeys() returns the same reference.
     */
    private Collection<String> ids;
    private SearchTypes searchType;
    public ArrangeDocumentBuilder(Collection<String> ids) {
        this.ids = ids;
    }

    /**
     * Returns null for a blank id, an id without the "arg_" prefix, or an arrange the service
     * cannot find; otherwise the filled document. Example: "arg_1" with movie "X", room "Hall 2"
     * and cinema "Y" gives the keyword "arg_1|X|Hall 2|Y|".
     */
    public JSONObject getDoc(String id) throws Exception {
        System.out.println("indexing : " + id);
        JSONObject doc = null;
        try {
            // The prefix check runs before any service call, so ids of other kinds cost no lookup.
            if (StringUtils.isBlank(id) || !id.startsWith("arg_")) {
                return null;
            }
            JSONObject jArrange = IsoneModulesEngine.movieArrangeService.getArrange(id);
            if (jArrange == null) {
                return null;
            }
            doc = new JSONObject();
            doc.put(ArrangeSearchFields.Keyword.ID, id);// 用于检索指定的ID
            doc.put(ArrangeSearchFields.Keyword.MERCHANT_ID, ArrangeValueUtil.getMerchantId(jArrange));

            StringBuilder keyword = new StringBuilder();
            // Every part, including the id, is followed by "|", so the keyword string always ends
            // with a separator.
            keyword.append(id).append("|");

            // 用于索引真实的影片名
            String movieId = ArrangeValueUtil.getMovieId(jArrange);
            doc.put(ArrangeSearchFields.Keyword.MOVIE_ID, movieId);

            JSONObject jMovie = IsoneModulesEngine.movieService.getMovie(movieId);
            if (jMovie != null) {
                String movieName = MovieValueUtil.getName_cn(jMovie);
                if (StringUtils.isNotBlank(movieName)) {
                    doc.put(ArrangeSearchFields.Keyword.MOVIENAME, movieName);
                    keyword.append(movieName).append("|");
                }
            }

            // 用于索引真实影厅名
            String roomId = ArrangeValueUtil.getRoomId(jArrange);
            doc.put(ArrangeSearchFields.Keyword.ROOM_ID, roomId);

            JSONObject jRoom = IsoneMovieEngine.cinemaRoomService.getRoom(roomId);
            // The cinema lookup sits inside the room branch because the cinema id is read from the
            // room; with no room, neither CINEMA_ID nor the cinema name is written.
            if (jRoom != null) {
                String roomName = CinemaRoomValueUtil.getName(jRoom);
                if (StringUtils.isNotBlank(roomName)) {
                    doc.put(ArrangeSearchFields.Keyword.SCREENNAME, roomName);
                    keyword.append(roomName).append("|");
                }

                // 用于使用影院ID关键字检索影院名
                String cinemaId = CinemaRoomValueUtil.getCinemaId(jRoom);
                doc.put(ArrangeSearchFields.Keyword.CINEMA_ID, cinemaId);

                JSONObject jCinema = IsoneModulesEngine.cinemaService.getCinema(cinemaId);
                if (jCinema != null) {
                    String cinemaName = CinemaValueUtil.getName(jCinema);
                    if (StringUtils.isNotBlank(cinemaName)) {
                        doc.put(ArrangeSearchFields.Keyword.CINEMANAME, cinemaName);
                        keyword.append(cinemaName).append("|");
                    }
                }
            }

            // 索引关键字，注意保证此域为索引模式Indexed
            doc.put(ArrangeSearchFields.Indexed.KEYWORD, keyword.toString());

            // 用于按照放映时间检索排期
            String playDate = ArrangeValueUtil.geFormatPlayDate(jArrange);
            // Dashes are stripped here, so an exact filterByPlayDate match needs the dash-free
            // form; a null play date would throw here and abort through the catch below.
            doc.put(ArrangeSearchFields.Keyword.PLAYDATE, playDate.replace("-",""));

            // 用于索引时间以实现按时间段检索排期
            long date = jArrange.optLong("date");
            // optLong yields 0 when "date" is absent, so such a record is indexed at the
            // getLongDate form of epoch 0 rather than skipped.
            doc.put(ArrangeSearchFields.Numeric.SHOW_DATE, DateUtil.getLongDate(new Timestamp(date)));
            // The show's start, play date and "HH:mm" time, in the same getLongDate form, for
            // filterByShowTime.
            doc.put(ArrangeSearchFields.Numeric.SHOW_TIME, playDate + " " + ArrangeValueUtil.gePlayTime(jArrange) + ":00");

            // 索引票房信息，以实现按价格检索
            JSONObject jPrices = jArrange.optJSONObject("prices");
            // Price is written only when a "prices" object exists; the value goes through the same
            // padInteger that filterByPrice applies to its bounds, so indexed terms and range
            // bounds share one form.
            if (jPrices != null) {
                String priceValue = ArrangeUtil.getPriceStr(jPrices, "movieSeat_01", "price_00");
                // 用于索引成人价格
                doc.put(ArrangeSearchFields.Numeric.PRICE, FullIndexUtils.padInteger(priceValue));
            }

            // 用于索引排期是否发布
            String publishState = ArrangeUtil.getPublishState(jArrange);
            // A blank state writes no field, so such documents never match a filterByPublishState
            // clause.
            if (StringUtils.isNotBlank(publishState)) {
                doc.put(ArrangeSearchFields.Keyword.PUBLISH_STATE, publishState);
            }
        } catch (Exception e) {
            // The rethrow propagates out of getDoc(), so the documents already collected for the
            // batch are not returned.
            e.printStackTrace();
            throw e;
        }
        return doc;
    }

    @Override
    public SearchType getSearchType() {
        return SearchTypes.MOVIEARRANGE;
    }

    @Override
    public String getSearchTypeString() {
        return getSearchType().toString();
    }

    @Override
    public Collection<JSONObject> getDoc() throws Exception {
        List<JSONObject> docs = new ArrayList<JSONObject>();
        // Output keeps the iteration order of ids, minus the null results, so it can be shorter
        // than getKeys().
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
        return ids;
    }


}
