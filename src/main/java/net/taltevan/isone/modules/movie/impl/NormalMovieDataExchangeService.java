/*
 * Exchanges schedules, prices, seat plans and bookings with the two external ticketing feeds
 * stored under the "mcl" and "gh" keys of DataExchangeUtil.getMovieMerchants(), and mirrors them
 * into local arrange (showing) records. Schedule imports read XML feeds and translate feed cinema,
 * film and screen ids into local ids through link maps from the cinema, movie and screen services.
 * They create arranges only for sessions whose feed id is not yet in the cinema's arrange list,
 * and queue movies that gained sessions for indexing. Seat calls fetch the remote plan or lock
 * seats, then rewrite the arrange's order-seat map through ArrangeUtil; lock calls also schedule a
 * timed unlock entry. The merchant-id fields are overwritten by whichever method reads that
 * merchant's config.
 */
package net.taltevan.isone.modules.movie.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneMovieEngine;
import net.taltevan.isone.modules.movie.DataExchangeUtil;
import net.taltevan.isone.modules.movie.IMovieDataExchangeService;
import net.taltevan.isone.modules.movie.tools.ArrangeUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.resourcelock.IResourceLock;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.Tag;
import org.htmlparser.filters.TagNameFilter;
import org.htmlparser.util.NodeIterator;
import org.htmlparser.util.NodeList;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no state across calls except the two merchant-id fields; the public methods look up
 * merchant URLs, users and passwords from DataExchangeUtil.getMovieMerchants() each time they need
 * them.
 */
public class NormalMovieDataExchangeService implements IMovieDataExchangeService {

    /**
     * Merchant id of the mcl entry, assigned by getMclSession, getMCLSeatStatus and lockMCLSeats;
     * it stays null until one of them has run on this instance.
     */
    String mclMerchant;
    /**
     * Merchant id of the gh entry, assigned by getGHSession, getGHSeatStatus and lockGHSeats; it
     * stays null until one of them has run on this instance.
     */
    String ghMerchant;
    IResourceLock locker;

    /**
     * Imports the mcl session feed into arranges by walking cinema, movie, session and price
     * elements, skipping anything without a local link. A session id not yet in the cinema's
     * arrange list becomes a new arrange if it passes ArrangeUtil's conflict check and has a
     * price. A known session only has its start time synchronised. Returns false only when the
     * feed stream cannot be opened; otherwise it finishes by queueing movies for indexing and
     * returns true.
     */
    @Override
    public boolean getMclSession() throws Exception {
        // The mcl entry's id becomes mclMerchant and scopes every link map and service call below.
        JSONObject jMovieMerchants = DataExchangeUtil.getMovieMerchants();
        JSONObject jMcl = jMovieMerchants.optJSONObject("mcl");
        mclMerchant = jMcl.optString("id");

        // The cinema link map is keyed by the feed's CinemaID and the movie link map by the feed's
        // IVRCode; each value is a local id.
        JSONObject jCinemaLinkMap = IsoneModulesEngine.cinemaService.getCinemaLinkMap(mclMerchant);
        JSONObject jMovieLinkMap = IsoneModulesEngine.movieService.getMovieLinkMap(mclMerchant);
        // Movie ids are stored as both key and value, so a movie with sessions in several cinemas
        // is queued only once by moviesIndex.
        JSONObject indexObj = new JSONObject();
        String fileHttp = jMcl.optString("sessionUrl");

        // The whole mcl schedule comes from one configured sessionUrl, unlike the gh import, which
        // makes one request per cinema.
        InputStream fileStream = IsoneBaseEngine.fileService.getInputStream(fileHttp);

        // Only an unopenable stream gives false; malformed XML makes reader.read throw, and the
        // exception leaves the method.
        if (fileStream == null) {
            return false;
        }
        SAXReader reader = newXmlReader();
        Document xmlDoc;
        xmlDoc = reader.read(fileStream);
        Element root = xmlDoc.getRootElement();

        // Each child of the root is one cinema with CinemaID, CinemaName and Movies children.
        Iterator i_pe = root.elementIterator();

        // 处理schedule
        while (i_pe.hasNext()) {
            Element e_cinema = (Element) i_pe.next();
            String cinemaLinkID = e_cinema.element("CinemaID").getText();
            // The value is discarded, but the call still requires a CinemaName child, because
            // dom4j's element() returns null for a missing child and getText() would then throw.
            e_cinema.element("CinemaName").getText();

            // optString gives an empty string for an unmapped feed id, so the blank check drops
            // cinemas that have no local counterpart.
            String cinemaId = jCinemaLinkMap.optString(cinemaLinkID);

            if (StringUtils.isBlank(cinemaId)) {
                continue;
            }
            // Screen links are per merchant and cinema and are keyed by the feed's ScreenID.
            JSONObject jScreenLinkMap = IsoneModulesEngine.movieScreenService.getScreenLinkMap(mclMerchant, cinemaId);

            // Existing arranges of this cinema for the merchant, keyed by feed session id. Each
            // arrange created below is added here under its session id.
            ISortList arrangeRecordList = IsoneModulesEngine.movieArrangeService.getList(cinemaId, mclMerchant);

            // A cinema without a Movies element has nothing to import.
            Element e_movies = e_cinema.element("Movies");
            if (e_movies == null) {
                continue;
            }
            Iterator i_movies = e_movies.elementIterator();
            while (i_movies.hasNext()) {
                Element e_mov = (Element) i_movies.next();
                if (e_mov == null) {
                    continue;
                }
                // These results are unused, but each call still needs its child element to be
                // present, since getText() runs on whatever element() returns.
                e_mov.element("MovieID").getText();
                e_mov.element("MovieName").getText();
                e_mov.element("MovieShortName").getText();
                e_mov.element("Category").getText();
                String IVRCode = e_mov.element("IVRCode").getText();
                e_mov.element("MovieNameAlt").getText();
                e_mov.element("MovieShortNameAlt").getText();
                // A movie element without filmformat is skipped with all its sessions; the value
                // is used later only to choose 2D or 3D.
                String filmformat = "";
                if (e_mov.element("filmformat") != null) {
                    filmformat = e_mov.element("filmformat").getText();
                } else {
                    System.out.println("filmformat is null for gh session");
                    continue;
                }
                // IVRCode keys both the local movie link and the getMovieInfo lookup below.
                String movieId = jMovieLinkMap.optString(IVRCode);
                if (StringUtils.isBlank(movieId)) {
                    continue;
                }
                // Fetched once per movie and embedded in the price inputs of each session created
                // for it.
                JSONObject jMovieInfo = IsoneModulesEngine.movieService.getMovieInfo(IVRCode, mclMerchant);

                Element e_sessions = e_mov.element("Sessions");
                if (e_sessions == null) {
                    continue;
                }
                // Counts sessions whose id was not yet recorded. It is raised before the conflict
                // and price checks, so the movie is still indexed when every such session is later
                // rejected.
                int size = 0;
                Iterator i_sessions = e_sessions.elementIterator();
                while (i_sessions.hasNext()) {
                    Element e_ses = (Element) i_sessions.next();

                    if (e_ses == null) {
                        continue;
                    }
                    String sessionID = e_ses.element("SessionID").getText();
                    String sessionTime = e_ses.element("SessionTime").getText();
                    String screenLinkID = e_ses.element("ScreenID").getText();
                    e_ses.element("SeatAllocation").getText();
                    e_ses.element("SeatAvailablePercent").getText();

                    // A session is skipped unless its ScreenID maps to a local screen that
                    // cinemaRoomService can load.
                    String screenId = jScreenLinkMap.optString(screenLinkID);
                    if (StringUtils.isBlank(screenId)) {
                        continue;
                    }
                    JSONObject jScreen = IsoneMovieEngine.cinemaRoomService.getRoom(screenId);
                    if (jScreen == null) {
                        continue;
                    }
                    if (sessionTime == null) {
                        continue;
                    }
                    // SessionTime is read as a yyyy/MM/dd date, a space and a time; for example, a
                    // date followed by " 19:30" gives the time "19:30". A value without a space
                    // makes index 1 throw ArrayIndexOutOfBoundsException.
                    String[] sessionTimeData = sessionTime.split(" ");
                    Date date = DateUtil.getDateFormatByString(sessionTimeData[0], "yyyy/MM/dd");
                    String time = sessionTimeData[1];
                    // Lookup by feed session id chooses between the create branch and the
                    // time-update branch.
                    SortListObject sObj = arrangeRecordList.getSortListObject(sessionID);
                    if (sObj == null) {
                        size++;

                        // An empty arrange id asks ArrangeUtil to vet a brand-new arrange on this
                        // screen, day and start time before anything is built.
                        boolean isCanAdd = ArrangeUtil.isCanAddOrUpdate("", screenId, date.getTime(), sessionTimeData[1]);
                        if (!isCanAdd) {
                            System.out.print("------sessionID: " + sessionID + " error:notCan" + "\n");
                            continue;
                        }
                        Element e_prices = e_ses.element("SessionPrices");

                        if (e_prices == null) {
                            continue;
                        } else {
                            JSONObject jPrices = null;
                            // type starts as "typeMCL," and gains one comma-terminated tag from
                            // the format: "2D" adds type2, otherwise "3D" adds type0. For example,
                            // "IMAX 3D" gives imageSystem 3D and type "typeMCL,type0,". A format
                            // containing both is treated as 2D, and one with neither keeps 2D with
                            // only the typeMCL tag.
                            String type = "typeMCL,";
                            String imageSystem = "2D";
                            if (filmformat.contains("2D")) {
                                imageSystem = "2D";
                                type = type + "type2,";
                            } else if (filmformat.contains("3D")) {
                                imageSystem = "3D";
                                type = type + "type0,";
                            }
                            // Each recognised description overwrites the adult or child price, so
                            // among several adult variants the last one in document order wins;
                            // other descriptions are ignored.
                            String adultPrice = "";
                            String childPrice = "";
                            Iterator i_prices = e_prices.elementIterator();
                            while (i_prices.hasNext()) {
                                Element e_price = (Element) i_prices.next();
                                if (e_price == null) {
                                    continue;
                                }
                                String priceTypeName = e_price.element("Price_strTicket_Type_Description").getText();
                                String priceValue = e_price.element("Price_intTicket_Price").getText();
                                if (priceTypeName.equals("CT_Adult")) {
                                    adultPrice = priceValue;
                                } else if (priceTypeName.equals("CT_3D_Adult_Package")) {
                                    adultPrice = priceValue;
                                } else if (priceTypeName.equals("CT_3D_Adult")) {
                                    adultPrice = priceValue;
                                } else if (priceTypeName.equals("CT_Adult_Package")) {
                                    adultPrice = priceValue;
                                } else if (priceTypeName.equals("CT_3D_Child/S_Package")) {
                                    childPrice = priceValue;
                                } else if (priceTypeName.equals("CT_Child")) {
                                    childPrice = priceValue;
                                } else if (priceTypeName.equals("CT_Child/S")) {
                                    childPrice = priceValue;
                                }
                            }
                            // A session with neither an adult nor a child price is not imported;
                            // getNotPricesFilm4Mcl reports such sessions.
                            if (StringUtils.isBlank(adultPrice) && StringUtils.isBlank(childPrice)) {
                                continue;
                            }
                            // Inputs for DataExchangeUtil.getDefaultPrices; the RMB currency code
                            // and id are then put on its result and override any such keys it
                            // returned.
                            JSONObject priceMap = new JSONObject();
                            priceMap.put("merchantId", mclMerchant);
                            priceMap.put("cinemaId", cinemaId);
                            priceMap.put("imageSystem", imageSystem);
                            priceMap.put("date", date.getTime());
                            priceMap.put("time", time);
                            priceMap.put("adultPrice", adultPrice);
                            priceMap.put("childPrice", childPrice);
                            priceMap.put("movieInfo", jMovieInfo);
                            jPrices = DataExchangeUtil.getDefaultPrices(priceMap);
                            jPrices.put("moneyTypeCode", "RMB");
                            jPrices.put("moneyTypeId", "moneytype_RMB");

                            // linkId keeps the feed session id, which getMCLSeatStatus and
                            // lockMCLSeats later send back to the feed as the session.
                            JSONObject jNewArrange = new JSONObject();

                            jNewArrange.put("cinemaId", cinemaId);
                            jNewArrange.put("screenId", screenId);
                            jNewArrange.put("movieId", movieId);
                            jNewArrange.put("time", time);
                            jNewArrange.put("date", date.getTime());
                            jNewArrange.put("merchantId", mclMerchant);
                            jNewArrange.put("isExchange", "Y");
                            jNewArrange.put("type", type);
                            // priceTypeId reuses the image system value, 2D or 3D.
                            jNewArrange.put("priceTypeId", imageSystem);
                            jNewArrange.put("linkId", sessionID);
                            jNewArrange.put("prices", jPrices);
                            // The returned arrange id is recorded against the session id in
                            // arrangeRecordList.
                            String arrangeId = IsoneModulesEngine.movieArrangeService.addArrange(jNewArrange, mclMerchant, "u_0");
                            arrangeRecordList.add(new SortListObject(sessionID, arrangeId));
                        }
                    } else {
                        // Known session: the conflict check runs with the existing arrange id so
                        // the arrange is not judged against itself.
                        String oriArrangeId = sObj.getObjid();
                        boolean isCanAdd = ArrangeUtil.isCanAddOrUpdate(oriArrangeId, screenId, date.getTime(), sessionTimeData[1]);
                        if (!isCanAdd) {
                            continue;
                        }
                        JSONObject jNewArrange = IsoneModulesEngine.movieArrangeService.getArrange(oriArrangeId);
                        // 获取订座信息
                        JSONObject jOrderSeatInfo = ArrangeUtil.getOrderSeatInfo(jNewArrange);

                        if (jNewArrange == null) {
                            continue;
                        } else {
                            String oriTime = jNewArrange.optString("time");
                            // Only the start time is synchronised; screen, price and date changes
                            // in the feed are not applied to existing arranges.
                            if (oriTime.equals(time)) {
                                continue;
                            } else {
                                jNewArrange.put("time", time);
                                IsoneModulesEngine.movieArrangeService.updateArrange(jNewArrange, "u_0");
                                if (jOrderSeatInfo != null) {
                                    ArrangeUtil.updateOrderSeatInfo(jNewArrange, jOrderSeatInfo);
                                }
                            }
                        }
                    }
                }

                // Only movies with at least one unrecorded session reach the index queue.
                if (size > 0) {
                    indexObj.put(movieId, movieId);
                }
            } // 遍历影片结束
        } // 遍历影院结束

        // 电影排期索引
        moviesIndex(indexObj);
        return true;
    }

