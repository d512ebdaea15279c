/*
 * Checks GH seat locking for the merchant whose id is under the "gh" entry of movieMerchants. The
 * test links GH cinema, movie and hall codes to new local ids and posts a GH show with seats A01
 * to A03. It adds a local show tied to it through linkId "S1", then locks seats with lockGHSeats
 * and compares the local seat info with the booking the partner recorded.
 */
package net.taltevan.isone.modules.movie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.movie.tools.ArrangeUtil;
import net.taltevan.isone.modules.order.ShopFixture;
import net.taltevan.thirdinterface.PartnerJobsTest;
import net.taltevan.thirdinterface.PartnerStandIns;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;

/** GH cinema seats locked at the GH stand-in (the seeded movieMerchants "gh" entry). */
public class GhSeatsJobsTest {

    /**
     * As a ClassRule it applies once around all of the class's tests.
     */
    @ClassRule
    public static final PartnerStandIns STAND_INS = new PartnerStandIns();

    // Free seats of a GH show are locked as a booking and kept as locked for the buyer; a taken seat refuses the lock.
    @Test
    public void freeSeatsAreLockedAndTakenOnesRefused() throws Exception {
        String gh = DataExchangeUtil.getMovieMerchants().getJSONObject("gh").getString("id");
        String cinemaId = ShopFixture.unique("cinema_");
        String screenId = ShopFixture.unique("screen_");
        String movieId = ShopFixture.unique("movie_");
        // JSONObject.put returns the same map, so the saved map keeps its existing links and gains
        // "L"+cinemaId mapped to the local cinema. The movie link is built the same way.
        IsoneModulesEngine.cinemaService.saveCinemaLinkMap(gh, IsoneModulesEngine.cinemaService.getCinemaLinkMap(gh).put("L" + cinemaId, cinemaId));
        IsoneModulesEngine.movieService.saveMovieLinkMap(gh, IsoneModulesEngine.movieService.getMovieLinkMap(gh).put("F" + movieId, movieId));
        IsoneModulesEngine.movieScreenService.saveScreenLinkMap(gh, cinemaId, new JSONObject().put("H1", screenId));
        // The GH side writes the show as 01/03/2030 08:00 PM, and the local show below is
        // 2030-03-01 at 20:00 with linkId equal to the showid "S1".
        PartnerJobsTest.call("/gh/shows", new JSONObject().put("location", "L" + cinemaId).put("locationName", "GH").put("filmid", "F" + movieId)
                .put("title", "Film").put("date", "01/03/2030").put("time", "08:00 PM").put("hall", "H1").put("showid", "S1")
                .put("tickettypes", new JSONObject().put("China Tele", "45.00")).put("bookingFee", "2.00")
                .put("seats", new JSONArray(Arrays.asList("A01", "A02", "A03"))).toString());
        JSONObject show = new JSONObject().put("merchantId", gh).put("cinemaId", cinemaId).put("screenId", screenId).put("movieId", movieId)
                .put("date", new SimpleDateFormat("yyyy-MM-dd").parse("2030-03-01").getTime()).put("time", "20:00").put("linkId", "S1");
        String arrangeId = IsoneModulesEngine.movieArrangeService.addArrange(show, gh, "u_0");

        // One ticket type per seat, in the same order as the seat array.
        String[] tickets = {"China Tele", "China Tele"};
        // Local seat ids "A|1" and "A|2" are booked at GH as "A01" and "A02", as the booking check
        // below shows.
        assertTrue(IsoneModulesEngine.movieDataExchangeService.lockGHSeats(new String[] {"A|1", "A|2"}, tickets, arrangeId, "u_buyer", System.currentTimeMillis()));
        JSONObject seats = ArrangeUtil.getOrderSeatInfo(arrangeId, "20:00");
        // State "0" with the buyer's userId is how a locked seat appears in the show's seat info.
        assertEquals("0", seats.getJSONObject("A|2").optString("state"));
        assertEquals("u_buyer", seats.getJSONObject("A|2").optString("userId"));
        JSONObject booking = new JSONObject(PartnerJobsTest.call("/gh/shows", null)).getJSONObject("bookings").getJSONObject("GH1");
        assertEquals("[\"A01\",\"A02\"]", booking.getJSONArray("seats").toString());

        // A|2 is already held, so the whole lock fails, and free seat A|3 is not recorded locally
        // either.
        assertFalse(IsoneModulesEngine.movieDataExchangeService.lockGHSeats(new String[] {"A|2", "A|3"}, tickets, arrangeId, "u_other", System.currentTimeMillis()));
        assertFalse(ArrangeUtil.getOrderSeatInfo(arrangeId, "20:00").has("A|3"));
    }
}
