/*
 * Gives the fixed relative path of the console about page's logo image.
 */
package com.elrador.configuration.whitelabel;

public class ConsoleAboutPageConfig {
	public static String getLogoImage()
	{
		return "icons/console/about-logo.png";
	}
}
