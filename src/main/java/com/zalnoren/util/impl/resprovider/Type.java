package com.zalnoren.util.impl.resprovider;

import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.resprovider.PropertiesLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import org.osgi.framework.Bundle;

/**
 * Holds the properties files registered for one resource type and the
 * properties loader services, looks resources up in them and caches the
 * loaded bundles per locale.
 * <p>
 * The cache keys are the locale language and country, the values are
 * instances of ResourceBundle. String resources are kept in a StringBundle
 * cache, int resources in a DigitBundle cache.
 * <p>
 * Properties files may be located in a bundle, in the file system or be
 * provided by a PropertiesLoader service.
 */
class Type {
  /**
   * Hashtable for runtime caching of resolved StringBundle instances
   */
  private final Hashtable stringCache;
  /**
   * Hashtable for runtime caching of resolved DigitBundle instances
   */
  private final Hashtable intCache;
  final Vector bundlesList;
  final Vector range;
  final Vector propsLoaders;
  private int serviceIndex = -1;
  int step = 2;

  /**
   * constructor - creates the caches and the vectors for bundles, ranges and loaders.
   */
  public Type() {
    stringCache = new Hashtable(3);
    intCache = new Hashtable(3);
    bundlesList = new Vector(2);
    range = new Vector(2);
    serviceIndex = -1;
    propsLoaders = new Vector(3);
  }

  /**
   * @param entries
   */
  public void resetBundlesList(String[] entries) {
    bundlesList.clear();
    // A null array simply leaves the list empty.
    for(int i = 0; (entries != null && i < entries.length); i++) {
      bundlesList.add(entries[i]);
    }
  }

  /**
   * 
   * @param resourceID
   * @param locale
   * @param args
   * @param locales
   * @param nextLocaleIndex
   * @return object
   */
  public Object getResource(boolean isURL, String resourceID, Locale locale, Object[] args,
      Locale[] locales, int nextLocaleIndex) {
    // Top-level string lookup starts at the first file with no bundle to fill.
    return getResource(0, isURL, resourceID, locale.getLanguage(), locale.getCountry(), null, args, locale, locales, nextLocaleIndex);
  }

  /**
   * @param index
   * @param resourceID
   * @param language
   * @param country
   * @param resourceBundle 
   * @param params
   * @param locale
   * @param locales
   * @param nextLocaleIndex
   * @return object
   */
  public Object getResource(int index, boolean isURL, String resourceID, String language, String country, StringBundle resourceBundle,
      Object[] params, Locale locale, Locale[] locales, int nextLocaleIndex) {
    // Cache key is language followed by country, e.g. "en" and "US" give "enUS". The default
    // locale with both empty gives "".
    String key = new StringBuffer().append(language).append(country).toString();
    StringBundle bundle = null;
    // The cache is used only for top-level lookups with the default pair stride. A lookup that
    // fills a given bundle must go on scanning files from index.
    if((resourceBundle == null) && (step == 2)) {
      bundle = (StringBundle)stringCache.get(key);
      if(bundle != null)
        return bundle.getValue(isURL, resourceID, this, language, country, params, locale, locales, nextLocaleIndex);
    }
    int size = bundlesList.size();
    Bundle bnd = null;
    String bundleName = null;
    // bundlesList holds either plain file names or pairs of owner (a Bundle or the service marker)
    // and file name. step is the distance between entries.
    for(; index < size; index += step) {
      Object object;
      if((object = bundlesList.elementAt(index)) instanceof String) {
        bnd = null;
        bundleName = (String)object;
      }else {
        if(bundlesList.elementAt(index) instanceof Bundle)
          bnd = (Bundle)bundlesList.elementAt(index);
        else
          bnd = null;
        bundleName = (String)bundlesList.elementAt(index + 1);
      }
      // Capacity allows for the name, ".properties" and up to six chars of locale suffix such as
      // "_en_US", e.g. "msg_en_US.properties".
      StringBuffer sb = new StringBuffer(bundleName.length() + EXT_PROPERTIES_LENGTH + 6);// 11 _en_zh.properties
      sb.append(bundleName);
      if (language.length() > 0) {
          sb.append('_').append(language);
      }
      if (country.length() > 0) {
          sb.append('_').append(country);
      }
      sb.append(EXT_PROPERTIES);
      // check if there are sub locale resources for resourceID
      if(resourceBundle == null) {
        bundle = (StringBundle)getBundle(false, sb.toString(), bnd);
        if (bundle != null) {
          // The next lookup for a missing id resumes at the entry after this file.
          bundle.setIndex(index + step);
          break;
        }
      } else {
        Object resource = getResource(isURL, resourceID, sb.toString(), bnd, resourceBundle);
        if (resource != null) {
          resourceBundle.setIndex(index + step);
          if(params == null)
            return resource;
          else
            return resourceBundle.format(bnd, resource, params, locale);
        }
      }
    }
    if(resourceBundle != null) {
      // index = size marks every file as searched for this bundle.
      resourceBundle.setIndex(size);
      return null;
    }else if (bundle == null) {
      // A miss still caches an empty bundle positioned at the end, so later lookups for this
      // locale do not rescan every file.
      bundle = new StringBundle();
      bundle.setIndex(size);
    }
    if (step == 2) {
      stringCache.put(key, bundle);
    }
    return bundle.getValue(isURL, resourceID, this, language, country, params, locale, locales, nextLocaleIndex);
  }

