/*
 * Runs the first-run settings wizard as one modal window and chooses its pages from the sign-in
 * state and per-user flags in UISettings. Navigation calls each page's save through
 * saveCurrentPage, guarded by _isCurrentlySaving so that only one save runs at a time; a page that
 * saves asynchronously leaves the flag set until saveFinished runs. finishWizard queues every
 * page's apply on a one-thread executor, and applyFinished disposes the shell once each page
 * reports done.
 */
package com.elrador.ui.settings;

import com.elrador.app.AppEventManager;
import com.elrador.app.Application;
import com.elrador.app.component.StartupComponent;
import com.elrador.app.component.ThirdParty;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.MiscSettings;
import com.elrador.configuration.UISettings;
import com.elrador.configuration.UserSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.exceptions.SettingsApplyFailedException;
import com.elrador.exceptions.SettingsValidationException;
import com.elrador.programs.MediaProgram;
import com.elrador.remote.Authentication;
import com.elrador.remote.ServerAPI;
import com.elrador.swt.SafeListener;
import com.elrador.ui.ZumoUI;
import com.elrador.ui.wizard.Wizard;
import com.elrador.ui.wizard.WizardPage;
import com.elrador.util.SafeRunnable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class SettingsWizard extends Wizard implements PluggableSettingsContainer, StartupComponent {

	protected static I18n i18n = I18nFactory.getI18n(SettingsWizard.class, "com.elrador.i18n.Messages");

	/**
	 * Shared instance; getWizard replaces it once its shell has been disposed.
	 */
	protected static SettingsWizard _instance;

	/**
	 * Single-thread executor, so page applies run one after another in page order.
	 */
	protected ExecutorService exec;
	protected boolean _isCurrentlySaving;

	/**
	 * Creates a new wizard when none exists or the last one's shell was disposed, for example
	 * after applyFinished closed it.
	 */
	public static synchronized SettingsWizard getWizard() {
		if (!exists()) {
			_instance = new SettingsWizard();
		}
		return _instance;
	}

	public Shell getShell() {
		return _shell;
	}

	protected SettingsWizard() {
		super(ZumoUI.getInstance(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		_shell.setSize(600, 455);
		_shell.setText(i18n.tr("Welcome to {0}", GeneralConfig.getBrandName()));

		exec = Executors.newSingleThreadExecutor();
		_isCurrentlySaving = false;
		// For affiliates, closing the window shuts down the whole application instead of only
		// dismissing the wizard.
		if (ThirdParty.isAffiliate()) {
			_shell.addListener(SWT.Close, new SafeListener() {
				public void safeHandleEvent(Event event) {
					Application.getInstance().shutdown();
				}
			});
		}
		_headerFont = new Font(_ui.getDisplay(), "Verdana", 10, SWT.BOLD);
		if (_headerFont != null) _ui.registerResource(_headerFont);
	}

	/**
	 * Removes itself from the startup list first so it runs only once, then opens the wizard later
	 * on the UI thread.
	 */
	public void startup() {
		Application.getInstance().removeStartupComponent(this);
		ZumoUI.asyncExec(new SafeRunnable() {
			public void safeRun() {
				show();
			}
		});
	}

	/**
	 * Example: signed in, wizard flag set and folder linking off gives false; turning folder
	 * linking on while the media-mover flag is unset gives true.
	 */
	public static boolean shouldShow() {
		return !Authentication.getInstance().isAuthenticated()
			|| !UISettings.getWizardRun(UserSettings.getEmail())
			|| (AppSettings.isFolderLinkingEnabled() && !UISettings.getMediaMoverRun(UserSettings.getEmail()));
	}

	public synchronized void showMedia() {
		if (isOpen()) return;
		ZumoUI.asyncExec(new SafeRunnable() {
			public void safeRun() {
				// Clears any earlier pages so that only the media pages are shown.
				_pages.clear();
				addMediaMoverComponents();
				open();
			}
		});
	}

	public synchronized void show() {
		if (isOpen()) return;
		if (shouldShow()) {
			ZumoUI.asyncExec(new SafeRunnable() {
				public void safeRun() {
					ZumoUI instance = ZumoUI.getInstance();
					_pages.clear();
					// The checks run in priority order, so a signed-out user gets the sign-in
					// pages even if other flags are missing.
					if (!Authentication.getInstance().isAuthenticated()) {
						if (ThirdParty.isAffiliate()) {
							addTutorialComponents();
						}
						// The proxy page is offered only when the server does not answer, and it
						// comes before sign-in.
						if (!ServerAPI.getInstance().pingNoThrow()) {
							addPage(new ProxySettingsPage(instance));
						}
						addPage(new SigninSettingsPage(instance));
						addPage(new SignupSettingsPage(instance));
					} else if (!UISettings.getWizardRun(UserSettings.getEmail())) {
						addComponents();
					} else if (!UISettings.getMediaMoverRun(UserSettings.getEmail())) {
						addMediaMoverComponents();
					}
					open();
				}
			});
		}
	}

	public void addComponents() {
		ZumoUI instance = ZumoUI.getInstance();
		if (!ThirdParty.isAffiliate()) {
			addTutorialComponents();
		}
		addPage(new ComputerNameSettingsPage(instance));
		addMediaMoverComponents();
		if (UserSettings.needsToSubscribe()) {
			addPage(new BillingSettingsPage(instance));
		}
		if (MiscSettings.getHasAudio(UserSettings.getEmail()) &&
				MediaProgram.isInstalled(MediaProgram.Type.iTunes)) {
			addPage(new ItunesImportSettingsPage(instance));
		}
		addPage(new FinishedInfoPage(instance));
	}

	public void addTutorialComponents() {
		ZumoUI instance = ZumoUI.getInstance();
		addPage(new DragDropInfoPage(instance));
		if (!MiscSettings.hasOtherDesktop()) {
			addPage(new AccessInfoPage(instance));
			addPage(new ShareInfoPage(instance));
		}
	}

	public void addMediaMoverComponents() {
		// With folder linking disabled this adds nothing. The media-mover flag is then left unset,
		// and shouldShow ignores it.
		if (AppSettings.isFolderLinkingEnabled()) {
			ZumoUI instance = ZumoUI.getInstance();
			if (MediaProgram.areAnyMediaInstalled()) {
				addPage(new MediaIntegrationPage(instance));
			}
			MediaMoverSettingsPage page = new MediaMoverSettingsPage(instance, getShell());
			// Scanning starts when the page is built, before the user reaches it; the flag below
			// is set at this point, not when the page is completed.
			page.startScan();
			addPage(page);
			UISettings.setMediaMoverRun(UserSettings.getEmail());
		}
	}

	public void applyFinished() {
		// Casts every page, so each page added must be a PluggableSettingsPage. With no pages the
		// loop passes and the shell is disposed at once.
		for (WizardPage page : _pages) {
			if (!((PluggableSettingsPage)page).isApplyFinished()) return;
		}
		exec.shutdownNow();
		ZumoUI.syncExec(new SafeRunnable() {
			public void safeRun() {
				_shell.dispose();
			}
		});
	}

	protected boolean previousAllowed() {
		// The flag is set before saving so that a second click during a save is refused.
		if (_isCurrentlySaving) return false;
		_isCurrentlySaving = true;
		return saveCurrentPage(false);
	}

	protected boolean nextAllowed() {
		if (_isCurrentlySaving) return false;
		_isCurrentlySaving = true;
		return saveCurrentPage(true);
	}

	private boolean saveCurrentPage(boolean next) {
		try {
			boolean saved = ((PluggableSettingsPage)_pages.get(_currentPageIndex)).save(next);
			// A false result without an exception means the save continues elsewhere: the spinner
			// starts and the flag stays set until saveFinished.
			if (!saved) startSpinner();
			return saved;
		} catch (SettingsValidationException e) {
			// Only a validation failure clears the flag here, so the user can correct the page and
			// try again.
			_isCurrentlySaving = false;
			MessageBox box = new MessageBox(_shell, SWT.OK | SWT.ICON_ERROR);
			box.setText(i18n.tr("Settings error"));
			box.setMessage(e.getMessage());
			box.open();
			return false;
		}
	}

	public boolean isCurrentlySaving() {
		return _isCurrentlySaving;
	}

	public void saveFinished() {
		// Stops the spinner on the UI thread before the flag is cleared.
		ZumoUI.syncExec(new SafeRunnable() {
			public void safeRun() {
				stopSpinner();
			}
		});
		super.saveFinished();
		_isCurrentlySaving = false;
	}

	protected void finishWizard() {
		// Each page is its own task; because exec has one thread, the tasks run in page order.
		for (final WizardPage wp : _pages) {
			exec.submit(new SafeRunnable() {
				public void safeRun() {
					final PluggableSettingsPage page = (PluggableSettingsPage)wp;
					try {
						page.apply();
						page.cleanup();
					} catch (final SettingsApplyFailedException e) {
						ZumoUI.asyncExec(new SafeRunnable() {
							public void safeRun() {
								MessageBox box = new MessageBox(ZumoUI.getInstance().getShell(), SWT.OK | SWT.ICON_ERROR);
								box.setText(i18n.tr("Could not finish wizard"));
								box.setMessage(i18n.tr("An error occurred while trying to apply the wizard settings: ")
												+ e.getMessage());
								box.open();
								_previous.setEnabled(true);
								_next.setEnabled(true);
								updateCurrentPage();
							}
						});
						// shutdownNow drops the tasks still queued for later pages, so pages after
						// the failed one are not applied; the fresh executor lets a later finish
						// queue them again.
						exec.shutdownNow();
						exec = Executors.newSingleThreadExecutor();
					}
				}
			});
		}
		// These run right after the tasks are queued, not after they complete, so the wizard
		// counts as run even if an apply fails later.
		AppEventManager.getManager().dispatchEvent(AppEventManager.Event.WIZARD_COMPLETED);
		UISettings.setWizardRun(UserSettings.getEmail());
		super.finishWizard();
	}

	protected Image getHeaderImage() {
		return _ui.getImage("wizard/small_top_gradient.png");
	}

	protected int getHeaderHeight() {
		return getHeaderImage().getImageData().height;
	}

	/**
	 * A disposed shell counts as missing, which lets getWizard build a fresh instance.
	 */
	protected static boolean exists() {
		return (_instance != null) && (!_instance.getShell().isDisposed());
	}

	protected static boolean isOpen() {
		return exists() && _instance.getShell().isVisible();
	}
}
