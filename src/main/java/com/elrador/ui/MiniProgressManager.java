package com.elrador.ui;

import com.elrador.file.RemoteFile;
import com.elrador.io.ProgressDispatcher;
import com.elrador.io.ProgressListener;
import com.elrador.util.SafeRunnable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * Small progress windows for long operations that run off the UI thread.
 */
public class MiniProgressManager {

    private static final int MAX_PROGRESS = 100;

    /**
     * Opens a window that follows the dispatcher and closes when it reports completion. Any thread
     * may call this: the listener is registered at once and the window is built on the UI thread,
     * before any progress the dispatcher sends afterwards is shown.
     */
    public static void openProgress(ProgressDispatcher dispatcher, String title, String message) {
        final ProgressWindow window = new ProgressWindow();
        window.open(title, message);
        dispatcher.addProgressListener(window);
    }

    private static class ProgressWindow implements ProgressListener {

        private Shell shell;

        private ProgressBar bar;

        void open(final String title, final String message) {
            ZumoUI.asyncExec(new SafeRunnable() {
                @Override
                public void safeRun() {
                    // No close box: the window goes away when the operation completes.
                    shell = new Shell(ZumoUI.getInstance().getDisplay(), SWT.TITLE | SWT.BORDER | SWT.ON_TOP);
                    shell.setText(title);
                    shell.setLayout(new GridLayout());
                    Label label = new Label(shell, SWT.NONE);
                    label.setText(message);
                    bar = new ProgressBar(shell, SWT.SMOOTH);
                    bar.setMaximum(MAX_PROGRESS);
                    GridData data = new GridData();
                    data.widthHint = 300;
                    bar.setLayoutData(data);
                    shell.pack();
                    ZumoUI.centerShell(shell);
                    shell.open();
                }
            });
        }

        public void progressUpdate(RemoteFile file, final long current, final long max) {
            ZumoUI.asyncExec(new SafeRunnable() {
                @Override
                public void safeRun() {
                    if (bar != null && !bar.isDisposed() && max > 0) {
                        bar.setSelection((int) (Math.min(current, max) * MAX_PROGRESS / max));
                    }
                }
            });
        }

        public void progressComplete(RemoteFile file) {
            ZumoUI.asyncExec(new SafeRunnable() {
                @Override
                public void safeRun() {
                    if (shell != null && !shell.isDisposed()) {
                        shell.dispose();
                    }
                }
            });
        }

        public void currentFileChanged(RemoteFile file) {
        }
    }
}
