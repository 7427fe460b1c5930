/*
 * Builds the settings tab where the user picks which notifications to receive and, on macOS,
 * whether to use a grayscale menu bar icon. constructTab creates the widgets, toggling any
 * checkbox only enables Apply through setApplyEnabled, reset copies stored UISettings values into
 * the checkboxes, and apply writes the checkbox states back. The notification widgets exist only
 * when AppSettings.isVirgaApp() is false, and the media checkbox only when hasItunes is true, so
 * apply and reset repeat those exact checks before touching them; the macOS checkbox is guarded by
 * a null check instead. constructTab must run before reset or apply, since both read the widgets
 * it creates.
 */
package com.elrador.ui.console;

import com.elrador.app.Application;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.UISettings;
import com.elrador.notification.NotificationType;
import com.elrador.os.Platform;
import com.elrador.programs.MediaProgram;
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class SettingsExperienceTab extends SettingsConsoleTab {

    /**
     * Message catalog for every user-visible string in this tab; tr returns the text translated
     * for the current locale.
     */
    protected static I18n i18n = I18nFactory.getI18n(SettingsExperienceTab.class,
            "com.elrador.i18n.Messages");

    /**
     * When true, apply first asks the user to confirm a restart and, after saving, restarts the
     * application; the constructor starts it at false.
     */
    protected boolean requireRestart;
    /**
     * Evaluated once per instance, so the media checkbox is created, read and written only if the
     * program was installed when this tab was built.
     */
    protected boolean hasItunes = MediaProgram.isInstalled(MediaProgram.Type.iTunes);
    /**
     * Root container returned by getTabContent; null until constructTab runs.
     */
    protected Composite experience;
    /**
     * The notification checkboxes show the inverse of the stored don't-bother flags, so checked
     * means notify; they stay null when isVirgaApp() is true, and the media one also when
     * hasItunes is false.
     */
    protected Button notificationStreamButton;
    protected Button notificationShareButton;
    protected Button notificationMediaButton;
    /**
     * Created only on macOS; apply and reset rely on it staying null on other platforms.
     */
    protected Button macStatusIconButton;
    protected Button macDockButton;

    public SettingsExperienceTab(ZumoUI ui, Shell shell, SettingsConsolePage page) {
        super(ui, shell, page);
        requireRestart = false;
    }

    @Override
    public String getTabName() {
        return i18n.tr("Experience");
    }

    @Override
    public Composite getTabContent() {
        return experience;
    }

    @Override
    public void constructTab(Composite parent, int style) {
        // Outer container fills all the space its parent gives it, with zero margins so that
        // spacing is left to the inner groups.
        experience = new Composite(parent, style);
        GridLayout gl = new GridLayout();
        gl.numColumns = 1;
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        experience.setLayout(gl);
        GridData gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = GridData.FILL;
        gd.grabExcessVerticalSpace = true;
        gd.verticalAlignment = GridData.FILL;
        experience.setLayoutData(gd);

        // Inner column with one group per section and 20 pixels between groups; it grabs the spare
        // height, so it rather than the controls appended by addButtons absorbs extra space.
        Composite sections = new Composite(experience, SWT.NONE);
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

        // For the Virga app the whole notification group is skipped and its three buttons stay
        // null; apply and reset test the same condition before reading them.
        if(!AppSettings.isVirgaApp()) {
            GroupComposite notifications = new GroupComposite(sections, SWT.NONE);
            GridLayout no_l = new GridLayout();
            no_l.numColumns = 1;
            no_l.marginHeight = 10;
            no_l.marginBottom = 10;
            no_l.marginWidth = 20;
            notifications.setLayout(no_l);
            GridData no_gd = new GridData();
            no_gd.grabExcessHorizontalSpace = true;
            no_gd.horizontalAlignment = GridData.FILL;
            notifications.setLayoutData(no_gd);
            // INHERIT_DEFAULT makes the label and checkboxes take the group's background unless
            // they set their own.
            notifications.setBackgroundMode(SWT.INHERIT_DEFAULT);
            notifications.setText(i18n.tr("Notifications"));
            notifications.setFont(headerFont);
            notifications.setForeground(ui.getColor(HEADER_TEXT_FONT_COLOR));

            Label notificationLabel = new Label(notifications, SWT.NONE);
            GridData nl_gd = new GridData();
            nl_gd.verticalAlignment = GridData.CENTER;
            notificationLabel.setLayoutData(nl_gd);
            notificationLabel.setText(i18n.tr("Notify me when:"));
            notificationLabel.setFont(defaultFont);

            notificationStreamButton = new Button(notifications, SWT.CHECK);
            GridData nn_gd = new GridData();
            // The 4-pixel indent separates the first checkbox from the label above it; the later
            // checkboxes keep the default spacing.
            nn_gd.verticalIndent = 4;
            nn_gd.verticalAlignment = GridData.CENTER;
            notificationStreamButton.setLayoutData(nn_gd);
            notificationStreamButton.setText(i18n.tr("I am streaming a file"));
            notificationStreamButton.setFont(defaultFont);
            // A toggle only enables Apply; nothing is stored until apply runs.
            notificationStreamButton.addListener (SWT.Selection, new SafeListener() {
                public void safeHandleEvent (Event event) {
                    setApplyEnabled(true);
                }
            });

            notificationShareButton = new Button(notifications, SWT.CHECK);
            GridData ni_gd = new GridData();
            ni_gd.verticalAlignment = GridData.CENTER;
            notificationShareButton.setLayoutData(ni_gd);
            notificationShareButton.setText(i18n.tr("My files have changed"));
            notificationShareButton.setFont(defaultFont);
            notificationShareButton.addListener (SWT.Selection, new SafeListener() {
                public void safeHandleEvent (Event event) {
                    setApplyEnabled(true);
                }
            });

            // This must match the hasItunes checks in apply and reset, otherwise those methods
            // would reach a null button.
            if (hasItunes) {
                notificationMediaButton = new Button(notifications, SWT.CHECK);
                GridData nd_gd = new GridData();
                nd_gd.verticalAlignment = GridData.CENTER;
                notificationMediaButton.setLayoutData(nd_gd);
                notificationMediaButton.setText(i18n.tr("I have new media to import"));
                notificationMediaButton.setFont(defaultFont);
                notificationMediaButton.addListener(SWT.Selection, new SafeListener() {
                    public void safeHandleEvent(Event event) {
                        setApplyEnabled(true);
                    }
                });
            }
        }

        // The appearance group is built only on macOS, which is why macStatusIconButton is null
        // elsewhere.
        if (Platform.isMacOS()) {
            GroupComposite appearance = new GroupComposite(sections, SWT.NONE);
            GridLayout ap_l = new GridLayout();
            ap_l.numColumns = 1;
            ap_l.marginHeight = 10;
            ap_l.marginBottom = 10;
            ap_l.marginWidth = 20;
            appearance.setLayout(ap_l);
            GridData ap_gd = new GridData();
            ap_gd.grabExcessHorizontalSpace = true;
            ap_gd.horizontalAlignment = GridData.FILL;
            appearance.setLayoutData(ap_gd);
            appearance.setBackgroundMode(SWT.INHERIT_DEFAULT);
            appearance.setText(i18n.tr("Appearance"));
            appearance.setFont(headerFont);
            appearance.setForeground(ui.getColor(HEADER_TEXT_FONT_COLOR));

            macStatusIconButton = new Button(appearance, SWT.CHECK);
            GridData nptt_gd = new GridData();
            nptt_gd.verticalIndent = 4;
            nptt_gd.verticalAlignment = GridData.CENTER;
            macStatusIconButton.setLayoutData(nptt_gd);
            macStatusIconButton.setText(i18n.tr("Use grayscale menu bar icon"));
            macStatusIconButton.setFont(defaultFont);
            macStatusIconButton.addListener(SWT.Selection, new SafeListener() {
                public void safeHandleEvent(Event event) {
                    setApplyEnabled(true);
                }
            });
        }

        // Added last so the inherited buttons come after the sections in the one-column layout.
        addButtons(experience);
    }

    /**
     * Saves the checkbox states to UISettings and disables Apply. If requireRestart is set the
     * user is asked first: Cancel calls reset to restore the stored values, clears the flag and
     * returns without saving; OK saves and then restarts.
     */
    public void apply() {
        if (requireRestart) {
            MessageBox mb = new MessageBox(shell, SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION);
            mb.setText(i18n.tr("Restart ZumoDrive to apply your new settings now?"));
            mb.setMessage(i18n.tr("Certain settings you changed require a restart of ZumoDrive to take effect."));
            // open blocks until the dialog closes and returns the id of the pressed button, SWT.OK
            // or SWT.CANCEL.
            int what = mb.open();
            if (what == SWT.CANCEL) {
                reset();
                requireRestart = false;
                setApplyEnabled(false);
                return;
            }
        }

        setApplyEnabled(false);

        /* Experience */
        if (!AppSettings.isVirgaApp()) {
            // Each stored flag is the negation of its checkbox: a checked stream box stores
            // setDontBother(Stream, false), so stream notifications are shown.
            UISettings.setDontBother(NotificationType.Stream,
                    !notificationStreamButton.getSelection());
            UISettings.setDontBother(NotificationType.FilesChanged,
                    !notificationShareButton.getSelection());
            if (hasItunes)
                UISettings.setDontBother(NotificationType.MediaChanged,
                        !notificationMediaButton.getSelection());
        }
        if (macStatusIconButton != null) {
            // The previous value is read before saving so the tray icons are rebuilt only when the
            // choice actually changed, for example grayscale off to on.
            boolean oldSelection = UISettings.shouldUseBlackIcon();
            UISettings.setUseBlackIcon(macStatusIconButton.getSelection());
            if (oldSelection != macStatusIconButton.getSelection())
                ZumoUI.asyncExec(new SafeRunnable() {
                    public void safeRun() {
                        ZumoUI.getInstance().getTray().setTrayIcons();
                    }
                });
        }
        if (macDockButton != null) {
            UISettings.setShowInDock(macDockButton.getSelection());
        }

        // Restart comes last so every setting above is stored before the application restarts.
        if (requireRestart) Application.getInstance().restart();
    }

    /**
     * Loads stored UISettings into the checkboxes, inverting the don't-bother flags exactly as
     * apply does, so an apply straight after reset stores the same values; it leaves the Apply
     * button as it is.
     */
    public void reset() {
        if (!AppSettings.isVirgaApp()) {
            notificationStreamButton.setSelection(
                    !UISettings.getDontBother(NotificationType.Stream));
            notificationShareButton.setSelection(
                    !UISettings.getDontBother(NotificationType.FilesChanged));
            if (hasItunes)
                notificationMediaButton.setSelection(
                        !UISettings.getDontBother(NotificationType.MediaChanged));
        }
        if (macStatusIconButton != null)
            macStatusIconButton.setSelection(UISettings.shouldUseBlackIcon());
        if (macDockButton != null)
            macDockButton.setSelection(UISettings.shouldShowInDock());
    }

}
