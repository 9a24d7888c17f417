package server;

/** The voice room and the room's shared UI: chat, overlays, user card, admin (M05, M06). */
final class RoomUiRoutes {

    private RoomUiRoutes() {
    }

    static void register(ApiServer server) {
    }
}
