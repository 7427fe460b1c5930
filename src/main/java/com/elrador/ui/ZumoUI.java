package com.elrador.ui;

import com.elrador.app.Application;
import com.elrador.app.component.ShutdownComponent;
import com.elrador.app.component.StartupComponent;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.MiscSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.os.Platform;
import com.elrador.remote.Authentication;
import com.elrador.swt.SafeListener;
import com.elrador.ui.console.CentralConsole;
import com.elrador.util.ResourceHelper;
import com.elrador.util.SafeRunnable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Class representing the only Zumo UI in this application.
 */
public class ZumoUI implements StartupComponent, ShutdownComponent {
    protected static I18n i18n = I18nFactory.getI18n(ZumoUI.class, "com.elrador.i18n.Messages");

    /** The display of this application. */
    protected Display _display;

    /** The shell of this application. */
    protected Shell _shell;

    /** List of all the resources created by the application. */
    protected List<Resource> _resources;

    /** The system tray for this application. */
    protected SystemTray _tray;

    /** The value from the message_box. */
    protected int messageBoxValue;

    /** Images used for tray icon and shell icon. */
    protected static Image[] iconImages;

    /** Transparent image. */
    protected static Image transparentImage;

    /** Mapping from string (RGB) to colors created for this application. */
    protected Map<String, Color> _colors;

    /** Mapping from string (type) to file icons. */
    protected Map<String, Image> _fileIcons;

    /** Mapping from string (path) to image loaded from that path. */
    protected Map<String, Image> _images;

    /** The global console. */
    protected CentralConsole _console;

    /** List of loaded fonts. */
    protected List<File> _loadedFonts;

    /** Fonts loaded for use. */
    protected Map<String, Font> _fonts;

    protected static Log log = LogFactory.getLog("com.elrador.ui.ZumoUI");

    /** Singleton instance of ZumoUI. */
    private static ZumoUI instance = null;

    /**
     * Returns a singleton instance of ZumoUI.
     *
     * @return a singleton instance of ZumoUI.
     */
    public static synchronized ZumoUI getInstance() {
        if (instance == null) {
            instance = new ZumoUI();
        }
        return instance;
    }

    private ZumoUI() {
    }

    @Override
    public void startup() {
        // startup() runs only once; a second call returns here without creating another Display or
        // re-adding the listeners.
        if (_display != null) {
            return;
        }

        // Sets application name.
        Display.setAppName(AppSettings.getAppName());
        // The shell is zero-sized and ON_TOP. It is the default parent for message boxes shown
        // through showMessage(msg, title, type).
        _display = new Display();
        _shell = new Shell(_display, SWT.ON_TOP);
        _shell.setSize(0, 0);
        _shell.setText(GeneralConfig.getBrandName());

        // The caches are wrapped as synchronized collections so that adds and puts from several
        // threads do not corrupt them. Iteration still needs an explicit lock, as in dispose().
        _resources = Collections.synchronizedList(new ArrayList<Resource>());
        _colors = Collections.synchronizedMap(new HashMap<String, Color>());
        _fileIcons = Collections.synchronizedMap(new HashMap<String, Image>());
        _images = Collections.synchronizedMap(new HashMap<String, Image>());
        _loadedFonts = Collections.synchronizedList(new ArrayList<File>());
        _fonts = Collections.synchronizedMap(new HashMap<String, Font>());

        // Closing or disposing the display shuts down the whole application.
        _display.addListener(SWT.Close, new SafeListener() {
            @Override
            public void safeHandleEvent(Event event) {
                Application.getInstance().shutdown();
            }
        });

        _display.addListener(SWT.Dispose, new SafeListener() {
            @Override
            public void safeHandleEvent(Event event) {
                Application.getInstance().shutdown();
            }
        });

        // A display filter sees the key before any widget does. MOD1 is Command on macOS and Ctrl
        // elsewhere. The stateMask must equal MOD1 exactly, so the combination does nothing if
        // other modifiers are also held.
        _display.addFilter(SWT.KeyDown, new SafeListener() {

            @Override
            public void safeHandleEvent(Event event) {
                Shell shell = _display.getActiveShell();

                if (shell != null && event.stateMask == SWT.MOD1 &&
                        (event.keyCode == 'w')) {
                    shell.close();
                }
            }

        });

        _tray = new SystemTray(this);
        _console = new CentralConsole(this);

        // Tray items are added in this order: Quit first, then authenticated items (only if
        // authentication holds at startup), then the default items.
        _tray.addQuitMenu();
        if (Authentication.getInstance().isAuthenticated()) {
            _tray.addAdditionalAuthenticatedItems();
        }
        _tray.addDefaultItems();
    }

