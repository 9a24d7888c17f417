package server;

/** Profile, the Me tab and settings (M13, M14). */
final class ProfileRoutes {

    private ProfileRoutes() {
    }

    static void register(ApiServer server) {
    }
}
