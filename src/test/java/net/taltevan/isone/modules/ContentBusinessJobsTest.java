/*
 * Checks content and vertical-business services: info articles with checkout and check-in, DIY
 * travels through audit, recommendation and search, hotel room plans pricing a stay, movie shows,
 * medication records and service stores. Each test creates records under unique ids through
 * IsoneModulesEngine services, then checks the sort lists and stored objects those services keep.
 * Tests that need search run the slow task queue with NormalTaskProcess and then poll the
 * full-text engine with searchUntilFound, since indexing is done by task runners on their own
 * threads.
 */
package net.taltevan.isone.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.isone.ProgramContext;
import net.taltevan.isone.functions.hotel.HotelFunction;
import net.taltevan.isone.functions.medicationRecord.MedicationRecordFunction;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.diy.DiySearchArgs;
import net.taltevan.isone.lucene.search.info.InfoSearchArgs;
import net.taltevan.isone.modules.diy.IDiyService;
import net.taltevan.isone.modules.jobs.process.NormalTaskProcess;
import net.taltevan.isone.modules.movie.tools.ArrangeAddHelper;
import net.taltevan.isone.modules.servicestore.bean.ServiceStoreBean;
import net.taltevan.isone.modules.IsoneMovieEngine;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** Content and vertical businesses, through the services the pages and processes call. */
public class ContentBusinessJobsTest {

    @BeforeClass
    public static void start() throws Exception {
        ProgramContext.get();
    }

    private static String unique(String prefix) {
        // Prefix plus System.nanoTime(), e.g. "news" becomes "news81234567890", so records from
        // other tests or runs do not collide.
        return prefix + System.nanoTime();
    }

    private static boolean listed(net.taltevan.pigeon.list.ISortList list, String id) throws Exception {
        // Takes the range from 0 to -1 as the whole list and casts each entry to SortListObject to
        // compare its object id.
        for (Object o : list.getRange(0, -1)) {
            if (id.equals(((SortListObject) o).getObjid())) {
                return true;
            }
        }
        return false;
    }

    /** The task runners work on their own threads: search until the document shows or 10 s pass. */
    static List<String> searchUntilFound(SearchArgs args) throws Exception {
        // Sleeps before each search, up to 50 times at 200 ms, 10 s in all, and returns the last
        // result, which is empty if nothing showed.
        List<String> found = Collections.emptyList();
        for (int i = 0; i < 50 && found.isEmpty(); i++) {
            Thread.sleep(200);
            found = IsoneFulltextSearchEngine.searchServices.search(args).getLists();
        }
        return found;
    }

    // 95: an article is added to its column lists, checked out and in, and indexed for search
    @Test
    public void infoArticleIsListedVersionedAndSearchable() throws Exception {
        String title = unique("news");
        JSONObject jInfo = new JSONObject();
        jInfo.put("title", title);
        jInfo.put("columnId", "c_info_1");
        jInfo.put("merchantId", "head_merchant");
        String id = IsoneModulesEngine.infoService.addInfo(jInfo, "u_1", "c_info_1", "head_merchant");

        // The article is expected both in its own column list and in the c_info_10000 list.
        assertTrue(listed(IsoneModulesEngine.infoService.getList("c_info_1", "head_merchant"), id));
        assertTrue(listed(IsoneModulesEngine.infoService.getList("c_info_10000", "head_merchant"), id));
        JSONObject head = IsoneModulesEngine.infoService.getInfo(id);
        assertEquals(title, head.optString("title"));

        // an editor checks the head out, saves an edit on the copy and checks it in as the new head
        assertTrue(IsoneModulesEngine.infoService.checkout(id, "u_1", "hd"));
        // While u_1 holds the checkout, a checkout by u_2 is refused.
        assertFalse(IsoneModulesEngine.infoService.checkout(id, "u_2", "hd"));
        JSONObject edit = IsoneModulesEngine.infoService.getCheckoutCopy(id);
        title = unique("edited");
        edit.put("title", title);
        // objId ties the saved copy to the checked-out article.
        edit.put("objId", id);
        IsoneModulesEngine.infoService.saveInfoCheckOut(edit, "u_1", "c_info_1", "head_merchant");
        // Check-in makes the saved copy the head and returns the article's id.
        assertEquals(id, IsoneModulesEngine.infoService.saveInfoCheckIn(id, "u_1", "c_info_1", "head_merchant"));
        assertFalse(IsoneModulesEngine.infoService.isCheckedOut(id));
        assertEquals(title, IsoneModulesEngine.infoService.getInfo(id).optString("title"));

        // Runs the slow task queue so the index task for the article is executed.
        NormalTaskProcess.run(new String[] {"slow"});
        InfoSearchArgs args = new InfoSearchArgs();
        args.setTitle(title);
        // Exactly one hit: the edited title, which is unique, finds only this article.
        assertEquals(Collections.singletonList(id), searchUntilFound(args));

        // an article without its column is not written
        JSONObject noColumn = new JSONObject();
        noColumn.put("merchantId", "head_merchant");
        // The article has neither column nor title, and addInfo returns null instead of an id.
        assertNull(IsoneModulesEngine.infoService.addInfo(noColumn, "u_1", "c_info_1", "head_merchant"));
    }

