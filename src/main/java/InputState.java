/*
 * Both key arrays have 256 entries each. The mouse position starts at (-1,-1), outside the panel,
 * until it is set.
 */
import java.awt.Point;

// Contains the necessary data to represent the current mouse/keyboard state.
final class InputState {
	boolean[] keysDown = new boolean[256];
	boolean[] keysPressed = new boolean[256];
	boolean leftButtonDown, rightButtonDown, middleButtonDown;
	boolean leftButtonPressed, rightButtonPressed;
	boolean wheelActive;
	int wheelRotation;
	Point mousePosition = new Point(-1, -1);
}