    /**
     * Imports the gh schedule one cinema at a time. For every cinema in the gh merchant's list
     * that has a linkId, it requests GetFilmDetails and adds an arrange for each showtime that
     * meets five conditions. The showid must not be recorded yet, the hall must map to a local
     * screen, the time must convert to 24-hour form, the conflict check must pass, and getGHPrices
     * must hold a price for it. Existing arranges are never changed here. A cinema whose request
     * yields no stream is logged and skipped.
     */
    @Override
    public void getGHSession() throws Exception {
        JSONObject jMovieMerchants = DataExchangeUtil.getMovieMerchants();
        JSONObject jGh = jMovieMerchants.optJSONObject("gh");
        ghMerchant = jGh.optString("id");
        JSONObject jMovieLinkMap = IsoneModulesEngine.movieService.getMovieLinkMap(ghMerchant);
        // Prices come from a separate per-location request keyed by showid, made for all cinemas
        // before any schedule is read.
        JSONObject jGHPrices = getGHPrices(ghMerchant);
        JSONObject indexObj = new JSONObject();
        // The gh merchant's cinema list is loaded as JSON records; each record's id is the local
        // cinema and its linkId is the feed LocationID.
        ISortList slist = IsoneModulesEngine.cinemaService.getList(ghMerchant, "col_m_Movie_003");
        List<SortListObject> list = slist.getRange(0, -1);
        List<JSONObject> cinemaList = IsoneModulesEngine.cinemaService.getListData(list, false);
        String ghUrl = jGh.optString("url");
        String userName = jGh.optString("user");
        for (JSONObject jCinema : cinemaList) {
            String cinemaId = jCinema.optString("id");
            String cinemaLinkId = jCinema.optString("linkId");
            if (StringUtils.isBlank(cinemaLinkId)) {
                continue;
            }
            JSONObject jScreenLinkMap = IsoneModulesEngine.movieScreenService.getScreenLinkMap(ghMerchant, cinemaId);
            ISortList arrangeRecordList = IsoneModulesEngine.movieArrangeService.getList(cinemaId, ghMerchant);
            // One request per cinema, with the cinema's linkId as LocationID and the configured
            // user as Source.
            String fileHttp = ghUrl + "/GetFilmDetails?Source=" + userName + "&LocationID=" + cinemaLinkId;
            InputStream fileStream = IsoneBaseEngine.fileService.getInputStream(fileHttp);

            if (fileStream == null) {
                System.out.println("==========================================fileHttp" + fileHttp + "=嘉禾超时对接");
                continue;
            }
            SAXReader reader = newXmlReader();
            Document xmlDoc;
            xmlDoc = reader.read(fileStream);
            Element root = xmlDoc.getRootElement();
            // Root children are location elements with id and name attributes, each holding film,
            // showdate and showtime elements.
            Iterator i_pe = root.elementIterator();

            // 处理schedule
            while (i_pe.hasNext()) {
                Element e_cinema = (Element) i_pe.next();
                if (e_cinema == null) {
                    continue;
                }
                // The values are unused, but attribute() returns null when an attribute is absent,
                // so each read still requires the attribute.
                e_cinema.attribute("id").getText();
                e_cinema.attribute("name").getText();

                // cinemaId comes from the outer cinema record, not the XML, so every location
                // element in the response is imported into that same local cinema.
                if (StringUtils.isBlank(cinemaId)) {
                    continue;
                }

                // dom4j's elements(name) returns only direct children with that name, as an empty
                // list when there are none.
                List films = e_cinema.elements("film");
                if (films == null) {
                    continue;
                }
                Iterator i_films = films.iterator();
                while (i_films.hasNext()) {
                    Element e_film = (Element) i_films.next();
                    if (e_film == null) {
                        continue;
                    }
                    String filmId = e_film.attribute("filmid").getText();
                    e_film.attribute("title").getText();
                    // The filmid attribute keys both the gh movie link map and getMovieInfo.
                    String movieId = jMovieLinkMap.optString(filmId);
                    if (StringUtils.isBlank(movieId)) {
                        continue;
                    }
                    int size = 0;
                    JSONObject jMovieInfo = IsoneModulesEngine.movieService.getMovieInfo(filmId, ghMerchant);
                    List showDates = e_film.elements("showdate");
                    if (showDates == null) {
                        continue;
                    }
                    Iterator i_showDates = showDates.iterator();
                    while (i_showDates.hasNext()) {
                        Element e_showDate = (Element) i_showDates.next();
                        if (e_showDate == null) {
                            continue;
                        }
                        String dateText = e_showDate.attribute("date").getText();
                        // gh show dates are day-first (dd/MM/yyyy), unlike the year-first mcl
                        // format.
                        Date date = DateUtil.getDateFormatByString(dateText, "dd/MM/yyyy");
                        List showTimes = e_showDate.elements("showtime");
                        if (showDates == null) {
                            continue;
                        }
                        Iterator i_showTimes = showTimes.iterator();
                        while (i_showTimes.hasNext()) {
                            Element e_showTime = (Element) i_showTimes.next();
                            if (e_showTime == null) {
                                continue;
                            }
                            String showId = e_showTime.attribute("showid").getText();
                            String time = e_showTime.attribute("time").getText();
                            String hall = e_showTime.attribute("hall").getText();

                            // The hall attribute is looked up in the per-cinema screen link map.
                            String screenId = jScreenLinkMap.optString(hall);
                            if (StringUtils.isBlank(screenId)) {
                                continue;
                            }
                            JSONObject jScreen = IsoneMovieEngine.cinemaRoomService.getRoom(screenId);
                            if (jScreen == null) {
                                continue;
                            }
                            // showid is the deduplication key; a showtime already recorded is
                            // skipped with no update.
                            SortListObject sObj = arrangeRecordList.getSortListObject(showId);
                            if (sObj != null) {
                                continue;
                            } else {
                                // Raised before the time, conflict and price checks, so the movie
                                // is indexed even if all its new showtimes are then rejected.
                                size++;
                                // timeTo24 converts the feed time to 24-hour form; a blank result
                                // skips the showtime before any conflict check.
                                String timeValue = DataExchangeUtil.timeTo24(time);
                                if (StringUtils.isBlank(timeValue)) {
                                    continue;
                                }
                                boolean isCanAdd = ArrangeUtil.isCanAddOrUpdate("", screenId, date.getTime(), timeValue);
                                if (!isCanAdd) {
                                    System.out.print("------sessionID: " + showId + " error:notCan" + "\n");
                                    continue;
                                }
                                // The China Tele price collected by getGHPrices for this showid
                                // becomes the adult price, and the child price is left empty.
                                String ghPriceValue = jGHPrices.optString(showId);
                                if (StringUtils.isBlank(ghPriceValue)) {
                                    continue;
                                } else {
                                    JSONObject priceMap = new JSONObject();
                                    priceMap.put("merchantId", ghMerchant);
                                    priceMap.put("cinemaId", cinemaId);
                                    priceMap.put("date", date.getTime());
                                    priceMap.put("time", timeValue);
                                    priceMap.put("adultPrice", ghPriceValue);
                                    priceMap.put("childPrice", "");
                                    priceMap.put("movieInfo", jMovieInfo);
                                    JSONObject jPrices = DataExchangeUtil.getDefaultPrices(priceMap);
                                    jPrices.put("moneyTypeCode", "RMB");
                                    jPrices.put("moneyTypeId", "moneytype_RMB");

                                    JSONObject jNewArrange = new JSONObject();

                                    jNewArrange.put("cinemaId", cinemaId);
                                    jNewArrange.put("screenId", screenId);
                                    jNewArrange.put("movieId", movieId);
                                    jNewArrange.put("time", timeValue);
                                    jNewArrange.put("date", date.getTime());
                                    jNewArrange.put("merchantId", ghMerchant);
                                    jNewArrange.put("isExchange", "Y");
                                    // Unlike mcl arranges, no type or priceTypeId is set; linkId
                                    // holds the showid.
                                    jNewArrange.put("linkId", showId);
                                    jNewArrange.put("prices", jPrices);
                                    String arrangeId = IsoneModulesEngine.movieArrangeService.addArrange(jNewArrange, ghMerchant, "u_0");
                                    arrangeRecordList.add(new SortListObject(showId, arrangeId));
                                }
                            }
                        }
                    }

                    // Movies with at least one unrecorded showtime are collected for indexing.
                    if (size > 0) {
                        indexObj.put(movieId, movieId);
                    }
                }
            }
        }

        // 电影排期索引
        moviesIndex(indexObj);
    }

