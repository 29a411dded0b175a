/*
 * Fully opaque ARGB colour constants with alpha 0xFF, usable directly as integer paint colours.
 */
package com.veldatix.ebag.ui.hw;

public class HPColor {
	public static final int	RED			= 0xFFFF1A1A;
	public static final int	YELLOW		= 0xFFFFCC00;
	public static final int	BLACK		= 0xFF000000;
	public static final int	PURPLE		= 0xFF9966FF;
	public static final int	GREEN		= 0xFF339900;
	public static final int	BLUE		= 0xFF0095DA;
}
