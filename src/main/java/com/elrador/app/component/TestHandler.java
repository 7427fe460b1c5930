package com.elrador.app.component;

import com.elrador.app.Application;
import com.elrador.configuration.AppSettings;
import com.elrador.remote.Authentication;
import com.elrador.util.AppUtil;

/**
 * Prepares an automated run started with /u and /p: the local state is reset first unless
 * /noreset is given, and the credentials go to Authentication, which signs in with them in place
 * of the setup wizard. Without both credentials it does nothing.
 */
public class TestHandler implements StartupComponent {

    private Application.TestOptions testOptions;

    public TestHandler(Application.TestOptions testOptions) {
        this.testOptions = testOptions;
    }

    public void startup() throws ComponentException {
        if (testOptions.getUsername() == null || testOptions.getPassword() == null) {
            return;
        }

        if (testOptions.shouldReset()) {
            AppUtil.resetState();
            // the components after this one write into the config directory before it is made
            // again
            AppSettings.getConfigDirectory().mkdirs();
        }

        Authentication.getInstance().setCredentials(testOptions.getUsername(), testOptions.getPassword());
    }
}
