/*
 * Builds the Network settings tab with three groups: transfer speed, proxy, and port forwarding.
 * Each group offers an Automatic/Manual radio pair, and the transfer speed group is skipped
 * entirely when AppSettings.isVirgaApp() is true. constructTab creates the widgets and fills the
 * proxy and port forwarding fields from NetworkSettings and AppSettings. reset() loads the
 * transfer speed values and enables each manual sub-panel to match its selected radio, and apply()
 * writes the widget values back to the settings classes. Every edit listener calls
 * setApplyEnabled(true), while apply() begins with setApplyEnabled(false). When port forwarding
 * values change, apply saves AppSettings and restarts LocalServer on a separate thread.
 */
package com.elrador.ui.console;

import com.elrador.configuration.AppSettings;
import com.elrador.configuration.NetworkSettings;
import com.elrador.configuration.SpeedSettings;
import com.elrador.local.server.LocalServer;
import com.elrador.swt.GroupComposite;
import com.elrador.swt.SafeListener;
import com.elrador.ui.ZumoUI;
import com.elrador.util.SafeRunnable;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class SettingsNetworkTab extends SettingsConsoleTab {
  /**
   * Shared by all instances; each tr call looks up a translation by its source-language text in
   * the named message bundle.
   */
  protected static I18n i18n =
      I18nFactory.getI18n(SettingsNetworkTab.class, "com.elrador.i18n.Messages");

  /**
   * Root composite of the tab, returned by getTabContent; it stays null until constructTab runs.
   */
  protected Composite network;

  /**
   * The transfer speed fields below are only assigned when isVirgaApp() is false, which is why
   * reset and apply check that flag before touching them.
   */
  protected Button networkTransferAutomaticButton;
  protected Composite networkTransferAutomaticSlider;
  protected Scale networkTransferAutomaticScale;

  protected Button networkTransferManualButton;
  protected Composite networkTransferManualSettings;
  /**
   * Hold KB/s values as decimal text; apply multiplies them by 1024 before storing, and the Verify
   * listeners keep them parseable as doubles.
   */
  protected Text networkTransferManualDownloadText;
  protected Text networkTransferManualUploadText;

  protected Button networkProxyAutoButton;
  protected Button networkProxyManualButton;
  /**
   * Parent of the host, port, username and password fields; updateProxyButtons enables it only
   * while the Manual proxy radio is selected.
   */
  protected Composite networkProxyManualContainer;
  protected Text networkProxyHostText;
  protected Text networkProxyPortText;
  protected Text networkProxyUsernameText;
  protected Text networkProxyPasswordText;

  /**
   * Parent of the external host and port fields; updatePortForwardingButtons enables it only while
   * the Manual radio is selected.
   */
  protected Composite portForwardingManualContainer;
  protected Button portForwardingAutoButton;
  protected Button portForwardingManualButton;

  /**
   * Local and external port fields are left blank when the stored port is zero or negative, and
   * apply requires all four to parse as ints when Manual is chosen.
   */
  protected Text localHttpPortText;
  protected Text localHttpzPortText;

  protected Text externalHostText;
  protected Text externalHttpPortText;
  protected Text externalHttpzPortText;

  /**
   * Only hands the arguments to the superclass; no widgets exist until constructTab is called.
   */
  public SettingsNetworkTab(ZumoUI ui, Shell shell, SettingsConsolePage settingsConsolePage) {
    super(ui, shell, settingsConsolePage);
  }

  @Override
  public String getTabName() {
    return i18n.tr("Network");
  }

  @Override
  public Composite getTabContent() {
    // Returns null if called before constructTab.
    return network;
  }

  @Override
  public void constructTab(Composite parent, int style) {
    // The outer composite fills its parent, and the inner networkContent uses a 20 pixel vertical
    // spacing to separate the three groups stacked in its single column.
    network = new Composite(parent, style);
    GridLayout layout = new GridLayout();
    layout.numColumns = 1;
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    network.setLayout(layout);
    GridData data = new GridData();
    data.grabExcessHorizontalSpace = true;
    data.horizontalAlignment = GridData.FILL;
    data.grabExcessVerticalSpace = true;
    data.verticalAlignment = GridData.FILL;
    network.setLayoutData(data);

    Composite networkContent = new Composite(network, SWT.NONE);
    layout = new GridLayout();
    layout.numColumns = 1;
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    layout.verticalSpacing = 20;
    networkContent.setLayout(layout);
    data = new GridData();
    data.grabExcessHorizontalSpace = true;
    data.grabExcessVerticalSpace = true;
    data.horizontalAlignment = GridData.FILL;
    data.verticalAlignment = GridData.FILL;
    networkContent.setLayoutData(data);

    // Transfer Speed section
    if (!AppSettings.isVirgaApp()) {
      // Two columns, so the Automatic radio and its slider share one row, while the Manual radio
      // and its settings each span both columns below.
      GroupComposite transferSpeedComposite = new GroupComposite(networkContent, SWT.NONE);
      layout = new GridLayout();
      layout.numColumns = 2;
      layout.marginHeight = 10;
      layout.marginBottom = 10;
      layout.marginWidth = 20;
      transferSpeedComposite.setLayout(layout);
      data = new GridData();
      data.grabExcessHorizontalSpace = true;
      data.horizontalAlignment = GridData.FILL;
      transferSpeedComposite.setLayoutData(data);
      transferSpeedComposite.setBackgroundMode(SWT.INHERIT_DEFAULT);
      transferSpeedComposite.setText(i18n.tr("Transfer Speed"));
      transferSpeedComposite.setFont(headerFont);
      transferSpeedComposite.setForeground(ui.getColor(HEADER_TEXT_FONT_COLOR));

      networkTransferAutomaticButton = new Button(transferSpeedComposite, SWT.RADIO);
      data = new GridData();
      data.verticalAlignment = GridData.CENTER;
      networkTransferAutomaticButton.setLayoutData(data);
      networkTransferAutomaticButton.setText(i18n.tr("Automatic"));
      networkTransferAutomaticButton.setFont(defaultFont);

      // Three columns hold the Slower label, the scale and the Faster label side by side.
      networkTransferAutomaticSlider = new Composite(transferSpeedComposite, SWT.BORDER);
      layout = new GridLayout();
      layout.numColumns = 3;
      layout.marginWidth = 10;
      layout.marginHeight = 0;
      networkTransferAutomaticSlider.setLayout(layout);
      data = new GridData();
      data.horizontalIndent = 10;
      data.verticalAlignment = GridData.CENTER;
      networkTransferAutomaticSlider.setLayoutData(data);

      Label slowerLabel = new Label(networkTransferAutomaticSlider, SWT.NONE);
      data = new GridData();
      data.verticalAlignment = GridData.CENTER;
      slowerLabel.setLayoutData(data);
      slowerLabel.setText(i18n.tr("Slower"));
      slowerLabel.setFont(smallFont);

      networkTransferAutomaticScale = new Scale(networkTransferAutomaticSlider, SWT.HORIZONTAL);
      data = new GridData();
      data.widthHint = 100;
      data.verticalAlignment = GridData.CENTER;
      networkTransferAutomaticScale.setLayoutData(data);
      // The scale's range comes from SpeedSettings; its position is set later by reset and read
      // back by apply as the automatic scale factor.
      networkTransferAutomaticScale.setMinimum(SpeedSettings.getMinimumAutomaticScaleFactor());
      networkTransferAutomaticScale.setMaximum(SpeedSettings.getMaximumAutomaticScaleFactor());
      // Moving the scale only flags a pending change; the value is read when apply runs.
      networkTransferAutomaticScale.addListener(SWT.Selection, new SafeListener() {
        @Override
        public void safeHandleEvent(Event e) {
          setApplyEnabled(true);
        }
      });

      Label fasterLabel = new Label(networkTransferAutomaticSlider, SWT.NONE);
      data = new GridData();
      data.verticalAlignment = GridData.CENTER;
      fasterLabel.setLayoutData(data);
      fasterLabel.setText(i18n.tr("Faster"));
      fasterLabel.setFont(smallFont);

      // In SWT, changing a radio selection sends Selection to both the newly selected and the
      // deselected button, so this and the Manual listener both refresh which sub-panel is
      // enabled.
      networkTransferAutomaticButton.addListener(SWT.Selection, new SafeListener() {
        @Override
        public void safeHandleEvent(Event e) {
          updateTransferButtons();
          setApplyEnabled(true);
        }
      });

      networkTransferManualButton = new Button(transferSpeedComposite, SWT.RADIO);
      data = new GridData();
      data.verticalAlignment = GridData.CENTER;
      data.horizontalSpan = 2;
      networkTransferManualButton.setLayoutData(data);
      // The label's zero rule matches apply, which stores 0 for a field left empty.
      networkTransferManualButton.setText(i18n.tr("Manual (0 is unthrottled)"));
      networkTransferManualButton.setFont(defaultFont);

      // Three columns per row (label, text, units) give one row for download and one for upload,
      // indented 30 pixels under the Manual radio.
      networkTransferManualSettings = new Composite(transferSpeedComposite, SWT.NONE);
      layout = new GridLayout();
      layout.numColumns = 3;
      layout.marginWidth = 0;
      layout.marginHeight = 0;
      layout.verticalSpacing = 0;
      networkTransferManualSettings.setLayout(layout);
      data = new GridData();
      data.horizontalIndent = 30;
      data.horizontalSpan = 2;
      networkTransferManualSettings.setLayoutData(data);

      Label downloadLabel = new Label(networkTransferManualSettings, SWT.NONE);
      data = new GridData();
      data.verticalAlignment = GridData.CENTER;
      data.widthHint = 70;
      downloadLabel.setLayoutData(data);
      downloadLabel.setText(i18n.tr("Download"));
      downloadLabel.setFont(smallFont);

      networkTransferManualDownloadText =
          new Text(networkTransferManualSettings, SWT.BORDER | SWT.SINGLE);
      data = new GridData();
      data.verticalAlignment = GridData.CENTER;
      data.widthHint = 60;
      networkTransferManualDownloadText.setLayoutData(data);
      networkTransferManualDownloadText.setFont(smallFont);
      // Rebuilds the text as it would look after this edit by replacing e.start to e.end with
      // e.text, then vetoes the edit through e.doit when the result is non-empty and
      // Double.parseDouble rejects it. For example, with "12" in the field, typing "a" gives "12a"
      // and is refused, while typing "." gives "12.", which parses and is kept. An empty result is
      // allowed so the field can be cleared.
      networkTransferManualDownloadText.addListener(SWT.Verify, new SafeListener() {
        @Override
        public void safeHandleEvent(Event e) {
          StringBuilder s = new StringBuilder();
          s.append(networkTransferManualDownloadText.getText());
          s.replace(e.start, e.end, e.text);
          if (!s.toString().equals("")) {
            try {
              Double.parseDouble(s.toString());
            } catch (NumberFormatException ex) {
              e.doit = false;
            }
          }
        }
      });
      // SWT sends Modify for programmatic setText calls too, such as those in reset and apply, not
      // only for typing.
      networkTransferManualDownloadText.addListener(SWT.Modify, new SafeListener() {
        @Override
        public void safeHandleEvent(Event e) {
          setApplyEnabled(true);
        }
      });

      Label downloadUnitsLabel = new Label(networkTransferManualSettings, SWT.NONE);
      data = new GridData();
      data.verticalAlignment = GridData.CENTER;
      downloadUnitsLabel.setLayoutData(data);
      downloadUnitsLabel.setText(i18n.tr("KB/s"));
      downloadUnitsLabel.setFont(smallFont);

      Label uploadLabel = new Label(networkTransferManualSettings, SWT.NONE);
      data = new GridData();
      data.verticalAlignment = GridData.CENTER;
      data.widthHint = 70;
      uploadLabel.setLayoutData(data);
      uploadLabel.setText(i18n.tr("Upload"));
      uploadLabel.setFont(smallFont);

      networkTransferManualUploadText =
          new Text(networkTransferManualSettings, SWT.BORDER | SWT.SINGLE);
      data = new GridData();
      data.verticalAlignment = GridData.CENTER;
      data.widthHint = 60;
      networkTransferManualUploadText.setLayoutData(data);
      networkTransferManualUploadText.setFont(smallFont);
      // Same rule as the download field: the edit is refused unless the resulting text is empty or
      // parses as a double.
      networkTransferManualUploadText.addListener(SWT.Verify, new SafeListener() {
        @Override
        public void safeHandleEvent(Event e) {
          StringBuilder s = new StringBuilder();
          s.append(networkTransferManualUploadText.getText());
          s.replace(e.start, e.end, e.text);
          if (!s.toString().equals("")) {
            try {
              Double.parseDouble(s.toString());
            } catch (NumberFormatException ex) {
              e.doit = false;
            }
          }
        }
      });
      networkTransferManualUploadText.addListener(SWT.Modify, new SafeListener() {
        @Override
        public void safeHandleEvent(Event e) {
          setApplyEnabled(true);
        }
      });

      Label uploadUnitsLabel = new Label(networkTransferManualSettings, SWT.NONE);
      data = new GridData();
      data.verticalAlignment = GridData.CENTER;
      uploadUnitsLabel.setLayoutData(data);
      uploadUnitsLabel.setText(i18n.tr("KB/s"));
      uploadUnitsLabel.setFont(smallFont);

      networkTransferManualButton.addListener(SWT.Selection, new SafeListener() {
        @Override
        public void safeHandleEvent(Event e) {
          updateTransferButtons();
          setApplyEnabled(true);
        }
      });
    }

    // Proxy Settings section
    GroupComposite proxySettingsComposite = new GroupComposite(networkContent, SWT.NONE);
    layout = new GridLayout();
    layout.numColumns = 1;
    layout.marginHeight = 10;
    layout.marginBottom = 10;
    layout.marginWidth = 20;
    proxySettingsComposite.setLayout(layout);
    data = new GridData();
    data.grabExcessHorizontalSpace = true;
    data.horizontalAlignment = GridData.FILL;
    proxySettingsComposite.setLayoutData(data);
    proxySettingsComposite.setBackgroundMode(SWT.INHERIT_DEFAULT);
    proxySettingsComposite.setText(i18n.tr("Proxy Settings"));
    proxySettingsComposite.setFont(headerFont);
    proxySettingsComposite.setForeground(ui.getColor(HEADER_TEXT_FONT_COLOR));

    // The two proxy radios are preselected from NetworkSettings.getProxySetting(); if the stored
    // value is neither Automatic nor Manual, neither radio starts selected and apply leaves the
    // proxy mode unchanged.
    networkProxyAutoButton = new Button(proxySettingsComposite, SWT.RADIO);
    data = new GridData();
    data.verticalAlignment = GridData.CENTER;
    networkProxyAutoButton.setLayoutData(data);
    networkProxyAutoButton.setText(i18n.tr("Automatically detect settings"));
    networkProxyAutoButton.setFont(defaultFont);
    networkProxyAutoButton.addListener(SWT.Selection, new SafeListener() {
      @Override
      public void safeHandleEvent(Event e) {
        updateProxyButtons();
        setApplyEnabled(true);
      }
    });
    networkProxyAutoButton.setSelection(
        NetworkSettings.getProxySetting() == NetworkSettings.ProxySetting.Automatic);

    networkProxyManualButton = new Button(proxySettingsComposite, SWT.RADIO);
    data = new GridData();
    data.verticalAlignment = GridData.CENTER;
    networkProxyManualButton.setLayoutData(data);
    networkProxyManualButton.setText(i18n.tr("Manual proxy setup"));
    networkProxyManualButton.setFont(defaultFont);
    networkProxyManualButton.addListener(SWT.Selection, new SafeListener() {
      @Override
      public void safeHandleEvent(Event e) {
        updateProxyButtons();
        setApplyEnabled(true);
      }
    });
    networkProxyManualButton.setSelection(
        NetworkSettings.getProxySetting() == NetworkSettings.ProxySetting.Manual);

    // Four columns give a row of host label, host text, port label and port text, then the
    // authentication label spanning all four, then username and password in the same pattern.
    networkProxyManualContainer = new Composite(proxySettingsComposite, SWT.NONE);
    layout = new GridLayout();
    layout.numColumns = 4;
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    networkProxyManualContainer.setLayout(layout);
    data = new GridData();
    data.horizontalIndent = 16;
    networkProxyManualContainer.setLayoutData(data);

    Label proxyHostLabel = new Label(networkProxyManualContainer, SWT.NONE);
    proxyHostLabel.setText(i18n.tr("Proxy Host:"));
    networkProxyHostText = new Text(networkProxyManualContainer, SWT.BORDER | SWT.SINGLE);
    data = new GridData();
    data.widthHint = 120;
    networkProxyHostText.setLayoutData(data);
    networkProxyHostText.setText(NetworkSettings.getProxyHost());
    networkProxyHostText.addListener(SWT.Modify, new SafeListener() {
      @Override
      public void safeHandleEvent(Event e) {
        setApplyEnabled(true);
      }
    });

    Label proxyPortLabel = new Label(networkProxyManualContainer, SWT.NONE);
    data = new GridData();
    data.horizontalIndent = 10;
    proxyPortLabel.setLayoutData(data);
    proxyPortLabel.setText(i18n.tr("Port:"));
    networkProxyPortText = new Text(networkProxyManualContainer, SWT.BORDER | SWT.SINGLE);
    data = new GridData();
    data.widthHint = 100;
    networkProxyPortText.setLayoutData(data);
    // A stored port of 0 leaves the field empty; applying Manual with an empty port then fails
    // Integer.parseInt and shows the invalid host/port message.
    int port = NetworkSettings.getProxyPort();
    if (port != 0) {
      networkProxyPortText.setText(String.valueOf(port));
    }
    networkProxyPortText.addListener(SWT.Modify, new SafeListener() {
      @Override
      public void safeHandleEvent(Event e) {
        setApplyEnabled(true);
      }
    });

    Label proxyAuthenticationLabel = new Label(networkProxyManualContainer, SWT.NONE);
    data = new GridData();
    data.grabExcessHorizontalSpace = true;
    data.horizontalAlignment = GridData.FILL;
    data.horizontalSpan = 4;
    proxyAuthenticationLabel.setLayoutData(data);
    proxyAuthenticationLabel.setText(i18n.tr("Authentication (if required)"));

    Label proxyUsernameLabel = new Label(networkProxyManualContainer, SWT.NONE);
    proxyUsernameLabel.setText(i18n.tr("Username:"));
    networkProxyUsernameText = new Text(networkProxyManualContainer, SWT.BORDER | SWT.SINGLE);
    data = new GridData();
    data.widthHint = 120;
    networkProxyUsernameText.setLayoutData(data);
    networkProxyUsernameText.setText(NetworkSettings.getUsername());
    networkProxyUsernameText.addListener(SWT.Modify, new SafeListener() {
      @Override
      public void safeHandleEvent(Event e) {
        setApplyEnabled(true);
      }
    });

    Label proxyPasswordLabel = new Label(networkProxyManualContainer, SWT.NONE);
    data = new GridData();
    data.horizontalIndent = 10;
    proxyPasswordLabel.setLayoutData(data);
    proxyPasswordLabel.setText(i18n.tr("Password:"));
    // SWT.PASSWORD masks the typed characters; the stored password is still loaded into the field
    // as plain text.
    networkProxyPasswordText =
        new Text(networkProxyManualContainer, SWT.BORDER | SWT.SINGLE | SWT.PASSWORD);
    data = new GridData();
    data.widthHint = 100;
    networkProxyPasswordText.setLayoutData(data);
    networkProxyPasswordText.setText(NetworkSettings.getPassword());
    networkProxyPasswordText.addListener(SWT.Modify, new SafeListener() {
      @Override
      public void safeHandleEvent(Event e) {
        setApplyEnabled(true);
      }
    });

    // Port Forwarding section
    GroupComposite portForwardingComposite = new GroupComposite(networkContent, SWT.NONE);
    layout = new GridLayout();
    layout.numColumns = 1;
    layout.marginHeight = 10;
    layout.marginBottom = 10;
    layout.marginWidth = 20;
    portForwardingComposite.setLayout(layout);
    data = new GridData();
    data.grabExcessHorizontalSpace = true;
    data.horizontalAlignment = GridData.FILL;
    portForwardingComposite.setLayoutData(data);
    portForwardingComposite.setBackgroundMode(SWT.INHERIT_DEFAULT);
    portForwardingComposite.setText(i18n.tr("Port Forwarding"));
    portForwardingComposite.setFont(headerFont);
    portForwardingComposite.setForeground(ui.getColor(HEADER_TEXT_FONT_COLOR));

    portForwardingAutoButton = new Button(portForwardingComposite, SWT.RADIO);
    data = new GridData();
    data.verticalAlignment = GridData.CENTER;
    portForwardingAutoButton.setLayoutData(data);
    portForwardingAutoButton.setText(i18n.tr("Automatic router configuration"));
    portForwardingAutoButton.setFont(defaultFont);
    portForwardingAutoButton.addListener(SWT.Selection, new SafeListener() {
      @Override
      public void safeHandleEvent(Event e) {
        updatePortForwardingButtons();
        setApplyEnabled(true);
      }
    });
    // The Auto and Manual radios are set as opposites from the single getManualPortForwarding
    // flag, so exactly one starts selected.
    portForwardingAutoButton.setSelection(!AppSettings.getManualPortForwarding());

    portForwardingManualButton = new Button(portForwardingComposite, SWT.RADIO);
    data = new GridData();
    data.verticalAlignment = GridData.CENTER;
    portForwardingManualButton.setLayoutData(data);
    portForwardingManualButton.setText(i18n.tr("Manual router configuration"));
    portForwardingManualButton.setFont(defaultFont);
    portForwardingManualButton.addListener(SWT.Selection, new SafeListener() {
      @Override
      public void safeHandleEvent(Event e) {
        updatePortForwardingButtons();
        setApplyEnabled(true);
      }
    });
    portForwardingManualButton.setSelection(AppSettings.getManualPortForwarding());

    // Four columns: the external host label, then its text spanning the other three; then, for
    // HTTP and HTTPS in turn, a local label and text followed by an external label and text.
    portForwardingManualContainer = new Composite(portForwardingComposite, SWT.NONE);
    layout = new GridLayout();
    layout.numColumns = 4;
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    portForwardingManualContainer.setLayout(layout);
    data = new GridData();
    data.horizontalIndent = 16;
    portForwardingManualContainer.setLayoutData(data);

    Label externalHostLabel = new Label(portForwardingManualContainer, SWT.NONE);
    data = new GridData();
    data.grabExcessHorizontalSpace = true;
    data.horizontalAlignment = GridData.FILL;
    externalHostLabel.setLayoutData(data);
    externalHostLabel.setText(i18n.tr("External Host:"));

    externalHostText = new Text(portForwardingManualContainer, SWT.BORDER | SWT.SINGLE);
    data = new GridData();
    data.grabExcessHorizontalSpace = true;
    data.horizontalAlignment = GridData.FILL;
    data.widthHint = 160;
    data.horizontalSpan = 3;
    externalHostText.setLayoutData(data);
    // Prefers the configured WAN host, falls back to the detected one, and finally to "", since
    // defaultIfEmpty treats both null and "" as empty. If only a detected host exists, it is shown
    // here, and applying Manual then stores it as the WAN host because it differs from the empty
    // configured value.
    String wanHost =
        StringUtils.defaultIfEmpty(StringUtils.defaultIfEmpty(AppSettings.getWanHost(), AppSettings
            .getDetectedWanHost()), "");
    externalHostText.setText(wanHost);
    externalHostText.addListener(SWT.Modify, new SafeListener() {
      @Override
      public void safeHandleEvent(Event e) {
        setApplyEnabled(true);
      }
    });

    Label localHttpPortLabel = new Label(portForwardingManualContainer, SWT.NONE);
    data = new GridData();
    data.grabExcessHorizontalSpace = true;
    data.horizontalAlignment = GridData.FILL;
    localHttpPortLabel.setLayoutData(data);
    localHttpPortLabel.setText(i18n.tr("HTTP Port (local):"));

    localHttpPortText = new Text(portForwardingManualContainer, SWT.BORDER | SWT.SINGLE);
    data = new GridData();
    data.grabExcessHorizontalSpace = true;
    data.horizontalAlignment = GridData.FILL;
    data.widthHint = 60;
    localHttpPortText.setLayoutData(data);
    // The port local is reused for each field; only positive values are shown, so 0 or a negative
    // value leaves the field blank.
    port = AppSettings.getHttpPort();
    if (port > 0) {
      localHttpPortText.setText(String.valueOf(port));
    }
    localHttpPortText.addListener(SWT.Modify, new SafeListener() {
      @Override
      public void safeHandleEvent(Event e) {
        setApplyEnabled(true);
      }
    });

    Label externalHttpPortLabel = new Label(portForwardingManualContainer, SWT.NONE);
    data = new GridData();
    data.grabExcessHorizontalSpace = true;
    data.horizontalAlignment = GridData.FILL;
    data.horizontalIndent = 20;
    externalHttpPortLabel.setLayoutData(data);
    externalHttpPortLabel.setText(i18n.tr("External (on router):"));

    externalHttpPortText = new Text(portForwardingManualContainer, SWT.BORDER | SWT.SINGLE);
    data = new GridData();
    data.grabExcessHorizontalSpace = true;
    data.horizontalAlignment = GridData.FILL;
    data.widthHint = 60;
    externalHttpPortText.setLayoutData(data);
    port = AppSettings.getWanHttpPort();
    if (port > 0) {
      externalHttpPortText.setText(String.valueOf(port));
    }
    externalHttpPortText.addListener(SWT.Modify, new SafeListener() {
      @Override
      public void safeHandleEvent(Event e) {
        setApplyEnabled(true);
      }
    });

    Label httpzPortLabel = new Label(portForwardingManualContainer, SWT.NONE);
    data = new GridData();
    data.grabExcessHorizontalSpace = true;
    data.horizontalAlignment = GridData.FILL;
    httpzPortLabel.setLayoutData(data);
    httpzPortLabel.setText(i18n.tr("HTTPS Port (local):"));

    localHttpzPortText = new Text(portForwardingManualContainer, SWT.BORDER | SWT.SINGLE);
    data = new GridData();
    data.grabExcessHorizontalSpace = true;
    data.horizontalAlignment = GridData.FILL;
    data.widthHint = 60;
    localHttpzPortText.setLayoutData(data);
    port = AppSettings.getHttpzPort();
    if (port > 0) {
      localHttpzPortText.setText(String.valueOf(port));
    }
    localHttpzPortText.addListener(SWT.Modify, new SafeListener() {
      @Override
      public void safeHandleEvent(Event e) {
        setApplyEnabled(true);
      }
    });

    Label externalHttpzPortLabel = new Label(portForwardingManualContainer, SWT.NONE);
    data = new GridData();
    data.grabExcessHorizontalSpace = true;
    data.horizontalAlignment = GridData.FILL;
    data.horizontalIndent = 20;
    externalHttpzPortLabel.setLayoutData(data);
    externalHttpzPortLabel.setText(i18n.tr("External (on router):"));

    externalHttpzPortText = new Text(portForwardingManualContainer, SWT.BORDER | SWT.SINGLE);
    data = new GridData();
    data.grabExcessHorizontalSpace = true;
    data.horizontalAlignment = GridData.FILL;
    data.widthHint = 60;
    externalHttpzPortText.setLayoutData(data);
    port = AppSettings.getWanHttpzPort();
    if (port > 0) {
      externalHttpzPortText.setText(String.valueOf(port));
    }
    externalHttpzPortText.addListener(SWT.Modify, new SafeListener() {
      @Override
      public void safeHandleEvent(Event e) {
        setApplyEnabled(true);
      }
    });

    addButtons(network);
  }

  @Override
  public void apply() {
    // Clearing the apply state comes first, before any settings are written or dialogs shown.
    setApplyEnabled(false);

    // Skipped when isVirgaApp() is true, matching constructTab, which never created these widgets
    // in that case.
    if (!AppSettings.isVirgaApp()) {
      // The mode is stored first and then read back from SpeedSettings to choose which values to
      // save, so only the active mode's values are written.
      SpeedSettings.setAutomaticMode(networkTransferAutomaticButton.getSelection());
      if (SpeedSettings.getAutomaticMode()) {
        SpeedSettings.setAutomaticScaleFactor(networkTransferAutomaticScale.getSelection());
      } else {
        // An empty field is stored as 0, the unthrottled value, and rewritten as "0" so the field
        // shows what was saved.
        if (networkTransferManualDownloadText.getText().equals("")) {
          SpeedSettings.setMaxDownloadBandwidth(0L);
          networkTransferManualDownloadText.setText("0");
        } else {
          // Converts KB/s to bytes per second and truncates to a long; for example "1.5" becomes
          // 1536 and "0.3" becomes 307.
          SpeedSettings.setMaxDownloadBandwidth(
              (long) (Double.parseDouble(networkTransferManualDownloadText.getText()) * 1024), false);
        }
        if (networkTransferManualUploadText.getText().equals("")) {
          SpeedSettings.setMaxUploadBandwidth(0L);
          networkTransferManualUploadText.setText("0");
        } else {
          SpeedSettings.setMaxUploadBandwidth(
              (long) (Double.parseDouble(networkTransferManualUploadText.getText()) * 1024), false);
        }
      }
    }

    // Proxy settings are written before the port forwarding block, so a failure there does not
    // undo them. Only the host is trimmed, while username and password are stored as typed. The
    // port text must parse as an int; otherwise no proxy setting is stored and a message says so.
    if (networkProxyManualButton.getSelection()) {
      String proxyHost = networkProxyHostText.getText();
      String proxyPort = networkProxyPortText.getText();
      String username = networkProxyUsernameText.getText();
      String password = networkProxyPasswordText.getText();

      try {
        int port = Integer.parseInt(proxyPort);
        NetworkSettings.setProxyHost(proxyHost.trim());
        NetworkSettings.setProxyPort(port);
        NetworkSettings.setPassword(password);
        NetworkSettings.setUsername(username);
        NetworkSettings.setProxySetting(NetworkSettings.ProxySetting.Manual);
      } catch (NumberFormatException e) {
        MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
        mb.setText(i18n.tr("Proxy Settings"));
        mb.setMessage(i18n.tr("The host/port combination is invalid"));
        mb.open();
      }
    } else if (networkProxyAutoButton.getSelection()) {
      NetworkSettings.setProxySetting(NetworkSettings.ProxySetting.Automatic);
    }

    // Any empty or non-numeric port field makes Integer.parseInt throw, and an empty host throws
    // explicitly; both land in the catch below, which logs the error and shows a message without
    // saving. setManualPortForwarding(true) has already run by then, so that flag stays set in
    // memory.
    try {
      boolean saveAppSettings = false;
      if (portForwardingManualButton.getSelection()) {
        // Starts true only when switching from automatic to manual, so the mode change alone is
        // enough to trigger a save.
        saveAppSettings = !AppSettings.getManualPortForwarding();
        AppSettings.setManualPortForwarding(true);

        String extHost = externalHostText.getText();
        int localHttpPort = Integer.parseInt(localHttpPortText.getText());
        int localHttpzPort = Integer.parseInt(localHttpzPortText.getText());
        int extHttpPort = Integer.parseInt(externalHttpPortText.getText());
        int extHttpzPort = Integer.parseInt(externalHttpzPortText.getText());

        if (StringUtils.isEmpty(extHost)) {
          throw new Exception("Empty host name");
        }

        // Each value is written only when it differs from the stored one, and any write forces a
        // save; an unchanged form leaves saveAppSettings false.
        if (!StringUtils.equals(extHost, AppSettings.getWanHost())) {
          AppSettings.setWanHost(extHost);
          saveAppSettings = true;
        }
        // Ports of zero or below parse without error but are silently ignored; for example "0"
        // keeps the old HTTP port.
        if (localHttpPort > 0 && localHttpPort != AppSettings.getHttpPort()) {
          AppSettings.setHttpPort(localHttpPort);
          saveAppSettings = true;
        }
        if (localHttpzPort > 0 && localHttpzPort != AppSettings.getHttpzPort()) {
          AppSettings.setHttpzPort(localHttpzPort);
          saveAppSettings = true;
        }
        if (extHttpPort > 0 && extHttpPort != AppSettings.getWanHttpPort()) {
          AppSettings.setWanHttpPort(extHttpPort);
          saveAppSettings = true;
        }
        if (extHttpzPort > 0 && extHttpzPort != AppSettings.getWanHttpzPort()) {
          AppSettings.setWanHttpzPort(extHttpzPort);
          saveAppSettings = true;
        }
      } else if (AppSettings.getManualPortForwarding()) {
        AppSettings.setManualPortForwarding(false);
        saveAppSettings = true;
      }

      // The server restart runs on a thread named "ApplySettings" so the UI thread is not blocked.
      // Because SWT widgets may only be created on the UI thread, the failure dialog is built
      // inside a runnable passed to ZumoUI.syncExec.
      if (saveAppSettings) {
        AppSettings.save();

        (new Thread(new SafeRunnable() {
          @Override
          public void safeRun() {
            try {
              LocalServer.getInstance().restart();
            } catch (final Exception e) {
              ZumoUI.syncExec(new SafeRunnable() {
                @Override
                public void safeRun() {
                  MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                  mb.setText(i18n.tr("Error configuring port forwarding"));
                  // Shows the exception's own message when it has one, otherwise a generic hint to
                  // check the host and ports.
                  mb.setMessage(StringUtils.defaultIfEmpty(e.getMessage(),
                      i18n.tr("Please check that the host and ports are correct.")));
                  mb.open();
                }
              });
            }
          }
        }, "ApplySettings")).start();
      }
    } catch (Exception e) {
      log.error("failed to apply port forwarding configuration", e);
      // This dialog is parented to ui.getShell(), while the dialogs for the proxy error and the
      // restart failure use the tab's shell field.
      MessageBox mb = new MessageBox(ui.getShell(), SWT.ICON_ERROR | SWT.OK);
      mb.setText(i18n.tr("Error configuring port forwarding"));
      mb.setMessage(i18n.tr("Please check that the host and ports are correct."));
      mb.open();
    }
  }

  @Override
  public void reset() {
    // The proxy and port forwarding fields are enabled only under their Manual choice.
    updateProxyButtons();
    updatePortForwardingButtons();
    if (AppSettings.isVirgaApp()) {
      return;
    }
    // The two radios are set as opposites from the stored automatic mode; updateTransferButtons
    // then enables the matching sub-panel.
    networkTransferAutomaticButton.setSelection(SpeedSettings.getAutomaticMode());
    networkTransferManualButton.setSelection(!SpeedSettings.getAutomaticMode());
    updateTransferButtons();

    networkTransferAutomaticScale.setSelection(SpeedSettings.getAutomaticScaleFactor());

    // In automatic mode the stored bytes per second are shown rounded down to a multiple of 10
    // KB/s by integer division; for example 52000 / 10240 = 5, times 10 gives "50".
    if (SpeedSettings.getAutomaticMode()) {
      networkTransferManualDownloadText.setText(Long.toString(SpeedSettings
          .getMaxDownloadBandwidth() / 10240 * 10));
      networkTransferManualUploadText.setText(Long.toString(SpeedSettings.getMaxUploadBandwidth()
          / 10240 * 10));
    } else {
      // In manual mode the value is shown as whole KB/s, truncated; for example 1536 bytes per
      // second, saved from "1.5", is shown as "1", and 52000 is shown as "50".
      networkTransferManualDownloadText.setText(Long.toString(SpeedSettings
          .getMaxDownloadBandwidth() / 1024));
      networkTransferManualUploadText.setText(Long.toString(SpeedSettings.getMaxUploadBandwidth()
          / 1024));
    }
  }

  /**
   * Exactly one of the slider and the manual settings composite is enabled; the manual one is
   * enabled whenever the Automatic radio is not selected, including before either radio has been
   * chosen.
   */
  protected void updateTransferButtons() {
    if (networkTransferAutomaticButton.getSelection()) {
      ZumoUI.setControlEnabled(networkTransferAutomaticSlider, true);
      ZumoUI.setControlEnabled(networkTransferManualSettings, false);
    } else {
      ZumoUI.setControlEnabled(networkTransferAutomaticSlider, false);
      ZumoUI.setControlEnabled(networkTransferManualSettings, true);
    }
  }

  /**
   * The manual proxy fields are enabled only while the Manual radio is selected; when the
   * Automatic radio or no radio is selected, they are disabled.
   */
  protected void updateProxyButtons() {
    if (networkProxyManualButton.getSelection()) {
      ZumoUI.setControlEnabled(networkProxyManualContainer, true);
    } else {
      ZumoUI.setControlEnabled(networkProxyManualContainer, false);
    }
  }

  /**
   * Works the same way as updateProxyButtons, but for the external host and port fields.
   */
  protected void updatePortForwardingButtons() {
    if (portForwardingManualButton.getSelection()) {
      ZumoUI.setControlEnabled(portForwardingManualContainer, true);
    } else {
      ZumoUI.setControlEnabled(portForwardingManualContainer, false);
    }
  }
}
