package jenkins.model.dashboard;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The texts of this package, read from {@code Messages.properties} beside it.
 */
final class Messages {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(Messages.class.getName());

    private Messages() {}

    /** The name of {@link RecentTab}. */
    static String RecentTab_DisplayName() {
        return BUNDLE.getString("RecentTab.DisplayName");
    }

    /** The tooltip of the badge that counts {@code running} builds. */
    static String RecentTab_RunningBadge(Object running) {
        return MessageFormat.format(BUNDLE.getString("RecentTab.RunningBadge"), running);
    }
}
