/*
 * Parses properties text from a UTF-8 stream, or copies entries from a Dictionary, into this
 * Hashtable as String keys and values. load(Object) dispatches on the source type. The stream path
 * joins backslash-continued lines with continueLine, splits each key from its value, and unescapes
 * both with loadConvert. For a bidi locale, values are also passed through BidiFormatter. Both
 * paths store through put0, which may swap key and value for interned strings or for instances
 * shared in ResourceActivator.stringCache, a weak map guarded by locking on itself.
 */
package com.zalnoren.util.impl.resprovider;

import com.zalnoren.util.text.bidi.BidiFormatter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.WeakHashMap;

class UTFProperties extends Hashtable {

	static final int INITIAL_CAPACITY = 32;

	/** white space */
	private static final String whiteSpaceChars = " \t\r\n\f";

	/** characters that end a key */
	private static final String keyValueSeparators = "=: \t\r\n\f";

	/** explicit key/value separators */
	private static final String strictKeyValueSeparators = "=:";

	/**
	 * Creates a new empty properties list with the default capacity specified
	 * by the {@link #INITIAL_CAPACITY} field.
	 */
	public UTFProperties() {
		super(INITIAL_CAPACITY);
	}

	/**
	 * Creates a new empty properties list with the specified initial capacity.
	 * 
	 * @param initialCapacity
	 *            the initial capacity
	 */
	public UTFProperties(int initialCapacity) {
		super(initialCapacity);
	}

	/**
	 * Reads properties from the {@link InputStream} specified. The data from
	 * the <code>InputStream</code> must be in a format conforming to the
	 * {@link java.util.Properties#load(InputStream)} method. The data is read
	 * using UTF-8 encoding, unlike the latter method which uses ISO 8859-1
	 * encoding.
	 * 
	 * @param inStream
	 *            the stream to read from
	 * 
	 * @throws IOException
	 *             if an I/O error occurs when reading from the stream
	 */
	public synchronized void load(InputStream inStream) throws IOException {
		// Decoding as UTF-8 lets non-Latin text appear literally in the file instead of only as
		// backslash-u escapes.
		BufferedReader in = new BufferedReader(new InputStreamReader(inStream, "UTF-8"));

		String line = in.readLine();
		if (line == null) {
			return;
		} else if ((line.length() > 0) && (line.charAt(0) == '\uFEFF')) {
			// A byte-order mark is stripped only from the first line, so it never becomes part of
			// the first key.
			line = line.substring(1);
		}

		do {

			if (line.length() > 0) {
				char firstChar = line.charAt(0);
				if ((firstChar != '#') && (firstChar != '!')) {

					// A missing next line at end of stream counts as empty. Removing one backslash
					// from an odd trailing run leaves an even run, so this loop always stops.
					while (continueLine(line)) {

						String nextLine = in.readLine();
						if (nextLine == null) {
							nextLine = "";
						}

						String str1 = line.substring(0, line.length() - 1);
						int startIndex = 0;
						for (; startIndex < nextLine.length(); startIndex++) {
							if (whiteSpaceChars.indexOf(nextLine.charAt(startIndex)) == -1) {
								break;
							}
						}
						line = str1 + nextLine.substring(startIndex, nextLine.length());
					}

					int len = line.length();
					int keyStart;
					for (keyStart = 0; keyStart < len; keyStart++) {
						if (whiteSpaceChars.indexOf(line.charAt(keyStart)) == -1) {
							break;
						}
					}

					int separatorIndex;
					// A backslash skips the character after it, so an escaped '=', ':' or space
					// stays in the key. For example, a line a\:b=c yields the raw key a\:b, which
					// loadConvert turns into a:b.
					for (separatorIndex = keyStart; separatorIndex < len; separatorIndex++) {
						char currentChar = line.charAt(separatorIndex);
						if (currentChar == '\\') {
							separatorIndex++;
						} else if (keyValueSeparators.indexOf(currentChar) != -1) {
							break;
						}
					}

					int valueIndex;
					for (valueIndex = separatorIndex; valueIndex < len; valueIndex++) {
						if (whiteSpaceChars.indexOf(line.charAt(valueIndex)) == -1) {
							break;
						}
					}

					// Only one '=' or ':' is consumed after any whitespace. For example, k = = v
					// traces separatorIndex to 1 and valueIndex to 2, then 3, then 4, giving the
					// value "= v".
					if (valueIndex < len && strictKeyValueSeparators.indexOf(line.charAt(valueIndex)) != -1) {
						valueIndex++;
					}

					while (valueIndex < len) {
						if (whiteSpaceChars.indexOf(line.charAt(valueIndex)) == -1) {
							break;
						}
						valueIndex++;
					}

					//load key
					String theKey = line.substring(keyStart, separatorIndex);

					//load value
					String theValue = (separatorIndex < len) ? line.substring(valueIndex, len) : "";

					// When no separator was found, the whole line is the key and the value is
					// empty; a line reading key stores key mapped to "".
					theKey = loadConvert(theKey);
					theValue = loadConvert(theValue);
					if (Resources.isBidiLocale()) {
						theValue = com.zalnoren.util.text.bidi.BidiFormatter.format(theValue, BidiFormatter.NEUTRAL_BASE_DIR, true);
					}
					put0(theKey, theValue);
				}
			}

			line = in.readLine();

		} while (line != null);

	}