    // 96: a user's itinerary waits for audit, passes, is recommended and unpublished
    @Test
    public void diyTravelAuditRecommendAndPublish() throws Exception {
        String userId = unique("u_diy");
        JSONObject jTravel = new JSONObject();
        jTravel.put("UserId", userId);
        jTravel.put("ColumnId", "col_diy_1");
        jTravel.put("DepartureId", "r_1");
        jTravel.put("DestinationId", "r_2");
        jTravel.put("Publish", 1);
        jTravel.put("Title", "trip");
        jTravel.put("Spend", 35);
        String id = IsoneModulesEngine.diyService.addDiyTravel(jTravel);
        IDiyService diy = IsoneModulesEngine.diyService;

        // Spend 35 is stored scaled by 100, as 3500.
        assertEquals(3500, diy.getDiyTravel(id).optInt("Spend"));
        assertTrue(listed(diy.getDiyList(IDiyService.unaudited), id));
        assertTrue(listed(diy.getDiyList(null, userId), id));
        assertTrue(listed(diy.getDiyList(IDiyService.Displayable), id));

        // Passing the audit moves the travel from the unaudited list to the passed list.
        diy.yesPassDiyTravel(id, 0);
        assertTrue(listed(diy.getDiyList(IDiyService.yesPass), id));
        assertFalse(listed(diy.getDiyList(IDiyService.unaudited), id));

        diy.yesCommendDiyTravel(id, 1);
        assertTrue(listed(diy.getDiyList(IDiyService.Commend), id));
        diy.updatePublishDiyTravel(id, 2);
        // Publish state 2 removes the travel from the displayable list.
        assertFalse(listed(diy.getDiyList(IDiyService.Displayable), id));
        // recommending and unpublishing keep the stored spend
        assertEquals(3500, diy.getDiyTravel(id).optInt("Spend"));

        diy.deleteDiyTravel(id);
        assertNull(diy.getDiyTravel(id));
        assertFalse(listed(diy.getDiyList(null, userId), id));
        // a deleted travel leaves the audit state and recommended lists it was moved to
        assertFalse(listed(diy.getDiyList(IDiyService.yesPass), id));
        assertFalse(listed(diy.getDiyList(IDiyService.Commend), id));
    }

    // 96: a search keeps to the certify states it asks for, and a lone excluded state leaves the rest
    @Test
    public void diySearchKeepsToCertifyStates() throws Exception {
        String title = unique("trip");
        JSONObject jTravel = new JSONObject();
        jTravel.put("UserId", unique("u_diy"));
        jTravel.put("ColumnId", "col_diy_1");
        jTravel.put("DepartureId", "r_1");
        jTravel.put("DestinationId", "r_2");
        jTravel.put("Publish", 1);
        jTravel.put("Title", title);
        jTravel.put("Certify", "0");
        String id = IsoneModulesEngine.diyService.addDiyTravel(jTravel);
        // Indexes the new travel so the searches below can find it.
        NormalTaskProcess.run(new String[] {"slow"});

        DiySearchArgs args = new DiySearchArgs();
        args.setTitle(title);
        args.setCertifyStates(Collections.singletonList("0"));
        assertEquals(Collections.singletonList(id), searchUntilFound(args));
        args.setCertifyStates(Collections.singletonList("1"));
        // Already indexed, so a single search suffices: a travel with certify state 0 is left out
        // of a search for state 1.
        assertTrue(IsoneFulltextSearchEngine.searchServices.search(args).getLists().isEmpty());

        DiySearchArgs notPassed = new DiySearchArgs();
        notPassed.setId(id);
        // Excluding only state 1 still finds the travel, whose state is 0.
        notPassed.setNotCertifyState("1");
        assertEquals(Collections.singletonList(id), IsoneFulltextSearchEngine.searchServices.search(notPassed).getLists());
    }

