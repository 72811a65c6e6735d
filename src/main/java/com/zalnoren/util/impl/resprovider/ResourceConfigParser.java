package com.zalnoren.util.impl.resprovider;

import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.xml.ExTagListener;
import com.zalnoren.util.xml.Tag;

import java.io.File;
import java.util.Enumeration;

import org.osgi.framework.Bundle;

class ResourceConfigParser implements ExTagListener {

	private static final String RESOURCE_PROVIDER_TAG = "resource-provider";

	private static final String RESOURCE_TAG = "resource";

	private static final String TYPE_TAG = "type";

	private static final String FILE_TAG = "file";

	private static final String RANGE_TAG = "range";

	private static final String EXT_ATTRIBUTE = "external";

	static final String EXT_PREFIX = "ext:";

	private Bundle bundle;

	ResourceConfigParser(Bundle bundle) {
		this.bundle = bundle;
	}

	/**
	 * All validation and registration happen here, once the <resource> tag has closed and its
	 * child tags can be read by index.
	 */
	public void endTag(Tag tag) throws IllegalArgumentException {
		String name = tag.getName();
		if (RESOURCE_TAG.equals(name)) {
			int size = tag.size();
			// tag <type>, tag <file>

			if ((size >= 2) && TYPE_TAG.equals(tag.getTagAt(0).getName())
					&& FILE_TAG.equals(tag.getTagAt(1).getName())) {
				// Resource Type
				String type = tag.getTagAt(0).getContent();
				// File
				String file = tag.getTagAt(1).getContent();

				String external = tag.getTagAt(1).getAttribute(EXT_ATTRIBUTE);

				int attributesCount = 0;

				// attributes validation
				for (Enumeration attributeNames = tag.getTagAt(1)
						.getAttributeNames(); attributeNames.hasMoreElements();) {
					attributeNames.nextElement();
					++attributesCount;
				}

				if (file.endsWith(".properties")) {
					// Drops the ".properties" suffix: "msg/texts.properties" becomes "msg/texts".
					file = file.substring(0, file.length() - Type.EXT_PROPERTIES_LENGTH);
				}

				if (external != null) {
					if (attributesCount > 1) {
						throw new IllegalArgumentException(NLS.fmt(
								"Tag <{0}> has illegal attributes.", FILE_TAG));
					}
					// The attribute holds a property name, not a path; the lookup returns null
					// when the property is undefined, which is rejected below.
					external = PropertyUtils.getProperty(ResourceActivator
							.context, external, null);

					if (external == null) {
						throw new IllegalArgumentException(
								NLS
										.fmt(
												"Invalid property name in the attribute {0} of the <{1}> tag.",
												EXT_ATTRIBUTE, FILE_TAG));
					}
					// Adds a separator unless the directory is empty or already ends in one. For
					// example, "/opt/res" and "msg/texts" give "ext:/opt/res/msg/texts" where the
					// separator is '/'.
					if (!(external.endsWith("/") || external.endsWith("\\"))
							&& external.length() != 0) {
						external += File.separatorChar;
					}
					file = EXT_PREFIX + external + file;
					// Converts every slash in the whole path, including the external directory, to
					// the platform separator.
					if (File.separatorChar == '\\') {
						file = file.replace('/', '\\');
					} else {
						file = file.replace('\\', '/');
					}
				} else {
					if (attributesCount > 0) {
						throw new IllegalArgumentException(NLS.fmt(
								"Tag <{0}> has illegal attributes.", FILE_TAG));
					}
				}
				// Both stay null when there are no <range> tags, so addResource gets null rather
				// than empty arrays.
				int[] min = null;
				int[] max = null;
				if (size > 2) {
					IntVector minVector = new IntVector(size - 2);
					IntVector maxVector = new IntVector(minVector.capacity());
					for (int i = 2; i < size; ++i) {
						Tag subTag = tag.getTagAt(i);
						if (!RANGE_TAG.equals(subTag.getName())) {
							throw new IllegalArgumentException(
									NLS
											.fmt(
													"Tag <{0}> subtag name <{1}> is wrong. It has to be <{2}>",
													RESOURCE_TAG,
													subTag.getName(),
													RANGE_TAG));
						}

						String range = subTag.getContent();
						// Splits at the first colon. For example, "10:20" gives min 10 and max 20,
						// and "5:5" is allowed; a non-numeric side throws NumberFormatException
						// unchanged.
						int index = range.indexOf(':');
						if (index == -1) {
							throw new IllegalArgumentException(
									NLS
											.fmt(
													"Tag <{0}> content is invalid. It has to contain ':'",
													RANGE_TAG));
						}
						int minTemp = 0;
						int maxTemp = 0;
						try {
							minTemp = Integer.parseInt(range.substring(0, index));
							maxTemp = Integer.parseInt(range.substring(index + 1));
						} catch (NumberFormatException ex) {
							throw ex;
						}
						if (minTemp > maxTemp) {
							throw new IllegalArgumentException(
									NLS
											.fmt(
													"Invalid <{0}> numbers: {1} > {2}",
													RANGE_TAG,
													Integer
															.toString(minTemp),
													Integer
															.toString(maxTemp)));
						}
						minVector.addElement(minTemp);
						maxVector.addElement(maxTemp);
					}
					// Entry i of min pairs with entry i of max, in the order the ranges appear.
					min = new int[minVector.size()];
					max = new int[min.length];
					if (min.length > 0) {
						minVector.copyInto(min);
						maxVector.copyInto(max);
					}
				}
				Resources.addResource(type, file, bundle, min, max);
			} else {
				throw new IllegalArgumentException(NLS.fmt(
						"Tag <{0}> must contain sub-tags <{1}> and <{2}>",
						RESOURCE_TAG, TYPE_TAG, FILE_TAG));
			}
		} else if (RESOURCE_PROVIDER_TAG.equals(name) || TYPE_TAG.equals(name)
				|| FILE_TAG.equals(name) || RANGE_TAG.equals(name)) {
			// OK
		} else {
			// The other known names pass silently because their content is read when the enclosing
			// <resource> closes.
			throw new IllegalArgumentException(NLS.fmt("Tag <{0}> is invalid",
					name));
		}
	}

	public void startTag(Tag tag) throws IllegalArgumentException {

	}

}
