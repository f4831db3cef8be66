/*
 * Tests the DelayVideo sketch against a stub camera made of seven grey PNG frames in a temporary
 * folder. The folder's path goes through the capture.dir property. One Sketch is started once for
 * the whole class, and every test shares it. Tests post key and mouse events, then poll the
 * sketch's fields until the expected label or map appears. The last test runs a separate JVM
 * pointed at an empty camera folder.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

import processing.core.PApplet;
import processing.core.PImage;
import processing.event.KeyEvent;
import processing.event.MouseEvent;
import processing.video.Capture;

public class DelayVideoTest {

	/** DelayVideo that keeps the labels it draws, and drops camera frames while held. */
	public static class Sketch extends DelayVideo {
		/**
		 * Volatile because the sketch's thread writes these fields while the test thread polls
		 * them.
		 */
		volatile String firstLabel, label = "";
		volatile boolean held;

		public void text(String s, float x, float y) {
			if (firstLabel == null) firstLabel = s;
			label = s;
			super.text(s, x, y);
		}

		public void captureEvent(Capture c) {
			if (!held) super.captureEvent(c);
		}
	}

	static File folder;
	static Sketch sketch = new Sketch();

	@BeforeClass
	public static void start() throws Exception {
		folder = Files.createTempDirectory("delay").toFile();
		File camera = new File(folder, "cameras/Built-in iSight");
		camera.mkdirs();
		// Frame i is grey at i*0x20 per channel, so frame 3 is 0xff606060 and all seven frames
		// differ.
		for (int i = 1; i <= 7; i++) {
			PImage frame = new PImage(48, 36);
			Arrays.fill(frame.pixels, 0xff000000 | i * 0x202020);
			frame.save(new File(camera, i + ".png").getPath());
		}
		// Set before the sketch starts, because the stub camera reads this property to find its
		// frames.
		System.setProperty("capture.dir", new File(folder, "cameras").getPath());
		PApplet.runSketch(new String[] { "--sketch-path=" + folder, "DelayVideo" }, sketch);
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 400 times at 50 ms, about 20 seconds, then asserts the condition one last
		// time so a timeout fails the test.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) Thread.sleep(50);
		assertTrue(done.getAsBoolean());
	}

	static void press(char key, int keyCode) {
		sketch.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, key, keyCode));
	}

	@Test
	public void startDrawsTheDelayedImageAndLabel() throws Exception {
		waitFor(() -> sketch.firstLabel != null);
		assertEquals("Circular center -", sketch.firstLabel);
		// the centre shows the oldest frame of the buffer, the corner a newer one
		waitFor(() -> sketch.get(0, 0) != sketch.get(sketch.vwo2, sketch.vho2));
	}

	@Test
	public void keysSelectTheDelayMaps() throws Exception {
		String[] names = { "Circular ", "Left+Right ", "Bottom to Top ", "Image Brightness ", "Checkers ", "MostLikely " };
		for (int i = 0; i < names.length; i++) {
			String name = names[i];
			press((char) ('1' + i), '1' + i);
			waitFor(() -> sketch.label.startsWith(name));
		}
	}

	@Test
	public void mAnchorsTheCircleAtTheMouseAndNAtTheCentre() throws Exception {
		press('1', '1');
		press('m', 'm');
		sketch.postEvent(new MouseEvent(null, 0, MouseEvent.MOVE, 0, 100, 50, PApplet.LEFT, 0));
		// Index row*svw+col, so (100,50) is the mouse position; a zero there means the circle is
		// anchored at the mouse.
		waitFor(() -> sketch.label.startsWith("Circular mouse") && sketch.blendMap[50 * sketch.svw + 100] == 0);
		assertNotEquals(0, sketch.blendMap[sketch.vho2 * sketch.svw + sketch.vwo2]);
		press('n', 'n');
		waitFor(() -> sketch.label.startsWith("Circular center"));
		assertEquals(0, sketch.blendMap[sketch.vho2 * sketch.svw + sketch.vwo2]);
		assertNotEquals(0, sketch.blendMap[50 * sketch.svw + 100]);
	}

	@Test
	public void shiftTogglesSavingFrames() throws Exception {
		File saved = new File(folder, "delay");
		press((char) PApplet.CODED, PApplet.SHIFT);
		waitFor(() -> sketch.label.endsWith(" Saving") && saved.list() != null && saved.list().length > 0);
		// Saved file names are four digits followed by .tif.
		assertTrue(saved.list()[0].matches("\\d{4}\\.tif"));
		press((char) PApplet.CODED, PApplet.SHIFT);
		waitFor(() -> sketch.label.endsWith(" -"));
		int count = saved.list().length;
		// Waits half a second to show that no more files appear once saving is off.
		Thread.sleep(500);
		assertEquals(count, saved.list().length);
	}

	@Test
	public void mostLikelyDrawsTheFrameClosestToTheAverage() throws Exception {
		// Sleeps so that any camera event already in progress finishes before the buffer is
		// overwritten.
		sketch.held = true;
		Thread.sleep(500);
		// Frame j is grey at 4j per channel, so frame 10 is 40.
		for (int j = 0; j < sketch.timeBufferSize; j++) Arrays.fill(sketch.timeBuffer[j].pixels, 0xff000000 | j * 0x040404);
		sketch.iBuffer = 10;
		// Calls keyPressed directly on the test thread, so blendMap is rebuilt before it is read.
		sketch.key = '6';
		sketch.keyPressed();
		int[] map = sketch.blendMap;
		sketch.held = false;
		// frames 10..13 are 40, 44, 48, 52 bright around 46: frame 11 is the first closest
		for (int m : map) assertEquals(11, ((m >> sketch.blendLevelsL2) + 10) % sketch.timeBufferSize);
	}

	@Test
	public void noCameraPrintsAndExits() throws Exception {
		File empty = Files.createTempDirectory("cameras").toFile();
		// Uses the same classpath and merges stderr into stdout so the message can be read from
		// one stream.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dcapture.dir=" + empty,
				"-cp", System.getProperty("java.class.path"), "DelayVideo").redirectErrorStream(true).start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(out, out.contains("There are no cameras available for capture."));
	}
}
