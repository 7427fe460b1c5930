package com.elrador.ui;

import com.elrador.configuration.whitelabel.GeneralConfig;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Window shown while an update installs. open() returns at once; the updater disposes the window
 * when the install ends. Both run on the UI thread.
 */
public class UpdateDialog {
    protected static I18n i18n = I18nFactory.getI18n(UpdateDialog.class, "com.elrador.i18n.Messages");

    protected Shell _shell;

    public void open() {
        _shell = new Shell(ZumoUI.getInstance().getDisplay(), SWT.TITLE | SWT.BORDER | SWT.ON_TOP);
        _shell.setText(GeneralConfig.getBrandName());
        _shell.setLayout(new GridLayout());
        Label label = new Label(_shell, SWT.NONE);
        label.setText(i18n.tr("Installing the {0} update...", GeneralConfig.getBrandName()));
        new ProgressBar(_shell, SWT.INDETERMINATE);
        _shell.pack();
        ZumoUI.centerShell(_shell);
        _shell.open();
    }

    public void dispose() {
        if (_shell != null && !_shell.isDisposed()) {
            _shell.dispose();
        }
    }
}
