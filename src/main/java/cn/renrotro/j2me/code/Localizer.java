package cn.renrotro.j2me.code;

// A screen's texts and settings, from ResourceManager
public class Localizer {

	static String localize(Localizable screen, String key) {
		return ResourceManager.getProperty(key);
	}
}
