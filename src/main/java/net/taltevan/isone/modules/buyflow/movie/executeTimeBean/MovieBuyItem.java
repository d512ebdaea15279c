/*
 * Extends BuyItem with the details of one seat at one showing: data that identifies the cinema,
 * the film, the hall and the scheduled show, plus the play date and time, the seat number and an
 * original unit price. The cinema, film and hall each come as an id, code and name triple, and
 * every value is a string except the price. The class has no logic; each field is package-private
 * with a plain getter and setter, so its state is only what callers set.
 */
package net.taltevan.isone.modules.buyflow.movie.executeTimeBean;

import java.math.BigDecimal;

import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.BuyItem;

/**
 * A movie ticket in a movie cart or order: a buy item with its cinema, film, hall, show and seat.
 */
public class MovieBuyItem extends BuyItem {
    String cinemaId;
    String cinemaCode;
    String cinemaName;
    String movieId;
    String movieCode;
    String movieName;
    /**
     * language and edition are free-text attributes of the film as shown; the bean keeps whatever
     * string it is given.
     */
    String language;
    String edition;
    String roomId;
    String roomCode;
    String roomName;
    /**
     * The show has only an id and a code; unlike the cinema, film and hall, it carries no name.
     */
    String arrangeId;
    String arrangeCode;
    /**
     * The date and time of the showing are two separate strings, not a Date, so their format is
     * whatever the caller supplies. Nothing here parses or validates them.
     */
    String playDate;
    String playTime;
    /**
     * The seat is a string, so a seat label that is not a number fits too.
     */
    String seatNum;
    /**
     * Kept as a BigDecimal apart from any price held on BuyItem; this bean neither compares it
     * with that price nor derives it.
     */
    BigDecimal originalUnitPrice;

    public String getCinemaId() {
        return cinemaId;
    }

    public void setCinemaId(String cinemaId) {
        this.cinemaId = cinemaId;
    }

    public String getCinemaCode() {
        return cinemaCode;
    }

    public void setCinemaCode(String cinemaCode) {
        this.cinemaCode = cinemaCode;
    }

    public String getCinemaName() {
        return cinemaName;
    }

    public void setCinemaName(String cinemaName) {
        this.cinemaName = cinemaName;
    }

    public String getMovieId() {
        return movieId;
    }

    public void setMovieId(String movieId) {
        this.movieId = movieId;
    }

    public String getMovieCode() {
        return movieCode;
    }

    public void setMovieCode(String movieCode) {
        this.movieCode = movieCode;
    }

    public String getMovieName() {
        return movieName;
    }

    public void setMovieName(String movieName) {
        this.movieName = movieName;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getEdition() {
        return edition;
    }

    public void setEdition(String edition) {
        this.edition = edition;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getRoomCode() {
        return roomCode;
    }

    public void setRoomCode(String roomCode) {
        this.roomCode = roomCode;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public String getArrangeId() {
        return arrangeId;
    }

    public void setArrangeId(String arrangeId) {
        this.arrangeId = arrangeId;
    }

    public String getArrangeCode() {
        return arrangeCode;
    }

    public void setArrangeCode(String arrangeCode) {
        this.arrangeCode = arrangeCode;
    }

    public String getPlayDate() {
        return playDate;
    }

    public void setPlayDate(String playDate) {
        this.playDate = playDate;
    }

    public String getPlayTime() {
        return playTime;
    }

    public void setPlayTime(String playTime) {
        this.playTime = playTime;
    }

    public String getSeatNum() {
        return seatNum;
    }

    public void setSeatNum(String seatNum) {
        this.seatNum = seatNum;
    }

    public BigDecimal getOriginalUnitPrice() {
        return originalUnitPrice;
    }

    public void setOriginalUnitPrice(BigDecimal originalUnitPrice) {
        this.originalUnitPrice = originalUnitPrice;
    }
}
