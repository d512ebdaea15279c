/*
 * Checks the local movie source: a certified shop gets a cinema, hall and movie through the
 * back-office helpers, and shows are added with movieArrangeService. The tests then go through
 * GlobalMovieHelper listings and the buy flow, arrange search by start time, the MCL session sync,
 * merchant-scoped movie search and price-schedule deletion. addCinemaHallMovie fills the instance
 * fields that addShow reads, so it must run first in each test that adds shows. buy is static and
 * package-visible, and GewaraJobsTest reuses it.
 */
package net.taltevan.isone.modules.movie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.taltevan.isone.lucene.search.movie.arrange.ArrangeSearchArgs;
import net.taltevan.isone.lucene.search.movie.movie.MovieSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneMovieEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.buyflow.movie.MovieOrderBuyFlowHelper;
import net.taltevan.isone.modules.filemanagement.ReportFileJobsTest;
import net.taltevan.isone.modules.movie.tools.CinemaAddHelper;
import net.taltevan.isone.modules.movie.tools.CinemaRoomAddHelper;
import net.taltevan.isone.modules.movie.tools.CinemaUtil;
import net.taltevan.isone.modules.movie.tools.MerchantMovieAddHelper;
import net.taltevan.isone.modules.movie.tools.MovieSearchHelper;
import net.taltevan.isone.modules.movie.ui.GlobalMovieHelper;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.ShopFixture;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.sun.net.httpserver.HttpServer;

/** The local movie source (list movie type not "1") behind GlobalMovieHelper and the movie buy flow. */
public class LocalMovieJobsTest {

    /**
     * These are set by addCinemaHallMovie. JUnit makes a new instance for each test, so their
     * values never carry from one test to another.
     */
    private String merchantId;
    private String cinemaId;
    private String roomId;
    private String movieId;

    /** The merchant certified, and its cinema, hall (3D) and movie (国语), each with its code, as the back office adds them. */
    private void addCinemaHallMovie(ShopFixture shop) throws Exception {
        merchantId = shop.merchantId;
        IsoneModulesEngine.merchantService.noversionUpdateCertifyState(merchantId,
                new JSONObject().put("certifyState", "3").put("certifyReason", "ok"), "u_0");
        cinemaId = CinemaAddHelper.addCinema(new JSONObject().put("name", "Star").put("cinemaCode", ShopFixture.unique("C")),
                merchantId, "u_1", null).optString("cinemaId");
        // The hall's imageSystem "3D" is what the seat info later reports as edition.
        roomId = CinemaRoomAddHelper.addRoom(new JSONObject().put("name", "Hall 1").put("roomCode", ShopFixture.unique("R"))
                .put("cinemaId", cinemaId).put("imageSystem", "3D"), merchantId, "u_1", null).optString("roomId");
        movieId = MerchantMovieAddHelper.addMerchantMovie(new JSONObject().put("name_cn", ShopFixture.unique("film"))
                .put("movieCode", ShopFixture.unique("M")).put("language", "国语"), merchantId, "u_1", null).optString("movieId");
    }

    /** A show at 20:00 of the day, its common seat at the price in cents (none when null); returns its code. */
    private String addShow(String date, String priceInCents) throws Exception {
        // The date is parsed to midnight in the default time zone and the start time is kept apart
        // as "20:00".
        JSONObject jArrange = new JSONObject().put("arrangeCode", ShopFixture.unique("MP")).put("merchantId", merchantId)
                .put("cinemaId", cinemaId).put("roomId", roomId).put("movieId", movieId)
                .put("date", new SimpleDateFormat("yyyy-MM-dd").parse(date).getTime()).put("time", "20:00");
        // The price is in cents, so "4500" lists as realPayPrice "45.00". A null price leaves
        // prices out, and the buy flow then refuses the show with code "29".
        if (priceInCents != null) {
            jArrange.put("prices", new JSONObject().put("movieSeat_01", new JSONObject().put("price_00", priceInCents)));
        }
        IsoneModulesEngine.movieArrangeService.addArrange(jArrange, merchantId, "u_1");
        // The arrange code is what GlobalMovieHelper and the buy flow take as mpid.
        return jArrange.optString("arrangeCode");
    }

