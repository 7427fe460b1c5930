/*
 * Fixed colors for the console's page header: a two-part gradient, a border, a button background,
 * font colors for normal and selected tabs, and the page heading color.
 */
package com.elrador.configuration.whitelabel;

public class ConsolePageConfig {

	/**
	 * Colors are six hex digits, RRGGBB, without a leading '#'.
	 */
	public static String getHeaderTopHalfGradientStartColor()
	{
		return "FAFAFA";
	}

	public static String getHeaderTopHalfGradientEndColor()
	{
		return "EDEDED";
	}

	public static String getHeaderBottomHalfGradientStartColor()
	{
		return "E3E3E3";
	}

	public static String getHeaderBottomHalfGradientEndColor()
	{
		return "D6D6D6";
	}

	public static String getHeaderBorderColor()
	{
		return "A0A0A0";
	}

	public static String getHeaderFontColor()
	{
		return "404040";
	}

	public static String getHeaderSelectedFontColor()
	{
		return "000000";
	}

	public static String getHeaderButtonBackgroundColor()
	{
		return "C8C8C8";
	}

	public static String getPageHeaderFontColor()
	{
		// The same value as ConsoleConfig's end gradient color, so the page heading matches the
		// dark end of the console gradient.
		return "1C2F48";
	}
}
