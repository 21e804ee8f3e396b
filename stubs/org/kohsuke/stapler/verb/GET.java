// Stand-in for the host server's API: marks a web method that answers GET.
package org.kohsuke.stapler.verb;

public @interface GET {}
