/*
 * Callbacks reporting joystick pan and tilt, release, and return to center.
 */
package com.AldeNix.Widgets.Joystick;

public interface JoystickMovedListener {

	public void OnMoved(int pan, int tilt);
	public void OnReleased();
	public void OnReturnedToCenter();
}
