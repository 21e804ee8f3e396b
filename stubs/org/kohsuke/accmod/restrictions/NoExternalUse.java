// Stand-in for the host server's API: the restriction "not for use outside this plug-in".
package org.kohsuke.accmod.restrictions;

public final class NoExternalUse {}
