// Stand-in for the host server's API: a user, known by id.
package hudson.model;

import hudson.security.ACL;

public final class User {
    private final String id;

    public User(String id) {
        this.id = id;
    }

    /** The acting user, or null when anonymous or SYSTEM. */
    public static User current() {
        String id = ACL.current();
        return id == null || ACL.SYSTEM2.equals(id) ? null : new User(id);
    }

    public String getId() {
        return id;
    }
}
