/*
 * Tests three kinds of property handling: parsing text into keys, expanding {@key} references, and
 * applying the config string that replaces keys read from the file.
 */
package cn.renrotro.j2me.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class ResourceManagerTest {

	private static String get(String key) {
		return ResourceManager.getProperty(key);
	}

	@Test
	public void parsingTrimsTurnsBackslashNIntoNewLineAndSkipsALineWithoutEquals() {
		// Expected: T.A is trimmed on both sides and its backslash-n becomes a newline. The blank
		// line and the "#" line give no key. T.D splits at its first "=" only.
		ResourceManager.getInstance().parseProperties(" T.A = one\\ntwo \nT.B=b\n\n# note\nT.C=c\nT.D=a=b\n", "\n");
		assertEquals("one\ntwo", get("T.A"));
		assertEquals("b", get("T.B"));
		assertEquals("c", get("T.C"));
		assertEquals("a=b", get("T.D"));
	}

	@Test
	public void referencesExpandToOverridesAndProperties() {
		ResourceManager.setOverride("T.Name", "Alexia");
		// T.Name comes from the override and T.Y expands to "x!". The unknown T.None expands to
		// nothing, which gives "Hi Alexia, x!x! end".
		ResourceManager.getInstance().parseProperties("T.X=x\nT.Y={@T.X}!\nT.Z=Hi {@T.Name}, {@T.Y}{@T.Y} {@T.None}end", "\n");
		assertEquals("Hi Alexia, x!x! end", get("T.Z"));
	}

	@Test
	public void theConfigStringOverridesTheFileKeysItNames() {
		String[] read = {"Base.Command.Exit.Label", "Base.Form.Main.Title", "Base.Form.Main.Context",
				"Base.Command.Single.Label", "Base.Command.Single.Priority", "KEEPLOCK", "WAITSECOND", "RMS",
				"STARTPOINT", "VERIFICATIONCODE", "CREATETIME", "DATETIME.EXPIRATION", "SMS.NUMBER", "SMS.CONTENT", "WAP.URL"};
		// Each listed key must have a value before any config string is loaded.
		for (String key : read) assertNotNull(get(key));
		assertEquals("DATETIME", get("INSPECT"));
		assertEquals("sms", get("METHOD"));

		// A null config string leaves METHOD as it was.
		ResourceManager.getInstance().loadSettings(ConfigDecoder.decode(null));
		assertEquals("sms", get("METHOD"));
		// Keys named in either the reg or the sms section replace the file's values. INSPECT is
		// not named, so it keeps its value.
		ResourceManager.getInstance().loadSettings(ConfigDecoder.decode("reg:METHOD=wap,WAITSECOND=0;sms:SMS.NUMBER=123"));
		assertEquals("wap", get("METHOD"));
		assertEquals("0", get("WAITSECOND"));
		assertEquals("123", get("SMS.NUMBER"));
		assertEquals("DATETIME", get("INSPECT"));
	}
}
