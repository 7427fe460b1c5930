/*
 * Supplies fixed white-label values: app, product and brand name, flavor, server host, company,
 * tray icon files, a drive space figure and the setup wizard flags. Other code reads them through
 * these static getters; for example, Settings builds its preferences node name from getName().
 */
package com.elrador.configuration.whitelabel;

public class GeneralConfig {

	public static String getApp()
	{
		return "ZumoCast";
	}
	
	public static String getName()
	{
		return "ZumoCast";
	}
	
	public static String getFlavor()
	{
		return "virga";
	}
	
	public static String getBrandName()
	{
		return "ZumoCast";
	}
	
	public static String getServer()
	{
		return "www.service.example";
	}
	
	public static String getCompany()
	{
		return "Example Software Co.";
	}
	
	public static String getTrayIcon()
	{
		return "icon_status.png";
	}
	
	public static String getTrayIconLarge()
	{
		return "icon_status_large.png";
	}
	
	public static long getDriveSpace()
	{
		// The l suffixes keep the product in long arithmetic: 1024 × 1024 × 1024 × 100 =
		// 107374182400, which would overflow an int.
		return 1024l * 1024l * 1024l * 100l;
	}

    // use the setupWizard on startup
    public static boolean getShowWizardOnStartup() {
        return true;
    }
    
    // use the setupWizard on open 
    public static boolean getShowWizardOnOpen() {
        return false;
    }
	
    // show the tray wizard
    public static boolean getShowTrayWizard() {
        return false;
    }
}
