package server;

/** Friends, follows and fans; the moments feed (M11, M12). */
final class FriendRoutes {

    private FriendRoutes() {
    }

    static void register(ApiServer server) {
    }
}