    /**
     * Reconciles an arrange's order-seat map with the gh GetSeatPlanStatus response. The arrange's
     * cinema, movie and screen are mapped back to gh LocationID, FilmCD and HallID, and any
     * missing link returns false before the request. When the response parses, the merged map is
     * written back to the arrange. The method returns true only if the root had at least one seat
     * element.
     */
    @Override
    public boolean getGHSeatStatus(String arrangeId) throws Exception {
        // 获取该影院的渠道密钥资料
        JSONObject jMovieMerchants = DataExchangeUtil.getMovieMerchants();
        JSONObject jGh = jMovieMerchants.optJSONObject("gh");
        ghMerchant = jGh.optString("id");
        // 获取该场次
        JSONObject jArrange = IsoneModulesEngine.movieArrangeService.getArrange(arrangeId);
        if (jArrange == null) {
            return false;
        }
        // 获取订座信息
        JSONObject jOrderSeatInfo = ArrangeUtil.getOrderSeatInfo(jArrange);
        String movieId = jArrange.optString("movieId");
        String screenId = jArrange.optString("screenId");
        String cinemaId = jArrange.optString("cinemaId");
        long dateLong = jArrange.optLong("date");
        String time = jArrange.optString("time");
        JSONObject jCinemaLinkMap = IsoneModulesEngine.cinemaService.getCinemaLinkMap(ghMerchant);
        JSONObject jMovieLinkMap = IsoneModulesEngine.movieService.getMovieLinkMap(ghMerchant);
        // parseLinkId resolves the opposite direction to the imports, from a local id to the feed
        // id.
        String locationId = DataExchangeUtil.parseLinkId(jCinemaLinkMap, cinemaId);
        if (StringUtils.isBlank(locationId)) {
            return false;
        }
        String filmCd = DataExchangeUtil.parseLinkId(jMovieLinkMap, movieId);
        if (StringUtils.isBlank(filmCd)) {
            return false;
        }
        JSONObject jScreenLinkMap = IsoneModulesEngine.movieScreenService.getScreenLinkMap(ghMerchant, cinemaId);
        String hallId = DataExchangeUtil.parseLinkId(jScreenLinkMap, screenId);
        if (StringUtils.isBlank(hallId)) {
            return false;
        }
        // The stored date is sent as dd/MM/yyyy and the stored 24-hour time is converted by
        // timeTo12 before it goes into the query.
        String showDate = DateUtil.getStringDate(new Date(dateLong), "dd/MM/yyyy");
        String showTime = DataExchangeUtil.timeTo12(time);
        System.out.println("showDate:" + showDate + "  showTime:" + showTime);
        String ghUrl = jGh.optString("url");
        String userName = jGh.optString("user");
        String fileHttp = ghUrl + "/GetSeatPlanStatus?Source=" + userName + "&intLoc=" + locationId + "&FilmCD=" + filmCd + "&HallID=" + hallId
                + "&ShowOpsDate=" + showDate + "&ShowTime=" + showTime;
        InputStream fileStream = IsoneBaseEngine.fileService.getInputStream(fileHttp);
        SAXReader reader = newXmlReader();
        Document xmlDoc;
        xmlDoc = reader.read(fileStream);
        Element root = xmlDoc.getRootElement();
        boolean isGet = false;
        Iterator i_pe = root.elementIterator();
        while (i_pe.hasNext()) {
            isGet = true;
            Element seat = (Element) i_pe.next();
            // The seat key is row and column joined by '|', with the column parsed as an int. For
            // example, row "A" with columnid "05" gives "A|5", the same form that lock calls
            // receive. A non-numeric columnid throws NumberFormatException.
            String number = seat.element("columnid").getText();
            String rowId = seat.element("rowid").getText();
            seat.element("seattype").getText();
            String seatstatus = seat.element("seatstatus").getText();
            int numberInt = Integer.parseInt(number);
            String seatId = rowId + "|" + numberInt;
            // Per-seat rules: remote free (A) with no local entry, or a local entry with remote T
            // or B, leaves the map unchanged. A local entry with remote A is removed. Every other
            // combination, such as remote B with no local entry, stores an entry with state "1"
            // and the arrange's time.
            if (jOrderSeatInfo.isNull(seatId) && seatstatus.equals("A")) {
                continue;
            } else if (!jOrderSeatInfo.isNull(seatId) && seatstatus.equals("T")) {
                continue;
            } else if (!jOrderSeatInfo.isNull(seatId) && seatstatus.equals("B")) {
                continue;
            } else if (!jOrderSeatInfo.isNull(seatId) && seatstatus.equals("A")) {
                jOrderSeatInfo.remove(seatId);
            } else {
                JSONObject jOrderSeatInfoObj = new JSONObject();
                jOrderSeatInfoObj.put("id", seatId);
                jOrderSeatInfoObj.put("time", time);
                jOrderSeatInfoObj.put("state", "1");
                jOrderSeatInfo.put(seatId, jOrderSeatInfoObj);
            }
        }
        // 订座信息备份回场次
        ArrangeUtil.updateOrderSeatInfo(jArrange, jOrderSeatInfo);

        return isGet;
    }

