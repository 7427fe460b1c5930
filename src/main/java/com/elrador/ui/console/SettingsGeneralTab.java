/*
 * Builds and runs the "General" settings tab. constructTab creates the widget groups, and which
 * groups appear depends on AppSettings.isVirgaApp(), the platform and whether iTunes is installed.
 * The groups are storage usage, computer name, Windows drive letter, behavior checkboxes and
 * iTunes options. reset copies stored settings into the widgets, apply writes changed widget
 * values back to AppSettings and MiscSettings, and refresh reads quota figures on a background
 * thread before updating the label and bar on the UI thread. Widget fields stay null unless their
 * branch was built, so apply and reset null-check most of them, and constructTab must run before
 * either is called. Slow work, such as the playlist refresh and saving the computer name, runs off
 * the UI thread and comes back through ZumoUI.asyncExec or syncExec.
 */
package com.elrador.ui.console;

import com.elrador.app.RunnableManager;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.CacheSettings;
import com.elrador.configuration.MiscSettings;
import com.elrador.configuration.whitelabel.ConsoleGeneralSettingsPageConfig;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.file.Quota;
import com.elrador.file.RemoteFile;
import com.elrador.local.server.metadata.LocalServerMetadataService;
import com.elrador.os.NativeHelper;
import com.elrador.os.Platform;
import com.elrador.programs.ITunes;
import com.elrador.programs.MediaProgram;
import com.elrador.swt.GroupComposite;
import com.elrador.swt.SafeListener;
import com.elrador.ui.UIHelper;
import com.elrador.ui.ZumoUI;
import com.elrador.util.SafeRunnable;
import com.elrador.util.URLHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Inherited members used here, such as ui, shell, log, the fonts, HEADER_TEXT_FONT_COLOR,
 * setApplyEnabled and addButtons, come from SettingsConsoleTab. Every edit listener calls
 * setApplyEnabled(true), while apply and reset call it with false.
 */
public class SettingsGeneralTab extends SettingsConsoleTab {
    private static final I18n i18n = I18nFactory.getI18n(SettingsGeneralTab.class, "com.elrador.i18n.Messages");  // $NON-NLS$
    
    /**
     * The four colour strings are read once when the class loads, and the paint listener picks one
     * of them by the current percent.
     */
    private static final String STORAGE_GREEN = ConsoleGeneralSettingsPageConfig.getStorageGreenColor();
    private static final String STORAGE_YELLOW = ConsoleGeneralSettingsPageConfig.getStorageYellowColor();
    private static final String STORAGE_ORANGE = ConsoleGeneralSettingsPageConfig.getStorageOrangeColor();
    private static final String STORAGE_RED = ConsoleGeneralSettingsPageConfig.getStorageRedColor();
    /**
     * Translated once and used as a marker value. getITunesFolderText returns it for a folder that
     * cannot be used, and the Change, Reset and apply paths compare against it by equality to tell
     * a failed lookup from a real path.
     */
    private static final String NOT_FOUND_STRING = i18n.tr("Not Found");
    
    /**
     * Outer composite returned by getTabContent; it is null until constructTab has run.
     */
    protected Composite general;
    protected Text computerName;
    protected Label percentLabel;
    protected Combo driveLetterCombo;
    /**
     * Holds the array from NativeHelper.getAvailableDrives. Combo item i is driveLetters[i], and
     * apply relies on this when it looks up the stored letter by getSelectionIndex.
     */
    protected String[] driveLetters;
    /**
     * Storage used, as a whole percentage clamped to 0..100 by refresh. The paint listener reads
     * it, and refresh's UI callback writes it, so both accesses happen on the UI thread. It starts
     * at 0, so the bar shows its minimum stub until the first refresh finishes.
     */
    protected long percent = 0;
    /**
     * With a single thread, quota fetches from repeated refresh calls run one at a time in the
     * order they were submitted.
     */
    protected ExecutorService refreshExecutor = Executors.newSingleThreadExecutor();
    protected Button runOnStartupButton;
    protected Button sleepControlButton;
    protected Button autoUpdateButton;

    private Text iTunesFolderTextBox;
    private Button syncPlaylistsButton;
    private Button iTunesArtworkButton;
    
    /**
     * Looked up once when the object is created; constructTab uses isInstalled() to decide whether
     * the iTunes group is built at all.
     */
    ITunes iTunes = (ITunes) MediaProgram.getInstance(MediaProgram.Type.iTunes);
    
    public SettingsGeneralTab(
            ZumoUI ui,
            final Shell shell,
            SettingsConsolePage consolePage) {        
        super(ui, shell, consolePage);
    }
    
    /**
     * shutdown lets an already queued quota fetch finish but refuses new tasks, so a refresh
     * submitted after dispose is rejected by the executor with RejectedExecutionException.
     */
    public void dispose() {
        refreshExecutor.shutdown();
    }
    