	/**
	 * Interning takes precedence over the weak cache when both flags are set. Without either flag,
	 * the strings are stored unchanged.
	 */
	void put0(String theKey, String theValue) {
		if (ResourceActivator.internStrings) {
			theKey = theKey.intern();
			theValue = theValue.intern();
		} else if (ResourceActivator.cacheStrings) {
			WeakHashMap _sc = ResourceActivator.stringCache;
			synchronized (_sc) {
				// The cache maps a string to a weak reference to its canonical instance. A cleared
				// reference counts as a miss and is overwritten with the current string.
				Reference r = (Reference) _sc.get(theKey);
				Object s = (r != null) ? r.get() : null;
				if (s != null) {
					theKey = (String) s;
				} else {
					_sc.put(theKey, new WeakReference(theKey));
				}
				r = (Reference) _sc.get(theValue);
				s = (r != null) ? r.get() : null;
				if (s != null) {
					theValue = (String) s;
				} else {
					_sc.put(theValue, new WeakReference(theValue));
				}
			}
		}
		put(theKey, theValue);
	}

	/**
	 * Counts the backslashes at the end of the line; an odd count means the line continues. For
	 * example, two trailing backslashes are an escaped literal backslash, while three mean a
	 * continuation.
	 */
	private static boolean continueLine(String line) {
		boolean trailBackSlash = false;
		int len = line.length() - 1;
		while ((len >= 0) && (line.charAt(len--) == '\\'))
			trailBackSlash = !trailBackSlash;
		return trailBackSlash;
	}

	/*
	 * Converts encoded \\uxxxx to unicode chars and changes special saved
	 * chars to their original forms
	 */
	private static String loadConvert(String theString) {
		int len = theString.length();
		StringBuffer outBuffer = new StringBuffer(len);
		int x = 0;
		while (x < len) {
			char aChar = theString.charAt(x++);
			if (aChar == '\\') {
				aChar = theString.charAt(x++);
				if (aChar == 'u') {
					int value = 0;
					for (int i = 0; i < 4; i++) {
						aChar = theString.charAt(x++);
						switch (aChar) {
						case '0':
						case '1':
						case '2':
						case '3':
						case '4':
						case '5':
						case '6':
						case '7':
						case '8':
						case '9':
							// Each hex digit shifts the running value left by four bits. For
							// example, 00e9 accumulates 0, 0, 14, then 14*16+9 = 233.
							value = (value << 4) + aChar - '0';
							break;
						case 'A':
						case 'B':
						case 'C':
						case 'D':
						case 'E':
						case 'F':
							value = (value << 4) + 10 + aChar - 'A';
							break;
						case 'a':
						case 'b':
						case 'c':
						case 'd':
						case 'e':
						case 'f':
							value = (value << 4) + 10 + aChar - 'a';
							break;
						default:
							throw new IllegalArgumentException("Malformed \\uxxxx encoding.");
						}
					}
					outBuffer.append((char) value);
				} else {
					// Any other escaped character, such as \\, \= or \:, is kept without its
					// backslash.
					if (aChar == 't')
						aChar = '\t';
					else if (aChar == 'r')
						aChar = '\r';
					else if (aChar == 'n')
						aChar = '\n';
					else if (aChar == 'f')
						aChar = '\f';
					outBuffer.append(aChar);
				}
			} else {
				outBuffer.append(aChar);
			}
		}
		return outBuffer.toString();
	}

	/**
	 * Copies the contents from <code>dictionary</code>.
	 * 
	 * @param dictionary The resources to copy from
	 */
	private synchronized void load(Dictionary dictionary) {
		// Dictionary entries skip loadConvert, so escapes in these keys and values are stored
		// literally.
		Enumeration e = dictionary.keys();
		while (e.hasMoreElements()) {
			Object key = e.nextElement();
			String value = toString(dictionary.get(key));
			if (Resources.isBidiLocale()) {
				value = com.zalnoren.util.text.bidi.BidiFormatter.format(value, BidiFormatter.NEUTRAL_BASE_DIR, true);
			}
			put0(toString(key), value);
		}
	}

	/**
	 * Any source that is not an InputStream is cast to Dictionary, so another type throws
	 * ClassCastException.
	 */
	void load(Object source) throws IOException {
		if (source instanceof InputStream) {
			load((InputStream) source);
		} else {
			load((Dictionary) source);
		}
	}

	private static String toString(Object obj) {
		return obj instanceof String ? (String) obj : obj.toString();
	}

}
