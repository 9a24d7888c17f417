package server;

/** Push, share, and the older live layer: PK, speed dating, dragon ball (M19, M20, M07). */
final class LiveRoutes {

    private LiveRoutes() {
    }

    static void register(ApiServer server) {
    }
}
