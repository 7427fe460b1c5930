/*
 * Wizard page where the user picks which folders are offered for remote access, built around one
 * CombinedMediaSelector. The constructor creates the selector with auto-apply off and default
 * entries. getPageContent later draws it into an SWT form with explanatory text and Add/Remove
 * Folder buttons above a 36-pixel bottom strip holding Previous and Next. Selector events enable
 * Remove, and the folder buttons forward to the selector. Edits are committed by apply in onNext,
 * and cleanup disposes the selector.
 */
package com.elrador.ui.wizard.setup;

import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.exceptions.SetupClientException;
import com.elrador.media.ui.CombinedMediaSelector;
import com.elrador.swt.SafeListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class CombinedMediaSelectorPage extends SetupPage {
    /**
     * Must stay above the two text constants: static fields initialise in textual order, so moving
     * it below them would leave i18n null when they call tr at class load.
     */
    protected static I18n i18n = I18nFactory.getI18n(CombinedMediaSelectorPage.class, "com.elrador.i18n.Messages");

    /**
     * Used when the wizard passes no "header" parameter.
     */
    private static final String HEADER_TEXT = i18n.tr("Select content for remote access");

    /**
     * The brand name fills the {0} placeholder once, when the class loads. The text goes through
     * MessageFormat, so an apostrophe is written twice.
     */
    private static final String EXPLAIN_TEXT = i18n.tr("{0} allows you to securely and quickly stream your computer''s media and documents to a mobile device without uploading or copying files",
            GeneralConfig.getBrandName());

    /**
     * Requested once per page at size 9 and shared by the explanatory label.
     */
    private Font defaultFont;

    /**
     * Owned by this page from construction until cleanup disposes it.
     */
    private CombinedMediaSelector mediaSelector;

    /**
     * The buttons are fields so listeners can reach each other; all stay null until getPageContent
     * runs.
     */
    private Button addButton;
    private Button removeButton;
    private Button nextButton;
    private Button backButton;

    public CombinedMediaSelectorPage(SetupWizard wizard) {
        super(wizard);
        // The selector exists before any widgets do, so its defaults are loaded before construct
        // draws it into the page.
        mediaSelector = new CombinedMediaSelector(_ui, _shell);
        mediaSelector.setAutoApply(false);
        mediaSelector.populateDefault();
        defaultFont = _ui.getSystemFontOfSize(9);
    }

    @Override
    public String getHeaderText() {
        // A non-null "header" parameter wins even if it is empty; only a missing key falls back to
        // HEADER_TEXT.
        return (_params.get("header") != null) ? _params.get("header") : HEADER_TEXT;
    }

    @Override
    public void cleanup() {
        mediaSelector.dispose();
    }

    @Override
    public Composite getPageContent(Composite parent, int style) {
        Composite pageComposite = new Composite(parent, style);

        pageComposite.setLayout(new FormLayout());
        GridData pageData = new GridData();
        pageData.grabExcessHorizontalSpace = true;
        pageData.grabExcessVerticalSpace = true;
        pageData.horizontalAlignment = SWT.FILL;
        pageData.verticalAlignment = SWT.FILL;
        pageComposite.setLayoutData(pageData);
        // Child widgets inherit this composite's background instead of painting their own.
        pageComposite.setBackgroundMode(SWT.INHERIT_DEFAULT);

        Composite contentComposite = new Composite(pageComposite, SWT.NONE);
        {
            GridLayout contentLayout = new GridLayout();
            contentLayout.numColumns = 1;
            contentLayout.marginWidth = 60;
            contentLayout.marginHeight = 0;
            contentLayout.marginTop = 20;
            contentLayout.verticalSpacing = 10;
            contentComposite.setLayout(contentLayout);

            FormData contentData = new FormData();
            contentData.left = new FormAttachment(0);
            contentData.right = new FormAttachment(100);
            contentData.top = new FormAttachment(0);
            // The -36 offset stops the content 36 pixels above the bottom; it must match the nav
            // strip's top offset, or the two areas overlap or leave a gap.
            contentData.bottom = new FormAttachment(100, -36);
            contentComposite.setLayoutData(contentData);
        }

        {
            Label label = new Label(contentComposite, 65);
            label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            label.setFont(defaultFont);
            label.setText(EXPLAIN_TEXT);
        }

        // In the single-column grid, children are placed in creation order, so the selector sits
        // between the label and the folder buttons.
        mediaSelector.construct(contentComposite, SWT.BORDER);
        mediaSelector.addSelectionListener(new SafeListener() {
            @Override
            public void safeHandleEvent(Event e) {
                // The guard covers events that arrive before the button exists or after it is
                // disposed. Once enabled, Remove is never disabled again by this page, even after
                // removeCurrent.
                if (removeButton != null && !removeButton.isDisposed()) removeButton.setEnabled(true);
            }
        });

        {
            Composite folderComposite = new Composite(contentComposite, SWT.NONE);
            {
                GridLayout folderLayout = new GridLayout();
                // Two columns put Add and Remove side by side on one row.
                folderLayout.numColumns = 2;
                folderLayout.marginWidth = 0;
                folderLayout.marginHeight = 0;
                folderLayout.horizontalSpacing = 0;
                folderComposite.setLayout(folderLayout);
                GridData folderData = new GridData();
                folderData.grabExcessHorizontalSpace = true;
                folderData.horizontalAlignment = SWT.FILL;
                folderData.verticalIndent = 0;
                folderComposite.setLayoutData(folderData);
            }

            addButton = new Button(folderComposite, SWT.PUSH);
            GridData addData = new GridData();
            addData.widthHint = 155;
            addData.horizontalAlignment = GridData.BEGINNING;
            addButton.setLayoutData(addData);
            addButton.setText(i18n.tr("Add Folder"));
            addButton.addListener(SWT.Selection, new SafeListener() {
                @Override
                public void safeHandleEvent(Event event) {
                    mediaSelector.browseAndAddFile();
                }
            });

            removeButton = new Button(folderComposite, SWT.PUSH);
            GridData removeData = new GridData();
            removeData.widthHint = 155;
            removeData.horizontalAlignment = GridData.BEGINNING;
            removeButton.setLayoutData(removeData);
            removeButton.setText(i18n.tr("Remove Folder"));
            // Starts disabled so nothing can be removed before the selector reports a selection.
            removeButton.setEnabled(false);
            removeButton.addListener(SWT.Selection, new SafeListener() {
                @Override
                public void safeHandleEvent(Event event) {
                    mediaSelector.removeCurrent();
                }
            });
        }


        // Previous and next buttons
        Composite navComposite = new Composite(pageComposite, SWT.NONE);
        {
            GridLayout navLayout = new GridLayout();
            navLayout.numColumns = 2;
            navLayout.marginWidth = 60;
            navLayout.marginHeight = 0;
            navLayout.marginBottom = 8;
            navComposite.setLayout(navLayout);

            FormData navData = new FormData();
            navData.left = new FormAttachment(0);
            navData.right = new FormAttachment(100);
            // The strip begins 36 pixels above the bottom edge, the space the content area leaves
            // free.
            navData.top = new FormAttachment(100, -36);
            navData.bottom = new FormAttachment(100);
            navComposite.setLayoutData(navData);
        }
        // Only the exact string "true" shows the button; a missing key, "TRUE" or "yes" all hide
        // it.
        boolean showBack = _params.get("show_back") != null && _params.get("show_back").equals("true");
        backButton = new Button(navComposite, SWT.PUSH);
        {
            GridData backData = new GridData();
            backData.horizontalAlignment = GridData.END;
            backData.verticalAlignment = GridData.END;
            backData.widthHint = 100;
            // Grabbing the spare width pushes both buttons to the right edge. Since setVisible
            // leaves a hidden button in the grid, Next keeps the same position either way.
            backData.grabExcessHorizontalSpace = true;
            backButton.setLayoutData(backData);
            backButton.setText(i18n.tr("Previous"));
            backButton.setVisible(showBack);
            backButton.addListener(SWT.Selection, new SafeListener() {
                @Override
                public void safeHandleEvent(Event event) {
                    // Both buttons are disabled before navigating so a second click cannot trigger
                    // another transition; this page never enables them again.
                    backButton.setEnabled(false);
                    nextButton.setEnabled(false);
                    previous();
                }
            });
        }
        nextButton = new Button(navComposite, SWT.PUSH);
        {
            GridData nextData = new GridData();
            nextData.horizontalAlignment = GridData.END;
            nextData.verticalAlignment = GridData.CENTER;
            nextData.widthHint = 100;
            nextButton.setLayoutData(nextData);
            nextButton.setText(i18n.tr("Next"));
            nextButton.addListener(SWT.Selection, new SafeListener() {
                @Override
                public void safeHandleEvent(Event event) {
                    // Same double-click guard as Previous, applied before next runs.
                    backButton.setEnabled(false);
                    nextButton.setEnabled(false);
                    next();
                }
            });
        }

        return pageComposite;

    }

    @Override
    public void onNext() throws SetupClientException {
        // Folder changes made on this page are committed here; a SetupClientException from this
        // call propagates to the wizard's caller.
        mediaSelector.apply();
    }

}