  /**
   * On-demand load of the file and its analysis
   * @param osgiBundle
   * @param file
   * @param isInt 
   * @return the loaded bundle or null if loading failed
   */
  private ResourceBundle getBundle(boolean isInt, String file, Bundle osgiBundle) {
    InputStream inStream = null;
    ResourceBundle result = null;
    try {
        inStream = openResourceStream(file, osgiBundle);
        result = isInt ? new DigitBundle() : new StringBundle();
        if (inStream != null) {
            result.load(osgiBundle, inStream);
        } else if (!isInt) {
            // Int bundles are never taken from properties loader services. Only string lookups
            // fall back to them.
            Dictionary cfg = getFromServices(file);
            if (cfg != null) {
                // serviceIndex was just set by getFromServices to the loader that supplied cfg.
                result.load(propsLoaders.get(serviceIndex), cfg);
            }
        }
        return result;
    } catch(FileNotFoundException exc) {
        if (!ResourceActivator.dontSendErrors) {
      ResourceActivator.sendError(NLS.fmt("[Resource Provider] The Resource-Config file {0} from bundle {1} is not found", file, osgiBundle), exc);
        }
    } catch(NumberFormatException exc) {
        if (!ResourceActivator.dontSendErrors) {
      ResourceActivator.sendError(NLS.fmt("[Resource Provider] The resource ids of the file {0} from bundle {1} must be numbers", file, osgiBundle), exc);
        }
    } catch(IOException exc) {
        if (!ResourceActivator.dontSendErrors) {
      ResourceActivator.sendError(NLS.fmt("[Resource Provider] The Resource-Config file {0} from bundle {1} can not be opened or read", file, osgiBundle), exc);
        }
    } catch(Exception exc) {
        if (!ResourceActivator.dontSendErrors) {
      ResourceActivator.sendError("[Resource Provider] Unexpected exception is thrown", exc);
        }
    } finally {
        if (inStream != null) {
            try {
                inStream.close();
            } catch (Exception e) {}
        }
    }
    return null;
  }

  // loads the file into the given bundle and returns the value of resourceID, or null
  private Object getResource(boolean isURL, String resourceID, String file, Bundle osgiBundle, StringBundle bundle) {
    InputStream inStream = null;
    try {
        inStream = openResourceStream(file, osgiBundle);
        if (inStream != null) {
            return bundle.load(isURL, osgiBundle, inStream, resourceID);
        }
        // from Services
        Dictionary cfg = getFromServices(file);
        if (cfg != null) {
            return bundle.load(isURL, propsLoaders.get(serviceIndex), cfg, resourceID);
        }
        return null;
    } catch(FileNotFoundException exc) {
        if (!ResourceActivator.dontSendErrors) {
      ResourceActivator.sendError(NLS.fmt("[Resource Provider] The Resource-Config file {0} from bundle {1} is not found", file, osgiBundle), exc);
        }
    } catch(IOException exc) {
        if (!ResourceActivator.dontSendErrors) {
      ResourceActivator.sendError(NLS.fmt("[Resource Provider] The Resource-Config file {0} from bundle {1} can not be opened or read", file, osgiBundle), exc);
        }
    } catch(Exception exc) {
        if (!ResourceActivator.dontSendErrors) {
      ResourceActivator.sendError("[Resource Provider] Unexpected exception is thrown", exc);
        }
    } finally {
        if (inStream != null) {
            try {
                inStream.close();
            } catch (Exception e) {}
        }
    }
    return null;
  }

