package com.zalnoren.mbs.framework.access;

import java.io.IOException;
import java.io.InputStream;

import org.osgi.framework.Bundle;

/**
 * Stand-in for the interface of the maker's framework access service, which can't be had here.
 * Felix registers no such service; the Resource Provider then uses BundleContext.getBundles and
 * Bundle.getResource.
 */
public interface FrameworkAccess {

    public Bundle[] getBundles(String header);

    public boolean hasHeader(Bundle bundle, String header);

    public InputStream getResource(Bundle bundle, String name) throws IOException;
}
