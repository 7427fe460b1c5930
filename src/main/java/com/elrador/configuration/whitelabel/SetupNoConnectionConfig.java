/*
 * Gives the relative path of the image in the setup wizard's no-connection description.
 */
package com.elrador.configuration.whitelabel;

public class SetupNoConnectionConfig {

	public static String getDescriptionImage()
	{
		return "wizard/no-connection.png";
	}
}
