/*
 * Builds the game window, registers the single GameScreen instance as its key, mouse, window and
 * component listener, then sets up GameScreen's back buffer and starts GameScreen on its own
 * thread. GameScreen.instance must exist before setupWindow registers it, and the back buffer is
 * fetched only after the frame is packed and shown. toggleFullScreen rebuilds the frame on each
 * call, switching between a decorated window and an undecorated full-screen one at 1024x768.
 */
import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

class MyJMain {
	static JFrame frame;
	static GamePanel panel;
	static ImageIcon icon;

	public static void main(String[] args) {
		GameScreen.instance = new GameScreen();
		setupWindow();
		frame.setLocation(128, 64);
		packAndShow();
		// The buffer and its graphics are assigned before init runs.
		GameScreen.backBuffer = GameScreen.getVolatileImage();
		GameScreen.bufferGraphics =	GameScreen.getBackBufferGraphics();
		GameScreen.instance.init();
		// Clears the 1024x768 area that matches GamePanel's preferred size.
		GameScreen.bufferGraphics.clearRect(0, 0, 1024, 768);
		new Thread(GameScreen.instance).start();
	}

	private static void setupWindow() {
		frame = new JFrame ("Ultra Blaster");
		panel = new GamePanel();
		frame.addKeyListener(GameScreen.instance);
		panel.addMouseListener(GameScreen.instance);
		panel.addMouseMotionListener(GameScreen.instance);
		panel.addMouseWheelListener(GameScreen.instance);
		frame.addWindowListener(GameScreen.instance);
		panel.addComponentListener(GameScreen.instance);
		frame.getContentPane().add(panel);
		// The icon is loaded once, and each later rebuild of the frame reuses it.
		if (icon == null) {
			icon = new ImageIcon("i.png");
		}
		if (icon != null) {
			frame.setIconImage(icon.getImage());
		}
		frame.setDefaultCloseOperation (JFrame.EXIT_ON_CLOSE);
	}

	private static void packAndShow() {
		frame.pack();
		frame.setVisible(true);
	}

	public static boolean fullScreen = false;
	public static DisplayMode originalMode;
	public static DisplayMode fullScreenMode;

	/**
	 * Swing only allows setUndecorated on a frame that is not displayable, so each switch disposes
	 * the frame and builds a new one before changing the decoration.
	 */
	public static void toggleFullScreen() {
		GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice device = environment.getDefaultScreenDevice();
		if (fullScreen) {
			// The saved mode is restored first, then the window leaves full-screen mode.
			device.setDisplayMode (originalMode);
			device.setFullScreenWindow (null);
			frame.dispose();
			MyJMain.setupWindow();
			frame.setUndecorated(false);
			frame.setLocation(128, 64);
			MyJMain.packAndShow();
			fullScreen = false;
			return;
		}
		frame.dispose();
		MyJMain.setupWindow();
		frame.setUndecorated(true);
		MyJMain.packAndShow();
		device.setFullScreenWindow (frame);
		// The mode is read after entering full screen but before changing it, so the switch back
		// restores the desktop mode.
		originalMode = device.getDisplayMode();
		// A refresh rate of 0 is DisplayMode's unknown-refresh-rate value, and the bit depth is
		// kept from the current mode.
		fullScreenMode = new DisplayMode(1024, 768, originalMode.getBitDepth(), 0);
		device.setDisplayMode (fullScreenMode);
		fullScreen = true;
	}
}
