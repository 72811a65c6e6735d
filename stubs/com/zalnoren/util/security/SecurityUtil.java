package com.zalnoren.util.security;

/**
 * Stand-in for the maker's security helper, which can't be had here. Java 17 runs with no
 * security manager, so the action runs directly.
 */
public class SecurityUtil {

    /**
     * @param flag not used by this stand-in
     */
    public SecurityUtil(boolean flag) {
    }

    /**
     * Runs the dispatcher's action with the given arguments; its exception comes out as it is.
     */
    public Object doPrivileged(PrivilegedDispatcher dispatcher, int type, Object arg1, Object arg2) throws Exception {
        return dispatcher.dispatchPrivileged(type, arg1, arg2, null, null);
    }
}
