package server;

/** Wallet, recharge, VIP, income; tasks and guides (M15, M16). */
final class WalletRoutes {

    private WalletRoutes() {
    }

    static void register(ApiServer server) {
    }
}
