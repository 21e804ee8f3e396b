// Stand-in for the host server's API: why a build or queue item was started.
package hudson.model;

public abstract class Cause {
    public static class UserIdCause extends Cause {
        private final String userId;

        public UserIdCause(String userId) {
            this.userId = userId;
        }

        public String getUserId() {
            return userId;
        }
    }
}
