package com.elrador.app.component;

import com.elrador.app.Application;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.ZumoKeystore;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.os.NativeHelper;
import com.elrador.remote.ServerAPI;
import com.elrador.util.AppUtil;
import com.elrador.util.FileUtility;
import com.elrador.util.URLHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;

/**
 * Decides whether this launch goes on. It stops startup by throwing ShutdownRequest.
 */
public class SpecialStartupHandler implements StartupComponent {

    protected static Log log = LogFactory.getLog("com.elrador.app.component.SpecialStartupHandler");

    Application.StartMode startMode;

    public SpecialStartupHandler(Application.StartMode startMode) {
        this.startMode = startMode;
    }

    /**
     * {@inheritDoc}
     * @throws ComponentException
     */
    public void startup() throws ComponentException {

        // check for an existing ZumoDrive process
        int pid = AppSettings.getLastPid();
        // The stored pid is checked against the app name first and then against "java".
        boolean existingInstance = NativeHelper.isProcessRunning(pid, AppSettings.getAppName());
        if (!existingInstance) {
            existingInstance = NativeHelper.isProcessRunning(pid, "java");
        }

        // Uninstall always ends startup after cleanup. A desktop launch while another instance
        // runs hands off to that instance and stops.
        switch (startMode) {
        case UNINSTALL:
            handleUninstall();
            throw new ShutdownRequest("Uninstall requested");

        case FROM_DESKTOP:
            // handle already running instance of zumodrive
            if(existingInstance) {
                startWizardViaServlet();
                throw new ShutdownRequest("Another instance is already started");
            }
            break;
        }

        // In all other cases an existing instance also stops this launch, unless a reboot was
        // requested.
        if(existingInstance) {
            if(!AppSettings.getIsReboot()) {
                // open drive location (instead of a GUI message)
                FileUtility.revealDrive();
                throw new ShutdownRequest("Another instance is already started");
            } else {
                // in case this is reboot, wait for a previous instance to shut down
                while (existingInstance) {
                    try {
                        Thread.sleep(500);
                        existingInstance = NativeHelper.isProcessRunning(pid, AppSettings.getAppName())
                                || NativeHelper.isProcessRunning(pid, "java");
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }
        
        // Cleared so that only one launch waits for the previous instance.
        AppSettings.setIsReboot(false);
        // Only a launch that goes on drops the keystore; a running instance still reads it.
        ZumoKeystore.deleteKeystore();
    }

    /**
     * Handle uninstall gracefully.
     */
    private void handleUninstall() {
        try {
            // inform the server that we are uninstalling
            ServerAPI.getInstance().reportUninstall();
            // A server failure skips the page but still leads to resetState.
            if (!AppSettings.isVirgaApp()) {
                URLHelper.launchPageWithoutLogin("/questionnaire");
            }
        } catch (RemoteServerException e) {
            // proceed even if no internet
        }
        AppUtil.resetState();
        // the autostart entry would start the program again at the next login
        NativeHelper.setRunOnStartup(false);
    }

     /**
     * Start ZumoDrive wizard via servlet
     */
    private void startWizardViaServlet() {
        // Try to get the port the local web server is running on
        String port = null;
        File portFile = new File(AppSettings.getConfigDirectory(), "port");
        if (portFile.exists()) {
            // The buffer is sized from the file length. port keeps the text of the last read
            // exactly as read, with no trimming.
            int portFileLength = (int) portFile.length();
            char portFileContent[] = new char[portFileLength];
            FileReader portReader;
            try {
                portReader = new FileReader(portFile);
                int read;
                while ((read = portReader.read(portFileContent, 0, portFileLength)) > 0) {
                    port = new String(portFileContent, 0, read);
                }
                portReader.close();
            } catch (FileNotFoundException e) {
                // Uh-oh, couldn't find the port file
            } catch (IOException ieo) {
                // Oh no, cannot access file
            }
        }

        // With no port, the running instance is not contacted. The caller still shuts this launch
        // down.
        if (port == null) {
            log.error("Port can't be found, ZumoDrive is already running");
            return;
        }

        HttpResponse response = null;
        try {
            // Asks the local server of the running instance, on loopback, to perform the desktop
            // action.
            String urlString = "http://127.0.0.1:" + port + "/actions?action=desktop";
            HttpPost request = new HttpPost(urlString);
            response = ServerAPI.getInstance().executeRequest(request, null);
        } catch (Exception e){
            log.error("Couldn't start wizard on existing ZumoDrive instance");
        } finally {
            // Called even when the request failed and response is still null.
            ServerAPI.getInstance().finishResponse(response);
        }
    }
}