  private Dictionary getFromServices(String file) {
    Dictionary cfg = null;
      for(int i = 0; i < propsLoaders.size(); i++) {
          // The first loader returning a non-null dictionary wins. Its position is kept in
          // serviceIndex for the load that follows.
          if((cfg = ((PropertiesLoader)propsLoaders.get(i)).loadResources(file)) != null) {
            serviceIndex = i;
            return cfg;
          }
      }
    return null;
  }

  private static InputStream openResourceStream(String docBase, Bundle bundle) throws IOException {
    try {
      return (InputStream)ResourceActivator.security.execute(ResourceProviderSecurityUtil.OPEN_RESOURCE_STREAM,
          docBase, bundle);
    }catch(Exception exc) {
      throw  (IOException)exc;
    }
  }
  
  static InputStream openResourceStream0(String docBase, Bundle bundle) throws IOException {
    // Without a bundle the name is a file system path. A missing file yields null so the caller
    // can try the services.
    if(bundle == null) {
      File f = new File(docBase);
      if(!f.exists())
        return null;
      return new FileInputStream(f);
    }else if((docBase != null) && docBase.startsWith("ext:")) {
        File file = new File(docBase.substring(4));
        return new FileInputStream(file);
    }
    // Framework access, when present, takes precedence over the standard Bundle.getResource
    // lookup.
    if(ResourceActivator.fwAccess != null) {
        return ResourceActivator.fwAccess.getResource(bundle, docBase);
    }
    URL url = bundle.getResource(docBase);
    return url != null ? url.openStream() : null;
  }

  /**
   * 
   * @param resourceID
   * @param language
   * @param country
   * @param args
   * @param locale
   * @param locales
   * @param nextLocaleIndex
   * @return object
   */
  public Object getResourceParent(boolean isURL, String resourceID, String language, String country,
      Object[] args, Locale locale, Locale[] locales, int nextLocaleIndex) {
    return getResource(0, isURL, resourceID, language, country, null, args, locale, locales, nextLocaleIndex);
  }

  /**
   * 
   * @param isURL whether resource is URL
   * @param resourceID
   * @param locale
   * @param args
   * @param locales
   * @param nextLocaleIndex
   * @return object
   */
  public Object getResource(boolean isURL, int resourceID, Locale locale, Object[] args, Locale[] locales,
      int nextLocaleIndex) {
    // Top-level int lookup starts with no skipped entries.
    return getResource(null, 0, isURL, resourceID, locale.getLanguage(), locale.getCountry(), null, args, locale, locales, nextLocaleIndex);
  }

