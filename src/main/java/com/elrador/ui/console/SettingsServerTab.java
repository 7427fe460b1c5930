/*
 * Builds the settings tab with a single checkbox that turns the local server on or off.
 * constructTab creates the checkbox, toggling it only enables Apply, reset loads the stored
 * AppSettings value into it, and apply saves its state. The save runs on a separate thread named
 * "ApplyServerSettings", so apply returns before the setting has been written.
 */
package com.elrador.ui.console;

import com.elrador.configuration.AppSettings;
import com.elrador.swt.GroupComposite;
import com.elrador.swt.SafeListener;
import com.elrador.ui.ZumoUI;
import com.elrador.util.SafeRunnable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class SettingsServerTab extends SettingsConsoleTab {

    /**
     * Message catalog for this tab's visible strings.
     */
    protected static I18n i18n = I18nFactory.getI18n(SettingsServerTab.class,
            "com.elrador.i18n.Messages");

    /**
     * Root container returned by getTabContent; null until constructTab runs.
     */
    protected Composite server;
    /**
     * Checkbox mirroring AppSettings.getLocalServerEnabled; created in constructTab, so reset and
     * apply need that method to have run first.
     */
    protected Button enableButton;

    public SettingsServerTab(ZumoUI ui, Shell shell, SettingsConsolePage page) {
        super(ui, shell, page);
    }

    @Override
    public String getTabName() {
        return i18n.tr("Server");
    }

    @Override
    public Composite getTabContent() {
        return server;
    }

    @Override
    public void constructTab(Composite parent, int style) {
        server = new Composite(parent, style);
        GridLayout gl = new GridLayout();
        gl.numColumns = 1;
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        server.setLayout(gl);
        GridData gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = GridData.FILL;
        gd.grabExcessVerticalSpace = true;
        gd.verticalAlignment = GridData.FILL;
        server.setLayoutData(gd);

        Composite sections = new Composite(server, SWT.NONE);
        GridLayout slayout = new GridLayout();
        slayout.numColumns = 1;
        slayout.marginHeight = 0;
        slayout.marginWidth = 0;
        slayout.verticalSpacing = 20;
        sections.setLayout(slayout);
        GridData s_gd = new GridData();
        s_gd.grabExcessHorizontalSpace = true;
        s_gd.grabExcessVerticalSpace = true;
        s_gd.horizontalAlignment = GridData.FILL;
        s_gd.verticalAlignment = GridData.FILL;
        sections.setLayoutData(s_gd);

        // Single group laid out like the other tabs' sections: 20 pixels at the sides, 10 above
        // and 20 below, since marginBottom adds to marginHeight.
        GroupComposite cloud = new GroupComposite(sections, SWT.NONE);
        GridLayout l_gl = new GridLayout();
        l_gl.numColumns = 1;
        l_gl.marginHeight = 10;
        l_gl.marginBottom = 10;
        l_gl.marginWidth = 20;
        cloud.setLayout(l_gl);
        GridData d_gl = new GridData();
        d_gl.grabExcessHorizontalSpace = true;
        d_gl.horizontalAlignment = GridData.FILL;
        cloud.setLayoutData(d_gl);
        cloud.setBackgroundMode(SWT.INHERIT_DEFAULT);
        cloud.setText(i18n.tr("Personal Cloud"));
        cloud.setFont(headerFont);
        cloud.setForeground(ui.getColor(HEADER_TEXT_FONT_COLOR));

        enableButton = new Button(cloud, SWT.CHECK);
        GridData ll_gd = new GridData();
        ll_gd.verticalIndent = 4;
        ll_gd.verticalAlignment = GridData.CENTER;
        enableButton.setLayoutData(ll_gd);
        enableButton.setText(i18n.tr("Enable server"));
        enableButton.setFont(defaultFont);
        // Toggling only enables Apply; the server setting is unchanged until apply runs.
        enableButton.addListener(SWT.Selection, new SafeListener() {
            public void safeHandleEvent (Event event) {
                setApplyEnabled(true);
            }
        });

        addButtons(server);
    }

    public void apply() {
        // Apply is disabled first, while the save below may still be pending.
        setApplyEnabled(false);

        // The selection is read here on the UI thread and captured as a final local, because SWT
        // widgets may only be accessed from the UI thread and the save runs on another one.
        final boolean enabled = enableButton.getSelection();
        // setLocalServerEnabled runs on its own thread so the UI thread is not held while it
        // works; its outcome is not reported back to this tab.
        new Thread(new SafeRunnable() {
            public void safeRun() {
                AppSettings.setLocalServerEnabled(enabled);
            }
        }, "ApplyServerSettings").start();
    }

    public void reset() {
        // Reflects the stored flag, which may lag a just-clicked Apply because that save runs on
        // its own thread.
        enableButton.setSelection(AppSettings.getLocalServerEnabled());
    }

}
