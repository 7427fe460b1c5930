package com.elrador.ui;

import com.elrador.app.Application;
import com.elrador.callbacks.RevealFileCallback;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.configuration.whitelabel.TrayConfig;
import com.elrador.file.Quota;
import com.elrador.file.RecentFile;
import com.elrador.file.RemoteFile;
import com.elrador.os.NativeHelper;
import com.elrador.remote.Authentication;
import com.elrador.swt.SafeListener;
import com.elrador.ui.console.CentralConsole;
import com.elrador.update.AutoUpdater;
import com.elrador.util.SafeRunnable;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolTip;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * The tray icon and its menu. The menu is built on the UI thread; the calls that come from worker
 * threads (setSyncing, setStatusText, addInstallItem, requestRecentMenuRefresh) post their work to
 * it. The icon shows online or offline, and cycles through the spinning frames while syncing.
 */
public class SystemTray {
    protected static I18n i18n = I18nFactory.getI18n(SystemTray.class, "com.elrador.i18n.Messages");

    public enum MenuItemType {
        Open, Preferences, Status, Recent, Storage, Upgrade, Install, About, Quit
    }

    private static final int RECENT_COUNT = 10;

    /** Milliseconds between two frames of the syncing animation. */
    private static final int SPIN_DELAY = 150;

    protected ZumoUI _ui;

    protected OSTray _tray;

    /** The last item added for each type. */
    protected Map<MenuItemType, MenuItem> _items = new EnumMap<MenuItemType, MenuItem>(MenuItemType.class);

    protected Image _statusImage;

    protected Image _offlineImage;

    protected Image[] _spinImages;

    protected boolean _syncing;

    protected int _frame;

    /** Identifies the newest timer chain of the syncing animation. */
    private int _spinChain;

    public SystemTray(ZumoUI ui) {
        _ui = ui;
        _tray = NativeHelper.createOSTray(ui);
        _tray.setToolTipText(GeneralConfig.getBrandName());
        setTrayIcons();
    }

    public void addQuitMenu() {
        addItem(MenuItemType.Quit, i18n.tr("Quit {0}", GeneralConfig.getBrandName()), null, new SafeRunnable() {
            @Override
            public void safeRun() {
                Application.getInstance().shutdown();
            }
        }, -1);
    }

    /**
     * Puts the items for a signed-in user at the top of the menu, and switches the icon to online.
     */
    public void addAdditionalAuthenticatedItems() {
        int index = 0;
        addItem(MenuItemType.Preferences, i18n.tr("Preferences..."), null, openConsole(CentralConsole.Page.Settings), index++);
        if (!AppSettings.isVirgaApp()) {
            addItem(MenuItemType.Status, i18n.tr("Transfer Status"), null, openConsole(CentralConsole.Page.Status), index++);
            MenuItem recent = new MenuItem(_tray.getMenu(), SWT.CASCADE, index++);
            recent.setText(i18n.tr("Recent Files"));
            recent.setMenu(new Menu(recent));
            _items.put(MenuItemType.Recent, recent);
            requestRecentMenuRefresh();
        }
        addSeparator(index);
        showIcon();
    }

    /**
     * Puts Open and About at the top of the menu. Open shows the setup wizard while nobody is
     * signed in.
     */
    public void addDefaultItems() {
        addItem(MenuItemType.Open, i18n.tr("Open {0}", GeneralConfig.getBrandName()), null, new SafeRunnable() {
            @Override
            public void safeRun() {
                Application.getInstance().open();
            }
        }, 0);
        addItem(MenuItemType.About, i18n.tr("About {0}", GeneralConfig.getBrandName()), null, openConsole(CentralConsole.Page.About), 1);
        addSeparator(2);
    }

    /**
     * Adds an item at the given position; an index that is negative or past the end appends it.
     *
     * @param icon
     *            resource path of the item's image, or null for none.
     */
    public void addItem(MenuItemType type, String text, String icon, final Runnable action, int index) {
        Menu menu = _tray.getMenu();
        MenuItem item = isAppend(menu, index) ? new MenuItem(menu, SWT.PUSH) : new MenuItem(menu, SWT.PUSH, index);
        item.setText(text);
        item.setImage(_ui.getImage(icon));
        item.addListener(SWT.Selection, new SafeListener() {
            @Override
            public void safeHandleEvent(Event event) {
                action.run();
            }
        });
        _items.put(type, item);
    }

    public void addSeparator(int index) {
        Menu menu = _tray.getMenu();
        if (isAppend(menu, index)) {
            new MenuItem(menu, SWT.SEPARATOR);
        } else {
            new MenuItem(menu, SWT.SEPARATOR, index);
        }
    }

    public void removeAllItems() {
        for (MenuItem item : _tray.getMenu().getItems()) {
            item.dispose();
        }
        _items.clear();
    }

