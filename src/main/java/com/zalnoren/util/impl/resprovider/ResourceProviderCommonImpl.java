package com.zalnoren.util.impl.resprovider;

import com.zalnoren.util.resprovider.ResourceProvider;

import java.io.File;
import java.net.URL;
import java.util.Locale;
import java.util.Vector;

/**
 * The missing* fields remember which locales were already reported through sendError, so repeated
 * failed lookups do not report again. setBid and setLocale clear them.
 */
public abstract class ResourceProviderCommonImpl implements ResourceProvider {

  protected long bid;
  protected Locale missingLocale;
  protected Vector missingLocales;
  protected Locale missingDefaultLocale;

  protected void setBid(long bid) {
    this.bid = bid;
    this.missingLocale = null;
    this.missingLocales = null;
    this.missingDefaultLocale = null;
  }

  public void setLocale(Locale locale) {
    // systemLocale is static, so this changes the fallback locale for every provider, not only
    // this one.
    ResourceActivator.systemLocale = locale;
    this.missingLocale = null;
    this.missingLocales = null;
    this.missingDefaultLocale = null;
  }

  public String getString(String[] resourceTypes, String resourceID) {
    return getString(resourceTypes, resourceID, ResourceActivator.systemLocale);
  }

  public String getString(String[] resourceTypes, String resourceID, Locale locale) {
    return getString(resourceTypes, resourceID, locale, null);
  }

  public String getString(String[] resourceTypes, String resourceID, Object[] params) {
    return getString(resourceTypes, resourceID, ResourceActivator.systemLocale, params);
  }

  public String getString(String[] resourceTypes, String resourceID, Locale locale, Object[] params) {
    return getString(resourceTypes, resourceID, locale, params, true);
  }

  /**
   * Lookup order is the given locale, else systemLocale, else the JVM default. Then the JVM
   * default is tried if it differs. When nothing is found, resourceID itself is returned.
   */
  public String getString(String[] resourceTypes, String resourceID, Locale locale, Object[] params, boolean toCheckTypes) {
    // Checks whether the passed resource types array is valid.
    if (toCheckTypes) {
      checkResourceTypes(resourceTypes);
    }

    // Gets the default locale.
    locale = locale != null ? locale : ResourceActivator.systemLocale == null ? Locale.getDefault() : ResourceActivator.systemLocale;
    // The resource is looked for with the specified locale.
    Object result = Resources.getResource(resourceTypes, false, resourceID, locale, params, null);

    if (result != null) {
      return (String) result;
    }

    // The resource is looked for with the default system locale.
    Locale defLocale = Locale.getDefault();

    // Skipped when the requested locale already is the JVM default, so the same lookup is not
    // repeated.
    if (!locale.equals(defLocale)) {
      // Only the last reported locale is remembered. Alternating misses for A and B report on
      // every call.
      if (!locale.equals(missingLocale)) {
        missingLocale = locale;
        ResourceActivator.sendError(2, locale, resourceID, bid, resourceTypes);
      }

      result = Resources.getResource(resourceTypes, false, resourceID, defLocale, params, null);

      if (result != null) {
        return (String) result;
      }
    }

    // A default-locale miss is reported once, until setBid or setLocale clears
    // missingDefaultLocale.
    if (!defLocale.equals(missingDefaultLocale)) {
      missingDefaultLocale = defLocale;
      ResourceActivator.sendError(3, defLocale, resourceID, bid, resourceTypes);
    }

    return resourceID;
  }

