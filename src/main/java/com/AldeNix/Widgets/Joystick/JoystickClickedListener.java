/*
 * Callbacks a joystick widget fires when pressed and when released.
 */
package com.AldeNix.Widgets.Joystick;

public interface JoystickClickedListener {

    public void OnClicked();
	public void OnReleased();
}