  /**
   * 
   * @param skippedIndex a vector of skipped bundle indexes as these can be found out
   * during a previous call in this or another locale
   * @param index 
   * @param isURL 
   * @param resourceID
   * @param language
   * @param country
   * @param resourceBundle 
   * @param args
   * @param locale
   * @param locales
   * @param nextLocaleIndex
   * @return object
   */
  public Object getResource(IntVector skippedIndex, int index, boolean isURL, int resourceID,
      String language, String country,
      DigitBundle resourceBundle, Object[] args, Locale locale, Locale[] locales, int nextLocaleIndex) {
    String key = new StringBuffer().append(language).append(country).toString();
    DigitBundle bundle = null;
    if(resourceBundle == null) {
      bundle = (DigitBundle)intCache.get(key);
      if(bundle != null)
        return bundle.getValue(isURL, resourceID, this, language, country, true, args, locale, locales, nextLocaleIndex);
    }
    boolean toCheckSkippedIndex = true;
    int sizeS;// size of skippedIndex
    if(skippedIndex == null) {
      skippedIndex = new IntVector(2);
      sizeS = 0;
    }else
      sizeS = skippedIndex.size();
    int sizeB = bundlesList.size();
    int i = 0;// index for skippedIndex
    // Entries listed in skippedIndex are visited first, whatever m holds. Once they are used up, m
    // jumps to index, and i is pushed past sizeS so the plain m += step walk takes over.
    for(int m = 0; m < sizeB; m+=step) {
      if(i < sizeS) { // search in Vector of skipped indexes
        m = skippedIndex.elementAt(i);
        i++;
      }else if(i == sizeS) { // continue from the start index
        m = index;
        if(m >= sizeB)
          break;
        else
          i+=2;
      }
      int min[] = (int[])range.elementAt(m);
      // Files without id ranges never hold int resources. They are passed over and not recorded as
      // skipped.
      if(min.length == 0)
        continue;// only files with id ranges are searched
      int[] max = (int[])range.elementAt(m + 1);
      int k = 0;
      // ranges are ascending, find the first one which does not end before resourceID
      while(k < min.length && resourceID >= min[k] && resourceID > max[k])
        k++;
      if(k == min.length || resourceID < min[k]) {
        // Only entries at or past the start index are recorded, because the ones below it came
        // from skippedIndex and are already in the vector.
        if(m >= index)
          skippedIndex.addElement(m);
        continue;
      }
      Bundle bnd = (Bundle)bundlesList.elementAt(m);
      String bundleName = (String)bundlesList.elementAt(m + 1);
      StringBuffer sb = new StringBuffer(bundleName.length() + EXT_PROPERTIES_LENGTH + 6); // 11 _en_zh.properties
      sb.append(bundleName);
      if (language.length() > 0) {
          sb.append('_').append(language);
      }
      if (country.length() > 0) {
          sb.append('_').append(country);
      }
      sb.append(EXT_PROPERTIES);
      // check if there are sub locale resources for resourceID
      if(resourceBundle == null) {
        bundle = (DigitBundle)getBundle(true, sb.toString(), bnd);
        if(bundle != null) {
          bundle.setIndex(m + step);
          bundle.setSkippedIndex(skippedIndex.size() == 0 ? null : skippedIndex);
          break;
        }
      } else {
        Object resource = getResource(isURL, resourceID, sb.toString(), bnd, resourceBundle);
        if(resource != null) {
          // reset index & skipped index
          if(m >= index) {
            resourceBundle.setIndex(m + step);
            resourceBundle.setSkippedIndex(skippedIndex.size() == 0 ? null : skippedIndex);
          }else
            resourceBundle.removeSkippedIndex(i - 1);
          return resource;
        }
      }
    }
    if(resourceBundle != null) {
      resourceBundle.setIndex(sizeB);
      resourceBundle.setSkippedIndex(skippedIndex.size() == 0 ? null : skippedIndex);
      return null;
    }else if(bundle == null) {
      bundle = new DigitBundle();
      bundle.setIndex(sizeB);
      bundle.setSkippedIndex(skippedIndex.size() == 0 ? null : skippedIndex);
      // Nothing matched, so the cached empty bundle is marked as having no skipped entries worth
      // rechecking later.
      toCheckSkippedIndex = false;
    }
    // Unlike the string path, the int cache is filled whatever the value of step.
    intCache.put(key, bundle);
    return bundle.getValue(isURL, resourceID, this, language, country, toCheckSkippedIndex, args, locale, locales, nextLocaleIndex);
  }

