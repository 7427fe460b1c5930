package com.elrador.ui.console;

import com.elrador.configuration.whitelabel.ConsolePageConfig;
import com.elrador.swt.SafeListener;
import com.elrador.ui.ZumoUI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * One tab of the Settings page. A tab builds its widgets in constructTab, fills them from the
 * stored settings in reset, and writes them back in apply, which its Apply button runs; Cancel
 * runs reset.
 */
public abstract class SettingsConsoleTab {
    private static final I18n i18n = I18nFactory.getI18n(SettingsConsoleTab.class, "com.elrador.i18n.Messages");

    protected static final String HEADER_TEXT_FONT_COLOR = ConsolePageConfig.getPageHeaderFontColor();

    protected ZumoUI ui;
    protected Shell shell;
    protected Log log;

    protected Font defaultFont;
    protected Font headerFont;
    protected Font smallFont;

    private Button applyButton;

    public SettingsConsoleTab(ZumoUI ui, Shell shell, SettingsConsolePage page) {
        this.ui = ui;
        this.shell = shell;
        log = LogFactory.getLog(getClass());

        defaultFont = new Font(ui.getDisplay(), "Verdana", 8, SWT.NORMAL);
        ui.registerResource(defaultFont);
        headerFont = new Font(ui.getDisplay(), "Verdana", 10, SWT.BOLD);
        ui.registerResource(headerFont);
        smallFont = new Font(ui.getDisplay(), "Verdana", 7, SWT.NORMAL);
        ui.registerResource(smallFont);
    }

    public abstract String getTabName();

    public abstract Composite getTabContent();

    public abstract void constructTab(Composite parent, int style);

    public abstract void apply();

    public abstract void reset();

    /**
     * Called each time the Settings page opens, after reset.
     */
    public void refresh() {
    }

    public void dispose() {
    }

    /**
     * Adds the Apply and Cancel row at the bottom right of the tab. Apply starts disabled.
     */
    protected void addButtons(Composite parent) {
        Composite buttons = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        buttons.setLayout(layout);
        GridData data = new GridData();
        data.grabExcessHorizontalSpace = true;
        data.horizontalAlignment = GridData.END;
        buttons.setLayoutData(data);

        applyButton = new Button(buttons, SWT.PUSH);
        data = new GridData();
        data.widthHint = 80;
        applyButton.setLayoutData(data);
        applyButton.setText(i18n.tr("Apply"));
        applyButton.setEnabled(false);
        applyButton.addListener(SWT.Selection, new SafeListener() {
            public void safeHandleEvent(Event event) {
                apply();
            }
        });

        Button cancelButton = new Button(buttons, SWT.PUSH);
        data = new GridData();
        data.widthHint = 80;
        cancelButton.setLayoutData(data);
        cancelButton.setText(i18n.tr("Cancel"));
        cancelButton.addListener(SWT.Selection, new SafeListener() {
            public void safeHandleEvent(Event event) {
                reset();
                setApplyEnabled(false);
            }
        });
    }

    /**
     * Does nothing before addButtons has run or after the tab is disposed.
     */
    protected void setApplyEnabled(boolean enabled) {
        if (applyButton != null && !applyButton.isDisposed()) {
            applyButton.setEnabled(enabled);
        }
    }
}
