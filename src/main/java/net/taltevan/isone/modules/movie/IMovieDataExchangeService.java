/*
 * Declares the data exchange with two outside ticketing systems, whose methods carry the prefixes
 * MCL (MCM for order confirmation) and GH. For each system it gets a session, reads seat status
 * from an XML string, locks seats, confirms a paid order, and fetches films and prices or ticket
 * types. Only the MCL side has an unlock and a concession lookup.
 */
package net.taltevan.isone.modules.movie;

import java.util.List;

import org.json.JSONObject;

public interface IMovieDataExchangeService {

    String FILM_STATE_NOTBIND = "0"; //未绑定
    String FILM_STATE_BIND = "1";//绑定
    String ARRANGE_STATE_NOTEXIST = "0";//不存在
    String ARRANGE_STATE_EXIST = "1";//存在

    public boolean getMclSession() throws Exception;

    public void getGHSession() throws Exception;

    public boolean getGHSeatStatus(String xml) throws Exception;

    public boolean getMCLSeatStatus(String xml) throws Exception;

    /**
     * The two lock calls differ in shape. GH takes showing_DetailNo as an array and huaPiao_ID as
     * one string, while MCL takes them the other way round plus seatsInfo. Both take a long minus.
     */
    public boolean lockGHSeats(String[] arrangedSalePrice, String[] showing_DetailNo, String huaPiao_ID, String Order_ID, long minus) throws Exception;

    public boolean lockMCLSeats(String[] arrangedSalePrice, String showing_DetailNo, String[] huaPiao_ID, String Order_ID, String seatsInfo, long minus) throws Exception;

    public boolean unlockMCLSeats(String Order_ID) throws Exception;

    public boolean confirmMCMOrder(JSONObject jOrder, JSONObject jPayInfo) throws Exception;

    public boolean confirmGHOrder(JSONObject jOrder, JSONObject jPayInfo) throws Exception;

    public List<JSONObject> getMCLTicketTypes(String cinemaId, String movie_No) throws Exception;

    public JSONObject getGHPrices(String cinamaId) throws Exception;

    public List<JSONObject> getMCLFilms(String cinemaId) throws Exception;

    public List<JSONObject> getGHFilms(String cinemaId) throws Exception;

    public List<JSONObject> getNotPricesFilm4Mcl(String merchantId) throws Exception;

    public List<JSONObject> getNotPricesFilm4Gh(String merchantId) throws Exception;

    public List<JSONObject> getMCLConcession(String cinemaId) throws Exception;

    /**
     * 保存XML文件到本地，以备查看
     */
    public void saveMclXml() throws Exception;
}
