/*
 * Supplies fixed look-and-feel values for the setup wizard: colours as six hex digits with no
 * leading #, plus relative image paths.
 */
package com.elrador.configuration.whitelabel;

public class SetupWizardConfig {

	public static String getHeaderTextColor()
	{
		return "000000";
	}
	
	public static String getBackgroundColor()
	{
		return "FFFFFF";
	}
	
	public static String getHeaderGradientImage()
	{
		return "wizard/top_gradient.png";
	}
	
	public static String getHeaderImage()
	{
		return "wizard/drive.png";
	}
	
	public static String getHeaderLogoImage()
	{
		// Returns null rather than a path, so callers must handle a missing header logo.
		return null;
	}
	
	public static String getSpinnerImage()
	{
		return "icons/wizard/spinner-trans.gif";
	}
}
