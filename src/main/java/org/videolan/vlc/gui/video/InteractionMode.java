/*
 * Wraps a single package-visible int mode value, which defaults to zero.
 */
package org.videolan.vlc.gui.video;

public class InteractionMode {
	int mode;
}