  /**
   * locale[0] is looked up with the whole array as the last argument. A null array falls back to
   * the single-locale path. An empty array goes straight to the JVM default.
   */
  public String getString(String[] resourceTypes, String resourceID, Locale[] locale, Object[] params) {
    // Checks whether the passed resource types array is valid.
    checkResourceTypes(resourceTypes);

    //if no locales are provided, try with the OSGi default locale.
    if (locale == null) {
      // Clearing this lets a later array call report every locale again.
      missingLocales = null;
      return getString(resourceTypes, resourceID, params);
    }

    //gets the resource for the first locale
    Object result = null;

    if (locale.length > 0) {
      result = Resources.getResource(resourceTypes, false, resourceID, locale[0], params, locale);

      if (result != null) {
        return (String) result;
      }
    }

    //gets the system default locale
    Locale defLocale = Locale.getDefault();
    // Unlike the single-locale path, missingLocales accumulates every reported locale. Each is
    // reported once until setBid, setLocale or a null-array call clears it.
    missingLocale = null;
    missingLocales = missingLocales == null ? new Vector(locale.length) : missingLocales;

    //goes through the specified array of locales - the user may have chosen a default locale
    boolean hasDefLocale = false;

    // Every listed locale except the JVM default is reported, not only locale[0]. A null element
    // throws NullPointerException here.
    for (int i = 0; i < locale.length; i++) {
      if (locale[i].equals(defLocale)) {
        hasDefLocale = true;

        if (!defLocale.equals(missingDefaultLocale)) {
          missingDefaultLocale = defLocale;
          ResourceActivator.sendError(3, defLocale, resourceID, bid, resourceTypes);
        }

        continue;
      }

      if (missingLocales.indexOf(locale[i]) == -1) {
        missingLocales.addElement(locale[i]);
        ResourceActivator.sendError(2, locale[i], resourceID, bid, resourceTypes);
      }
    }
    //gets the resource for the default system locale if it hasn't been processed yet

    if (!hasDefLocale) {
      // When the array holds the JVM default, no separate default lookup is made, and its miss was
      // already reported in the loop.
      result = Resources.getResource(resourceTypes, false, resourceID, defLocale, params, null);

      if (result != null) {
        return (String) result;
      }

      if (!defLocale.equals(missingDefaultLocale)) {
        missingDefaultLocale = defLocale;
        ResourceActivator.sendError(3, defLocale, resourceID, bid, resourceTypes);
      }
    }

    return resourceID;
  }



  public String getString( String[] resourceTypes, int resourceID) {
    return getString(resourceTypes, resourceID, ResourceActivator.systemLocale);
  }

  public String getString(String[] resourceTypes, int resourceID, Locale locale) {
    return getString(resourceTypes, resourceID, locale, null);
  }

  public String getString(String[] resourceTypes, int resourceID, Object[] params) {
   return getString(resourceTypes, resourceID, ResourceActivator.systemLocale, params);
  }

  public String getString(String[] resourceTypes, int resourceID, Locale locale, Object[] params) {
    return getString(resourceTypes, resourceID, locale, params, true);
  }

  /**
   * Same as the String-key variant, but the fallback is the decimal text of the id, e.g. 42 gives
   * "42".
   */
  public String getString(String[] resourceTypes, int resourceID, Locale locale, Object[] params, boolean toCheckTypes) {
    // Checks whether the passed resource types array is valid.
    if (toCheckTypes) {
      checkResourceTypes(resourceTypes);
    }

    // Get the default locale.
    locale = locale != null ? locale : ResourceActivator.systemLocale == null ? Locale.getDefault() : ResourceActivator.systemLocale;
    // The resource is looked for with the specified locale.
    Object result = Resources.getResource(resourceTypes, false, resourceID, locale, params, null);

    if (result != null) {
      return (String) result;
    }

    // The resource is looked for with the default system locale.
    Locale defLocale = Locale.getDefault();

    if (!locale.equals(defLocale)) {
      if (!locale.equals(missingLocale)) {
        missingLocale = locale;
        ResourceActivator.sendError(2, locale, resourceID, bid, resourceTypes);
      }

      result = Resources.getResource(resourceTypes, false, resourceID, defLocale, params, null);

      if (result != null) {
        return (String) result;
      }
    }

    if (!defLocale.equals(missingDefaultLocale)) {
      missingDefaultLocale = defLocale;
      ResourceActivator.sendError(3, defLocale, resourceID, bid, resourceTypes);
    }

    return Integer.toString(resourceID);
  }


