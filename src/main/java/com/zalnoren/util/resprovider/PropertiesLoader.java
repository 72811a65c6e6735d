package com.zalnoren.util.resprovider;

import java.util.Dictionary;

public interface PropertiesLoader {

	/**
	 * Reserved key name; a loaded dictionary may list provided resource types under it.
	 */
	public static final String PROVIDED_TYPES_PROPERTY_KEY = "resource_types";

	/**
	 * Obtain a set of properties which will be used as source for the properties provider.
	 * 
	 * @return Properties which must be used as source.
	 */
	public Dictionary loadResources(String locale);
}
