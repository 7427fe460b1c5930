/*
 * Shows the setup wizard page that appears when the server cannot be reached, and lets the user
 * retry or enter proxy settings before retrying. getPageContent builds the fixed header and
 * description, then loadNoConnectionFields fills mainBody with a retry row and a Proxy Settings
 * button. That button swaps mainBody for the form built by loadProxyFields, and the form's Cancel
 * swaps it back; each swap disposes the current body before building the next under content. Each
 * Try Again button reads the proxy form on the UI thread, then pings the server on a task
 * scheduled through RunnableManager, saves any manual proxy values to NetworkSettings, and posts
 * widget changes back through ZumoUI.asyncExec. A spinner task cycles animation frames on the
 * button's label until that label is disposed.
 */
package com.elrador.ui.wizard.setup;

import com.elrador.app.RunnableManager;
import com.elrador.configuration.NetworkSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.configuration.whitelabel.SetupNoConnectionConfig;
import com.elrador.configuration.whitelabel.SetupWizardConfig;
import com.elrador.remote.ServerAPI;
import com.elrador.swt.SafeListener;
import com.elrador.ui.ZumoUI;
import com.elrador.util.ResourceHelper;
import com.elrador.util.SafeRunnable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Relies on the inherited _ui and _parent; widgets are built lazily in getPageContent, so content
 * and mainBody stay null until the wizard asks for the page content.
 */
public class NoConnectionPage extends SetupPage {
	/**
	 * Colour strings handed to _ui.getColor; the header colour is reused for the labels inside
	 * mainBody, and the background colour for both body variants.
	 */
	private static final String HEADER_TEXT_COLOR = "000000";
	private static final String DESCRIPTION_TEXT_COLOR = "000000";
	private static final String BACKGROUND_COLOR = "EDF3F8";
	
	/**
	 * Point sizes for the Verdana fonts built in the constructor; the label font differs from the
	 * default font only by being bold.
	 */
	private static final int DEFAULT_FONT_SIZE = 8;
	private static final int LABEL_FONT_SIZE = 8;
	
	/* Font for normal text  */
	protected Font defaultFont;
	
	/* Font for the proxy settings title */
	protected Font labelFont;
	
	/* Parent container for all the UI elements on the page */
	protected Composite content;
	
	/* Contains the proxy settings / connection settings view */
	protected Composite mainBody;

    /* Buttons/Fields used by  'Proxy Settings' form*/
    protected Button networkProxyAutoButton;
    /**
     * These proxy fields stay null until loadProxyFields first runs, and after Cancel they still
     * point at disposed widgets, which is why the Try Again listener checks both null and
     * isDisposed before reading them.
     */
    protected Button networkProxyManualButton;
    protected Composite networkProxyManualContainer;
    protected Text networkProxyHostText;
    protected Text networkProxyPortText;
    protected Text networkProxyUsernameText;
    protected Text networkProxyPasswordText;
	
    /**
     * Static, so one translator for the bundle is shared by every instance and by the HEADER_TEXT
     * initializer below, which needs it at class load.
     */
    protected static I18n i18n = I18nFactory.getI18n(NoConnectionPage.class,
	"com.elrador.i18n.Messages");
    
    /**
     * Evaluated once when the class loads: the sentence, with the brand name in place of {0}, is
     * used only when the flavor is "hp"; any other flavor gets an empty header label.
     */
    private static final String HEADER_TEXT = GeneralConfig.getFlavor().equals(
	"hp") ? i18n
	.tr("{0} lets you easily access all your content on this netbook by giving you 100GB of secure online storage and backup.", GeneralConfig.getBrandName()) : "";
    
