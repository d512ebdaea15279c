/*
 * Stand-in for the GH cinemas' booking server (pigeon movieMerchants, "gh" entry: url http://127.0.0.1:9090/gh), as
 * NormalMovieDataExchangeService calls it. POST /gh/shows {"location","locationName","filmid","title","date"
 * (dd/MM/yyyy),"time" (hh:mm AM/PM),"hall","showid","tickettypes":{"China Tele":"45.00",...},"bookingFee","seats":
 * ["A01","A02",...]} puts in a show with its free seats (row, then the two-digit column). It answers from the shows
 * it holds: GetFilmDetails and GetLocationShowDetails (a location's films, dates and shows, the latter with ticket
 * prices), GetSeatPlanStatus (A free, T locked, B sold), LockSeats (locks free seats as a booking, resultcode 100,
 * bookingid and amounts; refuses a taken or unknown seat) and ConfirmSeats (sells a booking's seats). GET /gh/shows
 * shows what it holds.
 */
package partners;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

class GhCinema extends PartnerServer.Handler {

    final List<JSONObject> shows = new ArrayList<JSONObject>();
    final JSONObject bookings = new JSONObject();

    String contentType() {
        return "text/xml";
    }

    synchronized String answer(HttpExchange ex, String body) throws Exception {
        String call = sub(ex);
        if (call.equals("shows")) {
            if ("POST".equals(ex.getRequestMethod())) {
                JSONObject show = new JSONObject(body);
                JSONObject seats = new JSONObject();
                JSONArray numbers = show.getJSONArray("seats");
                for (int i = 0; i < numbers.length(); i++) {
                    seats.put(numbers.getString(i), "A");
                }
                shows.add(show.put("seats", seats));
            }
            return new JSONObject().put("shows", new JSONArray(shows)).put("bookings", bookings).toString();
        }
        Map<String, String> q = PartnerServer.form(ex, body);
        if (call.equals("GetFilmDetails") || call.equals("GetLocationShowDetails")) {
            return films(q.get("LocationID"), call.equals("GetLocationShowDetails"));
        }
        if (call.equals("GetSeatPlanStatus")) {
            JSONObject show = show(q, q.get("FilmCD"));
            StringBuilder sb = new StringBuilder("<seats>");
            JSONObject seats = show == null ? new JSONObject() : show.getJSONObject("seats");
            for (String no : JSONObject.getNames(seats) == null ? new String[0] : JSONObject.getNames(seats)) {
                sb.append("<seat><rowid>").append(esc(no.substring(0, no.length() - 2))).append("</rowid><columnid>")
                        .append(no.substring(no.length() - 2)).append("</columnid><seattype>China Tele</seattype><seatstatus>")
                        .append(seats.getString(no)).append("</seatstatus></seat>");
            }
            return sb.append("</seats>").toString();
        }
        if (call.equals("LockSeats")) {
            JSONObject show = show(q, q.get("FilmCode"));
            if (show == null) {
                return result(call, "101", "no such show");
            }
            String[] numbers = q.get("SeatNumbers").split(",");
            String[] types = q.get("SeatTypes").split(",");
            BigDecimal amount = BigDecimal.ZERO;
            for (int i = 0; i < numbers.length; i++) {
                if (!"A".equals(show.getJSONObject("seats").optString(numbers[i]))) {
                    return result(call, "102", "seat " + numbers[i] + " is not free");
                }
                String price = show.getJSONObject("tickettypes").optString(types[Math.min(i, types.length - 1)], null);
                if (price == null) {
                    return result(call, "103", "no ticket type " + types[Math.min(i, types.length - 1)]);
                }
                amount = amount.add(new BigDecimal(price));
            }
            for (String no : numbers) {
                show.getJSONObject("seats").put(no, "T");
            }
            String id = "GH" + (bookings.length() + 1);
            BigDecimal fee = new BigDecimal(show.optString("bookingFee", "0")).multiply(new BigDecimal(numbers.length));
            bookings.put(id, new JSONObject().put("showid", show.optString("showid")).put("seats", new JSONArray(Arrays.asList(numbers))).put("state", "T"));
            return "<LockSeats resultcode=\"100\"><bookingid>" + id + "</bookingid><TotalAmountPayable>" + amount.add(fee).toPlainString()
                    + "</TotalAmountPayable><TotalBookingFee>" + fee.toPlainString() + "</TotalBookingFee></LockSeats>";
        }
        if (call.equals("ConfirmSeats")) {
            JSONObject booking = bookings.optJSONObject(q.get("BookingID"));
            if (booking == null || !booking.optString("state").equals("T")) {
                return result(call, "104", "no locked booking " + q.get("BookingID"));
            }
            for (JSONObject show : shows) {
                if (show.optString("showid").equals(booking.optString("showid"))) {
                    JSONArray numbers = booking.getJSONArray("seats");
                    for (int i = 0; i < numbers.length(); i++) {
                        show.getJSONObject("seats").put(numbers.getString(i), "B");
                    }
                }
            }
            booking.put("state", "B").put("userName", q.get("UserName")).put("phone", q.get("PhoneNumber"));
            return result(call, "100", "");
        }
        return null;
    }

