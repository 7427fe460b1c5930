package com.elrador.configuration.whitelabel;

public class ConsoleGeneralSettingsPageConfig {

	/**
	 * Colors of the storage bar, six hex digits, RRGGBB, without a leading '#'.
	 */
	public static String getStorageGreenColor()
	{
		return "4CAF50";
	}

	public static String getStorageYellowColor()
	{
		return "FFD600";
	}

	public static String getStorageOrangeColor()
	{
		return "FF9800";
	}

	public static String getStorageRedColor()
	{
		return "E53935";
	}
}