  /**
   * Same as the String-key array variant, returning Integer.toString(resourceID) when nothing is
   * found.
   */
  public String getString(String[] resourceTypes, int resourceID, Locale[] locale, Object[] params) {
    // Checks whether the passed resource types array is valid.
    checkResourceTypes(resourceTypes);

    //if no locales are provided, try with the OSGi default locale.
    if (locale == null) {
      // Clearing this lets a later array call report every locale again.
      missingLocales = null;
      return getString(resourceTypes, resourceID, params);
    }

    //gets the resource for the first locale
    Object result = null;

    if (locale.length > 0) {
      result = Resources.getResource(resourceTypes, false, resourceID, locale[0], params, locale);

      if (result != null) {
        return (String) result;
      }
    }

    //gets the system default locale
    Locale defLocale = Locale.getDefault();
    missingLocale = null;
    missingLocales = missingLocales == null ? new Vector(locale.length) : missingLocales;

    //goes through the specified array of locales - the user may have chosen a default locale
    boolean hasDefLocale = false;

    for (int i = 0; i < locale.length; i++) {
      if (locale[i].equals(defLocale)) {
        hasDefLocale = true;

        if (!defLocale.equals(missingDefaultLocale)) {
          missingDefaultLocale = defLocale;
          ResourceActivator.sendError(3, defLocale, resourceID, bid, resourceTypes);
        }

        continue;
      }

      if (missingLocales.indexOf(locale[i]) == -1) {
        missingLocales.addElement(locale[i]);
        ResourceActivator.sendError(2, locale[i], resourceID, bid, resourceTypes);
      }
    }
    //gets the resource for the default system locale if it hasn't been processed yet

    if (!hasDefLocale) {
      result = Resources.getResource(resourceTypes, false, resourceID, defLocale, params, null);

      if (result != null) {
        return (String) result;
      }

      if (!defLocale.equals(missingDefaultLocale)) {
        missingDefaultLocale = defLocale;
        ResourceActivator.sendError(3, defLocale, resourceID, bid, resourceTypes);
      }
    }

    return Integer.toString(resourceID);
  }


  public URL getURL(String[] resourceTypes, String resourceID) {
    return getURL(resourceTypes, resourceID, ResourceActivator.systemLocale);
  }

  public URL getURL(String[] resourceTypes, String resourceID, Locale locale) {
    return getURL(resourceTypes, resourceID, locale, true);
  }

  /**
   * Same order and reporting as getString, with isUrl true and no params. Returns null rather than
   * the id when nothing is found.
   */
  public URL getURL(String[] resourceTypes, String resourceID, Locale locale, boolean toCheckTypes) {
    // Checks whether the passed resource types array is valid.
    if (toCheckTypes) {
      checkResourceTypes(resourceTypes);
    }

    // Gets the default locale.
    locale = locale != null ? locale : ResourceActivator.systemLocale == null ? Locale.getDefault(): ResourceActivator.systemLocale;
    // The resource is looked for with the specified locale.
    Object result = Resources.getResource(resourceTypes, true, resourceID, locale, null, null);

    if (result != null) {
      return (URL) result;
    }

    // The resource is looked for with the default system locale.
    Locale defLocale = Locale.getDefault();

    if (!locale.equals(defLocale)) {
      if (!locale.equals(missingLocale)) {
        missingLocale = locale;
        ResourceActivator.sendError(2, locale, resourceID, bid, resourceTypes);
      }

      result = Resources.getResource(resourceTypes, true, resourceID, defLocale, null, null);

      if (result != null) {
        return (URL) result;
      }
    }

    if (!defLocale.equals(missingDefaultLocale)) {
      missingDefaultLocale = defLocale;
      ResourceActivator.sendError(3, defLocale, resourceID, bid, resourceTypes);
    }

    return null;
  }

