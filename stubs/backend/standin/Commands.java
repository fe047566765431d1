// Part of the backend stand-in (see Backend): registers every command group.
package standin;

final class Commands {
    private Commands() {
    }

    static void registerAll(Backend b) {
        AccountCommands.register(b);
        SecretCommands.register(b);
        FriendCommands.register(b);
        GameCommands.register(b);
        ImCommands.register(b);
    }
}
