/*
 * Turns a collection of hotel ids into JSON documents for the HOTEL search index. getDoc walks the
 * ids given to the constructor, builds one document per id with getDocument and drops every null
 * result. An id is therefore skipped if it is blank, lacks the "h_" prefix, names no hotel or
 * merchant, or throws while its document is built. getDocument copies hotel fields, a pipe-joined
 * keyword text, a Y/N publish flag and a position value, then buildHotelRoomEnable adds per-day
 * availability and the lowest member price from the room plans.
 */
package net.taltevan.isone.lucene.search.hotel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.DocumentBuilder;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.lucene.util.FullIndexUtils;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.hotel.HotelUtil;
import net.taltevan.isone.modules.merchant.MerchantUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class HotelDocumentBuilder implements DocumentBuilder {

    public SearchType getSearchType() {
        return SearchTypes.HOTEL;
    }

    public String getSearchTypeString() {
        return getSearchType().toString();
    }

    /**
     * Only the reference is stored, so later changes to the caller's collection show up in both
     * getDoc and getKeys.
     */
    private Collection<String> ids;

    public HotelDocumentBuilder(Collection<String> ids) {
        this.ids = ids;
    }


    public Collection<JSONObject> getDoc() throws Exception {
        List<JSONObject> docs = new ArrayList<JSONObject>();
        for (String id : ids) {
            JSONObject doc = getDocument(id);
            if (doc != null) {
                docs.add(doc);
            }
        }
        return docs;
    }

    public Collection<String> getKeys() throws Exception {
        return ids;
    }

    /**
     * Never throws: any exception is printed and turned into a null document, which getDoc then
     * leaves out.
     */
    private JSONObject getDocument(String id) {

        System.out.println("indexing Hotel : " + id);

        JSONObject doc = null;

        try {
            // Ids not starting with "h_" are rejected before any service call is made.
            if (StringUtils.isBlank(id) ||
                (false == id.startsWith("h_"))) {
                return null;
            }

            JSONObject jHotel = IsoneModulesEngine.hotelService.getHotel(id);
            if (jHotel == null) {
                return null;
            }

            String merchantId = jHotel.optString("merchantId");
            JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);
            // A hotel whose merchant cannot be loaded is left out of the index entirely rather
            // than indexed without merchant data.
            if (jMerchant ==null){
                return null;
            }

            String hotelName = jHotel.optString("name");
            String hotelName_en = jHotel.optString("name_en");
            String shortName = jHotel.optString("shortName");
            String shortName_en = jHotel.optString("shortName_en");
            String address = jHotel.optString("address");
            String landmark = jHotel.optString("landmark");
            String businessCenter = jHotel.optString("businessCenter");
            String hotelPhone = jHotel.optString("hotelPhone");
            // optString yields an empty string for missing fields, so the eight values always give
            // seven separators; a hotel with only name "A" produces "A|||||||".
            StringBuffer keyword = new StringBuffer();
            keyword.append(hotelName).append("|").
                    append(hotelName_en).append("|").
                    append(shortName).append("|").
                    append(shortName_en).append("|").
                    append(address).append("|").
                    append(landmark).append("|").
                    append(businessCenter).append("|").
                    append(hotelPhone);


            doc = new JSONObject();

            doc.put(HotelSearchFields.Keyword.NAME, jHotel.optString("name"));
            doc.put(HotelSearchFields.Keyword.ID, id);
            doc.put(HotelSearchFields.Keyword.HOTELTYPE,jHotel.optString("hotelType"));

            //酒店的一些状态信息
            doc.put(HotelSearchFields.Keyword.PUBLISHSTATE, jHotel.optString("publishState"));
            doc.put(HotelSearchFields.Keyword.ENABLESTATE, jHotel.optString("enableState"));
            doc.put(HotelSearchFields.Keyword.CERTIFYSTATE, jHotel.optString("certifyState"));

            doc.put(HotelSearchFields.Keyword.LEVEL,jHotel.optString("level"));
            doc.put(HotelSearchFields.Keyword.REGIONID,jHotel.optString("regionId"));

            // Stored under a literal field name rather than a HotelSearchFields constant.
            doc.put("keyword_text", keyword.toString());
            // Becomes "Y" only when the merchant and then the hotel both pass their isCanBeShow
            // checks; the hotel check is not run if the merchant fails.
            String canPublish = "N";
            boolean isCanBeShow = MerchantUtil.isCanBeShow(jMerchant);
            if (isCanBeShow)
            {
                boolean isCanPublish = HotelUtil.isCanBeShow(jHotel);
                if (isCanPublish){
                    canPublish = "Y";
                }
            }
            doc.put(HotelSearchFields.Keyword.CANPUBLISH_STATE, canPublish);

            // Any exception thrown here reaches the outer catch, so the whole document is
            // discarded, not just the availability fields.
            buildHotelRoomEnable(doc, jHotel);

            // The position is looked up for this fixed column and merchant and stored under the
            // key "c_h_m_102_PosOrder", padded by FullIndexUtils.padInteger.
            String columnId = "c_h_m_102";
            int pos = IsoneModulesEngine.hotelService.getHotelPos(id,columnId,merchantId);
            String orderKey = columnId+"_PosOrder";
            doc.put(orderKey,FullIndexUtils.padInteger(pos));

        } catch (Exception ex) {
            ex.printStackTrace();
            doc = null;
        }
        return doc;
    }

    /**
     * Loads the hotel's rooms, then each room's plans keyed by day string. It considers only plans
     * with planTime not earlier than the current time and enableState "Y". A day is marked true if
     * any considered plan has roomCount above 0. The price is the lowest price_member among the
     * considered plans, including those with no rooms left, with 0 meaning "none yet".
     */
    private void buildHotelRoomEnable(JSONObject doc ,JSONObject jHotel) throws Exception{
        // Uses the hotel's "objId" field rather than the id passed to getDocument.
        String hotelId = jHotel.optString("objId");
        StringBuffer enableSB = new StringBuffer();
        ISortList iSortList =  IsoneModulesEngine.hotelService.getRoomList(hotelId);
        List<SortListObject> list = iSortList.getRange(0,-1);
        List<JSONObject> roomLists = IsoneModulesEngine.hotelService.getListDataNoVersion(list,false);
        long price = 0;
        long currentTime = System.currentTimeMillis();
        JSONObject enableDates = new JSONObject();
        for (JSONObject jRoom : roomLists){
            String roomId = jRoom.optString("id");
            JSONObject jRoomPlan =  IsoneModulesEngine.roomPlanService.getRoomPlan(roomId);
            // Rooms without a plan add neither days nor price.
            if (jRoomPlan == null){continue;}
            JSONObject jRoomPlans = IsoneModulesEngine.roomPlanService.getRoomPlans(jRoomPlan);
            Map map = jRoomPlans.getObjectMap();
            Iterator it = map.entrySet().iterator();
            while(it.hasNext()){
                Map.Entry entry = (Map.Entry) it.next();
                String yyyymmdd = (String) entry.getKey();
                JSONObject jPlan = ( JSONObject)entry.getValue();
                long planTime = jPlan.optLong("planTime");
                // Plans timed before this indexing run are ignored, so availability and price
                // cover only the current time onward.
                if (planTime < currentTime){
                    continue;
                }
                String enableState = jPlan.optString("enableState");
                if (!enableState.equals("Y"))
                {
                    continue;
                }
                int roomCount =  jPlan.optInt("roomCount");
                // a day is available if any room type still has rooms left
                if (roomCount >0){
                    enableDates.put(yyyymmdd,true);
                }else{
                    // A false never overwrites a true. If room B with 3 rooms on day D comes
                    // first, room A's 0 on D is skipped here; if A comes first, B's later true
                    // replaces A's false. Either way, D ends as true.
                    boolean has =  enableDates.optBoolean(yyyymmdd);
                    if (has){}else{
                        enableDates.put(yyyymmdd,false);
                    }
                }
                long price_member =  jPlan.optLong("price_member");
                // Price 0 acts as unset, so the first plan sets it and later plans may only lower
                // it. A plan priced 0 also resets it: prices 300, 0, 500 go 300, then 0, then 500,
                // ending at 500. With no qualifying plans, 0 is stored.
                if ((price_member <price) || (price ==0)){
                    price = price_member;
                }

            }

        }

        // Each day becomes "day_Y" or "day_N" followed by ";", and the string is split back into
        // separate values below.
        Iterator<String> keys = enableDates.keys();
        while(keys.hasNext()){
            String key = keys.next();
            Boolean enable = enableDates.optBoolean(key);
            if(enable){
                enableSB.append(key).append("_Y;");
            }else{
                enableSB.append(key).append("_N;");
            }
        }


        String[] enableSBs = enableSB.toString().split(";");
        JSONArray jsonArray = new JSONArray();
        for (String sb : enableSBs){
            if (sb.length() > 0) {
                jsonArray.put(sb);
            }
        }

        // The availability field is added only when at least one day qualified; the price field is
        // always written.
        if (jsonArray.length()>0){
            doc.put(HotelSearchFields.Keyword.ENABLE, jsonArray);
        }

        doc.put(HotelSearchFields.Numeric.PRICE,FullIndexUtils.padInteger(price));

    }
}
