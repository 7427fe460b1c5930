/*
 * Stand-in for MediaInfoLib's Java binding net.sourceforge.mediainfo.MediaInfo, which no Maven
 * repository serves. A small JNA binding to Debian's libmediainfo (package libmediainfo0v5) with
 * only the members the program calls.
 */
package net.sourceforge.mediainfo;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.WString;

public class MediaInfo {

	/** Stream kinds, in libmediainfo's numbering. */
	public enum StreamKind {
		General, Video, Audio
	}

	/** Kinds of information, in libmediainfo's numbering. */
	public enum InfoKind {
		Name, Text
	}

	private interface Lib extends Library {
		Lib INSTANCE = Native.load("mediainfo", Lib.class);

		Pointer MediaInfo_New();

		void MediaInfo_Delete(Pointer handle);

		NativeLong MediaInfo_Open(Pointer handle, WString file);

		void MediaInfo_Close(Pointer handle);

		Pointer MediaInfo_Get(Pointer handle, int streamKind, NativeLong streamNumber, WString parameter,
				int infoKind, int searchKind);

		NativeLong MediaInfo_Count_Get(Pointer handle, int streamKind, NativeLong streamNumber);
	}

	private Pointer handle;

	/** Throws UnsatisfiedLinkError when libmediainfo is not installed. */
	public MediaInfo() {
		handle = Lib.INSTANCE.MediaInfo_New();
	}

	/** Returns 0 when the file can't be opened. */
	public int Open(String fileName) {
		return Lib.INSTANCE.MediaInfo_Open(handle, new WString(fileName)).intValue();
	}

	/** Closes the file and frees the handle. */
	public synchronized void Close() {
		if (handle != null) {
			Lib.INSTANCE.MediaInfo_Close(handle);
			Lib.INSTANCE.MediaInfo_Delete(handle);
			handle = null;
		}
	}

	/** The value of parameter in stream streamNumber of that kind; "" when there is none. */
	public String Get(StreamKind streamKind, int streamNumber, String parameter, InfoKind infoKind) {
		Pointer value = Lib.INSTANCE.MediaInfo_Get(handle, streamKind.ordinal(), new NativeLong(streamNumber),
				new WString(parameter), infoKind.ordinal(), InfoKind.Name.ordinal());
		return value == null ? "" : value.getWideString(0);
	}

	/** The number of streams of that kind. */
	public int Count_Get(StreamKind streamKind) {
		return Lib.INSTANCE.MediaInfo_Count_Get(handle, streamKind.ordinal(), new NativeLong(-1)).intValue();
	}
}
