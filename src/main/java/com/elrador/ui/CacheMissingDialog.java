package com.elrador.ui;

import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.swt.SafeListener;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Asks what to do when the drive that held the cache directory is gone: look again, or use the
 * default location, for this run or for good. It may be built on any thread; open() runs on the UI
 * thread.
 */
public class CacheMissingDialog {
    protected static I18n i18n = I18nFactory.getI18n(CacheMissingDialog.class, "com.elrador.i18n.Messages");

    protected File missingRoot;

    protected File defaultRoot;

    protected boolean changePermanently;

    protected int result;

    public CacheMissingDialog(File missingRoot, File defaultRoot) {
        this.missingRoot = missingRoot;
        this.defaultRoot = defaultRoot;
    }

    /**
     * Shows the dialog and waits until it is answered.
     *
     * @return SWT.RETRY to look for the missing drive again, or SWT.OK to use the default location
     *         (also when the window is closed).
     */
    public int open() {
        result = SWT.OK;
        Display display = ZumoUI.getInstance().getDisplay();
        final Shell shell = new Shell(display, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.ON_TOP);
        shell.setText(GeneralConfig.getBrandName());
        shell.setLayout(new GridLayout(2, false));

        Label message = new Label(shell, SWT.WRAP);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        data.horizontalSpan = 2;
        data.widthHint = 400;
        message.setLayoutData(data);
        message.setText(i18n.tr("The drive {0} that holds your {1} cache cannot be found. Reconnect it and click "
                + "Try Again, or use the default location {2}.", missingRoot.getAbsolutePath(),
                GeneralConfig.getBrandName(), defaultRoot.getAbsolutePath()));

        final Button permanent = new Button(shell, SWT.CHECK);
        data = new GridData();
        data.horizontalSpan = 2;
        permanent.setLayoutData(data);
        permanent.setText(i18n.tr("Always use the default location"));

        Button retry = new Button(shell, SWT.PUSH);
        retry.setText(i18n.tr("Try Again"));
        Button useDefault = new Button(shell, SWT.PUSH);
        useDefault.setText(i18n.tr("Use Default Location"));

        retry.addListener(SWT.Selection, new SafeListener() {
            @Override
            public void safeHandleEvent(Event event) {
                result = SWT.RETRY;
                shell.close();
            }
        });
        useDefault.addListener(SWT.Selection, new SafeListener() {
            @Override
            public void safeHandleEvent(Event event) {
                shell.close();
            }
        });
        // The checkbox is read before the window goes, whichever way it is closed.
        shell.addListener(SWT.Close, new SafeListener() {
            @Override
            public void safeHandleEvent(Event event) {
                changePermanently = result == SWT.OK && permanent.getSelection();
            }
        });

        shell.pack();
        ZumoUI.centerShell(shell);
        shell.open();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        return result;
    }

    /**
     * Whether the default location should be stored as the cache location.
     */
    public boolean getChangePermanently() {
        return changePermanently;
    }
}