    /**
     * Both fonts are created on the UI's display before any page content exists and handed to
     * _ui.registerResource; the page and the proxy form only reuse them.
     */
    public NoConnectionPage(SetupWizard parent) {
	super(parent);
	defaultFont = new Font(_ui.getDisplay(), "Verdana",
		DEFAULT_FONT_SIZE, SWT.NORMAL);
	if (defaultFont != null) {
	    _ui.registerResource(defaultFont);
	}

	labelFont = new Font(_ui.getDisplay(), "Verdana", LABEL_FONT_SIZE,
		SWT.BOLD);
	if (labelFont != null) {
	    _ui.registerResource(labelFont);
	}
    }
    
    @Override
    public String getHeaderText() {
	return i18n.tr("Cannot Connect to {0}", GeneralConfig.getBrandName());
    }

    @Override
    public Composite getPageContent(Composite parent, int style) {
	// content is kept in a field because every later body swap parents the new mainBody under it
	// and relays it out, so getPageContent must run before loadNoConnectionFields or
	// loadProxyFields.
	content = new Composite(parent, style);
	GridLayout layout = new GridLayout();
	layout.numColumns = 1;
	layout.marginWidth = 60;
	layout.marginHeight = 0;
	layout.verticalSpacing = 0;
	content.setLayout(layout);
	GridData contentData = new GridData();
	contentData.grabExcessHorizontalSpace = true;
	contentData.grabExcessVerticalSpace = true;
	contentData.horizontalAlignment = SWT.FILL;
	contentData.verticalAlignment = SWT.FILL;
	contentData.verticalIndent = 10;
	content.setLayoutData(contentData);

	Label headerLabel = new Label(content, SWT.WRAP);
	GridData headerLabelData = new GridData();
	headerLabelData.grabExcessHorizontalSpace = true;
	headerLabelData.horizontalAlignment = SWT.FILL;
	headerLabel.setLayoutData(headerLabelData);
	headerLabel.setText(HEADER_TEXT);
	headerLabel.setFont(defaultFont);
	headerLabel.setForeground(_ui.getColor(HEADER_TEXT_COLOR));

	Composite descriptionComposite = new Composite(content, SWT.NONE);
	GridLayout descriptionLayout = new GridLayout();
	descriptionLayout.numColumns = 2;
	descriptionLayout.marginWidth = 0;
	descriptionLayout.marginHeight = 0;
	descriptionLayout.verticalSpacing = 8;
	descriptionLayout.horizontalSpacing = 20;
	descriptionComposite.setLayout(descriptionLayout);
	GridData descriptionData = new GridData();
	descriptionData.grabExcessHorizontalSpace = true;
	descriptionData.horizontalAlignment = SWT.FILL;
	descriptionData.verticalAlignment = GridData.CENTER;
	descriptionData.verticalIndent = 15;
	descriptionComposite.setLayoutData(descriptionData);

	// The icon spans three rows of the two-column description grid, while the description label
	// beside it spans two and is centred vertically.
	Label iconLabel = new Label(descriptionComposite, SWT.NONE);
	GridData iconData = new GridData();
	iconData.verticalSpan = 3;
	iconLabel.setLayoutData(iconData);
	iconLabel.setImage(_ui.getImage(SetupNoConnectionConfig
		.getDescriptionImage()));

	Label descriptionLabel = new Label(descriptionComposite, SWT.WRAP);
	GridData descriptionLabelData = new GridData();
	descriptionLabelData.grabExcessHorizontalSpace = true;
	descriptionLabelData.verticalAlignment = GridData.CENTER;
	descriptionLabelData.verticalSpan = 2;
	descriptionLabel.setLayoutData(descriptionLabelData);
	descriptionLabel.setText(i18n.tr(
			"You need an internet connection to set up {0}.",
			GeneralConfig.getBrandName()));
	descriptionLabel.setFont(defaultFont);
	descriptionLabel.setForeground(_ui.getColor(DESCRIPTION_TEXT_COLOR));

	// Add body of page containing the 'Try Again' and 'Proxy Settings'
	// buttons
	loadNoConnectionFields();

	return content;
    }
    
