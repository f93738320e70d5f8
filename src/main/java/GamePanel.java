/*
 * Swing component that repaints by clearing itself and drawing GameScreen's volatile image at the
 * origin. It reports a 1024x768 preferred size, which sets the frame's size when packed.
 */
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.VolatileImage;

import javax.swing.JComponent;

final class GamePanel extends JComponent
{
	@Override
	protected final void paintComponent(Graphics graphics)
	{
		if (GameScreen.backBuffer != null)
		{
			Graphics2D g = (Graphics2D) graphics;
			VolatileImage volatileImage;
			g.clearRect(0, 0, getWidth(), getHeight());
			// Nothing is drawn until GameScreen.backBuffer is set, and the identity transform
			// draws the image at (0,0) without scaling.
			if ((volatileImage = GameScreen.getVolatileImage()) != null)
				g.drawImage(volatileImage, new AffineTransform(1f, 0f, 0f, 1f, 0f, 0f), null);
		}
	}

	@Override
	public final Dimension getPreferredSize() {
		return new Dimension(1024, 768);
	}
}