    /** The location's shows by film and date, as <cinemas><cinema><film><showdate><showtime/>. */
    private String films(String location, boolean prices) throws Exception {
        StringBuilder sb = new StringBuilder("<cinemas>");
        String name = null;
        JSONObject films = new JSONObject();
        for (JSONObject show : shows) {
            if (show.optString("location").equals(location)) {
                name = show.optString("locationName");
                JSONObject film = films.optJSONObject(show.optString("filmid"));
                films.put(show.optString("filmid"), film = film == null ? new JSONObject().put("title", show.optString("title")) : film);
                StringBuilder times = new StringBuilder(film.optString(show.optString("date")));
                times.append("<showtime showid=\"").append(esc(show.optString("showid"))).append("\" time=\"").append(esc(show.optString("time")))
                        .append("\" hall=\"").append(esc(show.optString("hall"))).append("\">");
                JSONObject types = show.getJSONObject("tickettypes");
                for (String type : prices && JSONObject.getNames(types) != null ? JSONObject.getNames(types) : new String[0]) {
                    times.append("<tickettype type=\"").append(esc(type)).append("\" price=\"").append(esc(types.getString(type))).append("\"/>");
                }
                film.put(show.optString("date"), times.append("</showtime>").toString());
            }
        }
        if (name != null) {
            sb.append("<cinema id=\"").append(esc(location)).append("\" name=\"").append(esc(name)).append("\">");
            for (String filmId : JSONObject.getNames(films)) {
                JSONObject film = films.getJSONObject(filmId);
                sb.append("<film filmid=\"").append(esc(filmId)).append("\" title=\"").append(esc(film.getString("title"))).append("\">");
                for (String date : JSONObject.getNames(film)) {
                    if (!date.equals("title")) {
                        sb.append("<showdate date=\"").append(esc(date)).append("\">").append(film.get(date)).append("</showdate>");
                    }
                }
                sb.append("</film>");
            }
            sb.append("</cinema>");
        }
        return sb.append("</cinemas>").toString();
    }

    /** The show of the location, film, hall, date and time asked (times compared as h:mmAM/PM). */
    private JSONObject show(Map<String, String> q, String film) {
        for (JSONObject show : shows) {
            if (show.optString("location").equals(q.get("intLoc")) && show.optString("filmid").equals(film)
                    && show.optString("hall").equals(q.get("HallID")) && show.optString("date").equals(q.get("ShowOpsDate"))
                    && time(show.optString("time")).equals(time(q.get("ShowTime")))) {
                return show;
            }
        }
        return null;
    }

    private static String time(String t) {
        return t == null ? "" : t.replace(" ", "").toUpperCase().replaceFirst("^0", "");
    }

    private static String result(String call, String code, String message) {
        return "<" + call + " resultcode=\"" + code + "\" message=\"" + esc(message) + "\"/>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
