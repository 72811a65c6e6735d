package com.zalnoren.util.security;

/**
 * Stand-in for the maker's privileged action interface, which can't be had here.
 */
public interface PrivilegedDispatcher {

    public Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3, Object arg4) throws Exception;
}
