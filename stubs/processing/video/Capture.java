/*
 * Stands in for the Processing video library and a camera. A camera is a
 * sub-folder of the folder that the system property capture.dir names
 * (default stubs/cameras); its image files, in name order and in a loop,
 * are its frames.
 */
package processing.video;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;

import processing.core.PApplet;
import processing.core.PImage;

public class Capture extends PImage implements Runnable {

	PApplet parent;
	File[] files;
	int fps;
	PImage frame;

	static File folder() {
		return new File(System.getProperty("capture.dir", "stubs/cameras"));
	}

	public static String[] list() {
		String[] names = folder().list((dir, name) -> new File(dir, name).isDirectory());
		if (names == null) return new String[0];
		Arrays.sort(names);
		return names;
	}

	public Capture(PApplet parent, int width, int height, String name, int fps) {
		super(width, height);
		this.parent = parent;
		this.fps = fps;
		files = new File(folder(), name).listFiles(File::isFile);
		if (files != null) Arrays.sort(files);
	}

	public void start() {
		if (files != null && files.length > 0) new Thread(this).start();
	}

	public void run() {
		try {
			// A parent lacking captureEvent kills this thread; the Processing library instead
			// skips the event.
			Method captureEvent = parent.getClass().getMethod("captureEvent", Capture.class);
			for (int i = 0; ; i = (i + 1) % files.length) {
				Thread.sleep(1000 / fps);
				PImage next = parent.loadImage(files[i].getPath());
				next.resize(width, height);
				synchronized (this) {
					frame = next;
				}
				captureEvent.invoke(parent, this);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public synchronized void read() {
		frame.loadPixels();
		System.arraycopy(frame.pixels, 0, pixels, 0, pixels.length);
		updatePixels();
	}
}
