// Stand-in for the host server's API: a permission, such as reading an item.
package hudson.security;

public final class Permission {}
