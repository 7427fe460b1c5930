/*
 * Builds the Music page entirely in its constructor: a header with a single Music button and a
 * wrapping label that sends the user to the Settings page. getContainer exposes the top composite,
 * and dispose releases it once.
 */
package com.elrador.ui.console;

import com.elrador.ui.ZumoUI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * The Music page, listed only where iTunes is installed and outside the virga app. It points to
 * the iTunes settings, which live on the Settings page.
 */
public class iTunesConsolePage extends CentralConsolePage {
    protected static I18n i18n = I18nFactory.getI18n(iTunesConsolePage.class, "com.elrador.i18n.Messages");

    protected Composite container;

    public iTunesConsolePage(ZumoUI ui, Composite parent, Shell shell) {
        super(ui);

        container = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        container.setLayout(layout);
        container.setBackground(ui.getColor(HEADER_BUTTON_BACKGROUND));
        container.setBackgroundMode(SWT.INHERIT_DEFAULT);

        generateHeader(container, SWT.NONE);
        addHeaderButton(i18n.tr("Music"));

        // SWT.WRAP together with FILL_HORIZONTAL lets the text wrap at the width of the container.
        Label label = new Label(container, SWT.WRAP);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        // Both indents are 20 pixels, which matches the margins the Status page uses for its body.
        data.horizontalIndent = 20;
        data.verticalIndent = 20;
        label.setLayoutData(data);
        label.setText(i18n.tr("Your iTunes folder and playlists are set on the Settings page."));
    }

    @Override
    public Control getContainer() {
        return container;
    }

    @Override
    public void dispose() {
        super.dispose();
        // The check lets dispose run more than once without disposing a widget a second time.
        if (container != null && !container.isDisposed()) {
            container.dispose();
        }
    }
}
