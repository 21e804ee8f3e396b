// Stand-in for the host server's API: a small count shown on a tab, with its tooltip and severity.
package jenkins.management;

public record Badge(String text, String tooltip, Severity severity) {
    public enum Severity {
        INFO
    }
}