  private Object getResource(boolean isURL, int resourceID, String file, Bundle osgiBundle, DigitBundle bundle) {
    InputStream inStream = null;
    try {
        inStream = openResourceStream(file, osgiBundle);
        if (inStream != null) {
            return bundle.load(isURL, osgiBundle, inStream, resourceID);
        }
    } catch(FileNotFoundException exc) {
        if(!ResourceActivator.dontSendErrors) {
      ResourceActivator.sendError(NLS.fmt("[Resource Provider] The Resource-Config file {0} from bundle {1} is not found", file, osgiBundle), exc);
        }
    } catch(NumberFormatException exc) {
        if(!ResourceActivator.dontSendErrors) {
      ResourceActivator.sendError(NLS.fmt("[Resource Provider] The resource ids of the file {0} from bundle {1} must be numbers", file, osgiBundle), exc);
        }
    } catch(IOException exc) {
        if(!ResourceActivator.dontSendErrors) {
      ResourceActivator.sendError(NLS.fmt("[Resource Provider] The Resource-Config file {0} from bundle {1} can not be opened or read", file, osgiBundle), exc);
        }
    } catch(Exception exc) {
        if(!ResourceActivator.dontSendErrors) {
      ResourceActivator.sendError("[Resource Provider] Unexpected exception is thrown", exc);
        }
    } finally {
        if (inStream != null) {
            try {
                inStream.close();
            } catch (Exception e) {}
        }
    }
    return null;
  }

  /**
   * 
   * @param isURL 
   * @param resourceID
   * @param lang
   * @param country
   * @param args
   * @param locale
   * @param locales
   * @param nextLocaleIndex
   * @return object
   */
  public Object getResourceParent(boolean isURL, int resourceID, String lang, String country, Object[] args,
      Locale locale, Locale[] locales, int nextLocaleIndex) {
    return getResource(null, 0, isURL, resourceID, lang, country, null, args, locale, locales, nextLocaleIndex);
  }

  static final String EXT_PROPERTIES = ".properties";
  static final byte EXT_PROPERTIES_LENGTH = 11;
  static final int[] EMPTY_INT_ARRAY = new int[0];
  
  public void addResource(String file, Bundle bundle, int[] min, int[] max) {
      int index = bundlesList.size() - 2;
      if ((index >= 0)
          && (bundlesList.get(index) == ResourceBundle.nullBundle)) {// keep the service entry last
          bundlesList.add(index, bundle);
          bundlesList.add(index + 1, file);
          // A null range is stored as the shared empty array, so lookups can test length instead
          // of null.
          range.add(index, (min == null) ? EMPTY_INT_ARRAY : min);
          range.add(index + 1, (max == null) ? EMPTY_INT_ARRAY : max);
      } else {
          bundlesList.addElement(bundle);
          bundlesList.addElement(file);
          range.addElement((min == null) ? EMPTY_INT_ARRAY : min);
          range.addElement((max == null) ? EMPTY_INT_ARRAY : max);
      }
  }

  // Removes description for bundle as parameter
  public boolean removeResource(Bundle bundle) {
    // A list of exactly one entry is a bare file name from resetBundlesList, which has no owner to
    // match.
    if(bundlesList.size() == 1)
      return false;
    // remove bundle from elements and clear caches.
    boolean toClearStringCache = false;// string cache must be cleared
    boolean toClearIntCache = false;// int cache must be cleared
    IntVector removedIndices = new IntVector(bundlesList.size());
    // Walking from the end keeps the positions of pairs not yet visited unchanged while pairs are
    // removed. removedIndices therefore hold pair starts in descending order.
    for(int k = bundlesList.size() - 1; k >= 0; k -= 2) {// check for those bundles in reverse order
      if(bundlesList.elementAt(k - 1) == bundle) {
        bundlesList.removeElementAt(k);
        bundlesList.removeElementAt(k - 1);
        // A file with id ranges feeds the int cache, one without feeds the string cache. Only the
        // affected cache is updated.
        if(((int[])range.elementAt(k)).length > 0)
          toClearIntCache = true;
        else
          toClearStringCache = true;
        range.removeElementAt(k);
        range.removeElementAt(k - 1);
        // add index for removal via StringBundle
        removedIndices.addElement(k - 1);
      }
    }
    if(toClearStringCache && removeResource(bundle, stringCache, removedIndices))
      stringCache.clear();
    if(toClearIntCache && removeResource(bundle, intCache, removedIndices))
      intCache.clear();
    // true tells the caller that the type has no files left.
    return bundlesList.isEmpty();
  }
  
