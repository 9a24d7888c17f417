package server;

/** Rooms: enter, stay, float, and the blind-date room (M03, M04). */
final class RoomRoutes {

    private RoomRoutes() {
    }

    static void register(ApiServer server) {
    }
}