  /**
   * Same as the String-key getString array variant, with isUrl true. Returns null when nothing is
   * found.
   */
  public URL getURL(String[] resourceTypes, String resourceID, Locale[] locale) {
    // Checks whether the passed resource types array is valid.
    checkResourceTypes(resourceTypes);

    //if no locales are provided, try with the OSGi default locale.
    if (locale == null) {
      // Clearing this lets a later array call report every locale again.
      missingLocales = null;
      return getURL(resourceTypes, resourceID);
    }

    //gets the resource for the first locale
    Object result = null;

    if (locale.length > 0) {
      result = Resources.getResource(resourceTypes, true, resourceID, locale[0], null, locale);

      if (result != null) {
        return (URL) result;
      }
    }

    //gets the system default locale
    Locale defLocale = Locale.getDefault();
    missingLocale = null;
    missingLocales = missingLocales == null ? new Vector(locale.length) : missingLocales;

    //goes through the specified array of locales - the user may have chosen a default locale
    boolean hasDefLocale = false;

    for (int i = 0; i < locale.length; i++) {
      if (locale[i].equals(defLocale)) {
        hasDefLocale = true;

        if (!defLocale.equals(missingDefaultLocale)) {
          missingDefaultLocale = defLocale;
          ResourceActivator.sendError(3, defLocale, resourceID, bid, resourceTypes);
        }

        continue;
      }

      if (missingLocales.indexOf(locale[i]) == -1) {
        missingLocales.addElement(locale[i]);
        ResourceActivator.sendError(2, locale[i], resourceID, bid, resourceTypes);
      }
    }
    //gets the resource for the default system locale if it hasn't been processed yet

    if (!hasDefLocale) {
      result = Resources.getResource(resourceTypes, true, resourceID, defLocale, null, null);

      if (result != null) {
        return (URL) result;
      }

      if (!defLocale.equals(missingDefaultLocale)) {
        missingDefaultLocale = defLocale;
        ResourceActivator.sendError(3, defLocale, resourceID,bid, resourceTypes);
      }
    }

    return null;
  }


  public URL getURL(String[] resourceTypes, int resourceID) {
    return getURL(resourceTypes, resourceID, ResourceActivator.systemLocale);
  }

  public URL getURL(String[] resourceTypes, int resourceID, Locale locale) {
    return getURL(resourceTypes, resourceID, locale, true);
  }

  /**
   * Same as the String-key getURL variant. Returns null when nothing is found.
   */
  public URL getURL(String[] resourceTypes, int resourceID, Locale locale, boolean toCheckTypes) {
    // Checks whether the passed resource types array is valid.
    if (toCheckTypes) {
      checkResourceTypes(resourceTypes);
    }

    // Gets the default locale.
    locale = locale != null ? locale : ResourceActivator.systemLocale == null ? Locale.getDefault() : ResourceActivator.systemLocale;
    // The resource is looked for with the specified locale.
    Object result = Resources.getResource(resourceTypes, true, resourceID, locale, null, null);

    if (result != null) {
      return (URL) result;
    }

    // The resource is looked for with the default system locale.
    Locale defLocale = Locale.getDefault();

    if (!locale.equals(defLocale)) {
      if (!locale.equals(missingLocale)) {
        missingLocale = locale;
        ResourceActivator.sendError(2, locale, resourceID, bid, resourceTypes);
      }

      result = Resources.getResource(resourceTypes, true, resourceID, defLocale, null, null);

      if (result != null) {
        return (URL) result;
      }
    }

    if (!defLocale.equals(missingDefaultLocale)) {
      missingDefaultLocale = defLocale;
      ResourceActivator.sendError(3, defLocale, resourceID, bid, resourceTypes);
    }

    return null;
  }

