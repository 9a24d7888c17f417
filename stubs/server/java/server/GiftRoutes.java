package server;

/** Gifts, backpack, egg and lucky games (M08). */
final class GiftRoutes {

    private GiftRoutes() {
    }

    static void register(ApiServer server) {
    }
}