  /**
   * Removes the given properties loader service together with its ranges
   *  and its resources from the string cache. When no loaders remain,
   *  the service file entry is removed from the bundles list.
   * @param service
   * @return whether type is empty
   */
  public boolean removeServiceResource(Object service) {
      IntVector removedIndices = new IntVector(propsLoaders.size());
      // The loaders' range pairs follow those of the bundle files.
      int first = range.size() - 2 * propsLoaders.size();
      for(int l = propsLoaders.size() - 1; l >= 0; l--)
          if(propsLoaders.elementAt(l) == service) {
            propsLoaders.removeElementAt(l);
              // The higher range slot is removed first so first + 2 * l still points at the
              // pair's first slot.
              range.removeElementAt(first + 2 * l + 1);
              range.removeElementAt(first + 2 * l);
              // add index for removal via StringBundle
              removedIndices.addElement(l);
          }
      if(removeResource(service, stringCache, removedIndices))
          stringCache.clear();
      // Once the last loader is gone, the service file entry is dropped too. This is done only in
      // pair layout.
      if (propsLoaders.isEmpty() && step == 2) {
          for(int k = bundlesList.size() - 1; k >= 0; k-=step)// check for those bundles in reverse order
              if(bundlesList.elementAt(k - 1) == ResourceBundle.nullBundle) {
                bundlesList.removeElementAt(k);
                bundlesList.removeElementAt(k - 1);
                return bundlesList.isEmpty();
              }
      }
    return propsLoaders.isEmpty();
  }

  /**
   * Adds a properties loader service. On the first registration with a file
   * the service file entry is appended to the bundles list.
   * @param file the file loaded through the services, may be null
   * @param loader
   */
  public void addServiceResource(String file, PropertiesLoader loader) {
      propsLoaders.add(loader);
      // The service file entry is added only once however many loaders register. Each loader still
      // gets its own empty range pair.
      if(file != null && !bundlesList.contains(ResourceBundle.nullBundle)) {// is first registration
          bundlesList.addElement(ResourceBundle.nullBundle);
          bundlesList.addElement(file);
      }
      range.addElement(EMPTY_INT_ARRAY);
      range.addElement(EMPTY_INT_ARRAY);
  }
  
  /**
   * removes resources of bundle from resource bundle 
   * @param bundle bundle which resources must be removed
   * @param table 
   * @param removedIndices 
   * @return all cache entries has been changed 
   */
  private static boolean removeResource(Object bundle, Hashtable table, IntVector removedIndices) {
    if(table.size() > 0) {
      int removedSize = 0;
      for (Enumeration enumeration = table.keys(); enumeration.hasMoreElements();) {
        Object key = enumeration.nextElement();
        ResourceBundle resourceBundle = (ResourceBundle)table.get(key);
        // Each cached bundle reports whether the removal changed it.
        if(resourceBundle.remove(bundle, removedIndices))
          removedSize++;
      }
      // Returns true only when every cached bundle was changed. An empty table returns false.
      return removedSize == table.size();
    }
    return false;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer(bundlesList.size()*30);
    sb.append('\n');
    // A single entry is a bare file name with no owner and is printed without one.
    if(bundlesList.size() == 1)
      toString(sb, null, (String)bundlesList.elementAt(0), 
          (int[])range.elementAt(0), 
          (int[])range.elementAt(1));
    else
      for(int i = 0; i < bundlesList.size(); i+=2)
        toString(sb, bundlesList.elementAt(i), (String)bundlesList.elementAt(i + 1), 
            (int[])range.elementAt(i), 
            (int[])range.elementAt(i+1));
    return sb.toString();
  }
  
  /**
   * Create string representation of a resource bundle: bundle or service,
   *  file and the resources range.
   * @param sb StringBuffer
   * @param bundle
   * @param file
   * @param min
   * @param max
   * @return StringBuffer
   */
  public static StringBuffer toString(StringBuffer sb, Object bundle, String file, int[] min, int[] max) {
    if(bundle != null) {
      if(bundle instanceof Bundle)
        sb.append("Bundle ID: ").append(((Bundle)bundle).getBundleId()).append('\n');
      else
        sb.append("Service: ").append(PropertiesLoader.class.getName()).append('\n');
    }
    sb.append("File: ").append(file).append('\n');
    if(min != null && min.length > 0) {
      sb.append("Range: ");
      for(int r = 0; r < min.length; r++)
        sb.append(min[r]).append(':').append(max[r]).append(' ');
      sb.append('\n');
    }
    return sb;
  }

}