  /**
   * Same as the String-key getURL array variant. Returns null when nothing is found.
   */
  public URL getURL(String[] resourceTypes, int resourceID, Locale[] locale) {
    // Checks whether the passed resource types array is valid.
    checkResourceTypes(resourceTypes);

    //if no locales are provided, try with the OSGi default locale.
    if (locale == null) {
      // Clearing this lets a later array call report every locale again.
      missingLocales = null;
      return getURL(resourceTypes, resourceID);
    }

    //gets the resource for the first locale
    Object result = null;

    if (locale.length > 0) {
      result = Resources.getResource(resourceTypes, true, resourceID, locale[0], null, locale);

      if (result != null) {
        return (URL) result;
      }
    }

    //gets the system default locale
    Locale defLocale = Locale.getDefault();
    missingLocale = null;
    missingLocales = missingLocales == null ? new Vector(locale.length) : missingLocales;

    //goes through the specified array of locales - the user may have chosen a default locale
    boolean hasDefLocale = false;

    for (int i = 0; i < locale.length; i++) {
      if (locale[i].equals(defLocale)) {
        hasDefLocale = true;

        if (!defLocale.equals(missingDefaultLocale)) {
          missingDefaultLocale = defLocale;
          ResourceActivator.sendError(3, defLocale, resourceID, bid, resourceTypes);
        }

        continue;
      }

      if (missingLocales.indexOf(locale[i]) == -1) {
        missingLocales.addElement(locale[i]);
        ResourceActivator.sendError(2, locale[i], resourceID, bid, resourceTypes);
      }
    }
    //gets the resource for the default system locale if it hasn't been processed yet

    if (!hasDefLocale) {
      result = Resources.getResource(resourceTypes, true, resourceID, defLocale, null, null);

      if (result != null) {
        return (URL) result;
      }

      if (!defLocale.equals(missingDefaultLocale)) {
        missingDefaultLocale = defLocale;
        ResourceActivator.sendError(3, defLocale, resourceID, bid, resourceTypes);
      }
    }

    return null;
  }

  /**
   * Throws NullPointerException for a null array and IllegalArgumentException giving the index of
   * the first null element. An empty array passes.
   */
  private void checkResourceTypes(String[] resourceTypes) {
    if (resourceTypes == null) {
      throw new NullPointerException();
    }

    for (int i = 0; i < resourceTypes.length; i++) {
      if (resourceTypes[i] == null) {
        throw new IllegalArgumentException("The value with index " + i + " from the resource types array is null");
      }
    }
  }

  public void setResources(String type, String file) {
    // Only one trailing ".properties" is removed, case-sensitively. 11 is its length, so
    // "res/text.properties" becomes "res/text". A null file throws NullPointerException.
    if (file.endsWith(".properties")) {
      file = file.substring(0, file.length() - 11);
    }

    // Separators are converted to the platform's own, so "res/text" becomes "res\text" where
    // separatorChar is a backslash.
    if (File.separatorChar == '\\') {
      file = file.replace('/', '\\');
    } else {
      file = file.replace('\\', '/');
    }

    Resources.addResource(type, file, null, null, null);
  }

  public void removeResources(String type) {
    Resources.removeResources(type);
  }

  public abstract String[] getTypes();

  public abstract URL getURL(int resourceID, Locale locale);

  public abstract URL getURL(int resourceID);

  public abstract URL getURL(String resourceID, Locale locale);

  public abstract URL getURL(String resourceID);

  public abstract String getString(int resourceID, Locale locale, Object[] params);

  public abstract String getString(int resourceID, Object[] params);

  public abstract String getString(int resourceID, Locale locale);

  public abstract String getString(int resourceID);

  public abstract String getString(String resourceID, Locale locale, Object[] params);

  public abstract String getString(String resourceID, Object[] params);

  public abstract String getString(String resourceID, Locale locale);

  public abstract String getString(String resourceID);

  public abstract Object getResource(String resourceType, String resourceID, Locale locale, Object[] params);

  public abstract Object getResource(boolean isUrl, String resourceID, Locale locale, Object[] params);
}