    /**
     * Performs the same reconciliation as getGHSeatStatus, but the mcl seat plan is an HTML page.
     * The request sends the cinema record's linkId as CinemaID and the arrange's linkId as
     * SessionID, then scans the page's DIV elements in document order. Unknown arranges or cinemas
     * and pages with fewer than three DIVs return false without writing anything. Otherwise the
     * merged map is stored and true is returned.
     */
    @Override
    public boolean getMCLSeatStatus(String arrangeId) throws Exception {
        // 获取该影院的渠道密钥资料
        JSONObject jMovieMerchants = DataExchangeUtil.getMovieMerchants();
        JSONObject jMcl = jMovieMerchants.optJSONObject("mcl");
        mclMerchant = jMcl.optString("id");
        // 获取该场次
        JSONObject jArrange = IsoneModulesEngine.movieArrangeService.getArrange(arrangeId);
        if (jArrange == null) {
            return false;
        }
        // 获取订座信息
        JSONObject jOrderSeatInfo = ArrangeUtil.getOrderSeatInfo(jArrange);

        jArrange.optString("movieId");
        jArrange.optString("screenId");
        String cinemaId = jArrange.optString("cinemaId");
        String linkId = jArrange.optString("linkId");
        jArrange.optLong("date");
        String time = jArrange.optString("time");
        JSONObject jCinema = IsoneModulesEngine.cinemaService.getCinema(cinemaId);
        if (jCinema == null) {
            return false;
        }
        // The cinema record's own linkId is used here, not the merchant's cinema link map as in
        // the gh calls.
        String cinemaLinkId = jCinema.optString("linkId");
        String mclUrl = jMcl.optString("url");
        String userName = jMcl.optString("user");
        String password = jMcl.optString("password");
        String fileHttp = mclUrl + "/getseatplan.aspx?Username=" + userName + "&password=" + password + "&CinemaID=" + cinemaLinkId + "&SessionID=" + linkId;
        // htmlparser opens the connection itself, and the page is read as HTML, so newXmlReader is
        // not involved.
        Parser parser = new Parser(new URL(fileHttp).openConnection());
        NodeFilter nodeFilter = new TagNameFilter("DIV");
        NodeList nodes = parser.extractAllNodesThatMatch(nodeFilter);
        // rowId carries across loop iterations: a DIV with class SelectSeatRows sets the current
        // row, and each later seat DIV belongs to that row until the next row DIV.
        String rowId = "";
        if (nodes.size() < 3) {
            return false;
        } else {
            JSONObject jSeats = new JSONObject();
            for (int i = 0; i < nodes.size(); i++) {
                Tag nodet = (Tag) nodes.elementAt(i);
                String id = "";
                String value = "";
                String seatstatus = "";
                String className = nodet.getAttribute("class");
                if (!StringUtils.isBlank(className)) {
                    if (className.equals("SelectSeatRows")) {
                        rowId = new String(nodet.toPlainTextString().getBytes("utf8"));
                    } else {
                        id = nodet.getAttribute("id");
                        value = new String(nodet.toPlainTextString().getBytes("utf8"));
                        // The status is classified from the text of the DIV's last child. seat_0,
                        // seat_4 or seat_5 means free (A) and seat_1 means booked (B). Any other
                        // text passes through unchanged and lands in the final branch below, which
                        // records the seat as held with state "1".
                        Node child = nodet.getLastChild();
                        seatstatus = child.getText();
                        if (seatstatus.contains("seat_0") || seatstatus.contains("seat_5") || seatstatus.contains("seat_4")) {
                            seatstatus = "A";
                        } else if (seatstatus.contains("seat_1")) {
                            seatstatus = "B";
                        }
                        // Seat DIVs seen before the first row DIV are ignored. The seat DIV's
                        // plain text must be a number; for example, text "7" under row "B" gives
                        // key "B|7".
                        if (!StringUtils.isBlank(rowId)) {

                            int numberInt = Integer.parseInt(value);
                            String seatId = rowId + "|" + numberInt;
                            jSeats.put(seatId, id);
                            // Same reconciliation rules as in getGHSeatStatus, so both feeds
                            // produce the same order-seat entries.
                            if (jOrderSeatInfo.isNull(seatId) && seatstatus.equals("A")) {
                                continue;
                            } else if (!jOrderSeatInfo.isNull(seatId) && seatstatus.equals("T")) {
                                continue;
                            } else if (!jOrderSeatInfo.isNull(seatId) && seatstatus.equals("B")) {
                                continue;
                            } else if (!jOrderSeatInfo.isNull(seatId) && seatstatus.equals("A")) {
                                jOrderSeatInfo.remove(seatId);
                            } else {
                                JSONObject jOrderSeatInfoObj = new JSONObject();
                                jOrderSeatInfoObj.put("id", seatId);
                                jOrderSeatInfoObj.put("time", time);
                                jOrderSeatInfoObj.put("state", "1");
                                jOrderSeatInfo.put(seatId, jOrderSeatInfoObj);
                            }
                        }
                    }
                }
            }
            // 订座信息备份回场次
            ArrangeUtil.updateOrderSeatInfo(jArrange, jOrderSeatInfo);
        }
        // Returns true after any page with at least three DIVs, even if no seat DIV matched.
        return true;
    }

    /**
     * Locks seats at the gh feed through LockSeats. Arrange links are resolved as in
     * getGHSeatStatus, and seats arrive as "row|column" keys. On result code 100, each seat is
     * stored in the order-seat map with state "0" and the user id, and an unlock entry is queued
     * for when the lock expires. Any other code returns false and stores nothing.
     */
    @Override
    public boolean lockGHSeats(String[] seats, String[] priceTypes, String arrangeId, String userId, long currentTime) throws Exception {
        // 获取该影院的渠道密钥资料
        JSONObject jMovieMerchants = DataExchangeUtil.getMovieMerchants();
        JSONObject jGh = jMovieMerchants.optJSONObject("gh");
        ghMerchant = jGh.optString("id");
        // 获取该场次
        JSONObject jArrange = IsoneModulesEngine.movieArrangeService.getArrange(arrangeId);
        if (jArrange == null) {
            return false;
        }

        String movieId = jArrange.optString("movieId");
        String screenId = jArrange.optString("screenId");
        String cinemaId = jArrange.optString("cinemaId");
        long dateLong = jArrange.optLong("date");
        String time = jArrange.optString("time");
        JSONObject jCinemaLinkMap = IsoneModulesEngine.cinemaService.getCinemaLinkMap(ghMerchant);
        JSONObject jMovieLinkMap = IsoneModulesEngine.movieService.getMovieLinkMap(ghMerchant);
        String locationId = DataExchangeUtil.parseLinkId(jCinemaLinkMap, cinemaId);
        if (StringUtils.isBlank(locationId)) {
            return false;
        }
        String filmCd = DataExchangeUtil.parseLinkId(jMovieLinkMap, movieId);
        if (StringUtils.isBlank(filmCd)) {
            return false;
        }
        JSONObject jScreenLinkMap = IsoneModulesEngine.movieScreenService.getScreenLinkMap(ghMerchant, cinemaId);
        String hallId = DataExchangeUtil.parseLinkId(jScreenLinkMap, screenId);
        if (StringUtils.isBlank(hallId)) {
            return false;
        }

        String showDate = DateUtil.getStringDate(new Date(dateLong), "dd/MM/yyyy");
        String showTime = DataExchangeUtil.timeTo12(time);
        // Each column is padded to two digits after the row. For example, seats {"F|7", "F|12"}
        // give seatNumbers "F07,F12", seatIds "F|7,F|12," and seatTypes "China Tele,China Tele". A
        // key without '|' throws ArrayIndexOutOfBoundsException.
        DecimalFormat format = new DecimalFormat("00");
        String seatTypes = "";
        String seatIds = "";
        String seatNumbers = "";
        for (String seat : seats) {
            seatTypes += "China Tele,";
            String[] seatData = seat.split("\\|");
            seatIds += seat + ",";
            seatNumbers += seatData[0] + format.format(Integer.parseInt(seatData[1])) + ",";
        }
        // Only seatTypes and seatNumbers lose their trailing comma; seatIds keeps it. An empty
        // seat array leaves both empty and sends TotalSeats=0.
        if (StringUtils.isNotBlank(seatTypes)) {
            seatTypes = seatTypes.substring(0, seatTypes.length() - 1);
        }
        if (StringUtils.isNotBlank(seatNumbers)) {
            seatNumbers = seatNumbers.substring(0, seatNumbers.length() - 1);
        }
        // Only the seat-type list is URL-encoded, so its spaces and commas survive the query
        // string; the other parameters are appended as they are.
        seatTypes = URLEncoder.encode(seatTypes, "UTF-8");
        String ghUrl = jGh.optString("url");
        String userName = jGh.optString("user");
        String fileHttp = ghUrl + "/LockSeats?Source=" + userName + "&intLoc=" + locationId + "&FilmCode=" + filmCd + "&HallID=" + hallId
                + "&ShowOpsDate=" + showDate + "&ShowTime=" + showTime + "&TotalSeats=" + seats.length + "&SeatNumbers=" + seatNumbers + "&SeatTypes="
                + seatTypes;
        InputStream fileStream = IsoneBaseEngine.fileService.getInputStream(fileHttp);
        SAXReader reader = newXmlReader();
        Document xmlDoc;
        xmlDoc = reader.read(fileStream);
        Element root = xmlDoc.getRootElement();
        // The root's resultcode attribute decides success, and "100" is the only accepted value.
        String msg = root.attribute("resultcode").getText();
        if (!msg.equals("100")) {
            return false;
        } else {
            // 获取订座信息
            JSONObject jOrderSeatInfo = ArrangeUtil.getOrderSeatInfo(jArrange);
            String bookingId = root.element("bookingid").getTextTrim();
            String totalAmountPayable = root.element("TotalAmountPayable").getTextTrim();
            String totalBookingFee = root.element("TotalBookingFee").getTextTrim();
            JSONObject jRes = new JSONObject();
            jRes.put("bookingId", bookingId);
            jRes.put("totalAmountPayable", totalAmountPayable);
            jRes.put("totalBookingFee", totalBookingFee);
            jRes.put("userId", userId);
            jRes.put("arrangeId", arrangeId);
            jRes.put("createTime", currentTime);
            jRes.put("seatIds", seatIds);
            // Local locks use state "0" plus the user id, which separates them from the state "1"
            // entries that the seat-status calls write for seats taken elsewhere.
            for (String seatId : seats) {
                JSONObject jOrderSeatInfoObj = new JSONObject();
                jOrderSeatInfoObj.put("id", seatId);
                jOrderSeatInfoObj.put("time", time);
                jOrderSeatInfoObj.put("state", "0");
                jOrderSeatInfoObj.put("userId", userId);
                jOrderSeatInfo.put(seatId, jOrderSeatInfoObj);
            }
            // 订座信息备份回场次
            ArrangeUtil.updateOrderSeatInfo(jArrange, jOrderSeatInfo);

            // 给出延时队列解锁
            long limitTime = 420000;
            // The unlock delay in ms is the gh lockTime in seconds when nonzero, otherwise the
            // numeric orderAutoCloseTime_movie system argument in seconds, otherwise the 420000 ms
            // default. For example, lockTime 300 gives 300000 ms. The argument branch multiplies
            // in int, so values above 2147483 seconds wrap.
            long lockTime = jGh.optLong("lockTime");
            if (lockTime == 0) {
                JSONObject argObj = SysArgumentUtil.getSysArgument("head_merchant", "col_sysargument_order", "orderAutoCloseTime_movie");
                if (argObj != null) {
                    String argValue = argObj.optString("value");
                    if (StringUtils.isNumeric(argValue)) {
                        limitTime = Integer.parseInt(argValue) * 1000;
                    }
                }
            } else {
                limitTime = lockTime * 1000L;
            }
            // The queue slot is the minute the lock expires, formatted yyyyMMddHHmm. With the
            // default, a lock taken at 10:00 is queued under the 10:07 slot.
            currentTime += limitTime;
            String yyyyMMddHHmm = DateUtil.getStringDate(new Date(currentTime), "yyyyMMddHHmm");
            // The queue entry userId_arrangeId identifies whose seats on which arrange are to be
            // released.
            String orderSeatsObjId = userId + "_" + arrangeId;
            IsoneModulesEngine.dateQueueService.addQueue("movieArrangeUnLockQue", yyyyMMddHHmm, orderSeatsObjId);
            return true;
        }
    }

