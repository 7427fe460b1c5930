package com.elrador.app;

import com.elrador.app.component.ComponentException;
import com.elrador.app.component.ShutdownComponent;
import com.elrador.app.component.StartupComponent;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.MiscSettings;
import com.elrador.exceptions.DriveMountException;
import com.elrador.file.Quota;
import com.elrador.local.server.LocalServerInfo;
import com.elrador.os.NativeHelper;
import com.elrador.os.Platform;
import com.elrador.remote.Authentication;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Startup and shutdown component for the drive. The mounted set is this process's own record of
 * drive names it has mounted, and isMounted consults only that set.
 */
public class DriveMounter implements StartupComponent, ShutdownComponent {

    public static final String ZUMODRIVE_NAME = "ZumoDrive";

    protected static I18n i18n = I18nFactory.getI18n(DriveMounter.class, "com.elrador.i18n.Messages");
    private static Log log = LogFactory.getLog("com.elrador.app.DriveMounter");
    private static DriveMounter mounter = null;

    private Set<String> mounted;

    protected DriveMounter() {
        mounted = new HashSet<String>();
    }

    /**
     * Synchronized so that two threads can't each create an instance with its own mounted set.
     */
    public static synchronized DriveMounter getInstance() {
        if (null == mounter) {
            mounter = new DriveMounter();
        }
        return mounter;
    }
    
    /**
     * {@inheritDoc}
     * @throws ComponentException 
     */
    public void startup() throws ComponentException {
        if (!Authentication.getInstance().isAuthenticated()) {
            return;
        }
        
        Quota quota = Quota.getQuota();
        // A nonzero size means server values are waiting in MiscSettings. They are copied into the
        // local quota and then reset to 0, so they are applied only once.
        if (MiscSettings.getTempServerSize() != 0) {
            // update the local quota with the size obtained from the server
            quota.setStorageLimit(MiscSettings.getTempServerSize());
            quota.setStorageLeft(MiscSettings.getTempSpaceLeft());
            quota.save(false);
            MiscSettings.setTempServerSize(0);
            MiscSettings.setTempSpaceLeft(0);
            MiscSettings.save();
        }
        try {
            mountDrive(ZUMODRIVE_NAME, null);
        } catch (IOException e) {
            throw new ComponentException(e);
        }
    }

    /**
     * {@inheritDoc}
     * @throws ComponentException 
     */
    public void shutdown() throws ComponentException {
        Exception exception = null;
        // Iterate over a copy, because unmountDrive removes names from mounted. Removing from the
        // live set while looping over it would throw ConcurrentModificationException.
        Set<String> copy = new HashSet<String>(mounted);
        for (String name : copy) {
            try {
                // On macOS with a signed-in user, this counts shutdowns in a row where the drive
                // was not mounted. mountDrive reinstalls the file system once the count is above
                // 3.
                if (Platform.isMacOS() &&
                        Authentication.getInstance().isAuthenticated()) {
                    if (NativeHelper.isDriveMounted()) {
                        // clear previous retries
                        AppSettings.setMountFail(0);
                    } else {
                        // increment
                        AppSettings.setMountFail(AppSettings.getMountFail() +1);
                    }
                }
                unmountDrive(name);
            } catch (Exception e) {
                // Keep going so every drive gets an unmount attempt. Only the last failure is
                // rethrown.
                exception = e;
            }
        }
        if (exception != null) {
            throw new ComponentException(exception);
        }
    }

    /**
     * Mount the drive.
     * @param name drive name to display
     * @param info server info (host and port) that this mounted drive should use
     * @throws IOException
     */
    public void mountDrive(String name, LocalServerInfo info) throws IOException {

        // A name missing from the set may still have a mount left over from an earlier run.
        // Unmount it first and ignore any failure.
        if (isMounted(name)) {
            return;
        } else {
            try {
                unmountDrive(name);
            } catch (IOException e) {
                // trap and retry mounting
            }
        }

        log.info("Mounting drive " + name);
        try {
            // for MacOSX test the MacFUSE installation first
            if (Platform.isMacOS()) {
                int maxre = 3;
                // The count must be greater than 3, so the reinstall starts at the fourth recorded
                // failure.
                if (AppSettings.getMountFail() > maxre) {
                    log.info("Reinstalling MacFUSE");
                    NativeHelper.reinstallFileSystem();
                }
            }

            // The name is added before the native call and removed again if that call throws, so a
            // failed mount is never left recorded.
            mounted.add(name);
            NativeHelper.mountDrive(name, info);
        } catch (IOException e) {
            mounted.remove(name);
            if (Platform.isMacOS() &&
                    Authentication.getInstance().isAuthenticated()) {
                AppSettings.setMountFail(AppSettings.getMountFail() + 1);
            }
            throw new DriveMountException(e.getMessage());
        }
        // notify listeners of mount event
        log.debug("Dispatching status DRIVE_MOUNTED");
        AppEventManager.getManager().dispatchEvent(AppEventManager.Event.DRIVE_MOUNTED);
    }

    public boolean isMounted(String name) {
        return mounted.contains(name);
    }

    /**
     * Unmount the drive.
     * @param name drive name
     * @throws IOException
     */
    public void unmountDrive(String name) throws IOException {

        // This check uses the stored setting, not the mounted set. A name with no stored setting
        // is skipped even if it is in the set.
        if (AppSettings.getMountedDrive(name) == null) {
            return;
        }

        log.info("Unmounting drive " + name);
        // The name is removed before the native call. If that call throws, the name is no longer
        // tracked, but its stored setting is not cleared.
        mounted.remove(name);
        NativeHelper.unmountDrive(name);
        
        // null out the setting for this mounted drive
        AppSettings.setMountedDrive(name, null);
        AppSettings.save();

        // notify listeners of unmount event
        AppEventManager.getManager().dispatchEvent(AppEventManager.Event.DRIVE_UNMOUNTED);
    }

    /**
     * Returns a Set of the names of mounted drives. Do not
     * modify the returned Set.
     * @return the names of mounted drives
     */
    public Set<String> getMountedDriveNames() {
        // This is the live set, not a copy. Iterating it while drives are mounted or unmounted can
        // throw ConcurrentModificationException.
        return mounted;
    }
}