    /**
     * Shows the account's free storage as the first, disabled, item. The virga app has no storage
     * quota, so there it does nothing.
     */
    public void refreshSize() {
        if (AppSettings.isVirgaApp()) {
            return;
        }
        Quota quota = Quota.getQuota();
        String text = i18n.tr("{0} free of {1}", UIHelper.readableBytes(quota.getStorageLeft(), 0),
                UIHelper.readableBytes(quota.getStorageLimit(), 0));
        MenuItem item = _items.get(MenuItemType.Storage);
        if (item == null || item.isDisposed()) {
            item = new MenuItem(_tray.getMenu(), SWT.PUSH, 0);
            item.setEnabled(false);
            _items.put(MenuItemType.Storage, item);
        }
        item.setText(text);
    }

    /**
     * Offers to install a downloaded update. Called from the updater's thread; the item is added
     * once.
     */
    public void addInstallItem() {
        ZumoUI.asyncExec(new SafeRunnable() {
            @Override
            public void safeRun() {
                MenuItem item = _items.get(MenuItemType.Install);
                if (item != null && !item.isDisposed()) {
                    return;
                }
                addItem(MenuItemType.Install, i18n.tr("Install {0} update", GeneralConfig.getBrandName()), null,
                        new SafeRunnable() {
                            @Override
                            public void safeRun() {
                                // The question box and the install run off the UI thread.
                                new Thread(new SafeRunnable() {
                                    @Override
                                    public void safeRun() {
                                        AutoUpdater.getForPlatform().askInstallUpdate();
                                    }
                                }, "InstallUpdate").start();
                            }
                        }, 0);
            }
        });
    }

    /**
     * Refills the Recent Files menu from the database. It exists only for a signed-in user outside
     * the virga app.
     */
    public void requestRecentMenuRefresh() {
        if (AppSettings.isVirgaApp()) {
            return;
        }
        final List<RecentFile> files = RecentFile.getRecentlyChanged(RECENT_COUNT);
        ZumoUI.asyncExec(new SafeRunnable() {
            @Override
            public void safeRun() {
                MenuItem recent = _items.get(MenuItemType.Recent);
                if (recent == null || recent.isDisposed()) {
                    return;
                }
                Menu menu = recent.getMenu();
                for (MenuItem old : menu.getItems()) {
                    old.dispose();
                }
                for (RecentFile file : files) {
                    final RemoteFile remoteFile = file.getRemoteFile();
                    MenuItem item = new MenuItem(menu, SWT.PUSH);
                    item.setText(remoteFile.getName());
                    item.addListener(SWT.Selection, new SafeListener() {
                        @Override
                        public void safeHandleEvent(Event event) {
                            new RevealFileCallback(remoteFile).execute();
                        }
                    });
                }
            }
        });
    }

    /**
     * Loads the status icons (their set can depend on UISettings) and shows the one for the current
     * state.
     */
    public void setTrayIcons() {
        _statusImage = _ui.getImage(TrayConfig.getStatusIcon());
        _offlineImage = _ui.getImage(TrayConfig.getOfflineStatusIcon());
        String[] spinPaths = TrayConfig.getStatusSpinningIcons();
        _spinImages = new Image[spinPaths.length];
        _frame = 0;
        for (int i = 0; i < spinPaths.length; i++) {
            _spinImages[i] = _ui.getImage(spinPaths[i]);
        }
        showIcon();
    }

    /**
     * Starts or stops the syncing animation. Called from worker threads.
     */
    public void setSyncing(final boolean syncing) {
        ZumoUI.asyncExec(new SafeRunnable() {
            @Override
            public void safeRun() {
                if (_syncing == syncing) {
                    return;
                }
                _syncing = syncing;
                showIcon();
                if (syncing) {
                    final int chain = ++_spinChain;
                    ZumoUI.timerExec(SPIN_DELAY, new SafeRunnable() {
                        @Override
                        public void safeRun() {
                            // Ends once syncing stops; a later setSyncing(true) starts a new timer.
                            if (!_syncing || chain != _spinChain || _tray.getMenu().isDisposed()) {
                                return;
                            }
                            _frame = (_frame + 1) % _spinImages.length;
                            showIcon();
                            ZumoUI.timerExec(SPIN_DELAY, this);
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows the text under the brand name in the icon's tooltip; null shows the brand name alone.
     * Called from worker threads.
     */
    public void setStatusText(final String text) {
        ZumoUI.asyncExec(new SafeRunnable() {
            @Override
            public void safeRun() {
                String brand = GeneralConfig.getBrandName();
                _tray.setToolTipText(text == null ? brand : brand + "\n" + text);
            }
        });
    }

    /**
     * Shows a balloon from the tray icon.
     */
    public void setToolTip(ToolTip toolTip) {
        _tray.setToolTip(toolTip);
    }

    public void dispose() {
        _syncing = false;
        _tray.dispose();
    }

    protected void showIcon() {
        if (_syncing) {
            _tray.setImage(_spinImages[_frame]);
        } else if (Authentication.getInstance().isAuthenticated()) {
            _tray.setImage(_statusImage);
        } else {
            _tray.setImage(_offlineImage);
        }
    }

    private Runnable openConsole(final CentralConsole.Page page) {
        return new SafeRunnable() {
            @Override
            public void safeRun() {
                _ui.getConsole().openTo(page);
            }
        };
    }

    private static boolean isAppend(Menu menu, int index) {
        return index < 0 || index > menu.getItemCount();
    }
}
