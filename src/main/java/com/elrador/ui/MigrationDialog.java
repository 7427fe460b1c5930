/*
 * Shows a small window with a label and a progress bar for a database migration. It also serves as
 * a ProgressListener, so a migration step can drive the bar directly. open builds the widgets and
 * must come first. Every later update is queued with ZumoUI.asyncExec and checks the widgets
 * before touching them, so updates that arrive before the widgets exist or after close do nothing.
 */
package com.elrador.ui;

import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.file.RemoteFile;
import com.elrador.io.ProgressListener;
import com.elrador.util.SafeRunnable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Window shown while the database is migrated to a new version. open() and close() run on the UI
 * thread; setSelection, setText and the progress calls may come from the migration thread and
 * are posted to it.
 */
public class MigrationDialog implements ProgressListener {
    protected static I18n i18n = I18nFactory.getI18n(MigrationDialog.class, "com.elrador.i18n.Messages");

    /**
     * Also the bar's maximum, so a selection is a percentage.
     */
    public static final int MAX_PROGRESS = 100;

    protected Shell _shell;

    protected Label _label;

    protected ProgressBar _bar;

    /**
     * Shows the window and returns at once.
     */
    public void open() {
        // Without SWT.CLOSE there is no close box; only close() removes the window.
        _shell = new Shell(ZumoUI.getInstance().getDisplay(), SWT.TITLE | SWT.BORDER | SWT.ON_TOP);
        _shell.setText(GeneralConfig.getBrandName());
        _shell.setLayout(new GridLayout());
        _label = new Label(_shell, SWT.NONE);
        _label.setText(i18n.tr("Updating {0}...", GeneralConfig.getBrandName()));
        _label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        _bar = new ProgressBar(_shell, SWT.SMOOTH);
        _bar.setMaximum(MAX_PROGRESS);
        GridData data = new GridData();
        data.widthHint = 300;
        _bar.setLayoutData(data);
        _shell.pack();
        ZumoUI.centerShell(_shell);
        _shell.open();
    }

    public void close() {
        // Does nothing when open was never called or the window is already disposed.
        if (_shell != null && !_shell.isDisposed()) {
            _shell.dispose();
        }
    }

    /**
     * @param selection
     *            progress from 0 to MAX_PROGRESS.
     */
    public void setSelection(final int selection) {
        ZumoUI.asyncExec(new SafeRunnable() {
            @Override
            public void safeRun() {
                // The update may run before open built the bar, or after close disposed it.
                if (_bar != null && !_bar.isDisposed()) {
                    _bar.setSelection(selection);
                }
            }
        });
    }

    public void setText(final String text) {
        ZumoUI.asyncExec(new SafeRunnable() {
            @Override
            public void safeRun() {
                if (_label != null && !_label.isDisposed()) {
                    _label.setText(text);
                }
            }
        });
    }

    public void progressUpdate(RemoteFile file, long current, long max) {
        // A max of zero or less is ignored, which also avoids dividing by zero.
        if (max > 0) {
            // Current is clamped to max first; for example, 250 of 1000 gives 250 * 100 / 1000 =
            // 25, and 1200 of 1000 gives 100.
            setSelection((int) (Math.min(current, max) * MAX_PROGRESS / max));
        }
    }

    public void progressComplete(RemoteFile file) {
        setSelection(MAX_PROGRESS);
    }

    /**
     * The current file is not shown.
     */
    public void currentFileChanged(RemoteFile file) {
    }
}
