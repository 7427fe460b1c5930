package com.elrador.util;

import com.elrador.ui.ZumoUI;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class SWTUtil {

	private static Map<String, String> iconMap =  null;
	
	/**
	 * Image per file/folder type
	 * @param disp
	 * @param file
	 * @return image for the file/folder type
	 */
	public static Image getFileImage(Display disp, File file) {
		// Filled once, on the first call. Keys are exact, case-sensitive folder names, and any
		// other name gets the plain folder icon.
		if (iconMap == null) {
			iconMap = new HashMap<String, String>();
			iconMap.put("Music", "folders/music.png");
			iconMap.put("My Music", "folders/music.png");
			iconMap.put("Pictures", "folders/photo.png");
			iconMap.put("My Pictures", "folders/photo.png");
			iconMap.put("Documents", "folders/document.png");
			iconMap.put("My Documents", "folders/document.png");
			iconMap.put("Movies", "folders/video.png");
			iconMap.put("Videos", "folders/video.png");
			iconMap.put("My Videos", "folders/video.png");
		}
		ZumoUI ui = ZumoUI.getInstance();
		// Only the last path component is compared, so any folder named "My Music" gets the music
		// icon wherever it sits.
		if (ui != null && iconMap.containsKey(file.getName())) {
			return ui.getImage(iconMap.get(file.getName()));
		} else {
			return ui.getImage("folders/folder.png");
		}
	}
	/**
	 * This method shortens text with ellipses if it will not fit the width.
	 * It break the string at the middle to keep first and last part
	 * >> Here....err..is.txt => Here...is.txt
	 *
	 * @param gc GC to calculate string extent
	 * @param text The text to shorten
	 * @param width The width in pixels to fit the text
	 * @return The shortened text
	 */
	public static String shortenText(GC gc, String text, int width)
	{
		String ELIPSIS = "...";
		if (null == text)
		{
			return null;
		}
		else if (gc.textExtent(text).x <= width)
		{
			return text;
		}

		// If the width cannot hold even the ellipsis, the full text is returned rather than an
		// empty string.
		int widthEllips = gc.textExtent(ELIPSIS).x;
		if (width <= widthEllips)
		{
			return text;
		}
		int low = 0;
		int len = text.length();
		int high = len / 2;
		// This is a binary search over how many characters to keep at each end, up to half the
		// text. For example, with 20 characters, high is 10 and the first candidate is 4. Texts
		// under 8 characters give a candidate of 0 or less and are returned unchanged.
		int candidate = (high + low) / 2 - 1;
		if (candidate <= 0)
		{
			return text;
		}
		while (!(low >= candidate || candidate >= high))
		{
			String firstpart = text.substring(0, candidate);
			String lastpart = text.substring(len - candidate, len);
			int widthFirst = gc.textExtent(firstpart).x;
			int widthLast = gc.textExtent(lastpart).x;
			if (widthFirst + widthEllips + widthLast > width)
			{
				high = candidate;
				candidate = (high + low) / 2;
			} else if (widthFirst + widthEllips + widthLast < width)
			{
				low = candidate;
				candidate = (high + low) / 2;
			} else
			{
				break;
			}
		}
		// If no split fits, candidate falls to 0 and the full text comes back unshortened.
		if (candidate == 0)
		{
			return text;
		}
		return text.substring(0, candidate) + ELIPSIS + text.substring(len - candidate, len);
	}
}
