/*
 * Shows sync progress as a status line, a progress bar and a detail line giving bytes done and
 * minutes left. setProgress and setCompleted can be called from any thread. Each one posts its
 * work to the UI thread through ZumoUI.asyncExec and checks there that the container still exists
 * before it touches the widgets. constructWidget builds the header and the three widgets once,
 * starting in the same state that setCompleted sets.
 */
package com.elrador.ui.console;

import com.elrador.ui.UIHelper;
import com.elrador.ui.ZumoUI;
import com.elrador.util.SafeRunnable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * The Transfer Status page: what the sync is doing, a progress bar and the time left. The sync
 * manager updates it from its own threads, so the setters post their work to the UI thread.
 */
public class StatusConsolePage extends CentralConsolePage {
    protected static I18n i18n = I18nFactory.getI18n(StatusConsolePage.class, "com.elrador.i18n.Messages");

    /**
     * The bar counts in thousandths, so progress moves in steps of a tenth of a percent.
     */
    private static final int MAX_PROGRESS = 1000;

    protected Composite container;
    protected Label statusLabel;
    protected ProgressBar progressBar;
    protected Label detailLabel;

    public StatusConsolePage(ZumoUI ui, Composite parent) {
        super(ui);
        constructWidget(parent);
    }

    @Override
    public Control getContainer() {
        return container;
    }

    @Override
    public void dispose() {
        super.dispose();
        if (container != null && !container.isDisposed()) {
            container.dispose();
        }
    }

    /**
     * @param timeRemaining
     *            seconds left, or 0 when unknown.
     */
    public void setProgress(final String status, final long completed, final long total, final long timeRemaining) {
        ZumoUI.asyncExec(new SafeRunnable() {
            @Override
            public void safeRun() {
                // The page can be disposed between the moment the work is posted and the moment it
                // runs.
                if (container.isDisposed()) {
                    return;
                }
                statusLabel.setText(status);
                // Worked example: completed 1536 of total 3072 gives 1536 * 1000 / 3072 = 500, so
                // the bar is half full. Math.min caps the value at 1000 when completed exceeds
                // total, and a total of 0 or less shows an empty bar instead of dividing by zero.
                progressBar.setSelection(total > 0 ? (int) (Math.min(completed, total) * MAX_PROGRESS / total) : 0);
                // Each amount uses one decimal, so 1536 of 3072 reads as "1.5 KB of 3.0 KB".
                String detail = i18n.tr("{0} of {1}", UIHelper.readableBytes(completed), UIHelper.readableBytes(total));
                if (timeRemaining > 0) {
                    // Adding 59 before the division rounds up to whole minutes: 61 s gives 2, 60 s
                    // gives 1 and 1 s gives 1.
                    detail += " - " + i18n.tr("about {0} minutes left", (timeRemaining + 59) / 60);
                }
                detailLabel.setText(detail);
                // Both label texts change length, so the container is laid out again with all its
                // descendants.
                container.layout(true, true);
            }
        });
    }

    public void setCompleted() {
        ZumoUI.asyncExec(new SafeRunnable() {
            @Override
            public void safeRun() {
                if (container.isDisposed()) {
                    return;
                }
                statusLabel.setText(i18n.tr("All transfers are complete."));
                progressBar.setSelection(0);
                detailLabel.setText("");
                container.layout(true, true);
            }
        });
    }

    protected void constructWidget(Composite parent) {
        container = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        container.setLayout(layout);
        container.setBackground(ui.getColor(HEADER_BUTTON_BACKGROUND));
        container.setBackgroundMode(SWT.INHERIT_DEFAULT);

        generateHeader(container, SWT.NONE);
        addHeaderButton(i18n.tr("Transfer Status"));

        Composite body = new Composite(container, SWT.NONE);
        layout = new GridLayout();
        layout.marginWidth = 20;
        layout.marginHeight = 20;
        body.setLayout(layout);
        body.setLayoutData(new GridData(GridData.FILL_BOTH));

        statusLabel = new Label(body, SWT.NONE);
        statusLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        statusLabel.setText(i18n.tr("All transfers are complete."));
        progressBar = new ProgressBar(body, SWT.SMOOTH);
        // The maximum must match MAX_PROGRESS so that the scaled selection in setProgress fills
        // the whole bar at 1000.
        progressBar.setMaximum(MAX_PROGRESS);
        progressBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        detailLabel = new Label(body, SWT.NONE);
        detailLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    }
}