    public String getTabName() {
        return i18n.tr("General");
    }

    public Composite getTabContent() {
        return general;
    }

    /**
     * Builds the tree general, then mainContent, then one GroupComposite per section, and calls
     * addButtons last. The flags go only to the outer wrapper. Each section is created only under
     * the same isVirgaApp/platform condition that apply and reset later test, which keeps the
     * null-checked fields in step with what is shown.
     */
    public void constructTab(Composite parent, int flags) {
        
        // Wrapper.
        general = new Composite(parent, flags);
        
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        general.setLayout(layout);
        
        // Fills both directions so the tab takes all the space its parent gives it.
        GridData data = new GridData();
        data.grabExcessHorizontalSpace = true;
        data.horizontalAlignment = SWT.FILL;
        data.grabExcessVerticalSpace = true;
        data.verticalAlignment = SWT.FILL;
        general.setLayoutData(data);
        
        // Main tab content is one column.

        Composite mainContent = new Composite(general, SWT.NONE);    
        
        layout = new GridLayout();
        layout.numColumns = 1;
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        // The 15-pixel vertical spacing separates the stacked section groups.
        layout.verticalSpacing = 15;
        mainContent.setLayout(layout);
        
        data = new GridData();
        data.grabExcessHorizontalSpace = true;
        data.grabExcessVerticalSpace = true;
        data.horizontalAlignment = SWT.FILL;
        data.verticalAlignment = SWT.FILL;
        mainContent.setLayoutData(data);
        
        // Storage.
        
        if (!AppSettings.isVirgaApp()) {
            
            // The storage section is built only when isVirgaApp() is false, which is also the only
            // case in which refresh does any work. Otherwise percentLabel stays null.
            GroupComposite storage = new GroupComposite(mainContent, SWT.NONE);
            
            layout = new GridLayout();
            layout.numColumns = 2;
            layout.marginHeight = 10;
            layout.marginBottom = 10;
            layout.marginWidth = 20;
            layout.horizontalSpacing =30;
            storage.setLayout(layout);
            
            data = new GridData();
            data.grabExcessHorizontalSpace = true;
            data.horizontalAlignment = SWT.FILL;
            storage.setLayoutData(data);
            storage.setBackgroundMode(SWT.INHERIT_DEFAULT);
    
            storage.setText(i18n.tr("Storage Usage"));
            storage.setFont(headerFont);
            storage.setForeground(ui.getColor(HEADER_TEXT_FONT_COLOR));
            
            percentLabel = new Label(storage, SWT.NONE);
            
            data = new GridData();
            data.grabExcessHorizontalSpace = true;
            data.horizontalAlignment = SWT.FILL;
            // Spanning both columns puts the usage text alone on the first row, so the bar and the
            // Upgrade button share the second row.
            data.horizontalSpan = 2;
            percentLabel.setLayoutData(data);
            
            // Manual progress bar.
            
            final Composite storageBar = new Composite(storage, SWT.NONE);
    
            data = new GridData();
            // The bar has a fixed 200x16 size, so the paint listener scales the fill to whatever
            // width getBounds reports.
            data.widthHint = 200;
            data.heightHint = 16;
            data.verticalAlignment = GridData.CENTER;
            storageBar.setLayoutData(data);
            
            // The bar is drawn by hand on each repaint from the percent field, so a redraw is all
            // that is needed to show a new value.
            storageBar.addListener(SWT.Paint, new SafeListener() {
                public void safeHandleEvent(Event event) {
                
                    Rectangle rect = storageBar.getBounds();
                    GC gc = event.gc;
                    
                    // Background.
                    
                    gc.setBackground(ui.getColor("FFFFFF"));
                    gc.fillRoundRectangle(0, 0, rect.width, rect.height, 4, 4);
                    
                    // Outline.
                    
                    gc.setForeground(ui.getColor("000000"));
                    // The outline is drawn one or two pixels short of the full bounds so its right
                    // and bottom strokes stay inside the composite and are not clipped.
                    gc.drawRoundRectangle(0, 0, rect.width - 2, rect.height - 1, 4, 4);
                    
                    // Progress bar.
                    
                    if (percent <= 50) {
                        // Thresholds are inclusive upper bounds: 0–50 is green, 51–75 yellow,
                        // 76–95 orange and 96–100 red. For example, percent 80 skips the first two
                        // tests and takes orange.
                        gc.setBackground(ui.getColor(STORAGE_GREEN));
                    } else if (percent <= 75) {
                        gc.setBackground(ui.getColor(STORAGE_YELLOW));
                    } else if (percent <= 95) {
                        gc.setBackground(ui.getColor(STORAGE_ORANGE));
                    } else {
                        gc.setBackground(ui.getColor(STORAGE_RED));
                    }
    
                    // percent is a long, so the product is computed in long before the cast. With
                    // a width of 200 and percent 37 this gives 7400/100 = 74, and right = 70. With
                    // percent 0 the result is 0, and Math.max gives right = 4, so a 4-pixel stub
                    // is always drawn.
                    int percentWidth = (int) (rect.width * percent / 100);
                    int right = Math.max(4, percentWidth - 4);
                    
                    // The fill starts 2 pixels in from the top-left and is 4 pixels shorter than
                    // the bar, leaving a 2-pixel border above and below inside the outline.
                    gc.fillRoundRectangle(2, 2, right, rect.height - 4, 2, 2);
                }
            });
            
            Button upgrade = new Button(storage, SWT.PUSH);
            
            data = new GridData();
            data.horizontalAlignment = GridData.BEGINNING;
            data.widthHint = 100;
            upgrade.setLayoutData(data);
            
            upgrade.setText(i18n.tr("Upgrade"));
            
            upgrade.addListener(SWT.Selection, new SafeListener() {
                public void safeHandleEvent(Event event) {
                    // Opens the billing page through URLHelper's login launcher, with a source
                    // query parameter tagging the request as coming from this console.
                    URLHelper.launchPageWithLogin("/settings/billing?source=c_console");
                }
            });
        
        }
                
        // Computer name.
        
        GroupComposite computer = new GroupComposite(mainContent, SWT.NONE);
        
        // The computer name section is built in every configuration, so computerName is never null
        // once constructTab has run; apply and reset use it without a check.
        layout = new GridLayout();
        layout.numColumns = 1;
        layout.marginHeight = 5;
        layout.marginBottom = 5;
        layout.marginWidth = 20;
        computer.setLayout(layout);
        
        data = new GridData();
        data.grabExcessHorizontalSpace = true;
        data.horizontalAlignment = SWT.FILL;
        computer.setLayoutData(data);
        
        computer.setBackgroundMode(SWT.INHERIT_DEFAULT);
        computer.setText(i18n.tr("Computer Name"));
        computer.setFont(headerFont);
        computer.setForeground(ui.getColor(HEADER_TEXT_FONT_COLOR));
        
        Label description = new Label(computer, SWT.WRAP);
        
        data = new GridData();
        data.verticalAlignment = GridData.CENTER;
        description.setLayoutData(data);
        
        description.setText(i18n.tr("A unique name to recognize this computer on your devices."));
        description.setFont(defaultFont);
        
        // A single-line bordered field that holds the name exactly as stored; apply trims it
        // before saving.
        computerName = new Text(computer, SWT.BORDER | SWT.SINGLE);
        
        data = new GridData();
        data.verticalAlignment = GridData.CENTER;
        data.grabExcessHorizontalSpace = true;
        data.horizontalAlignment = SWT.FILL;
        computerName.setLayoutData(data);
        
        computerName.setFont(smallFont);
        
        computerName.addListener(SWT.Verify, new SafeListener() {
            public void safeHandleEvent(Event event) {
                // An empty edit to an empty field is accepted unchecked. Otherwise the proposed
                // text is built by splicing event.text into the current range, and the edit is
                // rejected when that whole string matches the invalid-characters pattern
                // (String.matches requires a full match).
                if (computerName.getText().equals("") && event.text.equals("")) return;
                StringBuilder text = new StringBuilder();
                text.append(computerName.getText());
                // Example: with current text "abc" and a paste of "XY" over the range 1..2, the
                // candidate is "aXYc". A plain keystroke at the end, where start = end = 3, gives
                // "abcd".
                text.replace(event.start, event.end, event.text);
                if (text.toString().matches(RemoteFile.getInvalidCharsRegex(false))) event.doit = false;
            }
        });
        
        // Modify also fires on programmatic setText, for example from reset or from apply's
        // failure handler. Any code that sets this text and wants the Apply state off must call
        // setApplyEnabled(false) afterwards.
        computerName.addListener(SWT.Modify, new SafeListener() {
            public void safeHandleEvent(Event event) {
                setApplyEnabled(true);
            }
        });        

        // Drive letter.
        
        if (!AppSettings.isVirgaApp() && Platform.isWindows()) {
            
            // The condition matches the one in apply, so driveLetterCombo and driveLetters exist
            // whenever apply reads them.
            GroupComposite drive = new GroupComposite(mainContent, SWT.NONE);
            
            layout = new GridLayout();
            layout.numColumns = 1;
            layout.marginHeight = 10;
            layout.marginBottom = 5;
            layout.marginWidth = 20;
            drive.setLayout(layout);
            
            data = new GridData();
            data.grabExcessHorizontalSpace = true;
            data.horizontalAlignment = SWT.FILL;
            drive.setLayoutData(data);
            
            drive.setBackgroundMode(SWT.INHERIT_DEFAULT);
            drive.setText(i18n.tr("Drive Letter"));
            drive.setFont(headerFont);
            drive.setForeground(ui.getColor(HEADER_TEXT_FONT_COLOR));
            
            description = new Label(drive, SWT.WRAP);
            
            data = new GridData();
            data.verticalAlignment = GridData.CENTER;
            data.grabExcessHorizontalSpace = true;
            data.horizontalAlignment = SWT.FILL;

            description.setLayoutData(data);
            // The brand name from GeneralConfig is placed into the {0} slot of the translated
            // message.
            description.setText( i18n.tr("Select the drive letter you would like {0} to use.", GeneralConfig.getBrandName()));
            description.setFont(defaultFont);
            
            Label note = new Label(drive, SWT.WRAP);
            
            data = new GridData();
            data.verticalAlignment = GridData.CENTER;
            data.grabExcessHorizontalSpace = true;
            data.horizontalAlignment = SWT.FILL;
        
            note.setLayoutData(data);
            note.setText(i18n.tr("(After applying the settings you will need to restart {0} to change the drive letter.)", GeneralConfig.getBrandName()));
            note.setFont(smallFont);
            
            // Label and combo go in a separate two-column composite.
    
            Composite wrapper = new Composite(drive, SWT.NONE);
            
            layout = new GridLayout();
            layout.numColumns = 2;
            layout.horizontalSpacing = 10;
            layout.marginWidth = 0;
            layout.marginHeight = 0;
            wrapper.setLayout(layout);
            
            data = new GridData();
            data.verticalAlignment = GridData.CENTER;
            wrapper.setLayoutData(data);
            
            Label label = new Label(wrapper, SWT.NONE);
            
            data = new GridData();
            data.verticalAlignment = GridData.CENTER;
            data.horizontalAlignment = GridData.END;
            label.setLayoutData(data);
            
            label.setText(i18n.tr("Drive letter:"));
            label.setFont(defaultFont);
            
            // READ_ONLY limits the choice to the listed drives. apply indexes driveLetters with
            // getSelectionIndex, so it expects a selection, which reset provides.
            driveLetterCombo = new Combo(wrapper, SWT.READ_ONLY);
            
            data = new GridData();
            data.widthHint = 150;
            data.verticalAlignment = GridData.CENTER;
            driveLetterCombo.setLayoutData(data);   
            
            // The drive list is fetched once and kept in the field, so reset reuses the same array
            // and combo index i keeps matching driveLetters[i].
            if (driveLetters == null) {
                driveLetters = NativeHelper.getAvailableDrives();    
                driveLetterCombo.setItems(driveLetters);
            }
            
            driveLetterCombo.setItems(driveLetters); 
            
            driveLetterCombo.addListener(SWT.Selection, new SafeListener() {
                public void safeHandleEvent(Event event) {
                    setApplyEnabled(true);
                }
            });
        }
        
        // Behaviors. 
        
        if (AppSettings.isVirgaApp()) {
            // The behavior and iTunes sections are built only when isVirgaApp() is true, the
            // opposite of the storage and drive sections. Their fields stay null otherwise, which
            // is why apply and reset guard them.
            GroupComposite behaviors = new GroupComposite(mainContent, SWT.NONE);
            
            layout = new GridLayout();
            layout.numColumns = 1;
            layout.marginHeight = 10;
            layout.marginBottom = 5;
            layout.marginWidth = 20;
            behaviors.setLayout(layout);
            
            data = new GridData();
            data.grabExcessHorizontalSpace = true;
            data.horizontalAlignment = SWT.FILL;
            behaviors.setLayoutData(data);
            
            behaviors.setBackgroundMode(SWT.INHERIT_DEFAULT);
            behaviors.setText(i18n.tr("Behavior"));
            behaviors.setFont(headerFont);
            behaviors.setForeground(ui.getColor(HEADER_TEXT_FONT_COLOR));
            
            runOnStartupButton = new Button(behaviors, SWT.CHECK);
        
            // On Linux " (Gnome)" is appended before translation, so the Linux label is looked up
            // under a different translation key from the plain one.
            String startupText = "Run on start up";
            if (Platform.isLinux()) {
                startupText += " (Gnome)";
            }
            
            data = new GridData();
            data.verticalIndent = 4;
            data.verticalAlignment = GridData.CENTER;
            runOnStartupButton.setLayoutData(data);
            runOnStartupButton.setText(i18n.tr(startupText));
            runOnStartupButton.setFont(defaultFont);
            runOnStartupButton.addListener(SWT.Selection, new SafeListener() {
                public void safeHandleEvent(Event event) {
                    setApplyEnabled(true);
                }
            });        
            
            // The sleep option is not built on Linux, so sleepControlButton stays null there;
            // apply and reset skip it through their null checks.
            if (!Platform.isLinux()) {
                sleepControlButton = new Button(behaviors, SWT.CHECK);
                
                data = new GridData();
                data.verticalIndent = 4;
                data.verticalAlignment = GridData.CENTER;
                sleepControlButton.setLayoutData(data);
                
                sleepControlButton.setText(i18n.tr("Prevent computer from going to sleep"));
                sleepControlButton.setFont(defaultFont);
                
                sleepControlButton.addListener(SWT.Selection, new SafeListener() {
                    public void safeHandleEvent(Event event) {
                        setApplyEnabled(true);
                    }
                });
            }        

            autoUpdateButton = new Button(behaviors, SWT.CHECK);
            
            data = new GridData();
            data.verticalIndent = 4;
            data.verticalAlignment = GridData.CENTER;
            autoUpdateButton.setLayoutData(data);
            
            autoUpdateButton.setText(i18n.tr("Allow automatic software updates"));
            autoUpdateButton.setFont(defaultFont);

            autoUpdateButton.addListener(SWT.Selection, new SafeListener() {
                public void safeHandleEvent(Event event) {
                    setApplyEnabled(true);
                }
            });
            
            // Only show the iTunes settings when iTunes is installed.
            if (iTunes.isInstalled()) {
                // If iTunes is not installed, iTunesFolderTextBox, iTunesArtworkButton and
                // syncPlaylistsButton all stay null. They are either all built together or not at
                // all, so a non-null text box in apply implies syncPlaylistsButton exists for
                // syncPlaylists.
                GroupComposite itunes = new GroupComposite(mainContent, SWT.NONE);
                
                layout = new GridLayout();
                layout.numColumns = 1;
                layout.marginHeight = 10;
                layout.marginBottom = 5;
                layout.marginWidth = 20;
                itunes.setLayout(layout);
                
                data = new GridData();
                data.grabExcessHorizontalSpace = true;
                data.horizontalAlignment = SWT.FILL;
                itunes.setLayoutData(data);
                
                itunes.setBackgroundMode(SWT.INHERIT_DEFAULT);
                itunes.setText(i18n.tr("iTunes"));
                itunes.setFont(headerFont);
                itunes.setForeground(ui.getColor(HEADER_TEXT_FONT_COLOR));
                
                // A single tooltip string is shared by the label, the text box and the Change
                // button.
                final String ITUNES_FOLDER_TOOLTIP_TEXT = 
                    i18n.tr("You only need to change this if you have moved the iTunes XML file from its default location."); 
                Label iTunesFolderLabel = new Label(itunes, SWT.WRAP);
                
                data = new GridData();
                data.verticalAlignment = GridData.CENTER;
                iTunesFolderLabel.setLayoutData(data);
                
                iTunesFolderLabel.setText(i18n.tr("iTunes Configuration Folder:"));
                iTunesFolderLabel.setToolTipText(ITUNES_FOLDER_TOOLTIP_TEXT);
                iTunesFolderLabel.setFont(defaultFont);
                
                Composite iTunesTextboxAndButton = new Composite(itunes, SWT.NONE);
                
                layout = new GridLayout();
                layout.numColumns = 3;
                layout.horizontalSpacing = 10;
                layout.marginWidth = 0;
                layout.marginHeight = 0;
                iTunesTextboxAndButton.setLayout(layout);
                
                data = new GridData();
                data.verticalAlignment = GridData.CENTER;
                iTunesTextboxAndButton.setLayoutData(data);
                
                // The text box is read-only. Only the initial value, Change, Reset and reset()
                // write to it, always with getITunesFolderText output, so it holds either an
                // absolute path of an existing directory or NOT_FOUND_STRING.
                iTunesFolderTextBox = new Text(iTunesTextboxAndButton, SWT.SINGLE);

                data = new GridData();
                data.widthHint = 200;
                iTunesFolderTextBox.setLayoutData(data);
                iTunesFolderTextBox.setEditable(false);
                iTunesFolderTextBox.setText(getITunesFolderText());
                iTunesFolderTextBox.setToolTipText(ITUNES_FOLDER_TOOLTIP_TEXT);
                iTunesFolderTextBox.setFont(defaultFont);

                Button iTunesFolderButton = new Button(iTunesTextboxAndButton, SWT.PUSH);
                iTunesFolderButton.setText(i18n.tr("Change..."));
                iTunesFolderButton.setToolTipText(ITUNES_FOLDER_TOOLTIP_TEXT);
                iTunesFolderButton.setFont(defaultFont);
                iTunesFolderButton.addListener(SWT.Selection, new SafeListener() {
                    public void safeHandleEvent(Event event) {
                        // The dialog starts in the default user cache root on Windows and in the
                        // user's home directory elsewhere.
                        DirectoryDialog dialog = new DirectoryDialog(ui.getShell(), SWT.APPLICATION_MODAL);
                        dialog.setText(i18n.tr("Add Folder"));
                        if (Platform.isWindows()) {
                            dialog.setFilterPath(CacheSettings.getDefaultUserCacheDirRoot().getAbsolutePath());
                        } else {
                            dialog.setFilterPath(System.getProperty("user.home"));
                        }
                        // open() returns null when the dialog is cancelled, and in that case
                        // nothing changes.
                        String selectedFolderName = dialog.open();
                        if (selectedFolderName != null) {
                            File selectedFolder = new File(selectedFolderName);
                            String text = getITunesFolderText(selectedFolder);
                            
                            // getITunesFolderText fails for a non-null File only when it is
                            // missing or is not a directory, so one of the two messages below is
                            // always set before the box opens.
                            if (StringUtils.isEmpty(text) || NOT_FOUND_STRING.equals(text)) {
                                MessageBox messageBox = new MessageBox(ui.getShell(), SWT.ICON_ERROR | SWT.OK);
                                messageBox.setText(i18n.tr("Error selecting folder"));
                                if (!selectedFolder.exists()) {
                                    messageBox.setMessage(selectedFolder + i18n.tr(" does not exist!"));
                                } else if (!selectedFolder.isDirectory()) {
                                    messageBox.setMessage(selectedFolder + i18n.tr(" is not a directory!"));
                                }
                                messageBox.open();
                            } else {
                                // Only a valid selection changes the box. It enables Apply even
                                // when the path equals the stored one, but apply then saves
                                // nothing because the text matches.
                                iTunesFolderTextBox.setText(text);
                                setApplyEnabled(true);
                            }
                        }
                    }
                });
                
                Button resetButton = new Button(iTunesTextboxAndButton, SWT.PUSH);
                resetButton.setText(i18n.tr("Reset"));
                resetButton.setFont(defaultFont);
                resetButton.addListener(SWT.Selection, new SafeListener() {
                    public void safeHandleEvent(Event event) {
                        // The default folder's text is shown even when it is NOT_FOUND_STRING.
                        // Apply is enabled only for a valid path that differs from the stored one.
                        // For example, with stored folder /a and an existing default /b, the box
                        // shows /b and Apply is enabled; with a missing default it shows the
                        // marker, and apply would skip it.
                        File defaultFolder = AppSettings.getDefaultITunesFolder();
                        String text = getITunesFolderText(defaultFolder);
                        String currentText = getITunesFolderText();
                        iTunesFolderTextBox.setText(text);
                        if (!StringUtils.isEmpty(text) && !NOT_FOUND_STRING.equals(text) && !text.equals(currentText)) {
                            setApplyEnabled(true);
                        }
                    }
                });

                iTunesArtworkButton = new Button(itunes, SWT.CHECK);
                
                iTunesArtworkButton.setText(i18n.tr("Grab artwork from iTunes"));
                iTunesArtworkButton.setFont(defaultFont);

                iTunesArtworkButton.addListener(SWT.Selection, new SafeListener() {
                    public void safeHandleEvent(Event event) {
                        setApplyEnabled(true);
                    }
                });
                
                // Refresh playlists acts at once through syncPlaylists rather than waiting for
                // apply.
                syncPlaylistsButton = new Button(itunes, SWT.PUSH);
                
                data = new GridData();
                data.verticalIndent = 10;
                data.verticalAlignment = GridData.CENTER;
                syncPlaylistsButton.setLayoutData(data);
                
                syncPlaylistsButton.setText(i18n.tr("Refresh playlists"));
                syncPlaylistsButton.setFont(defaultFont);
                
                syncPlaylistsButton.addListener(SWT.Selection, new SafeListener() {
                    public void safeHandleEvent(Event event) {
                        syncPlaylists();
                    }
                });
            }
        }
        
        // Added after mainContent, so in the one-column wrapper the buttons sit below all the
        // sections.
        addButtons(general);
    }

