/*
 * Builds a temporary JAD from the built jar's manifest plus any extra property lines, starts
 * MainMIDlet headless in MicroEmulator on the large device, and waits for it to show a screen. The
 * other helpers act on that MIDlet. current reads its Displayable, destroyed checks whether the
 * emulator still holds its context, press fires a labelled command, and await polls a condition.
 */
package cn.renrotro.j2me.code;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

// Starts the game's MIDlet in MicroEmulator inside this JVM, from the phone jar's manifest
public final class Phone {

	// What the emulator reported, platformRequest URLs among them
	static final List<String> messages = new Vector<String>();

	public static MIDlet start(String... extraProperties) throws Exception {
		List<String> jad = new ArrayList<String>();
		for (String line : Files.readAllLines(Paths.get("target/classes/META-INF/MANIFEST.MF")))
			if (!line.isEmpty()) jad.add(line);
		// Extra lines go after the manifest's and use the same "Key: value" form, as WapTest's
		// cn_renrotro_data line does.
		jad.addAll(Arrays.asList(extraProperties));
		File file = File.createTempFile("alexia", ".jad");
		file.deleteOnExit();
		Files.write(file.toPath(), jad);
		// The text of each emulator message is kept in messages, where WapTest looks for the
		// billing URL.
		Message.addListener((level, title, text, e) -> messages.add(text));
		Headless.main(new String[] {"--usesystemclassloader", "--device", "org/microemu/device/large/device.xml",
				"MainMIDlet", "--propertiesjad", file.getPath()});
		// The MIDlet may show its screen after Headless.main returns, so start waits up to five
		// seconds for one. If none has appeared by then, start still returns the MIDlet.
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		await(() -> current(midlet) != null, 5000);
		return midlet;
	}

	public static Displayable current(MIDlet midlet) {
		return Display.getDisplay(midlet).getCurrent();
	}

	public static boolean destroyed(MIDlet midlet) {
		// A null context means the emulator no longer holds the MIDlet, which the tests count as
		// destroyed.
		return MIDletBridge.getMIDletContext(midlet) == null;
	}

	static List<Command> commands(Displayable d) throws Exception {
		// The commands are read by reflection and copied into a new list, so callers get a
		// snapshot of the screen's command vector.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		return new ArrayList<Command>((Vector<Command>) commands.invoke(d));
	}

	// Selects the current screen's command with that label, as the user does with a soft key
	static void press(MIDlet midlet, String label) throws Exception {
		Displayable d = current(midlet);
		for (Command c : commands(d))
			if (c.getLabel().equals(label)) MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(c, d);
	}

	public static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
		// The condition is checked before each 50 ms sleep, so a condition that is already true
		// returns at once. The deadline is checked only after a false result, so the call can
		// return false up to about 50 ms past the limit.
		for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean(); Thread.sleep(50))
			if (System.currentTimeMillis() > end) return false;
		return true;
	}
}
