/*
 * Declares the service for movie screens in a cinema and merchant: adding, updating, reading and
 * deleting a screen, keeping screens in an ordered list per cinema and merchant, storing a seat
 * layout per screen and media type, and keeping a link map per screen. Unlike the room service,
 * updatePos takes the whole screen JSONObject rather than an id and a position. saveScreenLinkMap
 * takes a monitorId, while getScreenLinkMap takes a merchantId.
 */
package net.taltevan.isone.modules.movie;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

public interface IMovieScreenService {

    public String addScreen(JSONObject screen, String merchantId, String userId, String requestId) throws Exception;

    public void deleteScreen(String screenId, String cinemaId, String merchantId, String cUserId) throws Exception;

    public void updateScreen(JSONObject screen, String cUserId) throws Exception;

    public void updatePos(JSONObject screen, String cinemaId, String merchantId) throws Exception;

    public JSONObject getScreen(String screenId) throws Exception;

    public JSONObject getOrderScreen(String screenId) throws Exception;

    public ISortList getList(String cinemaId, String merchantId) throws Exception;

    public List<JSONObject> getListData(List<SortListObject> list, boolean isSimple) throws Exception;

    public ISortList getScreenSeatList(String screenId) throws Exception;

    public void setScreenSeatLayout(String screenId, String mediaType, JSONObject seatLayoutMap) throws Exception;

    public void deleteScreenSeatLayout(String screenId, String mediaType) throws Exception;

    public JSONObject getScreenSeatLayout(String screenId) throws Exception;

    public JSONObject getScreenLinkMap(String screenId, String merchantId) throws Exception;

    public void saveScreenLinkMap(String screenId, String monitorId, JSONObject linkMap) throws Exception;
}
