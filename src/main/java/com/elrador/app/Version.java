package com.elrador.app;

import com.elrador.db.IdentifiableDatabaseObject;
import com.elrador.db.SQL;

/**
 * Represents the most recent version of this application that has successfully
 * started up on the system. There is at most only one instance of a Version in
 * the database. Methods provided in this class operate on the DB to set/get the
 * most recent version that has been successfully installed on the system.
 * 
 * If there is no Version for the system, clients can assume that there is no
 * previous version of the application installed. Therefore the currently
 * executing application should be more extensive in it's pre-flight checks to
 * ensure the proper state is set up.
 */
public class Version extends IdentifiableDatabaseObject {

    protected int version;
    protected int virgaVersion;
    
    /**
     * Version value used when the database holds no version row.
     */
    public static int NO_VERSION = -1;

    /**
     * Gets the current version in the database
     * 
     * @return a new Version that represents the current version in the DB.
     *         If there is no Version entry in the DB, returns a new version
     *         with the value being Version.NO_VERSION
     */
    public static Version getCurrentVersion() {
	String errMsg = "could not get the version from the versions table.";
	Version v = null;

	try {
	    // Any exception from the read is treated like a missing row, so a database failure also
	    // gives NO_VERSION.
	    v = read(Version.class, SQL.GET_VERSION.prepared(), errMsg);
	} catch (Exception e) {
	    // If there is no version entry in the table, ignore it.
	}

	if (v == null) {
	    v = new Version(NO_VERSION);
	}

	return v;
    }

    /**
     * Leaves version and virgaVersion at 0.
     */
    public Version() { }

    /**
     * Sets only version; virgaVersion stays 0.
     */
    protected Version(int v) {
	setVersion(v);
    }

    public void setVersion(int v) {
	version = v;
    }

    public int getVersion() {
	return version;
    }

    public void setVirgaVersion(int v) {
	virgaVersion = v;
    }

    public int getVirgaVersion() {
	return virgaVersion;
    }
}
