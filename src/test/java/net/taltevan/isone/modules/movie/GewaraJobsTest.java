/*
 * Checks that the Gewara import processes turn records posted to the partner's Gewara endpoints
 * into the shop's cinemas, halls, movies and plays, that a movie order locks its seats at Gewara,
 * and that payment is reported back. start() seeds one city, two cinemas with a hall each and one
 * movie with a play in each cinema. It then runs the city, cinema, room and open-movie processes
 * in that order while gewaraMerchantId names the shop's merchant, and sets _ListMovieType to "1".
 * All three tests share this seeded data and the static shop. gewaraOrders reads back what the
 * partner holds so tests can check what was sent.
 */
package net.taltevan.isone.modules.movie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import net.taltevan.isone.commons.HttpUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneMovieEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.movie.ui.GlobalMovieHelper;
import net.taltevan.isone.modules.order.OrderJobsTest;
import net.taltevan.isone.modules.order.ShopFixture;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.isone.open.order.OrderUpdateToPayed;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.thirdinterface.PartnerStandIns;
import net.taltevan.thirdinterface.gewara.process.CinemaListDataProcess;
import net.taltevan.thirdinterface.gewara.process.CityListDataProcess;
import net.taltevan.thirdinterface.gewara.process.OpenMovieListDataProcess;
import net.taltevan.thirdinterface.gewara.process.OrderPayStaeToGewaraProcess;
import net.taltevan.thirdinterface.gewara.process.RoomListDataProcess;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/** The Gewara movie source against the Gewara stand-in (stubs/partners/Gewara.java), switched on here. */
public class GewaraJobsTest {

    /**
     * As a ClassRule it wraps the whole class, so JUnit applies it around start() and stop() as
     * well as every test.
     */
    @ClassRule
    public static final PartnerStandIns STAND_INS = new PartnerStandIns();
    /**
     * Filled once in start() and read by every test; the codes come from ShopFixture.unique, and
     * the tests find the imported records by looking these codes up.
     */
    private static ShopFixture shop;
    private static String city, cinemaA, cinemaB, movie;

    /** The stand-in holds a city, two cinemas with a hall each and a movie playing in both; the four processes import them. */
    @BeforeClass
    public static void start() throws Exception {
        shop = ShopFixture.shop();
        // The merchant's certify state is set before any data is imported for it;
        // LocalMovieJobsTest certifies its shops the same way.
        IsoneModulesEngine.merchantService.noversionUpdateCertifyState(shop.merchantId,
                new JSONObject().put("certifyState", "3").put("certifyReason", "ok"), "u_0");
        city = ShopFixture.unique("9");
        cinemaA = ShopFixture.unique("CA");
        cinemaB = ShopFixture.unique("CB");
        movie = ShopFixture.unique("M");
        // Records link by code: each cinema names the city through citycode, each room names its
        // cinema through cinemaid, and each play names its cinema, room and movie.
        put("cities", "citycode", city, "cityname", "City" + city);
        put("cinemas", "cinemaid", cinemaA, "cinemaname", "Star", "citycode", city);
        put("cinemas", "cinemaid", cinemaB, "cinemaname", "Moon", "citycode", city);
        put("rooms", "roomid", cinemaA + "R", "roomname", "Hall A", "cinemaid", cinemaA);
        put("rooms", "roomid", cinemaB + "R", "roomname", "Hall B", "cinemaid", cinemaB);
        put("movies", "movieid", movie, "moviename", "film" + movie, "language", "国语");
        // P1 plays only in cinema A on 2030-03-01 at 45 and P2 only in cinema B on 2030-03-02 at
        // 40. The tests rely on this split: cinema A's only play date is 2030-03-01 and P1 lists
        // at "45.00".
        put("plays", "mpid", movie + "P1", "cinemaid", cinemaA, "movieid", movie, "roomid", cinemaA + "R", "playtime", "2030-03-01 20:00:00",
                "language", "国语", "edition", "3D", "gewaprice", "45");
        put("plays", "mpid", movie + "P2", "cinemaid", cinemaB, "movieid", movie, "roomid", cinemaB + "R", "playtime", "2030-03-02 20:00:00",
                "language", "国语", "edition", "2D", "gewaprice", "40");
        // The processes read gewaraMerchantId to know which merchant receives the data, so it is
        // set before they run. The finally block blanks it again even if a process throws.
        setGewaraArg("gewaraMerchantId", shop.merchantId);
        try {
            // Each process is run with null arguments; the later lookups by code depend on all
            // four having run.
            CityListDataProcess.run(null);
            CinemaListDataProcess.run(null);
            RoomListDataProcess.run(null);
            OpenMovieListDataProcess.run(null);
        } finally {
            setGewaraArg("gewaraMerchantId", "");
        }
        // The tests here expect GlobalMovieHelper to list Gewara plays, and LocalMovieJobsTest
        // describes "1" as the non-local list movie type.
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent("_ListMovieType", "{\"value\":\"1\"}");
    }

    @AfterClass
    public static void stop() throws Exception {
        // Saving null removes the setting, so later test classes get the local source again.
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent("_ListMovieType", null);
    }

    /**
     * Read-modify-write of head_merchant's interaction argument: the value is stored under its key
     * as {key, value} and the whole argument is saved back.
     */
    private static void setGewaraArg(String key, String value) throws Exception {
        JSONObject arg = IsoneModulesEngine.sysArgumentService.getSysArgument("head_merchant", "col_sysargument_interaction", true);
        SysArgumentUtil.addValue(arg, key, new JSONObject().put("key", key).put("value", value));
        IsoneModulesEngine.sysArgumentService.updateSysArgument(arg, "head_merchant", "col_sysargument_interaction");
    }