    /**
     * Books seats at the mcl feed through bookseat.aspx. The request carries ticket info built by
     * DataExchangeUtil.getTicketInfo, a seat list, the cinema and session links and optional
     * snacks. A blank body or one containing "errorcode" returns false. Otherwise the seats are
     * stored and an unlock is queued as in lockGHSeats, with a 600000 ms default delay.
     */
    @Override
    public boolean lockMCLSeats(String[] seats, String snacks, String[] priceTypes, String arrangeId, String userId, long currentTime) throws Exception {
        // 获取该影院的渠道密钥资料
        JSONObject jMovieMerchants = DataExchangeUtil.getMovieMerchants();
        JSONObject jMcl = jMovieMerchants.optJSONObject("mcl");
        mclMerchant = jMcl.optString("id");
        // 获取该场次
        JSONObject jArrange = IsoneModulesEngine.movieArrangeService.getArrange(arrangeId);
        if (jArrange == null) {
            return false;
        }
        jArrange.optString("movieId");
        jArrange.optString("screenId");
        String cinemaId = jArrange.optString("cinemaId");
        String arrangeLinkId = jArrange.optString("linkId");
        jArrange.optLong("date");
        String time = jArrange.optString("time");
        JSONObject jCinema = IsoneModulesEngine.cinemaService.getCinema(cinemaId);
        if (jCinema == null) {
            return false;
        }
        String cinemaLinkId = jCinema.optString("linkId");

        // An empty seat array is rejected before any request is built.
        int seatNum = seats.length;
        if (seatNum == 0) {
            return false;
        }
        // seatInfo starts with the seat count between bars, e.g. "|2|" for two seats, followed by
        // each seat's link id.
        String seatInfo = "|" + seatNum + "|";
        JSONObject jSeatsMap = null;
        String seatIds = "";
        for (String seat : seats) {
            String seatLinkId = jSeatsMap.optString(seat);
            seatInfo += seatLinkId;
            seatIds += seat + ",";
        }
        String snackValue = "";
        // Snacks arrive as ';'-separated "a,b" pairs and are rejoined as a|b with '^' between
        // pairs. For example, "X1,2;Y3,1" becomes "X1|2^Y3|1". A pair without a comma throws
        // ArrayIndexOutOfBoundsException. No snacks leaves CON empty.
        if (StringUtils.isNotBlank(snacks)) {
            String[] snacksData = snacks.split(";");
            for (int i = 0; i < snacksData.length; i++) {
                String snack = snacksData[i];
                String[] snackData = snack.split(",");
                if (StringUtils.isBlank(snackValue)) {
                    snackValue += snackData[0] + "|" + snackData[1];
                } else {
                    snackValue += "^" + snackData[0] + "|" + snackData[1];
                }
            }
        }
        String ticketInfo = DataExchangeUtil.getTicketInfo(priceTypes, cinemaLinkId, arrangeLinkId);
        String mclUrl = jMcl.optString("url");
        String userName = jMcl.optString("user");
        String password = jMcl.optString("password");
        String fileHttp = mclUrl + "/bookseat.aspx?U=" + userName + "&p=" + password + "&TI=" + ticketInfo + "&SI=" + seatInfo + "&CID=" + cinemaLinkId + "&SID="
                + arrangeLinkId + "&CON=" + snackValue;
        // The response body is taken as the text of the first node htmlparser yields.
        Parser parser = new Parser(new URL(fileHttp).openConnection());
        String res = parser.elements().nextNode().getText();
        if ((StringUtils.isBlank(res) || res.contains("errorcode"))) {
            return false;
        } else {
            // 获取订座信息
            JSONObject jOrderSeatInfo = ArrangeUtil.getOrderSeatInfo(jArrange);
            // The key=value body is parsed by string2Json; the caller's ids and the seat list are
            // then added to it.
            JSONObject jRes = string2Json(res);
            if (jRes == null) {
                return false;
            }
            jRes.put("userId", userId);
            jRes.put("arrangeId", arrangeId);
            jRes.put("createTime", currentTime);
            jRes.put("seatIds", seatIds);
            for (String seatId : seats) {
                JSONObject jOrderSeatInfoObj = new JSONObject();
                jOrderSeatInfoObj.put("id", seatId);
                jOrderSeatInfoObj.put("time", time);
                jOrderSeatInfoObj.put("state", "0");
                jOrderSeatInfoObj.put("userId", userId);
                jOrderSeatInfo.put(seatId, jOrderSeatInfoObj);
            }
            // 订座信息备份回场次
            ArrangeUtil.updateOrderSeatInfo(jArrange, jOrderSeatInfo);

            // 给出延时队列解锁
            long limitTime = 600000;
            // The delay rules match lockGHSeats, but the built-in fallback is 600000 ms instead of
            // 420000 ms.
            long lockTime = jMcl.optLong("lockTime");
            if (lockTime == 0) {
                JSONObject argObj = SysArgumentUtil.getSysArgument("head_merchant", "col_sysargument_order", "orderAutoCloseTime_movie");
                if (argObj != null) {
                    String argValue = argObj.optString("value");
                    if (StringUtils.isNumeric(argValue)) {
                        limitTime = Integer.parseInt(argValue) * 1000;
                    }
                }
            } else {
                limitTime = lockTime * 1000L;
            }
            currentTime += limitTime;
            String yyyyMMddHHmm = DateUtil.getStringDate(new Date(currentTime), "yyyyMMddHHmm");
            String orderSeatsObjId = userId + "_" + arrangeId;
            IsoneModulesEngine.dateQueueService.addQueue("movieArrangeUnLockQue", yyyyMMddHHmm, orderSeatsObjId);
        }
        return true;
    }

