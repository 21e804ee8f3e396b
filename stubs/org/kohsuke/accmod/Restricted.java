// Stand-in for the host server's API: marks code that only this plug-in may use.
package org.kohsuke.accmod;

public @interface Restricted {
    Class<?>[] value();
}