    @Override
    public void shutdown() {

        // Teardown runs on the UI thread. syncExec does nothing if the display was never created
        // or is already disposed. Disposing the shell ends the mainLoop() loop.
        syncExec(new SafeRunnable() {
            @Override
            public void safeRun() {
                if (_tray != null) {
                    _tray.dispose();
                }
                if (_console != null) {
                    _console.dispose();
                }
                if (isActive()) {
                    _shell.dispose();
                }
            }
        });
    }

    /**
     * Returns a color for the given hex RGB string, creating and caching it if needed.
     *
     * @param rgb
     *            RGB string.
     * @return the color.
     */
    public Color getColor(String rgb) {
        if (_colors.containsKey(rgb)) {
            return _colors.get(rgb);
        }

        // rgb must begin with six hex digits "RRGGBB" with no '#'. For example, "FF8000" gives
        // r=255, g=128, b=0. A shorter string throws StringIndexOutOfBoundsException and non-hex
        // text throws NumberFormatException. Characters after the sixth are ignored for the value
        // but stay part of the cache key.
        int r = Integer.parseInt(rgb.substring(0, 2), 16);
        int g = Integer.parseInt(rgb.substring(2, 4), 16);
        int b = Integer.parseInt(rgb.substring(4, 6), 16);
        Color color = new Color(_display, r, g, b);
        _colors.put(rgb, color);
        registerResource(color);
        return color;
    }

    /**
     * Returns an image loaded from the given resource path, caching it.
     *
     * @param path
     *            path of the image.
     * @return the image, or null if it cannot be found.
     */
    public Image getImage(String path) {
        // A null path returns null. A failed load is not cached, so it is retried on every call.
        if (path == null) {
            return null;
        }
        if (_images.containsKey(path)) {
            return _images.get(path);
        }

        Image image = getImage(getDisplay(), path);
        if (image == null) {
            return null;
        }

        _images.put(path, image);
        registerResource(image);
        return image;
    }

    /**
     * Returns the transparent image.
     *
     * @return the transparent image.
     */
    public Image getTransparentImage() {
        // This builds a 1x1, 1-bit image with a white/black palette. Palette index 1 is made the
        // transparent pixel, and the alpha is 0. The image is static, so it is built once and
        // shared, and it is registered for disposal.
        if (transparentImage == null) {
            Color white = getDisplay().getSystemColor(SWT.COLOR_WHITE);
            Color black = getDisplay().getSystemColor(SWT.COLOR_BLACK);
            PaletteData palette = new PaletteData(new RGB[] { white.getRGB(), black.getRGB() });
            ImageData imageData = new ImageData(1, 1, 1, palette);
            imageData.setPixel(0, 0, 1);
            imageData.transparentPixel = imageData.getPixel(0, 0);
            imageData.setAlpha(0, 0, 0);
            transparentImage = new Image(getDisplay(), imageData);
            registerResource(transparentImage);
        }
        return transparentImage;
    }

    /**
     * Returns a system icon associated with this file extension.
     *
     * @param filename
     *            the file name of the file for which to return the icon.
     * @return a system icon associated with this file extension.
     */
    public Image getFileIcon(String filename) {
        // The key includes the dot and only the last extension. For example, "a.tar.gz" gives
        // ".gz", and a name with no dot gives "". Lookups that find no icon are not cached.
        String ext = filename.lastIndexOf('.') == -1 ? "" : filename.substring(filename
                .lastIndexOf('.'));
        if (_fileIcons.containsKey(ext)) {
            return _fileIcons.get(ext);
        }
        Program program = Program.findProgram(ext);
        if (program != null) {
            ImageData data = program.getImageData();
            if (data != null) {
                Image image = new Image(getDisplay(), data);
                _fileIcons.put(ext, image);
                registerResource(image);
                return image;
            }
        }
        return null;
    }

