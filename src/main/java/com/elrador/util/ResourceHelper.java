/*
 * Builds, once at class load, an ordered list of directories used to look up bundled files, and
 * findResource returns the first existing match. The list is anchored on a directory taken from an
 * environment variable or from where icon_status.png sits on the class path. From that anchor it
 * adds subfolders of the anchor's parent, of the directory above it, and of the directory two
 * levels above that, with extra entries per operating system and per flavor. If no anchor is
 * found, the static block throws, so class initialization fails for this class and for any class
 * that uses it during its own static setup.
 */
package com.elrador.util;

import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.os.Platform;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ResourceHelper {
    
    /**
     * Name of the environment variable; when it is set, its "icons" subfolder is the anchor and
     * the class path lookup is not used.
     */
    public static final String RESOURCE_PATH = "ZUMODRIVE_RESOURCES";
    
    /**
     * Filled once by the static block and only read afterwards.
     */
    private static File[] searchPaths;    
    
    static {

        // The URL is looked up even when the environment variable is set; in that case it only
        // appears in error messages.
        URL url = ClassLoader.getSystemResource("icon_status.png");
        
        File resFile = null;

        String path = null;
        if ((path = System.getenv(RESOURCE_PATH)) != null) {
            resFile = new File(new File(path), "icons");
        } else {
            if (url != null) {
                    try {
                        // toURI decodes escapes such as %20, while the getFile fallback keeps them
                        // as they are.
                        resFile = new File(url.toURI());
                    } catch (URISyntaxException e) {
                        resFile = new File(url.getFile()); // compat when URI creation fails
                    }
            } else {
                throw new RuntimeException("Cannot load resource directory, Icon URL=" + url);
            }
        }

        // The anchor must exist on disk, but none of the directories derived from it need to.
        if (!resFile.exists()) {
            throw new RuntimeException("Cannot load resource directory, Icon File=" + resFile + ", Resource=" + url);
        }

        List<File> directories = new ArrayList<File>();

        // In the class path case resFile is the icon file, so appDir is the directory holding it;
        // in the environment case resFile is path/icons, so appDir is the variable's path.
        File appDir = resFile.getParentFile();
        if (appDir != null) {
            directories.add(appDir);
            directories.add(new File(appDir, "icons"));
            directories.add(new File(appDir, "fonts"));
            directories.add(new File(appDir, "music"));
            directories.add(new File(appDir, "bin"));
            directories.add(new File(appDir, "gstreamer"));

            File rootDir = appDir.getParentFile();
            if (rootDir != null) {
                directories.add(rootDir);
                directories.add(new File(rootDir, "db"));
                directories.add(new File(rootDir, "icons"));
                directories.add(new File(rootDir, "fonts"));
                directories.add(new File(rootDir, "music"));
                directories.add(new File(rootDir, "bin"));
                directories.add(new File(new File(rootDir, "icons"), "tutorial"));
                // The os.name property is used as the folder name exactly as the JVM reports it.
                directories.add(new File(new File(rootDir, "icons"), System.getProperty("os.name")));
                if (Platform.isWindows()) {
                    directories.add(new File(new File(rootDir, "icons"), "windows"));
                }
				File collateralDir = new File(rootDir, "collateral");
				directories.add(collateralDir);
				if (Platform.isWindows()) {
					File windowsDir = new File(collateralDir, "Windows");
					directories.add(windowsDir);
					directories.add(new File(windowsDir, "gstreamer"));
				}
				if (Platform.isMacOS()) {
					File macDir = new File(collateralDir, "Mac");
					directories.add(macDir);
					directories.add(new File(macDir, "gstreamer"));
				}
				if (Platform.isLinux()) {
					// On Linux, assets are further split by the os.arch property.
					File linuxDir = new File(new File(collateralDir, "Linux"), System.getProperty("os.arch"));
					directories.add(linuxDir);
					directories.add(new File(linuxDir, "gstreamer"));
				}
                directories.add(new File(new File(new File(rootDir, "flavor"), GeneralConfig.getFlavor()),"icons"));
                directories.add(new File(new File(new File(rootDir, "flavor"), GeneralConfig.getFlavor()),"fonts"));
                if (Platform.isWindows()) {
                    directories.add(new File(new File(new File(rootDir, "flavor"), GeneralConfig.getFlavor()),"win"));
                }
            	if (Platform.isMacOS()) {
            		directories.add(new File(new File(new File(rootDir, "flavor"), GeneralConfig.getFlavor()),"Mac"));
            	}
            	if (Platform.isLinux()) {
            		directories.add(new File(new File(new File(rootDir, "flavor"), GeneralConfig.getFlavor()),"Linux"));
            	}
                directories.add(new File(rootDir, "dist/app/" + GeneralConfig.getName() + ".app/Contents/Resources"));
                directories.add(new File(new File(rootDir,"installer"), "common"));

                // ugParent and ugRoot reach one and two levels above rootDir, and the second set
                // of folders is added under ugRoot.
                File ugParent = rootDir.getParentFile();
                if (ugParent != null) {
                    File ugRoot = ugParent.getParentFile();
                    if (ugRoot != null) {
                        directories.add(ugRoot);
                        directories.add(new File(ugRoot, "db"));
                        directories.add(new File(ugRoot, "icons"));
                        directories.add(new File(ugRoot, "fonts"));
                        directories.add(new File(ugRoot, "music"));
                        directories.add(new File(new File(ugRoot, "icons"), "tutorial"));
                        directories.add(new File(new File(ugRoot, "icons"), System.getProperty("os.name")));
                        if (Platform.isWindows()) {
                            directories.add(new File(new File(ugRoot, "icons"), "windows"));
                        }
						directories.add(new File(new File(ugRoot, "collateral"), "music"));
						if (Platform.isWindows()) {
							directories.add(new File(new File(ugRoot, "collateral"), "Windows"));
						}
						if (Platform.isMacOS()) {
							directories.add(new File(new File(ugRoot, "collateral"), "Mac"));
						}
						if (Platform.isLinux()) {
							directories.add(new File(new File(new File(ugRoot, "collateral"), "Linux"), System.getProperty("os.arch")));
						}
                        directories.add(new File(new File(new File(ugRoot, "flavor"), GeneralConfig.getFlavor()),"icons"));
                        directories.add(new File(new File(new File(ugRoot, "flavor"), GeneralConfig.getFlavor()),"fonts"));
                        if (Platform.isWindows()) {
                            directories.add(new File(new File(new File(ugRoot, "flavor"), GeneralConfig.getFlavor()),"win"));
                        }
                		if (Platform.isMacOS()) {
                			directories.add(new File(new File(new File(ugRoot, "flavor"), GeneralConfig.getFlavor()),"Mac"));
                		}
                		if (Platform.isLinux()) {
                			directories.add(new File(new File(new File(ugRoot, "flavor"), GeneralConfig.getFlavor()),"Linux"));
                		}
                        directories.add(new File(ugRoot, "dist/app/" + GeneralConfig.getName() + ".app/Contents/Resources"));
                        directories.add(new File(new File(ugRoot,"installer"), "common"));
                    }
                }
            }
        }

        // The list order is kept, so earlier directories take precedence in findResource.
        searchPaths = directories.toArray(new File[directories.size()]);
    }

    /*
     * search in the resources path to find the asset file
     */
    public static File findResource(String name) {
        // Checks each directory in order and returns the first existing file, or null when none
        // match. The name may contain subfolders, and directories that do not exist simply fail
        // the exists check.
        File res = null;
        for (File dir : searchPaths) {
            res = new File(dir, name);
            if (res.exists()) {
                return res;
            }
        }
        return null;
    }

}
