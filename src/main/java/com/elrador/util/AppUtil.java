package com.elrador.util;

import com.elrador.configuration.AppSettings;
import com.elrador.configuration.CacheSettings;
import com.elrador.configuration.Settings;
import com.elrador.db.DBServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AppUtil
{
    // for logging
    protected static Log log = LogFactory.getLog("com.elrador.util.AppUtil");

    /**
     * Seconds in a day: 24 * 60 * 60 = 86400.
     */
    public static final int ONE_DAY = 86400;

    /**
     * ONE_DAY in milliseconds: 86400 * 1000 = 86,400,000, which fits in an int.
     */
    public static final int ONE_DAY_MS = 86400000;

    /**
     * remove all local data
     *
     */
    public static void resetState()
    {
    	// reset cache
        CacheSettings.clearCache();

        // reset db
        DBServer.getInstance().clearDB();
        
        // removes items in the configuration directory
        FileUtility.delete(AppSettings.getConfigDirectory());
        FileUtility.delete(AppSettings.getLocalConfigDirectory());
        
        // removes all preferences, also on disk before an uninstall halts the process
        Settings.clearPrefs();
        Settings.save();
    }
    
    
    /**
     * Restores a serialized object from a byte array 
     * @param data
     */
    public static Object deserialize(byte [] data)
    {
        // A null default means that null input and a failed restore both give null, matching
        // serialize(null).
        return deserialize(data, null);
    }
    
    /**
     * Restores a serialized object from a byte array 
     * @param data
     * @param defValue returned when data is null or cannot be restored
     */
    public static Object deserialize(byte [] data, Object defValue)
    {
    	// Null input returns defValue without logging, and any read failure returns the same
    	// defValue. Callers cannot tell missing data from corrupt data.
    	if (data == null)
    	{
    		return defValue;
    	}
        ObjectInputStream ois = null;
        try
        {
            // un-serialize the object from the buffer
            ois = new ObjectInputStream(new ByteArrayInputStream(data));
            Object result = ois.readObject();
            return result;
        }
        catch (IOException err)
        {
            log.error("Error while deserializing data", err);
        }
        catch (ClassNotFoundException err)
        {
            log.error("Error while deserializing data.", err);
        }
        finally
        {
            // ois stays null if the stream header could not be read, so only a stream that was
            // actually opened is closed. A close failure is only logged and does not replace a
            // result already returned.
            if (ois != null)
            {
                try
                {
                    ois.close();
                }
                catch (IOException closeErr)
                {
                    log.error("Error closing object while deserializing.", closeErr);
                }
            }
        }
        return defValue;
    }

    /**
     * Serializes an object 
     * @param data
     */
    public static byte [] serialize(Object data)
    {
    	// Null maps to null, so deserialize restores it to null (or to its default).
    	if (data == null)
    	{
    		return null;
    	}
        ObjectOutputStream oos = null;
        try
        {
            ByteArrayOutputStream byteStream  = new ByteArrayOutputStream();
                   
            oos = new ObjectOutputStream(byteStream);
            oos.writeObject(data);

            // get the resulting byte array
            byte [] record = byteStream.toByteArray();
            return record;
        }
        catch(IOException err)
        {
            log.error("Error while getting serializing data.", err);
        }
        finally
        {
            if (oos != null)
            {
                try
                {
                    oos.close();
                }
                catch (IOException closeErr)
                {
                    log.error("Error serializing data", closeErr);
                }
            }
        }
        // Reached when writing fails, for example on a non-serializable object. This is the same
        // null result as for null input.
        return null;
    }
}
