/*
 * Starts the MIDlet and checks its first screen: a form titled "Alexia the Great" with the
 * configured context text, and Exit and Register commands in that order. It also checks the trial
 * record written at first start, and that LinkItem paints its text.
 */
package cn.renrotro.j2me.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {

	@Test
	public void firstStartStoresTheTrialAndShowsTheRegisterForm() throws Exception {
		MIDlet midlet = Phone.start();

		Form form = (Form) Phone.current(midlet);
		assertEquals("Alexia the Great", form.getTitle());
		assertEquals(ResourceManager.getProperty("Base.Form.Main.Context"), ((StringItem) form.get(0)).getText());
		List<String> labels = Phone.commands(form).stream().map(Command::getLabel).collect(Collectors.toList());
		assertEquals(Arrays.asList("Exit", "Register"), labels);

		// The record holds two ints, both zero here, then the CREATETIME value as a long. The
		// reads must follow the order in which these values were written.
		RecordStore store = RecordStore.openRecordStore(ResourceManager.getProperty("RMS"), false);
		assertEquals(1, store.getNumRecords());
		DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		assertEquals(0, record.readInt());
		assertEquals(0, record.readInt());
		assertEquals(Long.parseLong(ResourceManager.getProperty("CREATETIME")), record.readLong());
	}

	@Test
	public void aLinkItemPaintsItsText() throws Exception {
		Phone.start();
		Image image = Image.createImage(200, 30);
		// Painted into a 200 by 30 off-screen image so its pixels can be read back.
		new LinkItem("More Games").paint(image.getGraphics(), 200, 30);

		int[] pixels = new int[200 * 30];
		image.getRGB(pixels, 0, 200, 0, 0, 200, 30);
		// The alpha byte is masked off, so a pixel passes when its RGB alone equals 0x010100.
		assertTrue(Arrays.stream(pixels).anyMatch(p -> (p & 0xffffff) == 0x010100));
	}
}