    /**
     * Builds the default body as a two-column grid filled row by row: the connection message
     * beside the Try Again row, then the firewall hint beside the Proxy Settings button. It
     * expects content to be set and any previous mainBody to be disposed already, as the Cancel
     * handler does.
     */
    protected void loadNoConnectionFields() {

	mainBody = new Composite(content, SWT.NONE);
	GridLayout bodyLayout = new GridLayout();
	bodyLayout.numColumns = 2;
	bodyLayout.marginWidth = 20;
	bodyLayout.marginHeight = 20;
	bodyLayout.verticalSpacing = 20;
	mainBody.setLayout(bodyLayout);
	GridData bodyData = new GridData();
	bodyData.horizontalAlignment = SWT.FILL;
	bodyData.grabExcessHorizontalSpace = true;
	mainBody.setLayoutData(bodyData);
	mainBody.setBackground(_ui.getColor(BACKGROUND_COLOR));

	Label connectionLabel = new Label(mainBody, SWT.WRAP);
	GridData connectionLabelData = new GridData();
	connectionLabelData.horizontalAlignment = SWT.BEGINNING;
	connectionLabel.setLayoutData(connectionLabelData);
	connectionLabel.setText(i18n
		.tr("Please check your connection and try again."));
	connectionLabel.setFont(defaultFont);
	connectionLabel.setForeground(_ui.getColor(HEADER_TEXT_COLOR));

	// Add 'Try Again' button for user to retry connection
	tryAgainButton(mainBody);

	Label firewallLabel = new Label(mainBody, SWT.NONE);
	GridData firewallLabelData = new GridData();
	firewallLabelData.horizontalAlignment = SWT.FILL;
	firewallLabel.setLayoutData(firewallLabelData);
	firewallLabel.setText(i18n
		.tr("Click here if you are behind a corporate firewall"));
	firewallLabel.setFont(defaultFont);
	firewallLabel.setForeground(_ui.getColor(HEADER_TEXT_COLOR));

	Button proxyButton = new Button(mainBody, SWT.PUSH);
	proxyButton.setLayoutData(new GridData());
	proxyButton.setText(i18n.tr("Proxy Settings"));

	// Switches to the proxy form in place; loadProxyFields disposes this body, this button
	// included.
	proxyButton.addListener(SWT.Selection, new SafeListener() {
	    @Override
	    public void safeHandleEvent(Event event) {
		loadProxyFields();
	    }
	});
    }
    