    /**
     * Tells whether it is ok to exit the application.
     *
     * @return true if it is ok to exit.
     */
    public boolean confirmExit() {
        return true;
    }

    /**
     * Tells if the Zumo UI is still active.
     *
     * @return true if the Zumo UI is still active.
     */
    public boolean isActive() {
        return (_shell != null) && !_shell.isDisposed();
    }

    /**
     * Shows message with default MessageBox option of SWT.ICON_INFORMATION.
     *
     * @param msg
     *            the message to show.
     * @return the user's selection value.
     */
    public int showMessage(String msg) {
        return showMessage(msg, null, SWT.ICON_INFORMATION);
    }

    /**
     * Shows a message with a specific MessageBox option.
     *
     * @param msg
     *            the message to show.
     * @param title
     *            the title of the message.
     * @param type
     *            the style of the MessageBox.
     * @return the user's selection value.
     */
    public int showMessage(String msg, String title, int type) {
        return showMessage(_shell, msg, title, type);
    }

    /**
     * Shows message with a specified MessageBox option.
     *
     * @param shell
     *            to show the MessageBox over.
     * @param msg
     *            the message to show.
     * @param title
     *            the title of the message.
     * @param type
     *            the style of the MessageBox.
     * @return the user's selection value.
     */
    public synchronized int showMessage(final Shell shell, final String msg, final String title,
            final int type) {
        // Returns 0 without showing anything when the UI is inactive or no-UI mode is set. No
        // MessageBox button constant has the value 0.
        if (!isActive()) {
            return 0;
        }
        if (MiscSettings.getNoUI()) {
            return 0;
        }
        // The box opens on the UI thread, and syncExec blocks until it closes. The result comes
        // back through messageBoxValue. The method is synchronized so a concurrent call cannot
        // overwrite the field between the write and the read below.
        syncExec(new SafeRunnable() {
            @Override
            public void safeRun() {
                MessageBox mb = new MessageBox(shell, type);
                mb.setMessage(msg);
                String brand = GeneralConfig.getBrandName();
                // The title is the brand alone, or "Brand - title" when a title is given.
                mb.setText((title == null) ? brand : brand + " - " + title);
                // Brings the parent shell to the front so the box is not opened behind other
                // windows.
                forceActive(shell);
                messageBoxValue = mb.open();
            }
        });

        return messageBoxValue;
    }

    /**
     * Disposes all the resources created in the application.
     */
    public void dispose() {
        // Iterating a synchronizedList requires holding its lock. Resources are disposed before
        // the display that owns them.
        synchronized (_resources) {
            for (Resource resource : _resources) {
                if ((resource != null) && !resource.isDisposed()) {
                    resource.dispose();
                }
            }
        }

        _display.dispose();
    }

    /**
     * Main loop of the application.
     */
    public void mainLoop() {
        // Opening and then hiding the shell creates it without showing it. forceActive() gives the
        // application focus.
        _shell.open();
        _shell.setVisible(false);
        _shell.forceActive();
        // This is the standard SWT loop: sleep when no event is pending. It exits once the shell
        // or the display is disposed, and the resources are then released.
        while (!_shell.isDisposed() && !_display.isDisposed()) {
            if (!_display.readAndDispatch()) {
                _display.sleep();
            }
        }

        dispose();
    }

    /**
     * Gets the display of this application.
     *
     * @return the display of this application.
     */
    public Display getDisplay() {
        return _display;
    }

    /**
     * Gets the shell of this application.
     *
     * @return the shell of this application.
     */
    public Shell getShell() {
        return _shell;
    }

    /**
     * Gets the system tray of this application.
     *
     * @return the system tray of this application.
     */
    public SystemTray getTray() {
        return _tray;
    }

    /**
     * Returns the console of the application.
     *
     * @return the console of the application.
     */
    public CentralConsole getConsole() {
        return _console;
    }

    /**
     * Registers resource so that it will be manually disposed in dispose().
     *
     * @param resource
     *            Resource to register.
     */
    public void registerResource(Resource resource) {
        _resources.add(resource);
    }

