// Stand-in for the host server's API: closing it restores the authentication from before ACL.as2.
package hudson.security;

public final class ACLContext implements AutoCloseable {
    private final String previous;

    ACLContext(String previous) {
        this.previous = previous;
    }

    @Override
    public void close() {
        ACL.CURRENT.set(previous);
    }
}
