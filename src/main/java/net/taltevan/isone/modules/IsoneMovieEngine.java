/*
 * Makes the movie, cinema, room, order-code and merchant movie services, plus two movie helpers,
 * reachable from anywhere through public static fields. Each instance setter stores its argument
 * in the matching static field, so setting a value on any instance changes it for every caller. No
 * getters are defined; callers read the fields directly and see null until the matching setter has
 * been called.
 */
package net.taltevan.isone.modules;

import net.taltevan.isone.modules.movie.ICinemaRoomService;
import net.taltevan.isone.modules.movie.ICode2CinemaService;
import net.taltevan.isone.modules.movie.ICode2MovieService;
import net.taltevan.isone.modules.movie.ICode2OrderService;
import net.taltevan.isone.modules.movie.IMerchantMovieService;
import net.taltevan.isone.modules.movie.ui.IMovieHelper;

public class IsoneMovieEngine {

    /**
     * Null until setCinemaRoomService has run.
     */
    public static ICinemaRoomService cinemaRoomService;

    /**
     * The three code fields use distinct interfaces for movies, cinemas and orders, each with its
     * own setter.
     */
    public static ICode2MovieService code2MovieService;

    public static ICode2CinemaService code2CinemaService;

    public static ICode2OrderService code2OrderService;

    public static IMerchantMovieService merchantMovieService;

    /**
     * localMovieHelper and gewaraMovieHelper share the IMovieHelper type; callers pick one by
     * field name, and each is set by its own setter.
     */
    public static IMovieHelper localMovieHelper;

    public static IMovieHelper gewaraMovieHelper;

    public void setCinemaRoomService(ICinemaRoomService cinemaRoomService) {
        IsoneMovieEngine.cinemaRoomService = cinemaRoomService;
    }

    public void setCode2MovieService(ICode2MovieService code2MovieService) {
        IsoneMovieEngine.code2MovieService = code2MovieService;
    }

    public void setCode2CinemaService(ICode2CinemaService code2CinemaService) {
        IsoneMovieEngine.code2CinemaService = code2CinemaService;
    }

    public void setCode2OrderService(ICode2OrderService code2OrderService) {
        IsoneMovieEngine.code2OrderService = code2OrderService;
    }

    public void setMerchantMovieService(IMerchantMovieService merchantMovieService) {
        IsoneMovieEngine.merchantMovieService = merchantMovieService;
    }

    /**
     * Writes the shared static field, replacing any helper set earlier through any instance.
     */
    public void setLocalMovieHelper(IMovieHelper localMovieHelper) {
        IsoneMovieEngine.localMovieHelper = localMovieHelper;
    }

    public void setGewaraMovieHelper(IMovieHelper gewaraMovieHelper) {
        IsoneMovieEngine.gewaraMovieHelper = gewaraMovieHelper;
    }
}
