/*
 * Fixed branding values for the console window: the two gradient colors, the selection color with
 * its alpha, and the relative paths of the corner logo and of one icon for each console page.
 */
package com.elrador.configuration.whitelabel;

public class ConsoleConfig {

	/**
	 * Colors are six hex digits, RRGGBB, without a leading '#'.
	 */
	public static String getBeginGradientColor()
	{
		return "3A5F8F";
	}

	public static String getEndGradientColor()
	{
		return "1C2F48";
	}

	public static String getSelectionColor()
	{
		return "FFFFFF";
	}

	/**
	 * 0 (transparent) to 255 (opaque).
	 */
	public static int getSelectionAlphaValue()
	{
		// 48 of 255 is about 19% opacity, so the white selection shows as a faint highlight.
		return 48;
	}

	public static String getCornerLogoImage()
	{
		// Image paths are relative, with no leading slash.
		return "icons/console/corner-logo.png";
	}

	public static String getStatusImage()
	{
		return "icons/console/status.png";
	}

	public static String getLinkedFolderImage()
	{
		return "icons/console/linked-folder.png";
	}

	public static String getSettingsImage()
	{
		return "icons/console/settings.png";
	}

	public static String getMusicPhotosImage()
	{
		return "icons/console/music-photos.png";
	}

	public static String getAboutImage()
	{
		return "icons/console/about.png";
	}
}
