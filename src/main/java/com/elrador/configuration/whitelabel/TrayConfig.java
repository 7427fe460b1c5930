package com.elrador.configuration.whitelabel;

import com.elrador.configuration.AppSettings;
import com.elrador.configuration.UISettings;
import com.elrador.os.Platform;

public class TrayConfig {

	public static String getIconPath(String icon)
	{
		return getIconBase() + "/" + icon;
	}

	public static String getIconBase() {

		String baseIcon    = "status";
		
		if (Platform.isMacOS() && (AppSettings.isVirgaApp() || UISettings.shouldUseBlackIcon())) {
			// mac conveniently has separate black and white icons
			baseIcon = "status_black";
		}
		
		return baseIcon;
	}

	public static String getOfflineStatusIcon() {
		return getIconPath("offline.png");
	}
	
	public static String getStatusIcon()
	{
		return getIconPath("online.png");
	}
	
	public static String[] getStatusSpinningIcons()
	{
		// Six animation frames, spin1 to spin6 in order, all under the same base folder as the
		// other icons.
		return new String[] {getIconPath("spin1.png"), getIconPath("spin2.png"), getIconPath("spin3.png"), getIconPath("spin4.png"), getIconPath("spin5.png"), getIconPath("spin6.png")};
	}
}