    /**
     * Parses a "k=v&k=v" body into a JSONObject by splitting on '&' and then '='. A piece without
     * '=' gets an empty value, text after a second '=' is dropped, and a repeated key keeps its
     * last value. For example, "a=1=2&b" gives {a:"1", b:""}. A JSONException is printed and
     * yields null.
     */
    private JSONObject string2Json(String res) {
        try {
            JSONObject jRes = new JSONObject();
            String[] resData = res.split("&");
            for (String keyValue : resData) {
                String[] keyValueData = keyValue.split("=");
                jRes.put(keyValueData[0], keyValueData.length > 1 ? keyValueData[1] : "");
            }
            return jRes;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Cancels an mcl booking by its MCLBH id through Cancelorder.aspx. It returns true only when
     * errorcode is exactly "0"; a body without errorcode returns false.
     */
    @Override
    public boolean unlockMCLSeats(String mclbhId) throws Exception {
        JSONObject jMovieMerchants = DataExchangeUtil.getMovieMerchants();
        JSONObject jMcl = jMovieMerchants.optJSONObject("mcl");
        String mclUrl = jMcl.optString("url");
        String userName = jMcl.optString("user");
        String password = jMcl.optString("password");
        String fileHttp = mclUrl + "/Cancelorder.aspx?Username=" + userName + "&password=" + password + "&MCLBH=" + mclbhId;
        Parser parser = new Parser(new URL(fileHttp).openConnection());
        String res = parser.elements().nextNode().getText();
        JSONObject jRes = string2Json(res);
        if (jRes != null && jRes.optString("errorcode").equals("0")) {
            return true;
        }
        return false;
    }

    /**
     * Confirms an mcl booking with the pickup name, phone and ID document from the order's
     * delivery info, the order's aliasCode as Ref114 and jObj's MCLBH. On success, jObj is also
     * used for output.
     */
    @Override
    public boolean confirmMCMOrder(JSONObject jOrder, JSONObject jObj) throws Exception {
        if (jOrder == null || jObj == null) {
            return false;
        }
        JSONObject jDeliveryInfo = OrderUtil.getDeliveryInfo(jOrder);
        String cardNo = jDeliveryInfo.optString("paperId");
        String paperType = jDeliveryInfo.optString("paperType");
        String cardHolder = jDeliveryInfo.optString("pickUserName");
        String mclbh = jObj.optString("MCLBH");
        String ref114 = jOrder.optString("aliasCode");
        String phoneNo = jDeliveryInfo.optString("deliveryPhone");
        // The card type defaults to "ID"; only paperType "3" takes the cardType from the delivery
        // info.
        String cardType = "ID";
        if (paperType.equals("3")) {
            cardType = jDeliveryInfo.optString("cardType");
        }
        // Spaces are stripped from name, phone and card number; only the name and the phone are
        // URL-encoded in the request.
        String customName = "";
        if (org.apache.commons.lang.StringUtils.isNotBlank(cardHolder)) {
            customName = cardHolder.replaceAll(" ", "");
        }
        if (org.apache.commons.lang.StringUtils.isNotBlank(phoneNo)) {
            phoneNo = phoneNo.replaceAll(" ", "");
        }
        if (org.apache.commons.lang.StringUtils.isNotBlank(cardNo)) {
            cardNo = cardNo.replaceAll(" ", "");
        }
        JSONObject jMovieMerchants = DataExchangeUtil.getMovieMerchants();
        JSONObject jMcl = jMovieMerchants.optJSONObject("mcl");
        String mclUrl = jMcl.optString("url");
        String userName = jMcl.optString("user");
        String password = jMcl.optString("password");
        String fileHttp = mclUrl + "/ConfirmOrder.aspx?U=" + userName + "&p=" + password + "&CN=" + cardNo + "&CH=" + URLEncoder.encode(customName, "UTF-8") + "&MCLBH=" + mclbh + "&Ref114="
                + ref114 + "&PH=" + URLEncoder.encode(phoneNo, "UTF-8") + "&CT=" + cardType;
        Parser parser = new Parser(new URL(fileHttp).openConnection());
        String res = parser.elements().nextNode().getText();
        JSONObject jRes = string2Json(res);
        // Here success means the body has no errorcode key, the reverse of unlockMCLSeats, which
        // requires errorcode "0". The booking number and update stamp are copied into jObj for the
        // caller.
        if (jRes != null && jRes.isNull("errorcode")) {
            jObj.put("bookingno", jRes.optString("bookingno"));
            jObj.put("lastupdated", jRes.optString("lastupdated"));
            return true;
        } else {
            jObj.put("errorcode", jRes.optString("errorcode"));
            return false;
        }
    }

    /**
     * Confirms a gh booking through ConfirmSeats, using jObj's bookingId and the delivery info's
     * card number, name and phone with spaces removed. A resultcode other than "100" is copied
     * into jObj as errorcode and returns false.
     */
    @Override
    public boolean confirmGHOrder(JSONObject jOrder, JSONObject jObj) throws Exception {
        if (jOrder == null || jObj == null) {
            return false;
        }
        JSONObject jDeliveryInfo = OrderUtil.getDeliveryInfo(jOrder);
        JSONObject jFilmInfo = new JSONObject();
        String cinemaId = jFilmInfo.optString("cinemaId");
        JSONObject jCinema = IsoneModulesEngine.cinemaService.getCinema(cinemaId);
        if (jCinema == null) {
            return false;
        }
        String cinemaLinkId = jCinema.optString("linkId");
        String cardNo = jDeliveryInfo.optString("paperId");
        String cardHolder = jDeliveryInfo.optString("pickUserName");
        String phoneNo = jDeliveryInfo.optString("deliveryPhone");
        String bookingId = jObj.optString("bookingId");
        String customName = "";
        if (StringUtils.isNotBlank(cardHolder)) {
            customName = org.apache.commons.lang.StringUtils.replace(cardHolder, " ", "");
        }
        if (org.apache.commons.lang.StringUtils.isNotBlank(cardNo)) {
            cardNo = cardNo.replaceAll(" ", "");
        }

        if (StringUtils.isNotBlank(phoneNo)) {
            phoneNo = phoneNo.replaceAll(" ", "");
        }
        JSONObject jMovieMerchants = DataExchangeUtil.getMovieMerchants();

        JSONObject jGh = jMovieMerchants.optJSONObject("gh");
        String ghUrl = jGh.optString("url");
        String userName = jGh.optString("user");

        // The cinema's linkId is sent as intLoc; name, phone and card number go into the query
        // without URL encoding.
        String fileHttp = ghUrl + "/ConfirmSeats?Source=" + userName + "&intLoc=" + cinemaLinkId + "&BookingID=" + bookingId + "&CreditCardNo=" + cardNo
                + "&UserName=" + customName + "&PhoneNumber=" + phoneNo;
        InputStream fileStream = IsoneBaseEngine.fileService.getInputStream(fileHttp);
        SAXReader reader = newXmlReader();
        Document xmlDoc;
        xmlDoc = reader.read(fileStream);
        Element root = xmlDoc.getRootElement();
        String msg = root.attribute("resultcode").getText();
        if (!msg.equals("100")) {
            jObj.put("errorcode", msg);
            return false;
        }
        return true;
    }

    /**
     * Lists mcl ticket types for a session. cinemaId and sessionId go into the URL as given, so
     * callers pass feed ids. The method returns null when the page yields no node, and an empty
     * list for a blank body or one containing "errorcode".
     */
    @Override
    public java.util.List<JSONObject> getMCLTicketTypes(String cinemaId, String sessionId) throws Exception {
        JSONObject jMovieMerchants = DataExchangeUtil.getMovieMerchants();
        JSONObject jMcl = jMovieMerchants.optJSONObject("mcl");
        String userName = jMcl.optString("user");
        String password = jMcl.optString("password");
        String mclUrl = jMcl.optString("url");
        java.util.List<JSONObject> result = new java.util.ArrayList<JSONObject>();
        String fileHttp = mclUrl + "/gettickettype.aspx?Username=" + userName + "&password=" + password + "&CinemaID=" + cinemaId + "&SessionID=" + sessionId;
        Parser parser = new Parser(new URL(fileHttp).openConnection());
        NodeIterator nodeIterator = parser.elements();
        Node node = nodeIterator.nextNode();
        if (node == null) {
            return null;
        }
        String res = node.getText();
        if ((StringUtils.isBlank(res) || res.contains("errorcode"))) {
            return result;
        } else {
            // Records are separated by "||", and each holds '^'-separated id, English name,
            // Chinese name and price. A record with fewer than four fields throws
            // ArrayIndexOutOfBoundsException.
            String[] resData = res.split("\\|\\|");
            int aNum = 0;
            int cNum = 0;
            for (String text : resData) {
                String[] textData = text.split("\\^");
                String name_en = textData[1];
                JSONObject jObj = new JSONObject();
                jObj.put("id", textData[0]);
                jObj.put("name_en", name_en);
                jObj.put("name_cn", textData[2]);
                jObj.put("price", textData[3]);
                // Only the first adult and the first child type are kept, but indexOf > 0 ignores
                // a match at position 0. For example, CT_Adult, CT_Adult_Package and CT_Child give
                // CT_Adult and CT_Child, while a name starting with "Adult" is kept every time.
                if (name_en.indexOf("Adult") > 0) {
                    if (aNum > 0) {
                        continue;
                    } else {
                        aNum++;
                    }
                } else if (name_en.indexOf("Child") > 0) {
                    if (cNum > 0) {
                        continue;
                    } else {
                        cNum++;
                    }
                }
                result.add(jObj);
            }
            return result;
        }
    }

    /**
     * Builds a showid-to-price map across all cinemas with a linkId in the given gh merchant's
     * list, from GetLocationShowDetails. Only tickettype entries of type "China Tele" are kept. A
     * later entry for the same showid, in the same showtime or another location, overwrites the
     * earlier one. A blank merchant id returns an empty object without any request.
     */
    @Override
    public JSONObject getGHPrices(String ghMerchantId) throws Exception {
        JSONObject result = new JSONObject();
        if (StringUtils.isBlank(ghMerchantId)) {
            return result;
        }

        JSONObject jMovieMerchants = DataExchangeUtil.getMovieMerchants();
        JSONObject jGh = jMovieMerchants.optJSONObject("gh");
        String ghUrl = jGh.optString("url");
        String userName = jGh.optString("user");
        IsoneModulesEngine.movieService.getMovieLinkMap(ghMerchantId);
        // 取得嘉禾汇中所有影院信息
        ISortList slist = IsoneModulesEngine.cinemaService.getList(ghMerchantId, "col_m_Movie_003");
        List<SortListObject> list = slist.getRange(0, -1);

        List<JSONObject> cinemaList = IsoneModulesEngine.cinemaService.getListData(list, false);
        for (JSONObject jCinema : cinemaList) {
            String cinemaId = jCinema.optString("id");
            String cinemaLinkId = jCinema.optString("linkId");
            if (StringUtils.isBlank(cinemaLinkId)) {
                continue;
            }
            // One request per cinema; unlike getGHSession there is no null check on the stream
            // before parsing.
            String fileHttp = ghUrl + "/GetLocationShowDetails?Source=" + userName + "&LocationID=" + cinemaLinkId;
            InputStream fileStream = IsoneBaseEngine.fileService.getInputStream(fileHttp);
            SAXReader reader = newXmlReader();
            Document xmlDoc;
            xmlDoc = reader.read(fileStream);
            Element root = xmlDoc.getRootElement();
            Iterator i_pe = root.elementIterator();
            // 处理schedule
            while (i_pe.hasNext()) {
                Element e_cinema = (org.dom4j.Element) i_pe.next();
                // cinemaId comes from the cinema record, so this skips the whole response of a
                // record without an id.
                if (StringUtils.isBlank(cinemaId)) {
                    continue;
                }
                List films = e_cinema.elements("film");
                Iterator i_films = films.iterator();
                while (i_films.hasNext()) {
                    Element e_film = (Element) i_films.next();
                    e_film.attribute("filmid").getText();
                    List showDates = e_film.elements("showdate");
                    Iterator i_showDates = showDates.iterator();
                    while (i_showDates.hasNext()) {
                        Element e_showDate = (Element) i_showDates.next();
                        e_showDate.attribute("date").getText();
                        List showTimes = e_showDate.elements("showtime");
                        Iterator i_showTimes = showTimes.iterator();
                        while (i_showTimes.hasNext()) {
                            Element e_showTime = (Element) i_showTimes.next();
                            String showId = e_showTime.attribute("showid").getText();
                            e_showTime.attribute("time").getText();
                            e_showTime.attribute("hall").getText();

                            // Showtime elements here carry tickettype children with type and price
                            // attributes; getGHSession and getNotPricesFilm4Gh look prices up by
                            // showid only through this map.
                            List tickettype = e_showTime.elements("tickettype");
                            Iterator i_tickettype = tickettype.iterator();
                            while (i_tickettype.hasNext()) {
                                Element e_tickettype = (Element) i_tickettype.next();
                                String priceType = e_tickettype.attribute("type").getText();
                                String priceValue = e_tickettype.attribute("price").getText();
                                if (priceType.equals("China Tele")) {
                                    result.put(showId, priceValue);
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Summarises the films in the mcl session feed, one entry per IVRCode, merged across the
     * cinemas that link locally. Each entry holds the id, MovieNameAlt, filmformat (a fixed
     * placeholder when absent) and state "1" when the code links to a local movie. It also holds
     * arrangeState, mapping each local cinema id to "1" when that cinema's movie element has a
     * Sessions child.
     */
    @Override
    public java.util.List<JSONObject> getMCLFilms(String mclMerchantId) throws Exception {
        JSONObject jCinemaLinkMap = IsoneModulesEngine.cinemaService.getCinemaLinkMap(mclMerchantId);
        JSONObject jMovieLinkMap = IsoneModulesEngine.movieService.getMovieLinkMap(mclMerchantId);
        JSONObject jMovieMerchants = DataExchangeUtil.getMovieMerchants();
        JSONObject jMcl = jMovieMerchants.optJSONObject("mcl");
        String fileHttp = jMcl.optString("sessionUrl");
        InputStream fileStream = IsoneBaseEngine.fileService.getInputStream(fileHttp);
        SAXReader reader = newXmlReader();
        Document xmlDoc;
        xmlDoc = reader.read(fileStream);
        Element root = xmlDoc.getRootElement();
        JSONObject jTemp = new JSONObject();
        Iterator i_pe = root.elementIterator();

        // 处理schedule
        while (i_pe.hasNext()) {
            Element e_cinema = (Element) i_pe.next();
            String cinemaLinkID = e_cinema.element("CinemaID").getText();
            String cinemaId = jCinemaLinkMap.optString(cinemaLinkID);
            if (StringUtils.isBlank(cinemaId)) {
                continue;
            }
            Element e_movies = e_cinema.element("Movies");
            Iterator i_movies = e_movies.elementIterator();
            while (i_movies.hasNext()) {
                Element e_mov = (Element) i_movies.next();
                String IVRCode = e_mov.element("IVRCode").getText();
                String movieNameAlt = e_mov.element("MovieNameAlt").getText();
                String movieId = jMovieLinkMap.optString(IVRCode);
                String filmformat = "未知";
                if (e_mov.element("filmformat") != null) {
                    filmformat = e_mov.element("filmformat").getText();
                }
                String state = "0";
                if (StringUtils.isNotBlank(movieId)) {
                    state = "1";
                }
                // 看是否含有场次
                Element e_sessions = e_mov.element("Sessions");
                String arrangeState = "0";
                if (e_sessions != null) {
                    arrangeState = "1";
                }
                // Entries are keyed by IVRCode, so a later cinema overwrites name, format and
                // state but adds its own key to arrangeState.
                JSONObject jFilm = jTemp.optJSONObject(IVRCode);
                if (jFilm == null) {
                    jFilm = new JSONObject();
                }
                jFilm.put("id", IVRCode);
                jFilm.put("name", movieNameAlt);
                jFilm.put("filmformat", filmformat);
                jFilm.put("state", state);
                JSONObject jArrangeState = jFilm.optJSONObject("arrangeState");
                if (jArrangeState == null) {
                    jArrangeState = new JSONObject();
                }
                jArrangeState.put(cinemaId, arrangeState);
                jFilm.put("arrangeState", jArrangeState);
                jTemp.put(IVRCode, jFilm);
            }
        }
        return DataExchangeUtil.json2List(jTemp);
    }

    /**
     * Summarises gh films per filmid across all cinemas with a linkId, from GetFilmDetails. Each
     * entry holds the title, state "1" when the filmid links to a local movie, and arrangeState
     * per local cinema id. A blank merchant id returns an empty list.
     */
    @Override
    public java.util.List<JSONObject> getGHFilms(String ghMerchantId) throws Exception {
        java.util.List<JSONObject> result = new java.util.ArrayList<JSONObject>();

        if (StringUtils.isBlank(ghMerchantId)) {
            return result;
        }

        JSONObject jMovieMerchants = DataExchangeUtil.getMovieMerchants();
        JSONObject jGh = jMovieMerchants.optJSONObject("gh");
        String ghUrl = jGh.optString("url");
        String userName = jGh.optString("user");
        // 取得嘉禾影片与系统影片对应
        JSONObject jMovieLinkMap = IsoneModulesEngine.movieService.getMovieLinkMap(ghMerchantId);
        // 取得嘉禾汇中所有影院信息
        ISortList slist = IsoneModulesEngine.cinemaService.getList(ghMerchantId, "col_m_Movie_003");
        List<SortListObject> list = slist.getRange(0, -1);

        List<JSONObject> cinemaList = IsoneModulesEngine.cinemaService.getListData(list, false);
        JSONObject jTemp = new JSONObject();
        for (JSONObject jCinema : cinemaList) {
            String cinemaId = jCinema.optString("id");
            String cinemaLinkId = jCinema.optString("linkId");
            if (StringUtils.isBlank(cinemaLinkId)) {
                continue;
            }
            String fileHttp = ghUrl + "/GetFilmDetails?Source=" + userName + "&LocationID=" + cinemaLinkId;
            InputStream fileStream = IsoneBaseEngine.fileService.getInputStream(fileHttp);
            SAXReader reader = newXmlReader();
            Document xmlDoc;
            xmlDoc = reader.read(fileStream);
            Element root = xmlDoc.getRootElement();
            Iterator i_pe = root.elementIterator();
            // 处理schedule
            while (i_pe.hasNext()) {
                Element e_cinema = (org.dom4j.Element) i_pe.next();
                if (StringUtils.isBlank(cinemaId)) {
                    continue;
                }
                List films = e_cinema.elements("film");
                Iterator i_films = films.iterator();
                while (i_films.hasNext()) {
                    Element e_film = (Element) i_films.next();
                    String filmId = e_film.attribute("filmid").getText();
                    String filmTitle = e_film.attribute("title").getText();
                    String movieId = jMovieLinkMap.optString(filmId);
                    String state = "0";
                    if (StringUtils.isNotBlank(movieId)) {
                        state = "1";
                    }
                    // 看是否含有场次
                    String arrangeState = "0";
                    List showDates = e_film.elements("showdate");
                    // elements() returns an empty list when there are none, so any showdate child
                    // marks the film as scheduled at this cinema.
                    if (showDates.size() > 0) {
                        arrangeState = "1";
                    }
                    // As in getMCLFilms, a film seen in several cinemas keeps one entry whose
                    // arrangeState collects every cinema.
                    JSONObject jFilm = jTemp.optJSONObject(filmId);
                    if (jFilm == null) {
                        jFilm = new JSONObject();
                    }
                    jFilm.put("id", filmId);
                    jFilm.put("name", filmTitle);
                    jFilm.put("state", state);
                    JSONObject jArrangeState = jFilm.optJSONObject("arrangeState");
                    if (jArrangeState == null) {
                        jArrangeState = new JSONObject();
                    }
                    jArrangeState.put(cinemaId, arrangeState);
                    jFilm.put("arrangeState", jArrangeState);
                    jTemp.put(filmId, jFilm);
                }
            }
        }
        return DataExchangeUtil.json2List(jTemp);
    }

    /**
     * Reports mcl sessions in linked cinemas that have no usable price under the same description
     * rules that getMclSession applies. Screen and movie links are not checked. Entries carry feed
     * ids (IVRCode, session, ScreenID, CinemaID) and the raw SessionTime, not local ids.
     */
    @Override
    public java.util.List<JSONObject> getNotPricesFilm4Mcl(String mclMerchantId) throws Exception {
        JSONObject jCinemaLinkMap = IsoneModulesEngine.cinemaService.getCinemaLinkMap(mclMerchantId);
        JSONObject jMovieLinkMap = IsoneModulesEngine.movieService.getMovieLinkMap(mclMerchantId);
        JSONObject jMovieMerchants = DataExchangeUtil.getMovieMerchants();
        JSONObject jMcl = jMovieMerchants.optJSONObject("mcl");
        java.util.List<JSONObject> result = new java.util.ArrayList<JSONObject>();
        String fileHttp = jMcl.optString("sessionUrl");
        InputStream fileStream = IsoneBaseEngine.fileService.getInputStream(fileHttp);
        SAXReader reader = newXmlReader();
        Document xmlDoc;
        xmlDoc = reader.read(fileStream);
        Element root = xmlDoc.getRootElement();

        Iterator i_pe = root.elementIterator();

        // 处理schedule
        while (i_pe.hasNext()) {
            Element e_cinema = (Element) i_pe.next();
            String cinemaLinkID = e_cinema.element("CinemaID").getText();
            String cinemaId = jCinemaLinkMap.optString(cinemaLinkID);
            if (StringUtils.isBlank(cinemaId)) {
                continue;
            }
            Element e_movies = e_cinema.element("Movies");
            Iterator i_movies = e_movies.elementIterator();
            while (i_movies.hasNext()) {
                Element e_mov = (Element) i_movies.next();
                String IVRCode = e_mov.element("IVRCode").getText();
                String movieNameAlt = e_mov.element("MovieNameAlt").getText();
                jMovieLinkMap.optString(IVRCode);
                Element e_sessions = e_mov.element("Sessions");
                if (e_sessions == null) {
                    continue;
                }
                Iterator i_sessions = e_sessions.elementIterator();
                while (i_sessions.hasNext()) {
                    Element e_ses = (Element) i_sessions.next();

                    if (e_ses == null) {
                        continue;
                    }
                    String sessionID = e_ses.element("SessionID").getText();
                    String sessionTime = e_ses.element("SessionTime").getText();
                    String screenLinkID = e_ses.element("ScreenID").getText();
                    e_ses.element("SeatAllocation").getText();
                    e_ses.element("SeatAvailablePercent").getText();
                    Element e_prices = e_ses.element("SessionPrices");
                    String adultPrice = "";
                    String childPrice = "";
                    // A missing SessionPrices element is reported as unpriced here, whereas
                    // getMclSession simply skips such a session.
                    if (e_prices != null) {
                        Iterator i_prices = e_prices.elementIterator();
                        while (i_prices.hasNext()) {
                            Element e_price = (Element) i_prices.next();
                            if (e_price == null) {
                                continue;
                            }
                            String priceTypeName = e_price.element("Price_strTicket_Type_Description").getText();
                            String priceValue = e_price.element("Price_intTicket_Price").getText();
                            if (priceTypeName.equals("CT_Adult")) {
                                adultPrice = priceValue;
                            } else if (priceTypeName.equals("CT_3D_Adult_Package")) {
                                adultPrice = priceValue;
                            } else if (priceTypeName.equals("CT_3D_Adult")) {
                                adultPrice = priceValue;
                            } else if (priceTypeName.equals("CT_Adult_Package")) {
                                adultPrice = priceValue;
                            } else if (priceTypeName.equals("CT_3D_Child/S_Package")) {
                                childPrice = priceValue;
                            } else if (priceTypeName.equals("CT_Child")) {
                                childPrice = priceValue;
                            } else if (priceTypeName.equals("CT_Child/S")) {
                                childPrice = priceValue;
                            }
                        }
                    }
                    // Only sessions with neither an adult nor a child price are listed; one price
                    // of either kind is enough to leave it out.
                    if (StringUtils.isBlank(adultPrice) && StringUtils.isBlank(childPrice)) {
                        JSONObject jObj = new JSONObject();
                        jObj.put("movieName", movieNameAlt);
                        jObj.put("movieId", IVRCode);
                        jObj.put("sessionId", sessionID);
                        jObj.put("sessionTime", sessionTime);
                        jObj.put("screenId", screenLinkID);
                        jObj.put("cinemaId", cinemaLinkID);
                        result.add(jObj);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Lists gh showtimes without a China Tele price in getGHPrices, across all cinemas with a
     * linkId. Movie, hall and existing-arrange links are not checked. Entries carry feed ids, the
     * raw showtime text and the cinema's linkId.
     */
    @Override
    public java.util.List<JSONObject> getNotPricesFilm4Gh(String ghMerchantId) throws Exception {
        java.util.List<JSONObject> result = new java.util.ArrayList<JSONObject>();

        if (StringUtils.isBlank(ghMerchantId)) {
            return result;
        }

        JSONObject jMovieMerchants = DataExchangeUtil.getMovieMerchants();
        JSONObject jGh = jMovieMerchants.optJSONObject("gh");
        String ghUrl = jGh.optString("url");
        String userName = jGh.optString("user");
        IsoneModulesEngine.movieService.getMovieLinkMap(ghMerchantId);
        // 取得嘉禾汇中所有影院信息
        ISortList slist = IsoneModulesEngine.cinemaService.getList(ghMerchantId, "col_m_Movie_003");
        List<SortListObject> list = slist.getRange(0, -1);

        List<JSONObject> cinemaList = IsoneModulesEngine.cinemaService.getListData(list, false);
        // All prices are fetched once before the per-cinema film requests, mirroring the order in
        // getGHSession.
        JSONObject jGHPrices = getGHPrices(ghMerchantId);
        for (JSONObject jCinema : cinemaList) {
            String cinemaId = jCinema.optString("id");
            String cinemaLinkId = jCinema.optString("linkId");
            if (StringUtils.isBlank(cinemaLinkId)) {
                continue;
            }
            String fileHttp = ghUrl + "/GetFilmDetails?Source=" + userName + "&LocationID=" + cinemaLinkId;
            InputStream fileStream = IsoneBaseEngine.fileService.getInputStream(fileHttp);
            SAXReader reader = newXmlReader();
            Document xmlDoc;
            xmlDoc = reader.read(fileStream);
            Element root = xmlDoc.getRootElement();
            Iterator i_pe = root.elementIterator();
            // 处理schedule
            while (i_pe.hasNext()) {
                Element e_cinema = (org.dom4j.Element) i_pe.next();
                if (StringUtils.isBlank(cinemaId)) {
                    continue;
                }
                List films = e_cinema.elements("film");
                Iterator i_films = films.iterator();
                while (i_films.hasNext()) {
                    Element e_film = (Element) i_films.next();
                    String filmId = e_film.attribute("filmid").getText();
                    String filmTitle = e_film.attribute("title").getText();
                    List showDates = e_film.elements("showdate");
                    if (showDates == null) {
                        continue;
                    }
                    Iterator i_showDates = showDates.iterator();
                    while (i_showDates.hasNext()) {
                        Element e_showDate = (Element) i_showDates.next();
                        if (e_showDate == null) {
                            continue;
                        }
                        String dateText = e_showDate.attribute("date").getText();
                        DateUtil.getDateFormatByString(dateText, "dd/MM/yyyy");
                        List showTimes = e_showDate.elements("showtime");
                        if (showDates == null) {
                            continue;
                        }
                        Iterator i_showTimes = showTimes.iterator();
                        while (i_showTimes.hasNext()) {
                            Element e_showTime = (Element) i_showTimes.next();
                            if (e_showTime == null) {
                                continue;
                            }
                            String showId = e_showTime.attribute("showid").getText();
                            String time = e_showTime.attribute("time").getText();
                            String hall = e_showTime.attribute("hall").getText();

                            // The same showid lookup that getGHSession uses, so every showtime
                            // listed here is one that getGHSession would skip.
                            String ghPriceValue = jGHPrices.optString(showId);
                            if (StringUtils.isBlank(ghPriceValue)) {
                                JSONObject jObj = new JSONObject();
                                jObj.put("movieName", filmTitle);
                                jObj.put("movieId", filmId);
                                jObj.put("sessionId", showId);
                                jObj.put("sessionTime", time);
                                jObj.put("screenId", hall);
                                jObj.put("cinemaId", cinemaLinkId);
                                result.add(jObj);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Fetches an mcl cinema's concession list by the cinema record's linkId. The body is split on
     * '^' and each piece is parsed by string2Json, so a piece that fails to parse is added as a
     * null element. An unknown cinema id returns an empty list without any request.
     */
    @Override
    public List<JSONObject> getMCLConcession(String cinemaId) throws Exception {
        List<JSONObject> result = new ArrayList<JSONObject>();
        JSONObject jCinema = IsoneModulesEngine.cinemaService.getCinema(cinemaId);
        if (jCinema == null) {
            return result;
        }
        JSONObject jMovieMerchants = DataExchangeUtil.getMovieMerchants();
        JSONObject jMcl = jMovieMerchants.optJSONObject("mcl");
        String mclUrl = jMcl.optString("url");
        String userName = jMcl.optString("user");
        String password = jMcl.optString("password");
        String cinemaLinkId = jCinema.optString("linkId");
        String fileHttp = mclUrl + "/GetConcessionList.aspx?Username=" + userName + "&password=" + password + "&CinemaID=" + cinemaLinkId;
        Parser parser = new Parser(new URL(fileHttp).openConnection());
        String res = parser.elements().nextNode().getText();
        String[] msgs = res.split("\\^");
        for (String msg : msgs) {
            JSONObject jMsg = string2Json(msg);
            result.add(jMsg);
        }
        return result;
    }

    /**
     * Archives the current mcl session feed as a file named MCL plus a yyyyMMddHHmm stamp, in a
     * subdirectory built from the first two '-'-separated parts of DateUtil.getShortDate. Two
     * saves within the same minute write to the same file, and the later one replaces it.
     */
    @Override
    public void saveMclXml() throws Exception {
        // 获取日期目录，用于存放文件
        String newDateValue = DateUtil.getShortDate(System.currentTimeMillis());
        String[] dateData = newDateValue.split("-");
        String path = "/data/sitevendor/vlogs/mcl/" + dateData[0] + "/" + dateData[1] + "/";
        File dir = new File(path);
        // mkdirs creates any missing parent directories; its result is not checked, so a failure
        // shows up only when the file is opened.
        dir.mkdirs();
        String xmlName = "MCL" + DateUtil.getStringDate(System.currentTimeMillis(), "yyyyMMddHHmm");

        String logFileName = path + xmlName + ".xml";
        File xmlFile = new File(logFileName);
        JSONObject jMovieMerchants = DataExchangeUtil.getMovieMerchants();
        JSONObject jMcl = jMovieMerchants.optJSONObject("mcl");
        String fileHttp = jMcl.optString("sessionUrl");
        InputStream fileStream = IsoneBaseEngine.fileService.getInputStream(fileHttp);
        inputStream2file(fileStream, xmlFile);
    }

    /**
     * Every XML feed in this class is parsed through this reader. It resolves no external general
     * or parameter entities and loads no external DTD. A feature the parser does not support makes
     * setFeature throw, which aborts the calling method.
     */
    private SAXReader newXmlReader() throws Exception {
        SAXReader reader = new SAXReader();
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return reader;
    }

    /**
     * Copies the stream to the file in 8192-byte chunks and closes both streams in finally.
     * Failures are printed, not thrown, so a partial file can remain. A null stream fails on read
     * after the file has been created, leaving it empty.
     */
    private void inputStream2file(InputStream ins, File file) {
        OutputStream os = null;
        try {
            os = new FileOutputStream(file);
            int bytesRead = 0;
            byte[] buffer = new byte[8192];
            while ((bytesRead = ins.read(buffer, 0, 8192)) != -1) {
                os.write(buffer, 0, bytesRead);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (ins != null) {
                    ins.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Queues each key of indexObj with movieService.addIndexingQue. An exception stops the
     * remaining keys and is only printed, so the calling import still completes normally.
     */
    private void moviesIndex(JSONObject indexObj) {
        if (indexObj == null) {
            return;
        }
        try {
            Map treeMap = indexObj.getObjectMap();
            for (Iterator it = treeMap.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                String key = (String) entry.getKey();

                IsoneModulesEngine.movieService.addIndexingQue(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