    /**
     * Returns addOrder's JSON: code "0" with an orderId on success. The tests also see "18" for a
     * past show, "29" for a show without a price and, in GewaraJobsTest, "100" for a seat already
     * locked. seats is a ';'-joined list of "row:col" pairs.
     */
    static JSONObject buy(ShopFixture shop, String mpid, String seats) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        // Every call adds a new merchant payment for payi_1 and passes its result as the payment
        // parameter.
        request.setParameter("payment", IsoneModulesEngine.merchantPaymentService.addMerchantPayment(
                new JSONObject().put("payInterfaceId", "payi_1"), shop.merchantId, "payi_1"));
        request.setParameter("mobile", "13800000000");
        request.setParameter("mpid", mpid);
        request.setParameter("sitseat", seats);
        return MovieOrderBuyFlowHelper.addOrder(shop.merchantId, shop.buyerId, request, new MockHttpServletResponse());
    }

    // A new cinema is published; a show lists its dates, cinema, movie and seat info (price, language, edition), and two seats of it are ordered.
    @Test
    public void localShowIsListedAndItsSeatsOrdered() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        addCinemaHallMovie(shop);
        String mpid = addShow("2030-03-01", "4500");
        // The second show, on the next day, is what makes getPlayDateList return two dates.
        addShow("2030-03-02", "4000");

        assertTrue(CinemaUtil.isCanPublish(IsoneModulesEngine.cinemaService.getCinema(cinemaId)));
        // getPlayDateList takes the merchant movie id, so it is mapped from the movie id first.
        String mMovieId = IsoneMovieEngine.merchantMovieService.getMMovieId(merchantId, movieId);
        assertEquals(Arrays.asList("2030-03-01", "2030-03-02"), GlobalMovieHelper.getPlayDateList(cinemaId, mMovieId));
        assertEquals(cinemaId, GlobalMovieHelper.getOpenCinemaListByMovieId(merchantId, movieId, "2030-03-01").get(0).optString("id"));
        assertEquals(movieId, GlobalMovieHelper.getOpenMovieListByCinemaId(merchantId, cinemaId, "2030-03-01").get(0).optString("id"));
        List<JSONObject> shows = GlobalMovieHelper.getArrangeListByMovieId(merchantId, cinemaId, movieId, "2030-03-01");
        assertEquals(1, shows.size());
        assertEquals(mpid, shows.get(0).optString("mpid"));
        JSONObject seatInfo = GlobalMovieHelper.getOpiSeatInfoListByMpId(merchantId, mpid);
        assertEquals("2030-03-01 20:00:00", seatInfo.optString("playtime"));
        assertEquals("45.00", seatInfo.optString("realPayPrice"));
        assertEquals("3D", seatInfo.optString("edition"));

        // Two seats give two order items. The first is row 1, seat 1, which is why its name ends
        // with 1排1座.
        JSONObject result = buy(shop, mpid, "1:1;1:2");
        assertEquals(result.toString(), "0", result.optString("code"));
        JSONArray items = OrderUtil.getItems(IsoneOrderEngine.orderService.getOrder(result.optString("orderId")));
        assertEquals(2, items.length());
        JSONObject item = items.getJSONObject(0);
        assertEquals(roomId, item.optString("roomId"));
        assertEquals("2030-03-01", item.optString("playDate"));
        assertEquals("20:00", item.optString("playTime"));
        assertTrue(item.optString("name").endsWith("座位：1排1座"));
    }

    // A show that has begun is neither listed nor sold; a show without a price is refused as having none.
    @Test
    public void pastOrUnpricedShowIsNotSold() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        addCinemaHallMovie(shop);
        // A 2020 show has already begun: it is missing from the list, its seat info is null and
        // the buy returns "18".
        String past = addShow("2020-03-01", "4500");
        assertTrue(GlobalMovieHelper.getArrangeListByMovieId(merchantId, cinemaId, movieId, "2020-03-01").isEmpty());
        assertNull(GlobalMovieHelper.getOpiSeatInfoListByMpId(merchantId, past));
        assertEquals("18", buy(shop, past, "1:1").optString("code"));

        assertEquals("29", buy(shop, addShow("2030-03-01", null), "1:1").optString("code"));
    }

    // The merchant's shows are searched by a window around their start: the 20:00 show of the day is found, the next day's is not.
    @Test
    public void showIsFoundByMerchantAndStartTime() throws Exception {
        addCinemaHallMovie(ShopFixture.shop());
        // The search returns arrange ids, so the first show's code is mapped to its id for the
        // comparison.
        String id = IsoneMovieEngine.code2CinemaService.getArrangeIdByArrangeCode(merchantId, addShow("2030-03-01", "4500"));
        addShow("2030-03-02", "4500");
        SimpleDateFormat minute = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        ArrangeSearchArgs args = new ArrangeSearchArgs();
        args.setMerchantId(merchantId);
        // The one-hour window from 19:30 to 20:30 holds only the 2030-03-01 20:00 start; the next
        // day's 20:00 show is outside it.
        args.setTimeBeginTime(minute.parse("2030-03-01 19:30").getTime());
        args.setTimeEndTime(minute.parse("2030-03-01 20:30").getTime());
        assertEquals(Collections.singletonList(id), ReportFileJobsTest.searchUntilFound(args, "slow"));
    }

    // An MCL sync adds a show for a new session with a known hall, and a later sync that moves the session's time moves that show.
    @Test
    public void mclSessionSyncAddsShowAndMovesItsTime() throws Exception {
        addCinemaHallMovie(ShopFixture.shop());
        // The sync resolves sessions through these maps: CinemaID MC1, IVRCode IVR1 and ScreenID
        // H1 in the XML lead to this test's cinema, movie and hall.
        IsoneModulesEngine.cinemaService.saveCinemaLinkMap(merchantId, new JSONObject().put("MC1", cinemaId));
        IsoneModulesEngine.movieService.saveMovieLinkMap(merchantId, new JSONObject().put("IVR1", movieId));
        IsoneModulesEngine.movieScreenService.saveScreenLinkMap(merchantId, cinemaId, new JSONObject().put("H1", roomId));
        // A one-element array lets the handler lambda, which can only capture effectively final
        // variables, see the time changed between the two syncs.
        final String[] sessionTime = {"2030/03/01 20:00"};
        // Port 0 lets the system choose a free port, which is read back for the session URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sessions", exchange -> {
            byte[] bytes = ("<Cinemas><Cinema><CinemaID>MC1</CinemaID><CinemaName>Star</CinemaName><Movies><Movie><MovieID>1</MovieID>"
                    + "<MovieName>Film</MovieName><MovieShortName>Film</MovieShortName><Category>A</Category><IVRCode>IVR1</IVRCode>"
                    + "<MovieNameAlt>Film</MovieNameAlt><MovieShortNameAlt>Film</MovieShortNameAlt><filmformat>2D</filmformat><Sessions><Session>"
                    + "<SessionID>S1</SessionID><SessionTime>" + sessionTime[0] + "</SessionTime><ScreenID>H1</ScreenID><SeatAllocation>1</SeatAllocation>"
                    + "<SeatAvailablePercent>100</SeatAvailablePercent><SessionPrices><Price><Price_strTicket_Type_Description>CT_Adult"
                    + "</Price_strTicket_Type_Description><Price_intTicket_Price>4500</Price_intTicket_Price></Price></SessionPrices>"
                    + "</Session></Sessions></Movie></Movies></Cinema></Cinemas>").getBytes("UTF-8");
            // The declared length is the UTF-8 byte count, which differs from the string length
            // once text is not ASCII.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The seeded movieMerchants content is kept so the finally block can put it back whatever
        // happens in the syncs.
        String seeded = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent("movieMerchants");
        try {
            // The mcl entry names this test's merchant and the local session URL, so the sync
            // imports into this merchant.
            StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent("movieMerchants", DataExchangeUtil.getMovieMerchants().put("mcl",
                    new JSONObject().put("id", merchantId).put("sessionUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/sessions")).toString());
            assertTrue(IsoneModulesEngine.movieDataExchangeService.getMclSession());
            // The second sync returns the same SessionID S1 at 21:30. The checks below expect the
            // one show moved to 21:30, not a second show.
            sessionTime[0] = "2030/03/01 21:30";
            assertTrue(IsoneModulesEngine.movieDataExchangeService.getMclSession());
        } finally {
            StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent("movieMerchants", seeded);
            server.stop(0);
        }
        List<JSONObject> shows = IsoneModulesEngine.movieArrangeService.getListData(
                IsoneModulesEngine.movieArrangeService.getList(MovieConstant.COLUMNID_ARRANGE_ALL_M, merchantId).getRange(0, -1), false);
        assertEquals(1, shows.size());
        assertEquals("S1", shows.get(0).optString("linkId"));
        assertEquals("21:30", shows.get(0).optString("time"));
        // Price_intTicket_Price 4500 is kept in cents under the same movieSeat_01 / price_00 keys
        // that addShow writes.
        assertEquals("4500", shows.get(0).getJSONObject("prices").getJSONObject("movieSeat_01").optString("price_00"));
    }

    // A merchant's movie search lists the movies linked to the merchant, and a keyword search of another merchant does not list them.
    @Test
    public void movieSearchIsLimitedToTheMerchant() throws Exception {
        addCinemaHallMovie(ShopFixture.shop());
        String otherMerchantId = ShopFixture.shop().merchantId;
        // The movie is linked to the merchant and queued for indexing before the search.
        // searchUntilFound must then return exactly this movie.
        IsoneModulesEngine.movieService.addMovie2MerchantList(movieId, merchantId);
        IsoneModulesEngine.movieService.addIndexingQue(movieId);
        MovieSearchArgs args = new MovieSearchArgs();
        args.setMerchantId(merchantId);
        assertEquals(Collections.singletonList(movieId), ReportFileJobsTest.searchUntilFound(args, "slow"));
        String name = IsoneModulesEngine.movieService.getMovie(movieId).optString("name_cn");

        JSONArray own = MovieSearchHelper.getMovieList(merchantId, new JSONObject()).getJSONArray("recordList");
        assertEquals(1, own.length());
        assertEquals(movieId, own.getJSONObject(0).optString("id"));
        // The other merchant's keyword search uses the movie's exact name and still finds nothing.
        assertEquals(0, MovieSearchHelper.getMovieList(otherMerchantId, new JSONObject().put("keyword", name)).getJSONArray("recordList").length());
    }

    // A price schedule with its own pos, once deleted, is no longer in the merchant's schedule list.
    @Test
    public void deletedPriceScheduleLeavesTheList() throws Exception {
        String merchant = ShopFixture.shop().merchantId;
        // The schedule is stored under the merchant and column "col_price"; the list size goes
        // from 1 to 0 after the delete.
        String id = IsoneModulesEngine.moviePriceScheduleService.addPriceSchedule(new JSONObject().put("pos", "5").put("name", "evening"),
                "u_1", merchant, "col_price");
        assertEquals(1, IsoneModulesEngine.moviePriceScheduleService.getList(merchant, "col_price").getSize());
        IsoneModulesEngine.moviePriceScheduleService.deletePriceSchedule(id, merchant, "col_price");
        assertEquals(0, IsoneModulesEngine.moviePriceScheduleService.getList(merchant, "col_price").getSize());
    }
}
