// Stand-in for the host server's API: the thread's current authentication, a user id, SYSTEM, or null when anonymous.
package hudson.security;

public final class ACL {
    public static final String SYSTEM2 = "SYSTEM";

    static final ThreadLocal<String> CURRENT = new ThreadLocal<>();

    private ACL() {}

    public static String current() {
        return CURRENT.get();
    }

    /** Acts as {@code authentication} until the returned context is closed. */
    public static ACLContext as2(String authentication) {
        ACLContext context = new ACLContext(CURRENT.get());
        CURRENT.set(authentication);
        return context;
    }
}