    /**
     * Returns a font of the given size and style from system.
     *
     * @param size
     *            size of the system font.
     * @return a font of the given size from system.
     */
    public Font getSystemFontOfSize(int size) {
        return getSystemFontOfSize(size, SWT.NORMAL);
    }

    /**
     * Returns a font of the given size and style from system.
     *
     * @param size
     *            size of the system font.
     * @param style
     *            style of the system font.
     * @return a font of the given size from system.
     */
    public Font getSystemFontOfSize(int size, int style) {
        FontData[] fds = getDisplay().getSystemFont().getFontData();
        // Returns null if the system font has no FontData. Otherwise the first entry's face name
        // is used.
        if (fds.length == 0) {
            return null;
        }

        // Each call creates and registers a new Font. Nothing is cached here.
        Font font = new Font(getDisplay(), fds[0].getName(), size, style);
        if (font != null) {
            registerResource(font);
        }
        return font;
    }

    /**
     * Returns a font of default style.
     *
     * @param path
     *            path to font to load.
     * @param family
     *            family name of the font.
     * @param size
     *            size of the font.
     * @return a font of default style.
     */
    public Font getFont(String path, String family, int size) {
        return getFont(path, family, size, SWT.NORMAL);
    }

    /**
     * Returns a font.
     *
     * @param path
     *            path to font to load.
     * @param family
     *            family name of the font.
     * @param size
     *            size of the font.
     * @param style
     *            style of the font.
     * @return a font.
     */
    public Font getFont(final String path, final String family, final int size, final int style) {
        File font = ResourceHelper.findResource(path);
        // Without the font file the system font is used.
        if (font == null) {
            return getSystemFontOfSize(size, style);
        }
        // Each font file is loaded into the display at most once. If loading fails, the file is
        // not recorded, so it is tried again on the next call.
        if (!_loadedFonts.contains(font)) {
            // Fall back to the system font when the font file cannot be loaded.
            if (!getDisplay().loadFont(font.getAbsolutePath())) {
                return getSystemFontOfSize(size, style);
            }
            _loadedFonts.add(font);
        }

        // Fonts are cached by family, size and style, so each combination is created once.
        String key = family + "|" + size + "|" + style;
        if (!_fonts.containsKey(key)) {
            Font font2 = new Font(getDisplay(), family, size, style);
            _fonts.put(key, font2);
            registerResource(font2);
        }
        return _fonts.get(key);
    }

    /**
     * Returns the points number of a pixel number, for modern display system.
     *
     * @param pixel
     *            number of pixels.
     *
     * @return the points number of a pixel number, for modern display system.
     */
    public static int pixelToPoint(int pixel) {
        // Uses 72 points per inch, with integer division. At 96 DPI, 12 px gives 864/96 = 9 pt,
        // and 10 px gives 720/96 = 7 pt (truncated).
        return (72 * pixel) / getInstance().getDisplay().getDPI().y;
    }

    /**
     * Uses the runnable object in SWT event queue.
     *
     * @param runnable
     *            Runnable object to be run in SWT event queue.
     */
    public static void asyncExec(Runnable runnable) {
        // The runnable is silently dropped if the display does not exist yet or is disposed.
        if ((getInstance().getDisplay() == null) || getInstance().getDisplay().isDisposed()) {
            return;
        }
        getInstance().getDisplay().asyncExec(runnable);
    }

    /**
     * Uses the runnable object in SWT event queue.<br>
     * <br>
     * <b>Caution</b>: This could lock the UI.
     *
     * @param runnable
     *            Runnable object to be run in SWT event queue.
     */
    public static void syncExec(Runnable runnable) {
        if ((getInstance().getDisplay() == null) || getInstance().getDisplay().isDisposed()) {
            return;
        }
        getInstance().getDisplay().syncExec(runnable);
    }

    /**
     * Runs the runnable object in the SWT event queue after the given delay.
     *
     * @param milliseconds
     *            the delay before running the runnable.
     * @param runnable
     *            Runnable object to be run in SWT event queue.
     */
    public static void timerExec(int milliseconds, Runnable runnable) {
        if ((getInstance().getDisplay() == null) || getInstance().getDisplay().isDisposed()) {
            return;
        }
        getInstance().getDisplay().timerExec(milliseconds, runnable);
    }

