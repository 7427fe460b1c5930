/*
 * Builds a wizard page that lets the user choose automatic or manual proxy configuration, then
 * stores the choice and tests the connection to the server. getPageContent creates the widgets and
 * fills them from NetworkSettings, and the radio buttons' selection listeners call
 * updateProxyButtons to enable or disable the manual fields. save reads the widgets back, checks
 * host and port, writes NetworkSettings, reconfigures the proxy and pings the server, turning any
 * problem into a SettingsValidationException. apply only marks the page finished and notifies its
 * parent container. Because save and updateProxyButtons read the widget fields, getPageContent
 * must run before either of them.
 */
package com.elrador.ui.settings;

import com.elrador.configuration.NetworkSettings;
import com.elrador.exceptions.SettingsApplyFailedException;
import com.elrador.exceptions.SettingsValidationException;
import com.elrador.remote.ServerAPI;
import com.elrador.swt.GroupComposite;
import com.elrador.swt.SafeListener;
import com.elrador.ui.ZumoUI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class ProxySettingsPage extends PluggableSettingsPage {

	/**
	 * UI handle used for the display, colors, images and resource registration.
	 */
	protected ZumoUI _ui;

	protected static I18n i18n = I18nFactory.getI18n(
					ProxySettingsPage.class, "com.elrador.i18n.Messages");

	/**
	 * Radio buttons and text fields are created by getPageContent and stay null until it has run.
	 */
	protected Button networkProxyAutoButton;
	protected Button networkProxyManualButton;
	/**
	 * Four-column grid holding the host, port and credential fields; updateProxyButtons enables or
	 * disables it as one unit, so every field inside follows the manual radio button.
	 */
	protected Composite networkProxyManualContainer;
	protected Text networkProxyHostText;
	protected Text networkProxyPortText;
	protected Text networkProxyUsernameText;
	protected Text networkProxyPasswordText;

	protected Font headerFont;
	protected Font defaultFont;
	protected Font descriptionFont;

	/**
	 * Hex color strings passed to _ui.getColor for the header and description labels.
	 */
	private static final String HEADER_TEXT_COLOR = "0070CD";
	private static final String DESCRIPTION_TEXT_COLOR = "A80B0B";
	private static final int DEFAULT_FONT_SIZE = 8;
	private static final int HEADER_FONT_SIZE = 13;
	private static final int DESCRIPTION_FONT_SIZE = 8;
	/**
	 * Translated once when the class loads; it relies on i18n being declared above it, because
	 * static fields initialize in textual order and i18n would still be null otherwise.
	 */
	private static final String HEADER_TEXT =
					i18n.tr("Please specify proxy settings");

	/**
	 * Creates the three fonts up front and hands each to registerResource; getPageContent later
	 * applies them to the labels and buttons.
	 */
	public ProxySettingsPage(ZumoUI ui) {
		_ui = ui;
		headerFont = new Font(ui.getDisplay(), "Verdana", HEADER_FONT_SIZE, SWT.NORMAL);
		if (headerFont != null) ui.registerResource(headerFont);
		defaultFont = new Font(ui.getDisplay(), "Verdana", DEFAULT_FONT_SIZE, SWT.NORMAL);
		if (defaultFont != null) ui.registerResource(defaultFont);
		descriptionFont = new Font(ui.getDisplay(), "Verdana", DESCRIPTION_FONT_SIZE, SWT.NORMAL);
		if (descriptionFont != null) ui.registerResource(descriptionFont);
	}

	/**
	 * Returns true only when the server answers the ping; every failure surfaces as a
	 * SettingsValidationException, which SettingsWizard shows in an error box, so the wizard stays
	 * on this page.
	 */
	public boolean save(boolean async) throws SettingsValidationException {
		// update the proxy state with the current state
		if (networkProxyManualButton.getSelection()) {
			String host = networkProxyHostText.getText();
			String port = networkProxyPortText.getText();
			String username = networkProxyUsernameText.getText();
			String password = networkProxyPasswordText.getText();
			// Only emptiness is checked here; the host is trimmed before it is stored, but the
			// port is not.
			if (host == null || host.equals("") || port == null
							|| port.equals("")) {
				throw new SettingsValidationException(
								i18n.tr("The host/port combination is invalid"));
			}
			int portNumber;
			try {
				// Integer.parseInt rejects text such as "80a" or " 8080" with a leading space, and
				// both are reported with the same message as an empty field.
				portNumber = Integer.parseInt(port);
			} catch (NumberFormatException e) {
				throw new SettingsValidationException(
								i18n.tr("The host/port combination is invalid"));
			}
			// All four values are written before the setting switches to Manual; username and
			// password are stored exactly as typed, empty strings included.
			NetworkSettings.setProxyHost(host.trim());
			NetworkSettings.setProxyPort(portNumber);
			NetworkSettings.setPassword(password);
			NetworkSettings.setUsername(username);
			NetworkSettings.setProxySetting(NetworkSettings.ProxySetting.Manual);
		} else if (networkProxyAutoButton.getSelection()) {
			NetworkSettings.setProxySetting(NetworkSettings.ProxySetting.Automatic);
		}
		// Runs after NetworkSettings is updated on either branch. If the ping fails, the values
		// stored above are kept even though the exception stops the wizard on this page.
		ServerAPI.getInstance().configureProxy();
		if (!ServerAPI.getInstance().pingNoThrow()) {
			throw new SettingsValidationException(
							i18n.tr("Could not connect to server"));
		}
		return true;
	}

	/**
	 * save has already stored the settings, so nothing is applied here; setting applyFinished lets
	 * SettingsWizard.applyFinished, reached through getParent, count this page as done once every
	 * page has reported.
	 */
	public void apply() throws SettingsApplyFailedException {
		applyFinished = true;
		getParent().applyFinished();
	}

	/**
	 * Builds the page from top to bottom: header, description, then a group with the two radio
	 * buttons and the manual-settings grid. Each field is pre-filled from NetworkSettings, so
	 * reopening the page shows the last saved values.
	 */
	public Composite getPageContent(Composite parent, int style) {
		Composite page = new Composite(parent, style);
		GridLayout pageLayout = new GridLayout();
		pageLayout.numColumns = 1;
		pageLayout.marginWidth = 0;
		pageLayout.marginRight = 30;
		page.setLayout(pageLayout);
		GridData pageData = new GridData();
		pageData.grabExcessHorizontalSpace = true;
		pageData.grabExcessVerticalSpace = true;
		pageData.horizontalAlignment = SWT.BEGINNING;
		pageData.verticalAlignment = SWT.BEGINNING;
		// Indents the page by the header image's width in pixels; for example, a 100-pixel-wide
		// image shifts all content 100 pixels to the right.
		pageData.horizontalIndent = getHeaderImage().getImageData().width;
		pageData.verticalIndent = 30;
		page.setLayoutData(pageData);

		//header
		Label headerLabel = new Label(page, SWT.WRAP);
		GridData headerLabelData = new GridData();
		headerLabelData.grabExcessHorizontalSpace = true;
		headerLabelData.horizontalAlignment = SWT.FILL;
		headerLabel.setLayoutData(headerLabelData);
		headerLabel.setText(HEADER_TEXT);
		headerLabel.setFont(headerFont);
		headerLabel.setForeground(_ui.getColor(HEADER_TEXT_COLOR));

		//description
		Label descriptionLabel = new Label(page, SWT.WRAP);
		GridData descriptionLabelData = new GridData();
		descriptionLabelData.grabExcessHorizontalSpace = true;
		descriptionLabelData.horizontalAlignment = SWT.FILL;
		descriptionLabel.setLayoutData(descriptionLabelData);
		descriptionLabel.setText(i18n.tr("We could not connect to our server. If you are connecting through a proxy server please specify the settings"));
		descriptionLabel.setFont(descriptionFont);
		descriptionLabel.setForeground(_ui.getColor(DESCRIPTION_TEXT_COLOR));

		Composite proxyContainer = new Composite(page, SWT.NONE);
		GridLayout proxyContainerLayout = new GridLayout();
		proxyContainerLayout.numColumns = 1;
		proxyContainerLayout.marginHeight = 0;
		proxyContainerLayout.marginWidth = 0;
		proxyContainerLayout.verticalSpacing = 20;
		proxyContainer.setLayout(proxyContainerLayout);
		GridData proxyContainerData = new GridData();
		proxyContainerData.grabExcessHorizontalSpace = true;
		proxyContainerData.grabExcessVerticalSpace = true;
		proxyContainerData.horizontalAlignment = SWT.FILL;
		proxyContainerData.verticalAlignment = SWT.FILL;
		proxyContainer.setLayoutData(proxyContainerData);

		GroupComposite proxyGroup = new GroupComposite(proxyContainer, SWT.NONE);
		GridLayout proxyGroupLayout = new GridLayout();
		proxyGroupLayout.numColumns = 1;
		proxyGroupLayout.marginHeight = 10;
		proxyGroupLayout.marginBottom = 10;
		proxyGroupLayout.marginWidth = 20;
		proxyGroup.setLayout(proxyGroupLayout);
		GridData proxyGroupData = new GridData();
		proxyGroupData.grabExcessHorizontalSpace = true;
		proxyGroupData.horizontalAlignment = SWT.FILL;
		proxyGroup.setLayoutData(proxyGroupData);
		proxyGroup.setBackgroundMode(SWT.INHERIT_DEFAULT);
		proxyGroup.setText(i18n.tr("Proxy Settings"));

		// Read once; at most one radio button starts selected, and neither does if the stored
		// setting matches neither constant.
		NetworkSettings.ProxySetting proxySetting = NetworkSettings.getProxySetting();
		networkProxyAutoButton = new Button(proxyGroup, SWT.RADIO);
		GridData autoButtonData = new GridData();
		autoButtonData.verticalAlignment = GridData.CENTER;
		networkProxyAutoButton.setLayoutData(autoButtonData);
		networkProxyAutoButton.setText(i18n.tr("Automatically detect settings"));
		networkProxyAutoButton.setFont(defaultFont);
		// SWT sends Selection both to the radio button being selected and to the one being
		// deselected, so either listener refreshes the manual container.
		networkProxyAutoButton.addListener(SWT.Selection, new SafeListener() {
			public void safeHandleEvent(Event e) {
				updateProxyButtons();
			}
		});
		networkProxyAutoButton.setSelection(proxySetting == NetworkSettings.ProxySetting.Automatic);

		networkProxyManualButton = new Button(proxyGroup, SWT.RADIO);
		GridData manualButtonData = new GridData();
		manualButtonData.verticalAlignment = GridData.CENTER;
		networkProxyManualButton.setLayoutData(manualButtonData);
		networkProxyManualButton.setText(i18n.tr("Manual proxy setup"));
		networkProxyManualButton.setFont(defaultFont);
		networkProxyManualButton.addListener(SWT.Selection, new SafeListener() {
			public void safeHandleEvent(Event e) {
				updateProxyButtons();
			}
		});
		networkProxyManualButton.setSelection(proxySetting == NetworkSettings.ProxySetting.Manual);

		networkProxyManualContainer = new Composite(proxyGroup, SWT.NONE);
		GridLayout manualContainerLayout = new GridLayout();
		// The host label, host field, port label and port field form the first row; the
		// authentication label spans all four columns; the username row is padded with two empty
		// labels so the password pair starts a new row.
		manualContainerLayout.numColumns = 4;
		manualContainerLayout.marginWidth = 0;
		manualContainerLayout.marginHeight = 0;
		networkProxyManualContainer.setLayout(manualContainerLayout);
		GridData manualContainerData = new GridData();
		manualContainerData.horizontalIndent = 16;
		networkProxyManualContainer.setLayoutData(manualContainerData);

		Label hostLabel = new Label(networkProxyManualContainer, 0);
		GridData hostLabelData = new GridData();
		hostLabelData.grabExcessHorizontalSpace = true;
		hostLabelData.horizontalAlignment = SWT.FILL;
		hostLabel.setLayoutData(hostLabelData);
		hostLabel.setText(i18n.tr("Proxy Host:"));

		networkProxyHostText = new Text(networkProxyManualContainer, SWT.BORDER | SWT.SINGLE);
		GridData hostTextData = new GridData();
		hostTextData.grabExcessHorizontalSpace = true;
		hostTextData.horizontalAlignment = SWT.FILL;
		hostTextData.widthHint = 160;
		networkProxyHostText.setLayoutData(hostTextData);
		networkProxyHostText.setText(NetworkSettings.getProxyHost());

		Label portLabel = new Label(networkProxyManualContainer, 0);
		GridData portLabelData = new GridData();
		portLabelData.grabExcessHorizontalSpace = true;
		portLabelData.horizontalAlignment = SWT.FILL;
		portLabelData.horizontalIndent = 20;
		portLabel.setLayoutData(portLabelData);
		portLabel.setText(i18n.tr("Port:"));

		networkProxyPortText = new Text(networkProxyManualContainer, SWT.BORDER | SWT.SINGLE);
		GridData portTextData = new GridData();
		portTextData.grabExcessHorizontalSpace = true;
		portTextData.horizontalAlignment = SWT.FILL;
		portTextData.widthHint = 60;
		networkProxyPortText.setLayoutData(portTextData);
		int proxyPort = NetworkSettings.getProxyPort();
		// A stored port of 0 leaves the field empty instead of showing "0"; saving an empty port
		// in manual mode then fails validation.
		if (proxyPort != 0) {
			networkProxyPortText.setText(String.valueOf(proxyPort));
		}

		Label authLabel = new Label(networkProxyManualContainer, 0);
		GridData authLabelData = new GridData();
		authLabelData.grabExcessHorizontalSpace = true;
		authLabelData.horizontalAlignment = SWT.FILL;
		authLabelData.horizontalSpan = 4;
		authLabel.setLayoutData(authLabelData);
		authLabel.setText(i18n.tr("Authentication (if required)"));

		Label usernameLabel = new Label(networkProxyManualContainer, 0);
		GridData usernameLabelData = new GridData();
		usernameLabelData.grabExcessHorizontalSpace = true;
		usernameLabelData.horizontalAlignment = SWT.FILL;
		usernameLabel.setLayoutData(usernameLabelData);
		usernameLabel.setText(i18n.tr("Username:"));

		networkProxyUsernameText = new Text(networkProxyManualContainer, SWT.BORDER | SWT.SINGLE);
		GridData usernameTextData = new GridData();
		usernameTextData.grabExcessHorizontalSpace = true;
		usernameTextData.horizontalAlignment = SWT.FILL;
		usernameTextData.widthHint = 160;
		networkProxyUsernameText.setLayoutData(usernameTextData);

		// fill the remaining two columns of the username row
		new Label(networkProxyManualContainer, 0);
		new Label(networkProxyManualContainer, 0);

		networkProxyUsernameText.setText(NetworkSettings.getUsername());

		Label passwordLabel = new Label(networkProxyManualContainer, 0);
		GridData passwordLabelData = new GridData();
		passwordLabelData.grabExcessHorizontalSpace = true;
		passwordLabelData.horizontalAlignment = SWT.FILL;
		passwordLabel.setLayoutData(passwordLabelData);
		passwordLabel.setText(i18n.tr("Password:"));

		networkProxyPasswordText = new Text(networkProxyManualContainer, SWT.BORDER | SWT.SINGLE | SWT.PASSWORD);
		GridData passwordTextData = new GridData();
		passwordTextData.grabExcessHorizontalSpace = true;
		passwordTextData.horizontalAlignment = SWT.FILL;
		passwordTextData.widthHint = 160;
		networkProxyPasswordText.setLayoutData(passwordTextData);
		networkProxyPasswordText.setText(NetworkSettings.getPassword());

		// Called once both radio buttons and the container exist, so the fields start enabled only
		// when Manual was stored.
		updateProxyButtons();
		return page;
	}

	public String getHeaderText() {
		return i18n.tr("Are you behind a proxy?");
	}


	/**
	 * Its width also sets the page's left indent in getPageContent.
	 */
	public Image getHeaderImage() {
		return _ui.getImage("wizard/drive.png");
	}

	/**
	 * Reads only the manual radio button's state, so the same call serves both buttons' listeners
	 * and the initial call from getPageContent.
	 */
	protected void updateProxyButtons() {
		if (networkProxyManualButton.getSelection()) {
			ZumoUI.setControlEnabled(networkProxyManualContainer, true);
		} else {
			ZumoUI.setControlEnabled(networkProxyManualContainer, false);
		}
	}

}