    /**
     * Resolves the folder currently stored in AppSettings. apply and the Reset button use it as
     * the baseline that tells them whether the box has changed.
     */
    private String getITunesFolderText() {
        File folder = AppSettings.getITunesFolder();
        return getITunesFolderText(folder);
    }

    private String getITunesFolderText(File folder) {
        // Null is tested first so that exists() and isDirectory() are only called on a real File.
        // Each failure is logged with the reason before the marker is returned.
        if (folder == null || !folder.exists() || !folder.isDirectory()) {
            if (folder != null) {
                log.info("iTunes folder text failed, folder=" + folder + " exists? " + folder.exists() + 
                        " directory? " + folder.isDirectory());
            } else {
                log.info("iTunes folder text failed, folder=" + folder);
            }
            return NOT_FOUND_STRING;
        }
        return folder.getAbsolutePath();
    }

    /**
     * Must be called on the UI thread, because it disables the button directly. Disabling first
     * stops repeated clicks from queuing more refreshes while one is running. The button is
     * re-enabled only when the scheduled task ends.
     */
    private void syncPlaylists() {
        syncPlaylistsButton.setEnabled(false);
        RunnableManager.getInstance().scheduleOneTimeTask(new SafeRunnable() {
            @Override
            public void safeRun() {
                boolean success = false;
                boolean showErrorDetails = false;
                try {
                    // Three outcomes are possible: a true return is silent, FileNotFoundException
                    // shows the "could not find XML" message, and any other exception or a false
                    // return shows the generic error.
                    success = LocalServerMetadataService.getInstance().refreshITunesPlaylists(true);
                } catch (FileNotFoundException e) {
                    showErrorDetails = true;
                    log.info("Could not find an iTunes XML file in " + getITunesFolderText());
                } catch (Exception e) {
                    log.info("Could not refresh playlists from folder " + getITunesFolderText(), e);
                }
                
                if (!success) {
                    if (showErrorDetails) {
                        ZumoUI.getInstance().showMessage(i18n.tr("Could not find an iTunes XML file in your iTunes directory."));
                    } else {
                        ZumoUI.getInstance().showMessage(i18n.tr("An error occurred refreshing your playlists.  Please try again later."));
                    }
                }
                // Runs whether the refresh succeeded or failed. It checks isDisposed because the
                // tab may have been closed while the task ran, and touching a disposed widget
                // would throw.
                ZumoUI.asyncExec(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        if (syncPlaylistsButton != null && !syncPlaylistsButton.isDisposed()) {
                            syncPlaylistsButton.setEnabled(true);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void apply() {
        
        // Apply is switched off before anything is saved, so the settings below are written once
        // per click.
        setApplyEnabled(false);
        
        if (!AppSettings.isVirgaApp() && Platform.isWindows()) {
            // The chosen letter is only stored here; the note in the drive section says a restart
            // is needed for it to take effect.
            MiscSettings.setDriveToMount(driveLetters[driveLetterCombo.getSelectionIndex()]);
        }
        
        if (AppSettings.isVirgaApp()) {
        
            // Each AppSettings value is written and saved only when the widget differs from the
            // stored value. A null widget means the option was not built on this platform and is
            // left alone.
            if ((runOnStartupButton != null) && (runOnStartupButton.getSelection() != AppSettings.getRunOnStartup())) {
                
                AppSettings.setRunOnStartup(runOnStartupButton.getSelection());
                AppSettings.save();        
            }
            
            if ((sleepControlButton != null) && (AppSettings.getLocalServerPreventSleepEnabled() != sleepControlButton.getSelection())) {
                
                AppSettings.setLocalServerPreventSleepEnabled(sleepControlButton.getSelection());
                AppSettings.save();
            }
            
            if ((autoUpdateButton != null) && (AppSettings.getAutoUpdateEnabled() != autoUpdateButton.getSelection())) {
                
                AppSettings.setAutoUpdateEnabled(autoUpdateButton.getSelection());
                AppSettings.save();
            }
            
            if ((iTunesArtworkButton != null) && (AppSettings.getITunesArtworkEnabled() != iTunesArtworkButton.getSelection())) {
                AppSettings.setITunesArtworkEnabled(iTunesArtworkButton.getSelection());
                AppSettings.save();
            }
            
            if (iTunesFolderTextBox != null) {
                String text = iTunesFolderTextBox.getText();
                String originalText = getITunesFolderText();
                // Only a real path that differs from the stored folder is saved. After saving,
                // playlists are refreshed from the new location; syncPlaylistsButton exists here
                // because the text box is built in the same iTunes group.
                if (!StringUtils.isEmpty(text) && !NOT_FOUND_STRING.equals(text) && !text.equals(originalText)) {
                    AppSettings.setITunesFolder(new File(text));
                    AppSettings.save();        
                    syncPlaylists();
                }
            }
        }
        
        // The text is read and trimmed on the UI thread, because SWT widgets may only be accessed
        // from the thread that created them; the background thread below only sees this captured
        // string.
        final String name = computerName.getText().trim();
        
        // Set the computer name off the UI thread.
        new Thread(new SafeRunnable() {
            @Override
            public void safeRun() {
                try {
                    // Saved on the "ApplySettings" thread on every apply, even if the name is
                    // unchanged. If it throws, the field is restored on the UI thread from the
                    // stored name. That setText fires Modify, so Apply becomes enabled again, and
                    // the exception's message is shown through i18n.tr.
                    AppSettings.setComputerName(name);
                } catch (final Exception ex) {
                    ZumoUI.syncExec(new SafeRunnable() {
                        @Override
                        public void safeRun() {
                            computerName.setText(AppSettings.getComputerName());
                            MessageBox messageBox = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                            messageBox.setText(i18n.tr("Change Computer Name Failed"));
                            messageBox.setMessage(i18n.tr(ex.getMessage()));
                            messageBox.open();
                        }
                    });
                }
            }
        }, "ApplySettings").start();
    }

    /**
     * Loads stored values into every widget that exists. setApplyEnabled(false) must stay last,
     * because setText calls fire Modify listeners that would otherwise leave Apply enabled.
     */
    public void reset() {
        
        computerName.setText(AppSettings.getComputerName());
        
        if (AppSettings.isVirgaApp()) {
            if (runOnStartupButton != null) {
                runOnStartupButton.setSelection(AppSettings.getRunOnStartup());
            }
            
            if (sleepControlButton != null) {
                sleepControlButton.setSelection(AppSettings.getLocalServerPreventSleepEnabled());
            }
    
            if (autoUpdateButton != null) {
                autoUpdateButton.setSelection(AppSettings.getAutoUpdateEnabled());
            }
            
            if (iTunesArtworkButton != null) {
                iTunesArtworkButton.setSelection(AppSettings.getITunesArtworkEnabled());
            }
            
            if (iTunesFolderTextBox != null) {
                iTunesFolderTextBox.setText(getITunesFolderText());
            }
            
        } else if (Platform.isWindows()) {            
            
            // Index 0 is the fallback when the stored letter is not among the available drives.
            // For example, if the stored value equals the third entry, the loop stops at i = 2; if
            // it matches nothing, the first drive is selected.
            int letter = 0;
            if (driveLetters == null) {
                driveLetters = NativeHelper.getAvailableDrives();
            }
            String currentLetterString = MiscSettings.getDriveToMount();
            for (int i = 0; i < driveLetters.length; i++) {
                if (currentLetterString.equals(driveLetters[i])) {
                    letter = i;
                    break;
                }
            }
            driveLetterCombo.select(letter);
        }
        
        setApplyEnabled(false);
    }

    /**
     * Does nothing for isVirgaApp(), because the storage widgets are not built then. Otherwise the
     * quota call runs on refreshExecutor, and its results are captured as final values and handed
     * to the UI thread.
     */
    public void refresh() {

        if (AppSettings.isVirgaApp())
            return;
        
        refreshExecutor.submit(new SafeRunnable() {
            public void safeRun() { 
                final Quota quota = Quota.getQuota();
                final long storageUsed = quota.getStorageUsed(true);
                final long storageLeft = quota.getStorageLeftLocal();
                final long storageLimit = quota.getStorageLimit();
                ZumoUI.asyncExec(new SafeRunnable() {
                    public void safeRun() { 
                        // The UI callback may run after the tab is gone, so it stops when the
                        // label is null or already disposed.
                        if (percentLabel == null || percentLabel.isDisposed()) return;
                        StringBuilder storage = new StringBuilder();
                        storage.append(UIHelper.readableBytes(storageUsed, 1));
                        storage.append(" ");
                        storage.append(i18n.tr("used"));
                        storage.append(" | "); 
                        // A negative amount left means the account is over quota: it is shown
                        // negated and labelled "over" instead of "free".
                        if (storageLeft < 0) {
                            storage.append(UIHelper.readableBytes(-1*storageLeft, 1));
                            storage.append(" ");
                            storage.append(i18n.tr("over"));
                        } else {
                            storage.append(UIHelper.readableBytes(storageLeft, 1));
                            storage.append(" ");
                            storage.append(i18n.tr("free"));
                        }
                        percentLabel.setText(storage.toString());
                        // A zero limit counts as full, which avoids division by zero. Example: 3
                        // GB used of 10 GB gives 30. Over quota, 12 GB of 10 GB gives 120, which
                        // is clamped to 100 and drawn red.
                        percent = (storageLimit == 0) ? 100 : storageUsed * 100 / storageLimit;
                        percent = Math.max(0, Math.min(100, percent));
                        // The label's new length can change its size, so the group is laid out
                        // again. Then its whole client area, children included, is redrawn so the
                        // paint listener repaints the bar with the new percent.
                        percentLabel.getParent().layout(true, true);
                        Rectangle area = percentLabel.getParent().getClientArea();
                        percentLabel.getParent().redraw(area.x, area.y, area.width, area.height, true);
                    } 
                });
            }
        });
    }
}
