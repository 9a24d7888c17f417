package server;

/** One-to-one messages, the call screen and group chat (M09, M10). */
final class MessageRoutes {

    private MessageRoutes() {
    }

    static void register(ApiServer server) {
    }
}
