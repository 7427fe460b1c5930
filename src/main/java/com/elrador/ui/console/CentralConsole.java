/*
 * Owns the preferences window: a two-column shell with a gradient sidebar of clickable tabs on the
 * left and a stack of pages on the right, only one of which is on top. The constructor creates the
 * shared cursor and fonts, then builds the shell and the tab labels. Pages are created only when
 * first asked for through getPage and are kept in _pages. openTo ties these together: it switches
 * the stack's top control, moves the bold font from the old tab to the new one, notifies the page
 * and shows the shell. Closing the window only hides it and throws away most pages.
 */
package com.elrador.ui.console;

import com.elrador.configuration.AppSettings;
import com.elrador.configuration.whitelabel.ConsoleConfig;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.os.Platform;
import com.elrador.programs.MediaProgram;
import com.elrador.swt.SafeListener;
import com.elrador.ui.ZumoUI;
import com.elrador.util.SafeRunnable;

import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class CentralConsole
{
    protected static I18n i18n = I18nFactory.getI18n(CentralConsole.class, "com.elrador.i18n.Messages");
    
    private static final int FONT_SIZE = 8;

    /**
     * Initial window size. The constructor sets the width one pixel narrower and the first openTo
     * sets the full size, so the size really changes once and the Resize handler repaints the
     * background.
     */
    private static final int WIDTH = 800;

    private static final int HEIGHT = 550;

    private static final String BEGIN_GRADIENT_COLOR = ConsoleConfig.getBeginGradientColor();

    private static final String END_GRADIENT_COLOR = ConsoleConfig.getEndGradientColor();

    private static final String SELECTION_COLOR = ConsoleConfig.getSelectionColor();

    private static final int SELECTION_ALPHA = ConsoleConfig.getSelectionAlphaValue();

    protected ZumoUI _ui;

    protected Shell _shell;

    protected Page _selectedPage;

    /**
     * Tab composite for each page that has a visible tab. Hidden pages have no entry, so lookups
     * for them return null.
     */
    protected HashMap<Page, Composite> _labels;
    
    /**
     * Cache of created pages, filled by getPage. The close handler removes every page except
     * Status.
     */
    protected HashMap<Page, CentralConsolePage> _pages;

    protected StackLayout _stackLayout;

    protected Composite _pagesContainer;

    protected Composite _labelsContainer;

    /**
     * Width of the tab column. It is also the width of the gradient in the background image and
     * the reference for centring the corner logo.
     */
    protected static final int labelWidth = 210;

    protected static final int footerHeight = 15;

    /**
     * These fonts and the cursor are static, so every console shares them; each new console
     * replaces them with freshly created ones.
     */
    private static Font unselectedFont;

    private static Font selectedFont;

    private static Cursor hoverCursor;

    /**
     * Previous background image, kept so it can be disposed once the shell holds its replacement.
     */
    private static Image oldImage;

    public enum Page
    {
        Status,
        Manage,
        Settings,
        iTunes,
        About
    }
    /**
     * True until the first openTo, which then applies the full window size.
     */
    private boolean _firstOpen;

    public CentralConsolePage openTo(Page page)
    {
        // The old selection is remembered so its tab can be set back to the normal font. On the
        // first call it is null; HashMap returns null for that key, so the reset is skipped.
        Page oldPage = _selectedPage;

        // change the selected item
        _selectedPage = page;

        // swap out the main page
        _stackLayout.topControl = getPage(page) == null ? null : _pages.get(page).getContainer();

        // fix the unselected side
        Composite oldLabel = _labels.get(oldPage);
        // The font is set on the composite and on each child, because the text label carries its
        // own font and would otherwise keep the old weight.
        if (oldLabel != null)
        {
            oldLabel.setFont(unselectedFont);
            Control[] children = oldLabel.getChildren();
            for (Control child : children)
                child.setFont(unselectedFont);
        }

        // fix the selected side; a page that has no tab (Status or iTunes when hidden) has no label
        Composite newLabel = _labels.get(page);
        if (newLabel != null)
        {
            newLabel.setFont(selectedFont);
            Control[] children = newLabel.getChildren();
            for (Control child : children)
                child.setFont(selectedFont);
        }
        
        // Re-layout is needed for the StackLayout to bring the new topControl to the front.
        _pagesContainer.layout();

        // fire on open
        if (_pages.get(page) != null)
        {
            // Only runs for a page that getPage managed to create; the page is told it is open,
            // then its header is redrawn.
            _pages.get(page).onOpen();
            _pages.get(page).redrawHeader();
        }

        // The full size is applied once only, so later calls do not undo a size the user chose.
        if (_firstOpen)
        {
            _shell.setSize(WIDTH, HEIGHT);
            _firstOpen = false;
        }

        _shell.open();
        // Each call raises the window even if it was hidden, behind other windows or minimized.
        ZumoUI.forceActive(_shell);
        _shell.setMinimized(false);
            
        return _pages.get(page);
    }

    /**
     * True only while the shell is showing and the given page is the selected one; a disposed
     * shell counts as not visible.
     */
    public boolean isVisible(Page page)
    {
        if (_shell.isDisposed())
            return false;
        return _shell.getVisible() && page == _selectedPage;
    }

    /**
     * Creates the page on first request and caches it. If createPage returns null, that null is
     * stored and creation is tried again on the next call.
     */
    public CentralConsolePage getPage(Page page)
    {
        if (_pages.get(page) == null)
            _pages.put(page, createPage(page));
        return _pages.get(page);
    }

    public Shell getShell()
    {
        return _shell;
    }

    public CentralConsole(ZumoUI ui)
    {
        _ui = ui;
        _firstOpen = true;
        _labels = new HashMap<Page, Composite>();
        _pages = new HashMap<Page, CentralConsolePage>();

        // The cursor and fonts must exist before constructWidget, because every tab label uses
        // them; each is registered with the UI.
        Display display = _ui.getDisplay();
        hoverCursor = new Cursor(display, SWT.CURSOR_HAND);
        if (hoverCursor != null)
            ui.registerResource(hoverCursor);
        unselectedFont = new Font(display, "Verdana", FONT_SIZE, SWT.NORMAL); //$NON-NLS-1$
        if (unselectedFont != null)
            ui.registerResource(unselectedFont);
        selectedFont = new Font(display, "Verdana", FONT_SIZE, SWT.BOLD); //$NON-NLS-1$
        if (selectedFont != null)
            ui.registerResource(selectedFont);

        constructWidget();
    }

    /**
     * Releases the last background image and every cached page.
     */
    public void dispose()
    {
        if (oldImage != null && !oldImage.isDisposed())
            oldImage.dispose();


        for (CentralConsolePage page : _pages.values())
            if (page != null)
                page.dispose();
    }

    private void constructWidget()
    {
        _shell = new Shell(_ui.getDisplay(), SWT.SHELL_TRIM);

        if (Platform.isWindows())
            ZumoUI.addShellIcon(_shell);

        _shell.setBackgroundMode(SWT.INHERIT_DEFAULT);
        // One pixel narrower than WIDTH, so the setSize in the first openTo is a real size change.
        _shell.setSize(WIDTH - 1, HEIGHT);
        _shell.setText(i18n.tr("{0} Preferences", GeneralConfig.getBrandName())); //$NON-NLS-1$

        // Closing hides the window instead of destroying it. Every cached page gets onClose. All
        // pages except Status are disposed and dropped from the cache, so they are rebuilt fresh
        // on the next openTo. Setting doit to false cancels the close.
        _shell.addListener(SWT.Close, new SafeListener()
        {
            @Override
            public void safeHandleEvent(Event arg0)
            {
                for (Page page : Page.values())
                {
                    CentralConsolePage dpage = _pages.get(page);
                    if (dpage != null)
                    {
                        dpage.onClose();
                        // The continue also skips the remove below, so the Status page stays
                        // cached and alive across closes.
                        if (page == Page.Status)
                            continue;
                        dpage.dispose();
                    }
                    _pages.remove(page);
                }

                _shell.setVisible(false);
                arg0.doit = false;
            }
        });

        // Rebuilds the shell background on every resize: an image the size of the client area with
        // the gradient down the tab column and the corner logo just above the footer band.
        _shell.addListener(SWT.Resize, new SafeListener()
        {
            @Override
            public void safeHandleEvent(Event arg0)
            {
                Display display = _ui.getDisplay();

                Rectangle bounds = _shell.getClientArea();
                int footerTop = bounds.height - footerHeight;

                // SWT refuses zero-sized images, so a collapsed client area still gets a 1x1
                // image.
                Image img = new Image(display, Math.max(1, bounds.width), Math.max(1, bounds.height));
                GC gc = new GC(img);
                gc.setForeground(_ui.getColor(BEGIN_GRADIENT_COLOR));
                gc.setBackground(_ui.getColor(END_GRADIENT_COLOR));
                gc.fillGradientRectangle(bounds.x, bounds.y, labelWidth, bounds.height, true);

                Image cornerImage = _ui.getImage(ConsoleConfig.getCornerLogoImage());
                if (cornerImage != null)
                    gc.drawImage(cornerImage, labelWidth / 2 - cornerImage.getBounds().width / 2, footerTop - cornerImage.getBounds().height);
                gc.dispose();

                _shell.setBackgroundImage(img);

                // The old image is disposed only after the shell has switched to the new one, so
                // the shell never points at a disposed image.
                if (oldImage != null && !oldImage.isDisposed())
                    oldImage.dispose();
                oldImage = img;
            }
        });

        GridLayout shellLayout = new GridLayout();
        shellLayout.marginWidth = 0;
        shellLayout.marginHeight = 0;
        shellLayout.numColumns = 2;
        shellLayout.horizontalSpacing = 0;
        _shell.setLayout(shellLayout);

        _labelsContainer = new Composite(_shell, SWT.NONE);
        GridData gridData = new GridData();
        gridData.grabExcessVerticalSpace = true;
        gridData.verticalAlignment = SWT.FILL;
        gridData.widthHint = labelWidth;
        _labelsContainer.setLayoutData(gridData);

        GridLayout gridLayout = new GridLayout();
        gridLayout.marginTop = 8;
        gridLayout.marginWidth = 0;
        gridLayout.numColumns = 1;
        _labelsContainer.setLayout(gridLayout);
        // Tabs are created in enum order, skipping those hidden by the build type, by missing
        // software or by the folder-linking setting; skipped pages get no entry in _labels.
        for (final Page page : Page.values())
        {
            // virga app hides the status and itunes tabs
            if (AppSettings.isVirgaApp() && (page == Page.Status || page == Page.iTunes))
                continue;
            
            // only show itunes tab in conjunction with itunes
            if (page == Page.iTunes && !MediaProgram.isInstalled(MediaProgram.Type.iTunes))
                continue;
            
            // only show content tab if local linked folder is supported
            if (page == Page.Manage &&
                !AppSettings.isFolderLinkingEnabled())
            {
                continue;
            }

            // Each tab is a two-column composite with an icon and a text label. INHERIT_FORCE
            // makes both children show the sidebar background through them.
            final Composite label = new Composite(_labelsContainer, SWT.NONE);
            gridData = new GridData();
            gridData.grabExcessHorizontalSpace = true;
            gridData.horizontalAlignment = SWT.FILL;
            label.setLayoutData(gridData);
            GridLayout layout = new GridLayout();
            layout.marginHeight = 5;
            layout.marginWidth = 15;
            layout.numColumns = 2;
            label.setLayout(layout);
            label.setCursor(hoverCursor);
            label.setBackgroundMode(SWT.INHERIT_FORCE);

            final Label icon = new Label(label, SWT.NONE);
            icon.setCursor(hoverCursor);

            final Label text = new Label(label, SWT.NONE);
            gridData = new GridData();
            gridData.grabExcessHorizontalSpace = true;
            gridData.horizontalAlignment = SWT.FILL;
            text.setLayoutData(gridData);
            text.setCursor(hoverCursor);
            text.setForeground(_ui.getDisplay().getSystemColor(SWT.COLOR_WHITE));
            text.setFont(unselectedFont);
            switch (page)
            {
                case Status:
                    icon.setImage(_ui.getImage(ConsoleConfig.getStatusImage()));
                    text.setText(i18n.tr("Transfer Status"));
                    break;
                case Manage:
                    icon.setImage(_ui.getImage(ConsoleConfig.getLinkedFolderImage()));
                    text.setText(i18n.tr("Manage Content"));
                    break;
                case Settings:
                    icon.setImage(_ui.getImage(ConsoleConfig.getSettingsImage()));
                    text.setText(i18n.tr("Settings"));
                    break;
                case iTunes:
                    icon.setImage(_ui.getImage(ConsoleConfig.getMusicPhotosImage()));
                    text.setText(i18n.tr("Music"));
                    break;
                case About:
                    icon.setImage(_ui.getImage(ConsoleConfig.getAboutImage()));
                    text.setText(i18n.tr("About"));
                    break;
            }

            _labels.put(page, label);

            // Mouse events go to the widget under the pointer, so the same openTo handler is
            // attached to the composite and to both children.
            label.addListener(SWT.MouseDown, new SafeListener()
            {
                @Override
                public void safeHandleEvent(Event event)
                {
                    openTo(page);
                }
            });
            text.addListener(SWT.MouseDown, new SafeListener()
            {
                @Override
                public void safeHandleEvent(Event event)
                {
                    openTo(page);
                }
            });
            icon.addListener(SWT.MouseDown, new SafeListener()
            {
                @Override
                public void safeHandleEvent(Event event)
                {
                    openTo(page);
                }
            });

            // Only the selected tab paints the translucent rounded highlight. It starts 8 pixels
            // in and runs 40 pixels past the composite's width, so the right-hand corners are
            // clipped and only the left side looks rounded.
            label.addListener(SWT.Paint, new SafeListener()
            {
                @Override
                public void safeHandleEvent(Event event)
                {
                    if (_selectedPage != page)
                        return;

                    Rectangle bounds = label.getBounds();
                    event.gc.setAlpha(SELECTION_ALPHA);
                    event.gc.setBackground(_ui.getColor(SELECTION_COLOR));
                    
                    event.gc.fillRoundRectangle(8, 0, bounds.width + 40, bounds.height, 8, 8);
                }
            });

            // The icon and text fill their own area with the same translucent colour when
            // selected, covering the part of the highlight they sit on.
            icon.addListener(SWT.Paint, new SafeListener()
            {
                @Override
                public void safeHandleEvent(Event event)
                {
                    if (_selectedPage != page)
                        return;

                    Rectangle bounds = icon.getBounds();
                    event.gc.setAlpha(SELECTION_ALPHA);
                    event.gc.setBackground(_ui.getColor(SELECTION_COLOR));
                    event.gc.fillRectangle(0, 0, bounds.width, bounds.height);
                }
            });

            text.addListener(SWT.Paint, new SafeListener()
            {
                @Override
                public void safeHandleEvent(Event event)
                {
                    if (_selectedPage != page)
                        return;

                    Rectangle bounds = text.getBounds();
                    event.gc.setAlpha(SELECTION_ALPHA);
                    event.gc.setBackground(_ui.getColor(SELECTION_COLOR));
                    event.gc.fillRectangle(0, 0, bounds.width, bounds.height);
                }
            });
        }

        // Right-hand area; its StackLayout shows only the page container that openTo sets as
        // topControl.
        _pagesContainer = new Composite(_shell, SWT.NONE);
        gridData = new GridData();
        gridData.grabExcessVerticalSpace = true;
        gridData.verticalAlignment = SWT.FILL;
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalAlignment = SWT.FILL;
        _pagesContainer.setLayoutData(gridData);

        _stackLayout = new StackLayout();
        _stackLayout.marginHeight = 0;
        _stackLayout.marginWidth = 0;
        _pagesContainer.setLayout(_stackLayout);
        
        ZumoUI.centerShell(_shell);
    }

    /**
     * The page is built inside a runnable passed to ZumoUI.syncExec. The result comes back through
     * a one-element array, because the anonymous class cannot assign a local variable of this
     * method.
     */
    private CentralConsolePage createPage(final Page page)
    {
        // pages are created on the UI thread
        final CentralConsolePage[] retPage = new CentralConsolePage[1];
        ZumoUI.syncExec(new SafeRunnable()
        {
            public void safeRun()
            {
                switch (page)
                {
                    case Status:
                        retPage[0] = new StatusConsolePage(_ui, _pagesContainer);
                        break;
                    case Manage:
                        retPage[0] = new CombinedMediaConsolePage(_ui, _pagesContainer, _shell);
                        break;
                    case Settings:
                        retPage[0] = new SettingsConsolePage(_ui, _pagesContainer, _shell);
                        break;
                    case iTunes:
                        retPage[0] = new iTunesConsolePage(_ui, _pagesContainer, _shell);
                        break;
                    case About:
                        retPage[0] = new AboutConsolePage(_ui, _pagesContainer);
                        break;
                }
            }
        });
        return retPage[0];
    }
}