    /**
     * Disposing first keeps a single body under content; the replacement becomes content's last
     * child, so it lands below the description in the one-column layout.
     */
    protected void loadProxyFields() {
	// Replace connection settings view with proxy settings view
	mainBody.dispose();
	mainBody = new Composite(content, SWT.NONE);
	GridLayout bodyLayout = new GridLayout();
	bodyLayout.numColumns = 1;
	bodyLayout.marginHeight = 15;
	bodyLayout.marginWidth = 20;
	bodyLayout.marginBottom = 15;
	mainBody.setLayout(bodyLayout);
	GridData bodyData = new GridData();
	bodyData.grabExcessHorizontalSpace = true;
	bodyData.grabExcessVerticalSpace = true;
	bodyData.horizontalAlignment = SWT.FILL;
	bodyData.verticalAlignment = SWT.FILL;
	mainBody.setLayoutData(bodyData);
	mainBody.setBackground(_ui.getColor(BACKGROUND_COLOR));

	Label proxyTitleLabel = new Label(mainBody, SWT.BOLD);
	GridData proxyTitleData = new GridData();
	proxyTitleData.grabExcessHorizontalSpace = true;
	proxyTitleData.horizontalAlignment = SWT.FILL;
	proxyTitleLabel.setLayoutData(proxyTitleData);
	proxyTitleLabel.setText(i18n.tr("Proxy Settings"));
	proxyTitleLabel.setFont(labelFont);

	// The radios start from the saved setting: Manual selects the manual radio, and every other
	// value selects the auto radio.
	NetworkSettings.ProxySetting proxySetting = NetworkSettings.getProxySetting();
	networkProxyAutoButton = new Button(mainBody, SWT.RADIO);
	GridData autoButtonData = new GridData();
	autoButtonData.verticalAlignment = GridData.CENTER;
	networkProxyAutoButton.setLayoutData(autoButtonData);
	networkProxyAutoButton.setText(i18n
		.tr("Automatically detect settings"));
	networkProxyAutoButton.setFont(defaultFont);
	networkProxyAutoButton.addListener(SWT.Selection, new SafeListener() {
	    @Override
	    public void safeHandleEvent(Event event) {
		updateProxyButtons();
	    }
	});
	networkProxyAutoButton
		.setSelection(proxySetting != NetworkSettings.ProxySetting.Manual);

	networkProxyManualButton = new Button(mainBody, SWT.RADIO);
	GridData manualButtonData = new GridData();
	manualButtonData.verticalAlignment = GridData.CENTER;
	networkProxyManualButton.setLayoutData(manualButtonData);
	networkProxyManualButton.setText(i18n.tr("Manual proxy setup"));
	networkProxyManualButton.setFont(defaultFont);
	networkProxyManualButton.addListener(SWT.Selection,
		new SafeListener() {
		    @Override
		    public void safeHandleEvent(Event event) {
			updateProxyButtons();
		    }
		});
	networkProxyManualButton
		.setSelection(proxySetting == NetworkSettings.ProxySetting.Manual);

	// Four-column grid: host label, host field, port label and port field on the first row; the
	// authentication caption spans all four on the second; username and password each fill the
	// first two columns of later rows.
	networkProxyManualContainer = new Composite(mainBody, SWT.NONE);
	GridLayout manualLayout = new GridLayout();
	manualLayout.numColumns = 4;
	manualLayout.marginWidth = 0;
	manualLayout.marginHeight = 0;
	networkProxyManualContainer.setLayout(manualLayout);
	GridData manualContainerData = new GridData();
	manualContainerData.horizontalIndent = 16;
	networkProxyManualContainer.setLayoutData(manualContainerData);

	Label hostLabel = new Label(networkProxyManualContainer, SWT.NONE);
	GridData hostLabelData = new GridData();
	hostLabelData.grabExcessHorizontalSpace = true;
	hostLabelData.horizontalAlignment = SWT.FILL;
	hostLabel.setLayoutData(hostLabelData);
	hostLabel.setText(i18n.tr("Proxy Host:"));

	networkProxyHostText = new Text(networkProxyManualContainer,
		SWT.SINGLE | SWT.BORDER);
	GridData hostTextData = new GridData();
	hostTextData.grabExcessHorizontalSpace = true;
	hostTextData.horizontalAlignment = SWT.FILL;
	hostTextData.widthHint = 160;
	networkProxyHostText.setLayoutData(hostTextData);
	networkProxyHostText.setText(NetworkSettings.getProxyHost());

	Label portLabel = new Label(networkProxyManualContainer, SWT.NONE);
	GridData portLabelData = new GridData();
	portLabelData.grabExcessHorizontalSpace = true;
	portLabelData.horizontalAlignment = SWT.FILL;
	portLabelData.horizontalIndent = 20;
	portLabel.setLayoutData(portLabelData);
	portLabel.setText(i18n.tr("Port:"));

	networkProxyPortText = new Text(networkProxyManualContainer,
		SWT.SINGLE | SWT.BORDER);
	GridData portTextData = new GridData();
	portTextData.grabExcessHorizontalSpace = true;
	portTextData.horizontalAlignment = SWT.FILL;
	portTextData.widthHint = 60;
	networkProxyPortText.setLayoutData(portTextData);
	// A stored port of 0 is treated as unset and leaves the field blank instead of showing "0".
	int proxyPort = NetworkSettings.getProxyPort();
	if (proxyPort != 0) {
	    networkProxyPortText.setText(String.valueOf(proxyPort));
	}

	Label authLabel = new Label(networkProxyManualContainer, SWT.NONE);
	GridData authLabelData = new GridData();
	authLabelData.grabExcessHorizontalSpace = true;
	authLabelData.horizontalAlignment = SWT.FILL;
	authLabelData.horizontalSpan = 4;
	authLabel.setLayoutData(authLabelData);
	authLabel.setText(i18n.tr("Authentication (if required)"));

	Label usernameLabel = new Label(networkProxyManualContainer, SWT.NONE);
	GridData usernameLabelData = new GridData();
	usernameLabelData.grabExcessHorizontalSpace = true;
	usernameLabelData.horizontalAlignment = SWT.FILL;
	usernameLabel.setLayoutData(usernameLabelData);
	usernameLabel.setText(i18n.tr("Username:"));

	networkProxyUsernameText = new Text(networkProxyManualContainer,
		SWT.SINGLE | SWT.BORDER);
	GridData usernameTextData = new GridData();
	usernameTextData.grabExcessHorizontalSpace = true;
	usernameTextData.horizontalAlignment = SWT.FILL;
	usernameTextData.widthHint = 160;
	networkProxyUsernameText.setLayoutData(usernameTextData);
	// Two empty labels fill columns three and four after the username field, so the password label
	// starts a new row instead of sitting beside it.
	new Label(networkProxyManualContainer, SWT.NONE);
	new Label(networkProxyManualContainer, SWT.NONE);
	networkProxyUsernameText.setText(NetworkSettings.getUsername());

	Label passwordLabel = new Label(networkProxyManualContainer, SWT.NONE);
	GridData passwordLabelData = new GridData();
	passwordLabelData.grabExcessHorizontalSpace = true;
	passwordLabelData.horizontalAlignment = SWT.FILL;
	passwordLabel.setLayoutData(passwordLabelData);
	passwordLabel.setText(i18n.tr("Password:"));

	networkProxyPasswordText = new Text(networkProxyManualContainer,
		SWT.SINGLE | SWT.PASSWORD | SWT.BORDER);
	GridData passwordTextData = new GridData();
	passwordTextData.grabExcessHorizontalSpace = true;
	passwordTextData.horizontalAlignment = SWT.FILL;
	passwordTextData.widthHint = 160;
	networkProxyPasswordText.setLayoutData(passwordTextData);
	networkProxyPasswordText.setText(NetworkSettings.getPassword());

	// Enable or disable the proxy widgets manually
	updateProxyButtons();

	// Try Again and Cancel share a two-column row; tryAgainButton places its own nested row in the
	// first cell.
	Composite buttonComposite = new Composite(mainBody, SWT.NONE);
	GridLayout buttonLayout = new GridLayout();
	buttonLayout.numColumns = 2;
	buttonLayout.marginHeight = 0;
	buttonLayout.marginBottom = 10;
	buttonComposite.setLayout(buttonLayout);
	buttonComposite.setLayoutData(new GridData());

	// Add 'Try Again' for user to verify updated proxy
	// settings
	tryAgainButton(buttonComposite);

	// Add 'Cancel' button to disregard current input and revert to
	// connection failed screen
	Button cancelButton = new Button(buttonComposite, SWT.PUSH);
	cancelButton.setLayoutData(new GridData());
	cancelButton.setText(i18n.tr("Cancel"));
	// Cancel drops the typed values without saving them: it disposes the form, rebuilds the
	// default body, then relays out everything because the new children were added after content
	// was first laid out.
	cancelButton.addListener(SWT.Selection, new SafeListener() {
	    @Override
	    public void safeHandleEvent(Event event) {
		mainBody.dispose();
		loadNoConnectionFields();
		content.layout(true, true);
		content.redraw();
	    }
	});

	// Children created after the first layout are not positioned until the parent is laid out
	// again, so the new form needs this full recursive layout to show.
	content.layout(true, true);
	content.redraw();
    }