    /**
     * fields alternate name and value, which is why i steps by 2. For example ("cinemas",
     * "cinemaid", X, "cinemaname", "Star") posts {"cinemaid":X,"cinemaname":"Star"} to the cinemas
     * endpoint. An odd count throws ArrayIndexOutOfBoundsException on fields[i + 1], and a
     * non-String name throws ClassCastException.
     */
    private static void put(String kind, Object... fields) throws Exception {
        JSONObject record = new JSONObject();
        for (int i = 0; i < fields.length; i += 2) {
            record.put((String) fields[i], fields[i + 1]);
        }
        HttpUtil.postRaw("http://127.0.0.1:9090/gewara/" + kind, record.toString(), new JSONObject());
    }

    /**
     * Each call is a fresh GET of every order the partner holds; the tests read the last element
     * as the order just made.
     */
    private static JSONArray gewaraOrders() throws Exception {
        return new JSONArray(HttpUtil.get("http://127.0.0.1:9090/gewara/orders"));
    }

    // The processes import the city's two cinemas, their halls and the movie; the movie's plays are listed from Gewara.
    @Test
    public void processesImportCinemasMoviesAndPlays() throws Exception {
        String merchantId = shop.merchantId;
        // Imported cinemas, rooms and movies are found through the code-to-id services by the
        // codes posted in start().
        String cinemaAId = IsoneMovieEngine.code2CinemaService.getCinemaIdByCinemaCode(merchantId, cinemaA);
        assertEquals("Moon", IsoneModulesEngine.cinemaService.getCinema(
                IsoneMovieEngine.code2CinemaService.getCinemaIdByCinemaCode(merchantId, cinemaB)).optString("name"));
        assertTrue(!IsoneMovieEngine.code2CinemaService.getRoomIdByRoomCode(merchantId, cinemaB + "R").isEmpty());
        // A movie code maps first to the merchant movie id (mMovieId) and then to the movie id.
        // getPlayDateList takes the former and the other helpers take the latter.
        String mMovieId = IsoneMovieEngine.code2MovieService.getMovieIdByMovieCode(merchantId, movie);
        String movieId = IsoneMovieEngine.merchantMovieService.getMovieId(merchantId, mMovieId);

        // Only P1 is in cinema A, so only its date is listed.
        assertEquals(Arrays.asList("2030-03-01"), GlobalMovieHelper.getPlayDateList(cinemaAId, mMovieId));
        // The empty date argument still finds both cinemas, one per play.
        assertEquals(2, GlobalMovieHelper.getOpenCinemaListByMovieId(merchantId, movieId, "").size());
        List<JSONObject> plays = GlobalMovieHelper.getArrangeListByMovieId(merchantId, cinemaAId, movieId, "2030-03-01");
        assertEquals(1, plays.size());
        assertEquals(movie + "P1", plays.get(0).optString("mpid"));
        // The gewaprice "45" posted in start() comes back formatted with two decimals.
        assertEquals("45.00", plays.get(0).optString("realPayPrice"));
    }

    // A Gewara movie order locks its seats at Gewara and keeps the tradeno; a seat already locked is refused with no order.
    @Test
    public void movieOrderGetsGewaraTradeno() throws Exception {
        // The seats are sent as "row:col" pairs joined by ';' and recorded at Gewara joined by ','
        // (for example "3:1;3:2" becomes "3:1,3:2").
        JSONObject result = LocalMovieJobsTest.buy(shop, movie + "P2", "3:1;3:2");
        assertEquals(result.toString(), "0", result.optString("code"));
        JSONObject order = IsoneOrderEngine.orderService.getOrder(result.optString("orderId"));
        JSONObject ticketOrder = gewaraOrders().getJSONObject(gewaraOrders().length() - 1);
        assertEquals("3:1,3:2", ticketOrder.optString("seatLabel"));
        assertEquals(ticketOrder.optString("tradeno"), order.optString("thirdOrderCode"));

        // The count taken before the second attempt proves that the refused buy of the already
        // locked seat 3:2, returned with code "100", adds no order at Gewara.
        int held = gewaraOrders().length();
        assertEquals("100", LocalMovieJobsTest.buy(shop, movie + "P2", "3:2").optString("code"));
        assertEquals(held, gewaraOrders().length());
    }

    // A paid Gewara order is queued and its payment notified to Gewara by the process.
    @Test
    public void paidOrderIsNotifiedToGewara() throws Exception {
        JSONObject result = LocalMovieJobsTest.buy(shop, movie + "P1", "5:5");
        assertEquals(result.toString(), "0", result.optString("code"));
        String orderId = result.optString("orderId");
        // One pay record covers P1's full 45.00; its tradeNo is made unique by ShopFixture.unique.
        JSONArray pay = new JSONArray().put(new JSONObject().put("payInterfaceId", shop.addPayInterface()).put("amount", "45.00")
                .put("tradeNo", ShopFixture.unique("T")));
        JSONObject paid = OrderJobsTest.call(new OrderUpdateToPayed(), orderId, "payRecs", pay);
        assertEquals(paid.toString(), "0", paid.optString("code"));

        // The process runs after the order is marked paid, so the order it reports is this one;
        // Gewara then shows status "paid" with amount "45.00".
        OrderPayStaeToGewaraProcess.run(null);
        JSONObject ticketOrder = gewaraOrders().getJSONObject(gewaraOrders().length() - 1);
        assertEquals("paid", ticketOrder.optString("status"));
        assertEquals("45.00", ticketOrder.optString("paidAmount"));
    }
}
