/*
 * Maps outside codes to internal ids for three kinds of record: cinema codes within a merchant,
 * room codes within a cinema, and arrange codes within a merchant. Each kind has a lookup, a save
 * and a reset, and every call takes the owning scope id first, so a code is only looked up inside
 * that scope.
 */
package net.taltevan.isone.modules.movie;

public interface ICode2CinemaService {
    //影城编号2影城
    public String getCinemaIdByCinemaCode(String merchantId, String cinemaCode) throws Exception;

    public void saveCinemaCode2CinemaId(String merchantId, String cinemaCode, String cinemaId) throws Exception;

    public void resetCinemaCode2CinemaId(String merchantId, String cinemaCode, String cinemaId) throws Exception;
    //放映厅编号2放映厅
    public String getRoomIdByRoomCode(String cinemaId, String roomCode) throws Exception;

    public void saveRoomCode2RoomId(String cinemaId, String roomCode, String roomId) throws Exception;

    public void resetRoomCode2RoomId(String cinemaId, String roomCode, String roomId) throws Exception;
    //场次编号2场次
    public String getArrangeIdByArrangeCode(String merchantId, String arrangeCode) throws Exception;

    public void saveArrangeCode2ArrangeId(String merchantId, String arrangeCode, String arrangeId) throws Exception;

    public void resetArrangeCode2ArrangeId(String merchantId, String arrangeCode, String arrangeId) throws Exception;
}