    /**
     * Adds a Try Again button with a hidden spinner label beside it; called once for each body
     * built, so every body gets its own button, listener and spinner task.
     */
    protected void tryAgainButton(Composite parent) {

	Composite buttonRow = new Composite(parent, SWT.NONE);
	GridLayout rowLayout = new GridLayout();
	rowLayout.numColumns = 2;
	rowLayout.marginHeight = 0;
	rowLayout.marginWidth = 0;
	buttonRow.setLayout(rowLayout);
	GridData rowData = new GridData();
	rowData.grabExcessHorizontalSpace = true;
	rowData.horizontalAlignment = SWT.FILL;
	buttonRow.setLayoutData(rowData);

	final Button tryAgain = new Button(buttonRow, SWT.PUSH);
	tryAgain.setText(i18n.tr("Try Again"));
	final Label spinnerIcon = new Label(buttonRow, SWT.NONE);

	tryAgain.addListener(SWT.Selection, new SafeListener() {
	    @Override
	    public void safeHandleEvent(Event event) {
		// The proxy form is read here, on the UI thread: the task below runs on a worker thread,
		// where SWT widgets can't be read.
		final boolean formOpen = networkProxyManualButton != null
			&& !networkProxyManualButton.isDisposed()
			&& networkProxyAutoButton != null
			&& !networkProxyAutoButton.isDisposed();
		// manual and auto are false whenever the form is closed, so the text values below stay
		// null and the worker takes the not-open branch after its first ping.
		final boolean manual = formOpen && networkProxyManualButton.getSelection();
		final boolean auto = formOpen && networkProxyAutoButton.getSelection();
		final String host = manual ? networkProxyHostText.getText() : null;
		final String port = manual ? networkProxyPortText.getText() : null;
		final String username = manual ? networkProxyUsernameText.getText() : null;
		final String password = manual ? networkProxyPasswordText.getText() : null;
		RunnableManager.getInstance().scheduleOneTimeTask(
			new SafeRunnable() {
			    @Override
			    public void safeRun() {
				ZumoUI.asyncExec(new SafeRunnable() {
				    @Override
				    public void safeRun() {
					spinnerIcon.setVisible(true);
					tryAgain.setEnabled(false);
				    }
				});

				// The first attempt uses the Automatic proxy setting whatever the form shows; the
				// form's values are applied for a second ping only if this one fails and the form
				// is open.
				NetworkSettings
					.setProxySetting(NetworkSettings.ProxySetting.Automatic);
				// On success the wizard is reloaded on the UI thread and nothing from the form is
				// saved.
				if (ServerAPI.getInstance().pingNoThrow()) {
				    ZumoUI.asyncExec(new SafeRunnable() {
					@Override
					public void safeRun() {
					    _parent.loadWizard();
					}
				    });
				    return;
				} else if (!formOpen) {
				    ZumoUI.asyncExec(new SafeRunnable() {
					@Override
					public void safeRun() {
					    spinnerIcon.setVisible(false);
					    tryAgain.setEnabled(true);
					}
				    });
				    return;
				}

				if (manual) {
				    // A blank host or port stops the attempt before anything is saved, leaving the
				    // setting at Automatic from the first step.
				    if (host == null || host.equals("")
					    || port == null
					    || port.equals("")) {
					ZumoUI.asyncExec(new SafeRunnable() {
					    @Override
					    public void safeRun() {
						spinnerIcon.setVisible(false);
						tryAgain.setEnabled(true);
					    }
					});
					return;
				    }

				    int portNumber;
				    try {
					// parseInt does not trim, so "8080" gives 8080 but " 8080" or "80a" throws and
					// ends the attempt with nothing saved; a sign is accepted, so "-1" parses.
					portNumber = Integer.parseInt(port);
				    } catch (NumberFormatException e) {
					ZumoUI.asyncExec(new SafeRunnable() {
					    @Override
					    public void safeRun() {
						spinnerIcon.setVisible(false);
						tryAgain.setEnabled(true);
					    }
					});
					return;
				    }
				    // Only the host is trimmed; credentials are stored as typed, and the Manual
				    // setting is written after host, port and credentials.
				    NetworkSettings.setProxyHost(host.trim());
				    NetworkSettings.setProxyPort(portNumber);
				    NetworkSettings.setPassword(password);
				    NetworkSettings.setUsername(username);

				    NetworkSettings
					    .setProxySetting(NetworkSettings.ProxySetting.Manual);
				} else if (auto) {
				    NetworkSettings
					    .setProxySetting(NetworkSettings.ProxySetting.Automatic);
				}

				if (ServerAPI.getInstance().pingNoThrow()) {
				    ZumoUI.asyncExec(new SafeRunnable() {
					@Override
					public void safeRun() {
					    _parent.loadWizard();
					}
				    });
				} else {
				    // Each return in this task posts either loadWizard or the pair that hides the
				    // spinner and re-enables the button.
				    ZumoUI.asyncExec(new SafeRunnable() {
					@Override
					public void safeRun() {
					    spinnerIcon.setVisible(false);
					    tryAgain.setEnabled(true);
					}
				    });
				}
			    }
			});
	    }
	});

	// Load the spinner animation frames and show the first one on the
	// label
	ImageLoader loader = new ImageLoader();
	// findResource locates the configured spinner image; ImageLoader.load reads its frames into
	// loader.data, and frame 0 becomes the label's first image.
	loader.load(ResourceHelper.findResource(
		SetupWizardConfig.getSpinnerImage()).getPath());
	Image spinnerImage = new Image(_ui.getDisplay(), loader.data[0]);
	_ui.registerResource(spinnerImage);
	spinnerIcon.setImage(spinnerImage);

	// Periodically iterate through the loading spinner images and display them
	final long[] runnableID = new long[1];
	// The one-element runnableID array lets this anonymous task read the id that registerRunnable
	// returns only after the task object exists.
	SafeRunnable spinnerTask = new SafeRunnable() {
	    int imageNumber = 0;
	    Image lastFrame;

	    @Override
	    public void safeRun() {
		// Once the label is gone, the task disposes the frame it made last and unregisters itself
		// by id, ending the animation.
		if (spinnerIcon == null || spinnerIcon.isDisposed()) {
		    if (lastFrame != null && !lastFrame.isDisposed()) {
			lastFrame.dispose();
		    }
		    RunnableManager.getInstance().unregisterRunnable(
			    runnableID[0]);
		    return;
		}

		// The index wraps to 0 after the last frame: with 8 frames, 6 goes to 7 and 7 goes back to
		// 0; the first run shows frame 1 because frame 0 is already on the label.
		imageNumber = (imageNumber == loader.data.length - 1) ? 0
			: imageNumber + 1;
		ImageData frameData = loader.data[imageNumber];
		Image nextFrame = new Image(_ui.getDisplay(), frameData);
		// Each run creates one Image and disposes the one it replaces on the label, so the label
		// holds one live frame image at a time.
		Image previousFrame = spinnerIcon.getImage();
		if (previousFrame != null && !previousFrame.isDisposed()) {
		    previousFrame.dispose();
		}
		spinnerIcon.setImage(nextFrame);
		lastFrame = nextFrame;
		spinnerIcon.redraw();
	    }
	};
	// The task body does not check visibility, so frames advance while the label is hidden too.
	runnableID[0] = RunnableManager.getInstance().registerRunnable(
		spinnerTask, 83L, true);
	// The spinner starts hidden; the worker task shows it when an attempt begins.
	spinnerIcon.setVisible(false);
    }
    
    /**
     * Enables or disables the manual container through ZumoUI.setControlEnabled to match the
     * manual radio; both radio listeners and loadProxyFields call it, and it needs the form's
     * widgets to exist.
     */
    protected void updateProxyButtons() {
	if (networkProxyManualButton.getSelection()) {
	    ZumoUI.setControlEnabled(networkProxyManualContainer, true);
	} else {
	    ZumoUI.setControlEnabled(networkProxyManualContainer, false);
	}
    }
}
