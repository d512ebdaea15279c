/*
 * Holds the criteria for one screening-arrangement search: ids and names for cinema, movie, room
 * and screen, a publish state, a keyword, a price range and two time windows. getSearchType and
 * getQueryBuilder bind each instance to SearchTypes.MOVIEARRANGE and ArrangeQueryBuilder. Two
 * unset markers live side by side: the price bounds use -1, while the date and time windows use
 * Long.MAX_VALUE. A new numeric field therefore has to take the marker of its group.
 */
package net.taltevan.isone.lucene.search.movie.arrange;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

/**
 * Criteria for one search; each set field adds a clause in the query builder. Blank strings, and
 * numbers left at -1 / Long.MAX_VALUE, add none.
 */
public class ArrangeSearchArgs extends SearchArgs {
    private String cinemaId;
    private String cinemaName;
    /**
     * Start of the date window, with Long.MAX_VALUE marking it unset, so 0 and -1 are real values
     * here.
     */
    private long dateBeginTime = Long.MAX_VALUE;
    /**
     * End of the date window with the same marker. Begin and end are set independently and never
     * checked against each other.
     */
    private long dateEndTime = Long.MAX_VALUE;
    /**
     * Upper price bound, with -1 marking it unset, unlike the date and time fields. Example:
     * lowTotalPrice 50 with highTotalPrice at -1 leaves the top of the range open.
     */
    private long highTotalPrice = -1;
    private String id;
    private String keyword;
    private long lowTotalPrice = -1;
    private String merchantId;
    private String movieId;
    private String movieName;
    /**
     * playDate is a string kept beside the numeric date window; the two are separate fields, and
     * setting one does not touch the other.
     */
    private String playDate;
    private String publishState;
    private String roomId;
    private String screenName;
    /**
     * Start of the time window, using Long.MAX_VALUE as its unset marker like the date window.
     */
    private long timeBeginTime = Long.MAX_VALUE;
    private long timeEndTime = Long.MAX_VALUE;

    @Override
    public SearchType getSearchType() {
        return SearchTypes.MOVIEARRANGE;
    }

    @Override
    public QueryBuilder getQueryBuilder() {
        // The builder comes from ArrangeQueryBuilder.getInstance on each call.
        return ArrangeQueryBuilder.getInstance();
    }

    public String getCinemaId() {
        return cinemaId;
    }

    public void setCinemaId(String cinemaId) {
        this.cinemaId = cinemaId;
    }

    public String getCinemaName() {
        return cinemaName;
    }

    public void setCinemaName(String cinemaName) {
        this.cinemaName = cinemaName;
    }

    public long getDateBeginTime() {
        return dateBeginTime;
    }

    /**
     * Stores the value as given. Passing Long.MAX_VALUE returns the bound to unset, while -1 would
     * be a real bound.
     */
    public void setDateBeginTime(long dateBeginTime) {
        this.dateBeginTime = dateBeginTime;
    }

    public long getDateEndTime() {
        return dateEndTime;
    }

    public void setDateEndTime(long dateEndTime) {
        this.dateEndTime = dateEndTime;
    }

    public long getHighTotalPrice() {
        return highTotalPrice;
    }

    public void setHighTotalPrice(long highTotalPrice) {
        this.highTotalPrice = highTotalPrice;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public long getLowTotalPrice() {
        return lowTotalPrice;
    }

    /**
     * Stores the value as given. Passing -1 returns the bound to unset, while Long.MAX_VALUE would
     * be a real bound.
     */
    public void setLowTotalPrice(long lowTotalPrice) {
        this.lowTotalPrice = lowTotalPrice;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getMovieId() {
        return movieId;
    }

    public void setMovieId(String movieId) {
        this.movieId = movieId;
    }

    public String getMovieName() {
        return movieName;
    }

    public void setMovieName(String movieName) {
        this.movieName = movieName;
    }

    public String getPlayDate() {
        return playDate;
    }

    public void setPlayDate(String playDate) {
        this.playDate = playDate;
    }

    public String getPublishState() {
        return publishState;
    }

    public void setPublishState(String publishState) {
        this.publishState = publishState;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getScreenName() {
        return screenName;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public long getTimeBeginTime() {
        return timeBeginTime;
    }

    public void setTimeBeginTime(long timeBeginTime) {
        this.timeBeginTime = timeBeginTime;
    }

    public long getTimeEndTime() {
        return timeEndTime;
    }

    public void setTimeEndTime(long timeEndTime) {
        this.timeEndTime = timeEndTime;
    }

}
