package server;

/** Home tabs: room lists, recommendations, nearby, likes and search (M02). */
final class HomeRoutes {

    private HomeRoutes() {
    }

    static void register(ApiServer server) {
    }
}