    /**
     * Centers the shell to the primary monitor.
     *
     * @param shell
     *            the shell to center.
     */
    public static void centerShell(Shell shell) {
        if (shell == null) {
            return;
        }
        // Uses the first monitor and only its width and height, so the position is measured from
        // 0,0. The shell sits 20 px above true center. For example, a 1920x1080 monitor and a
        // 400x300 shell give x=760, y=370.
        Rectangle bounds = shell.getDisplay().getMonitors()[0].getBounds();
        Rectangle rect = shell.getBounds();

        int x = (bounds.width - rect.width) / 2;
        int y = ((bounds.height - rect.height) / 2) - 20;
        shell.setBounds(x, y, rect.width, rect.height);
    }

    /**
     * This method sets a control to be shown in layout or not.
     *
     * @param control
     *            the control to be shown.
     * @param shown
     *            flag to show this control or not.
     */
    public static void showControl(Control control, boolean shown) {
        // Only controls with GridData are affected. exclude makes the layout skip the control.
        // pack() resizes the control itself, and the parent is not re-laid out here.
        Object obj = control.getLayoutData();
        if (obj instanceof GridData) {
            ((GridData) obj).exclude = !shown;
            control.setVisible(shown);
            control.pack();
        }
    }

    /**
     * Sets disable for the control and its children if any. This will makes controls looks gray.
     *
     * @param control
     *            Control to be set enabled.
     * @param enable
     *            to enable the control.
     */
    public static void setControlEnabled(Control control, boolean enable) {
        // Applies the flag recursively to every descendant.
        control.setEnabled(enable);
        if (control instanceof Composite) {
            Composite composite = (Composite) control;
            Control[] controls = composite.getChildren();
            for (Control c : controls) {
                setControlEnabled(c, enable);
            }
        }
    }

    /**
     * Add ico on Windows shell.
     *
     * @param shell
     *            Shell to add icons.
     */
    public static void addShellIcon(Shell shell) {
        // Only available on Windows.
        if (!Platform.isWindows()) {
            return;
        }

        // Icons are loaded once and kept statically for every later shell. On other platforms no
        // icon is set.
        if (iconImages == null) {
            Image smallImage = getImage(shell.getDisplay(), GeneralConfig.getTrayIcon());
            Image largeImage = getImage(shell.getDisplay(), GeneralConfig.getTrayIconLarge());

            if ((smallImage != null) && (largeImage != null)) {
                iconImages = new Image[] { smallImage, largeImage };
            } else if (largeImage != null) {
                iconImages = new Image[] { largeImage };
            } else if (smallImage != null) {
                iconImages = new Image[] { smallImage };
            } else {
                return;
            }
        }
        shell.setImages(iconImages);
    }

    /**
     * Brings shell be at top of z-order.
     *
     * @param shell
     *            shell to go on the top of z-order.
     */
    public static void forceActive(Shell shell) {
        // The original visibility is restored afterward, so a hidden shell such as the main one
        // stays hidden after being made active.
        boolean visible = shell.getVisible();

        shell.setVisible(true);
        shell.forceActive();
        shell.setFocus();
        shell.setVisible(visible);
    }

    /**
     * To get the shell's location by a control in the shell.
     *
     * @param control
     *            a control in the shell to get positions.
     * @param point
     *            point get from this control which position is.
     * @return the shell's location by a control in the shell.
     */
    public static Point getShellPosition(Control control, Point point) {
        int x = point.x;
        int y = point.y;

        // Adds the x/y of the control and every ancestor, up to and including the top-level shell.
        while (control != null) {
            Rectangle rect = control.getBounds();
            x += rect.x;
            y += rect.y;
            control = control.getParent();
        }

        return new Point(x, y);
    }

    /**
     * This method loads image from resource.
     *
     * @param display
     *            SWT Display object.
     * @param image
     *            path to the image.
     */
    protected static Image getImage(Display display, String image) {
        // Returns null if the resource is not found. The image is not registered here, so only
        // callers that register it have it disposed by dispose().
        File file = ResourceHelper.findResource(image);

        if (file == null) {
            return null;
        }

        return new Image(display, file.getPath());
    }

}
