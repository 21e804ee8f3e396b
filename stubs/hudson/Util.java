// Stand-in for the host server's API: formatting helpers.
package hudson;

public final class Util {
    private Util() {}

    /** A span of milliseconds in its two largest units, such as "3 min 5 sec". */
    public static String getTimeSpanString(long millis) {
        long seconds = millis / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        if (hours >= 24) {
            return hours / 24 + " day " + hours % 24 + " hr";
        }
        if (hours > 0) {
            return hours + " hr " + minutes % 60 + " min";
        }
        if (minutes > 0) {
            return minutes + " min " + seconds % 60 + " sec";
        }
        return seconds + " sec";
    }
}