    // 97: a room's daily plans price a stay; unbookable nights are marked and not summed
    @Test
    public void hotelRoomPlansPriceAStay() throws Exception {
        JSONObject jHotel = new JSONObject();
        jHotel.put("name", unique("hotel"));
        String hotelId = IsoneModulesEngine.hotelService.addHotel("c_hotel", "head_merchant", "u_1", jHotel);
        String roomId = IsoneModulesEngine.hotelService.addRoom(hotelId, "u_1", new JSONObject().put("name", "double"));

        SimpleDateFormat ymd = new SimpleDateFormat("yyyy-MM-dd");
        // Parsed in the default time zone, as the stay dates given to the services are expected to
        // be read.
        long day1 = ymd.parse("2030-03-01").getTime();
        long oneDay = 24L * 60 * 60 * 1000;
        JSONObject plan = new JSONObject();
        plan.put("beginTime", day1);
        // This plan runs from 03-01 to 03-02 at member price 100.5, with two rooms.
        plan.put("endTime", day1 + oneDay);
        plan.put("price_market", 150);
        plan.put("price_member", 100.5);
        plan.put("enableState", "Y");
        plan.put("roomCount", "2");
        IsoneModulesEngine.roomPlanService.addRoomPlan(hotelId, roomId, "u_1", plan);
        JSONObject full = new JSONObject();
        full.put("beginTime", day1 + 2 * oneDay);
        full.put("price_market", 150);
        full.put("price_member", 80);
        full.put("enableState", "Y");
        // Plan for 03-03 with no rooms, so that night is unbookable.
        full.put("roomCount", "0");
        IsoneModulesEngine.roomPlanService.addRoomPlan(hotelId, roomId, "u_1", full);

        JSONObject stay = IsoneModulesEngine.roomPlanService.getPlansAndTotalPrice(roomId, "2030-03-01", "2030-03-04");
        assertEquals(3, stay.getJSONArray("plans").length());
        assertEquals("X", stay.getJSONArray("plans").getJSONObject(2).optString("price"));
        // Nights 03-01 to 03-03 give three plans; the third is marked "X" and not summed, so the
        // total is 100.5 + 100.5 = 201.
        assertEquals("201", stay.optString("totalPrice"));

        List<JSONObject> rooms = HotelFunction.getAllRooms(hotelId, "2030-03-01", "2030-03-04");
        // A stay that includes the unbookable night reports no room available; ending it on 03-03
        // avoids that night.
        assertEquals(0, rooms.get(0).optInt("hasRoomAvailable"));
        rooms = HotelFunction.getAllRooms(hotelId, "2030-03-01", "2030-03-03");
        assertEquals(1, rooms.get(0).optInt("hasRoomAvailable"));
    }

    // 98: a show is added only for an existing cinema, hall and movie, and its code only once
    @Test
    public void movieArrangeNeedsCinemaHallMovieAndUniqueCode() throws Exception {
        String merchantId = "head_merchant";
        String cinemaId = IsoneModulesEngine.cinemaService.addCinema(new JSONObject().put("name", "c"), "u_1", merchantId, "col_m_Movie_001");
        String roomId = IsoneMovieEngine.cinemaRoomService.addRoom(new JSONObject().put("name", "h1"), merchantId, cinemaId, "u_1");
        String movieId = IsoneModulesEngine.movieService.addMovie(new JSONObject().put("name_cn", "film"), merchantId, "col_m_Movie_002", "u_1");

        JSONObject info = new JSONObject();
        info.put("arrangeCode", unique("A"));
        info.put("cinemaId", "missing");
        info.put("roomId", roomId);
        info.put("movieId", movieId);
        info.put("playDate", "2030-03-01");
        info.put("playTime", "20:00");
        // Code "13" refuses a show whose cinema does not exist.
        assertEquals("13", ArrangeAddHelper.addArrange(info, merchantId, "u_1", null).optString("code"));

        info.put("cinemaId", cinemaId);
        JSONObject result = ArrangeAddHelper.addArrange(info, merchantId, "u_1", null);
        assertEquals("0", result.optString("code"));
        String arrangeId = result.optString("arrangeId");
        assertEquals(movieId, IsoneModulesEngine.movieArrangeService.getArrange(arrangeId).optString("movieId"));
        // The added show is expected in the col_Movie_003 list for head_merchant.
        assertTrue(listed(IsoneModulesEngine.movieArrangeService.getList("col_Movie_003", "head_merchant"), arrangeId));

        // The same arrangeCode a second time is refused with code "12".
        assertEquals("12", ArrangeAddHelper.addArrange(info, merchantId, "u_1", null).optString("code"));
    }

