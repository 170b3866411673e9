package cn.renrotro.j2me.code;

// The config string is read as written: group:k=v,k=v;group2:...; none is no settings
public class ConfigDecoder {

	static String decode(String config) {
		return config == null ? "" : config;
	}
}
