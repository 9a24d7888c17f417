package server;

/** Invites, mentor and apprentice, trade union, matchmaker; rankings (M17, M18). */
final class InviteRoutes {

    private InviteRoutes() {
    }

    static void register(ApiServer server) {
    }
}
