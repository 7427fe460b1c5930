/*
 * Wraps an SWT tray item and a pop-up menu owned by the UI shell. The image and tooltip setters
 * forward to the tray item and do nothing without one, so callers need not check whether a tray
 * exists.
 */
package com.elrador.ui;

import com.elrador.swt.SafeListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

/**
 * The platform's tray icon and its pop-up menu. A click on the icon opens the menu. When the
 * desktop has no system tray there is no icon, and only the menu exists.
 */
public class OSTray {

    protected TrayItem _item;

    protected Menu _menu;

    public OSTray(ZumoUI ui) {
        _menu = new Menu(ui.getShell(), SWT.POP_UP);

        // SWT returns null here on desktops without a system tray, leaving _item null.
        Tray tray = ui.getDisplay().getSystemTray();
        if (tray != null) {
            _item = new TrayItem(tray, SWT.NONE);
            // One listener for both events, so a click and a context-menu request on the icon both
            // open the menu.
            SafeListener showMenu = new SafeListener() {
                @Override
                public void safeHandleEvent(Event event) {
                    _menu.setVisible(true);
                }
            };
            _item.addListener(SWT.Selection, showMenu);
            _item.addListener(SWT.MenuDetect, showMenu);
        }
    }

    public Menu getMenu() {
        return _menu;
    }

    public void setImage(Image image) {
        if (_item != null) {
            _item.setImage(image);
        }
    }

    public void setToolTipText(String text) {
        if (_item != null) {
            _item.setToolTipText(text);
        }
    }

    public void setToolTip(ToolTip toolTip) {
        if (_item != null) {
            _item.setToolTip(toolTip);
        }
    }

    /**
     * Each widget is checked first, so a second dispose call does nothing; the menu always exists,
     * so only the item needs a null check.
     */
    public void dispose() {
        if (_item != null && !_item.isDisposed()) {
            _item.dispose();
        }
        if (!_menu.isDisposed()) {
            _menu.dispose();
        }
    }
}
