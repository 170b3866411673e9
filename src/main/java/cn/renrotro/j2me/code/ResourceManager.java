/*
 * Holds localized strings and settings in one lazily created shared instance. The constructor
 * reads a UTF-8 properties resource of key=value lines. loadSettings adds a string of name:value
 * pairs whose values are themselves comma-separated key=value entries, and setOverride stores
 * values that only {@key} references see. getProperty returns a value with those references
 * expanded.
 */
package cn.renrotro.j2me.code;

import java.io.InputStreamReader;
import java.util.Hashtable;

public class ResourceManager {

    private static ResourceManager instance = null;
    private Hashtable properties = new Hashtable();
    private Hashtable overrides = new Hashtable();
    private Hashtable settings = new Hashtable();

    public static ResourceManager getInstance() {
        if (instance == null) {
            instance = new ResourceManager();
        }
        return instance;
    }

    public ResourceManager() {
        this.loadProperties("/cn/renrotro/j2me/resource/resources.properties");
    }

    private String lookup(final String key) {
        if (!properties.containsKey(key)) {
			System.out.println("Propertie key [" + key + "] is not exist");
        }
        return expandReferences(properties.get(key).toString());
    }

    private void putOverride(final String key, final String value) {
        overrides.put(key, value);
    }

    public static void setOverride(final String key, final String value) {
        getInstance().putOverride(key, value);
    }

    public static String getProperty(final String key) {
        return getInstance().lookup(key);
    }

    public void loadProperties(final String resourceName) {
        readResource(resourceName, "UTF-8");
    }

    public void readResource(final String resourceName, final String encoding) {
        InputStreamReader reader = null;
        try {
			reader = new InputStreamReader(getClass().getResourceAsStream(resourceName),encoding);
			StringBuffer result = new StringBuffer();
			if( null != reader ){
				for( int c = 0; (c=reader.read()) != -1; ) {
					result.append((char)c);
				}
			}
			if(0 == result.length()){
				return;
			}
			parseProperties(result.toString(), "\n");
			System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try { if (reader != null) reader.close(); } catch (Exception ex) { }
        }
    }

	public void parseProperties(final String resource, String delimiter) {
        final String[] entries = StrUtil.split(resource, delimiter);
        parseEntries(entries);
    }

    /**
     * Example: a:x=1,y=2;b:z=3 stores a and b in settings and adds x, y and z to properties.
     */
    public void loadSettings(final String s) {
		System.out.println(s);
        String[] entries = StrUtil.split(s, ";");
        for (int i = 0; i < entries.length; i++) {
            String[] pair = StrUtil.split(entries[i], ":");
            settings.put(pair[0], pair[1]);
            parseProperties(pair[1], ",");
        }
    }

    private void parseEntries(final String[] entries) {
        for (int i = 0; i < entries.length; i++) {
            // Splits on the first =, so values may contain =. Lines without one are skipped, later
            // duplicates replace earlier ones, and a literal backslash-n in a value becomes a
            // newline.
            final int separator = entries[i].indexOf("=");
            if (separator == -1) continue;
            properties.put(entries[i].substring(0, separator).trim(), StrUtil.replace(entries[i].substring(separator + 1).trim(), "\\n", "\n"));
        }
    }

    // Replaces each {@key} with its override and/or property value
    private String expandReferences(final String s) {
        int p0 = 0;
        int p1 = s.indexOf("{@");
        final StringBuffer sb = new StringBuffer();

        while (p1 < s.length() && p1 != -1) {
            final String before = s.substring(p0, p1);
            p0 = s.indexOf("}", p1);
            final String property = s.substring(p1 + 2, p0);
            sb.append(before);

            // When a key is both overridden and defined, both values are appended, override first;
            // a key in neither is dropped. Property values go through getProperty, so nested
            // references expand recursively.
            if (overrides.containsKey(property)) {
                sb.append(overrides.get(property));
            }
            if (properties.containsKey(property)) {
                sb.append(getProperty(property));
            }
            // The post-increment searches from the closing brace and then moves p0 past it.
            // Example: for Hi {@N}!, p1 is 3 and the brace is at 6, so the next search starts at
            // 6, p0 becomes 7, and the tail ! is appended after the loop.
            p1 = s.indexOf("{@", p0++);
        }

        sb.append(s.substring(p0));
        return sb.toString();
    }

}
