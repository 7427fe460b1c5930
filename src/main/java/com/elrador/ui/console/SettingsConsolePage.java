/*
 * Builds the Settings page: a row of header buttons above a StackLayout composite whose top
 * control is the content of one tab. constructWidget creates a tab object for each Tab value the
 * app mode allows, builds and resets each one, adds a header button per tab and then opens
 * General. Header clicks and outside callers both go through openToTab, which keeps selectedTab,
 * the stack's top control and the header highlight in step. Each time the page opens, onOpen
 * resets and refreshes every tab; dispose releases the tabs before the container.
 */
package com.elrador.ui.console;

import com.elrador.configuration.AppSettings;
import com.elrador.ui.ZumoUI;

import java.util.EnumMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * The Settings page: a header button per tab over a stack that shows one tab at a time. Experience
 * is shown outside the virga app, Server inside it.
 */
public class SettingsConsolePage extends CentralConsolePage {

    /** The ordinals go into notification callback URLs, so the order must not change. */
    public enum Tab {
        /**
         * EnumMap iterates in this declaration order, so the order also sets the left-to-right
         * order of the header buttons.
         */
        General, Network, Experience, Server
    }

    protected Composite container;
    protected Composite stack;
    protected StackLayout stackLayout;
    /**
     * Holds only the tabs built for the current app mode. A missing key means that tab is not
     * shown, which openToTab relies on.
     */
    protected Map<Tab, SettingsConsoleTab> tabs = new EnumMap<Tab, SettingsConsoleTab>(Tab.class);
    /**
     * The header callbacks compare against this value to decide which button is highlighted; it
     * stays null until constructWidget opens General.
     */
    protected Tab selectedTab;

    public SettingsConsolePage(ZumoUI ui, Composite parent, Shell shell) {
        super(ui);
        constructWidget(parent, shell);
    }

    @Override
    public Control getContainer() {
        return container;
    }

    /**
     * Shows the given tab. A tab this build does not show is ignored.
     */
    public void openToTab(Tab tab) {
        SettingsConsoleTab settingsTab = tabs.get(tab);
        // The value is null for a tab that was never built, such as Server outside the virga app.
        // Returning here leaves the current tab and highlight as they were.
        if (settingsTab == null) {
            return;
        }
        selectedTab = tab;
        stackLayout.topControl = settingsTab.getTabContent();
        // The stack must be laid out again before StackLayout shows the new topControl, and the
        // header is redrawn so each button's isSelected is read again.
        stack.layout();
        redrawHeader();
    }

    @Override
    public void onOpen() {
        for (SettingsConsoleTab tab : tabs.values()) {
            // Resetting first drops any edits that were never applied, so refresh works on the
            // stored settings.
            tab.reset();
            tab.refresh();
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        // The tabs are disposed before the container, whose disposal also takes down the tab
        // widgets built inside the stack.
        for (SettingsConsoleTab tab : tabs.values()) {
            tab.dispose();
        }
        if (container != null && !container.isDisposed()) {
            container.dispose();
        }
    }

    protected void constructWidget(Composite parent, Shell shell) {
        container = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        container.setLayout(layout);
        container.setBackground(ui.getColor(HEADER_BUTTON_BACKGROUND));
        container.setBackgroundMode(SWT.INHERIT_DEFAULT);

        for (Tab tab : Tab.values()) {
            switch (tab) {
                case General:
                    tabs.put(tab, new SettingsGeneralTab(ui, shell, this));
                    break;
                case Network:
                    tabs.put(tab, new SettingsNetworkTab(ui, shell, this));
                    break;
                case Experience:
                    // Experience is built only outside the virga app and Server only inside it, so
                    // the map ends up holding General, Network and one of those two.
                    if (!AppSettings.isVirgaApp()) {
                        tabs.put(tab, new SettingsExperienceTab(ui, shell, this));
                    }
                    break;
                case Server:
                    if (AppSettings.isVirgaApp()) {
                        tabs.put(tab, new SettingsServerTab(ui, shell, this));
                    }
                    break;
            }
        }

        // One header column per tab, so the buttons sit side by side.
        generateHeader(container, SWT.NONE, tabs.size());

        stack = new Composite(container, SWT.NONE);
        GridData data = new GridData();
        data.grabExcessHorizontalSpace = true;
        data.grabExcessVerticalSpace = true;
        data.horizontalAlignment = SWT.FILL;
        data.verticalAlignment = SWT.FILL;
        stack.setLayoutData(data);
        stackLayout = new StackLayout();
        stackLayout.marginWidth = 10;
        stackLayout.marginHeight = 10;
        stack.setLayout(stackLayout);

        // The entry is final so the anonymous callback can capture it. Each tab is constructed
        // before reset, because reset fills widgets that constructTab creates.
        for (final Map.Entry<Tab, SettingsConsoleTab> entry : tabs.entrySet()) {
            entry.getValue().constructTab(stack, SWT.NONE);
            entry.getValue().reset();
            addHeaderButton(entry.getValue().getTabName(), new ButtonCallback() {
                public boolean isSelected() {
                    return selectedTab == entry.getKey();
                }

                public void onClick() {
                    openToTab(entry.getKey());
                }
            });
        }

        // General is built in every mode, so the page always starts with a tab shown.
        openToTab(Tab.General);
    }
}