    // 99: a medication for a known product opens the user's record list; deleting it clears them
    @Test
    public void medicationRecordsFollowTheirMedication() throws Exception {
        // "p_" plus a six-digit number from 100000 to 199999, e.g. a remainder of 42 gives
        // "p_100042".
        String productId = "p_" + (100000 + System.nanoTime() % 100000);
        JSONObject jProduct = new JSONObject();
        jProduct.put("id", productId);
        jProduct.put("name", "pill");
        IsoneModulesEngine.productService.addProduct(jProduct, "u_1", "c_product", "head_merchant");
        String userId = unique("u_med");

        JSONObject jMedication = new JSONObject();
        jMedication.put("productId", productId);
        jMedication.put("userId", userId);
        jMedication.put("isShare", "1");
        String id = IsoneModulesEngine.medicationRecordService.addMedication(jMedication, "m_1");
        // Without a given id the medication id is built from product and user: medication_,
        // product id, _, user id.
        assertEquals("medication_" + productId + "_" + userId, id);

        assertEquals(1, MedicationRecordFunction.getMedicationRecordList(userId, 1, 10).get("rowCount"));
        // isShare "1" also puts the record in the shared list.
        assertEquals(1, MedicationRecordFunction.getAllShareMedicationRecordList(userId, 1, 10).get("rowCount"));

        IsoneModulesEngine.medicationRecordService.deleteMedication(id);
        assertNull(IsoneModulesEngine.medicationRecordService.getMedication(id));
        assertEquals(0, MedicationRecordFunction.getMedicationRecordList(userId, 1, 10).get("rowCount"));

        // a medication given its own id keeps it, and its first record is stored under another
        String givenId = "medication_given_" + userId;
        JSONObject jGiven = new JSONObject().put("id", givenId).put("productId", productId).put("userId", userId);
        assertEquals(givenId, IsoneModulesEngine.medicationRecordService.addMedication(jGiven, "m_1"));
        // The record list of a medication with a given id does not hold that id as one of its
        // records.
        assertFalse(listed(IsoneModulesEngine.medicationRecordService.getMedicationRecordList(givenId), givenId));

        // a malformed or unknown product is refused
        jMedication.put("productId", "p_1");
        // "p_1" is refused as malformed and "p_9999999999" as unknown; both return null.
        assertNull(IsoneModulesEngine.medicationRecordService.addMedication(jMedication, "m_1"));
        jMedication.put("productId", "p_9999999999");
        assertNull(IsoneModulesEngine.medicationRecordService.addMedication(jMedication, "m_1"));
    }

    // 100: a service store is listed under its merchant, linked to a pick-up point and soft-deleted
    @Test
    public void serviceStoreListLinksAndSoftDelete() throws Exception {
        String merchantId = unique("m_store");
        ServiceStoreBean bean = new ServiceStoreBean();
        bean.setMerchantId(merchantId);
        bean.setStoreName("store");
        bean.setCreateTime(-1L);
        String id = IsoneModulesEngine.serviceStore.addServiceStore(bean, merchantId);
        assertTrue(listed(IsoneModulesEngine.serviceStore.getServiceStoreList(merchantId), id));
        assertEquals("store", IsoneModulesEngine.serviceStore.getServiceStore(id).getStoreName());

        String code = unique("pt");
        // The code is padded with spaces, yet it is looked up below without them.
        IsoneModulesEngine.serviceStore.addToLinkedPointObj(" " + code + " ", id);
        assertEquals(id, IsoneModulesEngine.serviceStore.getLinkedPointObj().optString(code));

        IsoneModulesEngine.serviceStore.addToStoreLinkedPersonList(id, "u_1", "u_1");
        assertTrue(listed(IsoneModulesEngine.serviceStore.getStoreLinkedPersonList(id), "u_1"));

        IsoneModulesEngine.serviceStore.deleteServiceStore(id);
        // Deleting only marks the store: it can still be read, flagged deleted, but leaves the
        // merchant's list.
        assertTrue(IsoneModulesEngine.serviceStore.getServiceStore(id).isDelete());
        assertFalse(listed(IsoneModulesEngine.serviceStore.getServiceStoreList(merchantId), id));
    }
}
