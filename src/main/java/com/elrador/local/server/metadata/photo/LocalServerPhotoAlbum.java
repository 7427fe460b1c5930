/*
 * Stores a photo album as a database row, either tied to a folder on the local server or imported
 * from a photo application with its own media list. The static lookups find or create the album
 * for a file or folder, and soft-delete it once its last photo is gone. The column setters flag
 * the album dirty and stamp lastDataModified when a previously held value changes. getInfo builds
 * the map for sync clients by first calling getItems, which also fills the cover id and timestamp
 * fields that getInfo then reads. Insert and update rewrite the media cross-reference rows with
 * the cover first, and processAfterHydration reads them back, taking the first row as the cover.
 */
package com.elrador.local.server.metadata.photo;

import com.elrador.cache.FileCategory;
import com.elrador.db.DBOps;
import com.elrador.db.DBServer;
import com.elrador.db.SQL;
import com.elrador.db.TimestampedDatabaseObject;
import com.elrador.local.server.LocalServerFile;
import com.elrador.local.server.LocalServerFileService;
import com.elrador.util.Dimensions;

import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import net.sf.zalbetec.annotations.NoColumn;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LocalServerPhotoAlbum extends TimestampedDatabaseObject {
	private static final Log log = LogFactory.getLog(LocalServerPhotoAlbum.class);

	/**
	 * Counts only photos whose thumbnail came back null; because the check uses a post-increment,
	 * up to four such photos are tried before getThumbnail gives up.
	 */
	private static final int MAX_THUMB_QUERIES = 3;
	
	public enum Application {
		Folder,
		iPhoto,
		Picasa;

		private final String jsonId;
		
		/**
		 * Scans every constant for a matching ordinal and returns null for any id outside that
		 * range.
		 */
		public static Application getApplication(long id) {
			for (Application app: Application.values()) {
				if (app.getDbId() == id) {
					return app;
				}
			}
			return null;
		}
		
		Application() {
			this(null);
		}
		
		Application(String jsonId) {
			this.jsonId = jsonId;
		}
		
		/**
		 * The stored id is the ordinal, so reordering or inserting constants changes which
		 * application an existing row refers to.
		 */
		public int getDbId() {return ordinal();}
		/**
		 * Every constant is built through the no-argument constructor, so jsonId is null and the
		 * constant name, such as "iPhoto", is returned.
		 */
		public String getJsonId() {return jsonId != null ? jsonId : name();}
	}

	public enum Type {
		Unknown,
		Album,
		Slideshow,
		Event;

		private final String jsonId;
		
		public static Type getType(long id) {
			for (Type type: Type.values()) {
				if (type.getDbId() == id) {
					return type;
				}
			}
			return null;
		}
		
		Type() {
			this(null);
		}
		
		Type(String jsonId) {
			this.jsonId = jsonId;
		}
		
		/**
		 * The ordinal is stored as the type id, so the constant order must stay fixed for existing
		 * rows to keep their meaning.
		 */
		public int getDbId() {return ordinal();}
		public String getJsonId() {return jsonId != null ? jsonId : name();}
	}

	/**
	 * getItems makes one id list per category here and skips files of any other category.
	 */
	public static final EnumSet<FileCategory> VALID_ALBUM_FILE_TYPES = EnumSet.of(FileCategory.Photo, FileCategory.Video);
	
	public static LocalServerPhotoAlbum getAlbumById(long id) {
		return DBOps.read(LocalServerPhotoAlbum.class, SQL.GET_LOCAL_SERVER_PHOTO_ALBUM_BY_ID.prepared(), "Could not find photo album with ID="+id, id);
	}
	
	public static LocalServerPhotoAlbum getAlbumForFile(LocalServerFile lsf, boolean createAlbum) {
		return getAlbumForFile(lsf, createAlbum, createAlbum);
	}

	/**
	 * Only a plain file maps to an album, through its parent folder; a directory or null gives
	 * null.
	 */
	public static LocalServerPhotoAlbum getAlbumForFile(LocalServerFile lsf, boolean createAlbum, boolean doInsert) {
		if (lsf != null && !lsf.isDir()) {
			return getAlbumForFolder(lsf.getParent(), createAlbum, doInsert);
		}
		return null;
	}

	public static LocalServerPhotoAlbum getAlbumForFolder(LocalServerFile lsf, boolean createAlbum) {
		return getAlbumForFolder(lsf, createAlbum, createAlbum);
	}

	/**
	 * The method is synchronized on the class, so the read, create and save sequence runs for one
	 * caller at a time.
	 */
	synchronized public static LocalServerPhotoAlbum getAlbumForFolder(LocalServerFile lsf, boolean createAlbum, boolean doInsert) {
		if (lsf != null && lsf.isDir()) {
			LocalServerPhotoAlbum lspa = DBOps.read(LocalServerPhotoAlbum.class, SQL.GET_LOCAL_SERVER_PHOTO_ALBUM_BY_FILE.prepared(), "Could not find album for folder "+lsf.getId(), lsf.getId());
		
			// A missing album that is about to be created always counts as an insert, so a new
			// album is always saved.
			doInsert = doInsert || (createAlbum && lspa == null);
			
			if (createAlbum && lspa == null) {
				lspa = new LocalServerPhotoAlbum(lsf);
			}
			
			// A soft-deleted album is revived rather than replaced, which keeps its id; setDeleted
			// marks it dirty and the save below stores it.
			if (createAlbum && (lspa != null) && lspa.getDeleted()) {
				lspa.setDeleted(false);
				doInsert = true;
			}
			
			if (doInsert && lspa != null) {
				lspa.setDirtyAlbum();
				lspa.save();
			}
		
			return lspa;
		}
		
		return null;
	}

	synchronized public static LocalServerPhotoAlbum getApplicationAlbum(Application application, String applicationAlbumId) {
		if (application != null && !StringUtils.isEmpty(applicationAlbumId)) {
			// The lookup is keyed by application ordinal plus the application's own album id; a
			// null application or an empty id returns null without querying.
			return DBOps.read(LocalServerPhotoAlbum.class, SQL.GET_LOCAL_SERVER_PHOTO_ALBUM_BY_APPLICATION_ALBUM_ID.prepared(), "Could not find "+application.getJsonId()+" album with ID: "+applicationAlbumId, application.getDbId(), applicationAlbumId);
		}
		
		return null;
	}

	synchronized public static void deleteIfLastPhoto(LocalServerFile lsf) {
		LocalServerPhotoAlbum album = LocalServerPhotoAlbum.getAlbumForFile(lsf, false);
		if (album != null) {
			List<Long> photos = album.getPhotos();
			// If this file is the only photo, the album is soft-deleted; if other photos remain,
			// only its modification time is bumped. For photos [7] and file 7 it is deleted, for
			// [7, 9] it is saved dirty, and an empty album is left alone.
			if (photos.size() == 1 && photos.get(0) == lsf.getId() && !album.getDeleted()) {
				album.delete();
			} else if (!photos.isEmpty() && !album.getDeleted()) {
				album.setDirtyAlbum();
				album.save();
			}
		}
	}

	synchronized public static void deleteIfEmpty(LocalServerFile folder) {
		LocalServerPhotoAlbum album = getAlbumForFolder(folder, false);
		// Never creates an album; only an existing, undeleted album with no photos is
		// soft-deleted.
		if (album != null && album.getPhotos().isEmpty() && !album.getDeleted()) {
			album.delete();
		}
	}
	
	// End Static Methods
	
	private Long fileId = null;
	private Boolean isFolderAlbum = null;
	private Boolean deleted = null;
	private String savedName = null;
	private LocalServerFile backingLsf;
	/**
	 * Values are seconds, and zero or below means unset; folder albums keep widening this range on
	 * each getItems call instead of resetting it.
	 */
	private long earliestTimestamp = 0;
	private long latestTimestamp = 0;
	/**
	 * -2 means no cover found; for a folder album the first matching child seen by any getItems
	 * call stays the cover.
	 */
	private long coverImageId = -2;

	// For app albums
	private Application application = null;
	private String applicationAlbumId = null;
	private Type type = null;
	/**
	 * This flag tells processAfterHydration whether the first xref row it reads is the cover.
	 */
	private Boolean hasCoverImage = null;
	private Long eventStart = null;
	private Long eventEnd = null;

	// Dirty flag. Tells sync clients that album contents have changed
	private long lastDataModified = System.currentTimeMillis()/1000;
	private boolean dirtyAlbum = false;
	/**
	 * Asks the next update to rewrite the media xref rows; insertXrefs clears it only after all of
	 * those writes succeed.
	 */
	private boolean dirtyXrefs = false;
	private ApplicationMedia coverImage = null;
	private List<ApplicationMedia> album = null;
	
	public LocalServerPhotoAlbum() {
	}
	
	public LocalServerPhotoAlbum(LocalServerFile folder) {
		this();
		backingLsf = folder;
		fileId = backingLsf.getId();
		isFolderAlbum = true;
		deleted = false;
		// Keeps the folder name at creation; getName falls back to it once the album is deleted or
		// the folder can't be found.
		savedName = backingLsf.getName();
	}
	
	private LocalServerFile getBackingFile() {
		// Albums loaded from the database resolve their folder by fileId on first use; application
		// albums never get one.
		if (isFolderAlbum && backingLsf == null) {
			backingLsf = LocalServerFileService.getInstance().findByIdSafe(fileId, false);
		}
		
		return backingLsf;
	}
	
	public long getFileId() {
		return fileId != null ? fileId : -2;
	}
	
	public void setFileId(long fileId) {
		// A change marks the album dirty only when an earlier value existed, so the first
		// assignment leaves it clean; the other column setters follow the same rule.
		if (this.fileId != null && !this.fileId.equals(fileId)) setDirtyAlbum();
		this.fileId = fileId;
	}
	
	public String getName() {
		// A live folder album shows the folder's current name, so a renamed folder renames the
		// album without a save.
		if (!deleted && isFolderAlbum) {
			LocalServerFile folder = LocalServerFileService.getInstance().findByIdSafe(fileId, false);
			if (folder != null) return folder.getName();
		}
		return savedName;
	}
	
	public void setName(String name) {
		if (this.savedName != null && !savedName.equals(name)) setDirtyAlbum();
		this.savedName = name;
	}
	
	public boolean getIsFolderAlbum() {
		return isFolderAlbum != null ? isFolderAlbum : true;
	}
	
	public void setIsFolderAlbum(boolean isFolderAlbum) {
		if (this.isFolderAlbum != null && !this.isFolderAlbum.equals(isFolderAlbum)) setDirtyAlbum();
		this.isFolderAlbum = isFolderAlbum;
	}
	
	public boolean getDeleted() {
		return deleted != null ? deleted : false;
	}
	
	public void setDeleted(boolean deleted) {
		if (this.deleted != null && !this.deleted.equals(deleted)) setDirtyAlbum();
		this.deleted = deleted;
	}
	
	public long getApplicationId() {
		return application != null ? application.getDbId() : Application.Folder.getDbId();
	}

	public void setApplicationId(long id) {
		if (application != null && application.getDbId() != id) setDirtyAlbum();
		// An unknown id leaves application null, which getApplicationId and getApplicationJsonId
		// report as Folder.
		application = Application.getApplication(id);
	}

	public String getApplicationAlbumId() {
		return applicationAlbumId;
	}

	public void setApplicationAlbumId(String applicationAlbumId) {
		if (this.applicationAlbumId != null && !this.applicationAlbumId.equals(applicationAlbumId)) setDirtyAlbum();
		this.applicationAlbumId = applicationAlbumId;
	}

	public long getTypeId() {
		return type != null ? type.getDbId() : Type.Unknown.getDbId();
	}

	public void setTypeId(long id) {
		if (type != null && type.getDbId() != id) setDirtyAlbum();
		type = Type.getType(id);
	}

	public boolean getHasCoverImage() {
		return hasCoverImage != null ? hasCoverImage : false;
	}
	
	public void setHasCoverImage(boolean hasCoverImage) {
		if (this.hasCoverImage != null && !this.hasCoverImage.equals(hasCoverImage)) {
			setDirtyAlbum();
			// Whether a cover exists changes the xref layout, so the rows must be rewritten too.
			dirtyXrefs = true;
		}
		this.hasCoverImage = hasCoverImage;
	}
	
	public long getEventStart() {
		return eventStart != null ? eventStart : 0;
	}
	
	public void setEventStart(long eventStart) {
		if (this.eventStart != null && !this.eventStart.equals(eventStart)) setDirtyAlbum();
		this.eventStart = eventStart;
	}

	public long getEventEnd() {
		return eventEnd != null ? eventEnd : 0;
	}
	
	public void setEventEnd(long eventEnd) {
		if (this.eventEnd != null && !this.eventEnd.equals(eventEnd)) setDirtyAlbum();
		this.eventEnd = eventEnd;
	}
	
	public long getLastDataModified() {
		return lastDataModified;
	}
	
	public void setLastDataModified(long lastDataModified) {
		this.lastDataModified = lastDataModified;
	}
	
	@NoColumn
	public boolean getDirtyAlbum() {
		return dirtyAlbum; 
	}
	
	@NoColumn
	public void setDirtyAlbum() {
		setLastDataModified(System.currentTimeMillis()/1000);
		dirtyAlbum = true;
	}
	
	@NoColumn
	public ApplicationMedia getApplicationCoverImage() {
		if (getIsFolderAlbum()) return null;
		return getHasCoverImage() ? coverImage : null;
	}

	@NoColumn
	public final void setApplicationCoverImage(ApplicationMedia coverImage) {
		if (getIsFolderAlbum()) return;
		if (coverImage == null) {
			this.coverImage = null;
			setHasCoverImage(false);
		} else if (!coverImage.equals(getApplicationCoverImage())) {
			this.coverImage = coverImage;
			hasCoverImage = true;
			setDirtyAlbum();
			dirtyXrefs = true;
		}
	}
	
	@NoColumn
	public List<ApplicationMedia> getApplicationAlbum() {
		if (getIsFolderAlbum()) return Collections.emptyList(); 
		return album != null ? album : Collections.<ApplicationMedia>emptyList();
	}
	
	@NoColumn
	public final void setApplicationAlbum(List<ApplicationMedia> album) {
		if (getIsFolderAlbum()) return;
		// Null and empty are treated alike, and clearing counts as a change only when the previous
		// list had entries.
		if (album == null || album.isEmpty()) {
			if (this.album != null && !this.album.isEmpty()) {
				this.album = null;
				setDirtyAlbum();
				dirtyXrefs = true;
			}
		} else if (!album.equals(this.album)) {
			this.album = album;
			setDirtyAlbum();
			dirtyXrefs = true;
		}
	}
	
	@NoColumn
	public String getApplicationJsonId() {
		return application != null ? application.getJsonId() : Application.Folder.getJsonId();
	}
	
	@NoColumn
	public String getTypeJsonId() {
		return type != null ? type.getJsonId() : Type.Unknown.getJsonId();
	}
	
	@NoColumn
	public Map<FileCategory,List<Long>> getItems() {
		// EnumMap keeps its keys in FileCategory declaration order, so getInfo lists categories in
		// a stable order.
		Map<FileCategory,List<Long>> files = new EnumMap<FileCategory, List<Long>>(FileCategory.class);
		for (FileCategory fc: VALID_ALBUM_FILE_TYPES) files.put(fc, new LinkedList<Long>());
		if (isFolderAlbum) {
			LocalServerFile folder = getBackingFile();
			if (folder != null) {
				for (LocalServerFile lsf: LocalServerFileService.getInstance().findChildren(folder, false, false)) {
					List<Long> ids = files.get(lsf.getCategory());
					if (ids != null) {
						ids.add(lsf.getId());
						if (coverImageId == -2) {
							coverImageId = lsf.getId();
						}
						// Modification times of zero or below are ignored; a timestamp of zero or
						// below counts as not yet set. In seconds, like the application albums' dates.
						long modified = lsf.getLastModified() / 1000;
						if (modified > 0) {
							if (earliestTimestamp <= 0 || modified < earliestTimestamp) {
								earliestTimestamp = modified;
							}
							if (latestTimestamp <= 0 || modified > latestTimestamp) {
								latestTimestamp = modified;
							}
						}
					}
				}
			}
		} else {
			// For application albums, the cover and date range are recomputed on each call. The
			// cover is the cover image if it resolves to a local file, otherwise the first album
			// item found, and the range is the event start and end.
			coverImageId = -2;
			if (getApplicationCoverImage() != null) {
				LocalServerFile lsf = LocalServerFileService.getInstance().findByFile(getApplicationCoverImage().getFile(), true, false, true);
				if (lsf != null) {
					coverImageId = lsf.getId();
				}
			}
			earliestTimestamp = getEventStart();
			latestTimestamp = getEventEnd();
			for (ApplicationMedia media: getApplicationAlbum()) {
				File f = media.getFile();
				if (f != null && f.exists()) {
					LocalServerFile lsf = LocalServerFileService.getInstance().findByFile(f, true, false, true);
					if (lsf != null) {
						List<Long> ids = files.get(lsf.getCategory());
						if (ids != null) {
							ids.add(lsf.getId());
							if (coverImageId == -2) {
								coverImageId = lsf.getId();
							}
						}
					}
				}
			}
		}
		
		return files;
	}
	
	private List<Long> getPhotos() {
		return isFolderAlbum ? getFolderAlbumPhotos() : getApplicationAlbumPhotos();
	}

	/**
	 * Unlike getItems, only photos are listed, with the cover first; videos are left out. The
	 * extra slot in the capacity below is for that cover.
	 */
	private List<Long> getApplicationAlbumPhotos() {
		List<Long> items;
		if (getDeleted()) {
			items = Collections.emptyList();
		} else {
			items = new ArrayList<Long>(getApplicationAlbum().size() + 1);
			if (getApplicationCoverImage() != null) {
				LocalServerFile lsf = LocalServerFileService.getInstance().findByFile(getApplicationCoverImage().getFile(), false, false, true);
				if (lsf != null && lsf.getCategory() == FileCategory.Photo) {
					items.add(lsf.getId());
				}
			}
			for (ApplicationMedia media: getApplicationAlbum()) {
				LocalServerFile lsf = LocalServerFileService.getInstance().findByFile(media.getFile(), false, false, true);
				if (lsf != null && lsf.getCategory() == FileCategory.Photo) {
					items.add(lsf.getId());
				}
			}
		}
		
		return items;
	}

	private List<Long> getFolderAlbumPhotos() {
		LocalServerFile lsf = getBackingFile();
		if (lsf != null && !getDeleted()) {
			List<LocalServerFile> children = LocalServerFileService.getInstance().getCachedChildren(lsf);
			List<Long> items = new ArrayList<Long>(children.size());
			for (LocalServerFile file: children) {
				if (file.getCategory() == FileCategory.Photo) {
					items.add(file.getId());
				}
			}
			
			return items;
		}
		return Collections.emptyList();
	}


	@NoColumn
	public RenderedImage getThumbnail(Dimensions dimensions) throws IOException, TimeoutException {
		LocalServerFileService lsfi = LocalServerFileService.getInstance();
		int queryCount = 0; 
		for (long fileId: getPhotos()) {
			LocalServerFile photo = lsfi.findByIdSafe(fileId, false, false);
			// Photos that can't be found are skipped without being counted; only a null thumbnail
			// uses up one of the tries.
			if (photo == null) continue;
			RenderedImage thumb = photo.getThumbnail(dimensions);
			if (thumb != null) return thumb;
			
			if (queryCount++ >= MAX_THUMB_QUERIES) return null;
		}
		return null;
	}
	
	@NoColumn
	public Map<String, Object> getInfo(List<File> deletedFolderFiles) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		boolean isDeleted = deleted;
		// A folder album also counts as deleted when its folder or any ancestor is in
		// deletedFolderFiles; for folder a/b/c, an entry a is enough.
		if (!isDeleted && isFolderAlbum) {
			LocalServerFile folder = getBackingFile(); 
			if (folder != null) {
				File f = folder.getFile();
				while (f != null && !isDeleted) {
					for (File df: deletedFolderFiles) {
						if (f.equals(df)) {
							isDeleted = true;
							break;
						}
					}
					f = f.getParentFile();
				}
			}
		}
		
		map.put("id", getId());
		map.put("name", getName());
		map.put("last_modified", getLastDataModified());
		map.put("deleted", isDeleted);
		map.put("album_application", getApplicationJsonId());
		map.put("album_type", getTypeJsonId());
		
		if (!isDeleted) {
			int size = 0;
			
			// This must run before the timestamp and cover checks below, because getItems fills
			// those fields.
			Map<FileCategory,List<Long>> ids = getItems();
			for (FileCategory fc: ids.keySet()) {
				List<Long> fileIds = ids.get(fc);
				size += fileIds.size();
				map.put(fc.getPluralName().toLowerCase(), fileIds);
			}
			
			// An album with no photos or videos is reported as deleted even though its row is not.
			if (size <= 0) map.put("deleted", true);
			
			if (earliestTimestamp > 0 || latestTimestamp > 0) {
				// If only one end of the range is known, it is used for both and stored back into
				// the fields; earliest 0 and latest 500 give 500 and 500.
				if (earliestTimestamp <= 0) {
					earliestTimestamp = latestTimestamp;
				} else if (latestTimestamp <= 0) {
					latestTimestamp = earliestTimestamp;
				}
				
				map.put("earliest_timestamp", earliestTimestamp);
				map.put("latest_timestamp", latestTimestamp);
			}
			
			if (coverImageId != -2) {
				map.put("cover_file_id", coverImageId);
			}
		}
		
		return map;
	}
	
	@Override
	synchronized public boolean insert(boolean addIdValue) {
		// A new row has no xrefs, so insert always writes them.
		if (!super.insert(addIdValue)) return false;
		return insertXrefs(true);
	}
	
	@Override
	public boolean delete() {
		// The delete is soft: the row stays with its deleted flag set, and update writes it along
		// with the xrefs.
		setDeleted(true);
		return this.update();
	}

	@Override
	synchronized public boolean update() {
		if (!super.update()) return false;
		return insertXrefs(false);
	}
	
	synchronized private boolean insertXrefs(boolean force) {
		boolean success = true;
		// The rows are deleted and then written with the cover first, which is the order
		// processAfterHydration reads back. Each insert runs even after an earlier failure; any
		// failure makes the result false and leaves dirtyXrefs set, so a later update writes them
		// again.
		if (dirtyXrefs || force) {
			success = DBServer.getInstance().executeUpdate(SQL.DELETE_ALBUM_APPLICATION_MEDIA_XREF, "Could not delete image xrefs", getId());
			ApplicationMedia cover = getApplicationCoverImage();
			if (cover != null) {
				success = DBServer.getInstance().executeUpdate(SQL.INSERT_ALBUM_APPLICATION_MEDIA_XREF, "Could not add cover image xref", getId(), cover.getId()) && success;
			}
			for (ApplicationMedia media: getApplicationAlbum()) {
				success = DBServer.getInstance().executeUpdate(SQL.INSERT_ALBUM_APPLICATION_MEDIA_XREF, "Could not add album image xref", getId(), media.getId()) && success;
			}
			if (success) {
				dirtyXrefs = false;
			}
		}
		return success;
	}
	
	@Override
	protected void processAfterHydration() {
		List<ApplicationMedia> list = DBOps.readList(ApplicationMedia.class, SQL.GET_ALBUM_APPLICATION_MEDIA.prepared(), "Could not find image xrefs", getId());
		if (list == null) list = Collections.emptyList();
		// The first xref row is taken as the cover; if there are none, the flag is cleared, which
		// also marks the album dirty.
		if (getHasCoverImage()) {
			if (list.size() > 0) {
				coverImage = list.get(0); 
				list.remove(0);
			} else {
				coverImage = null;
				setHasCoverImage(false);
			}
		}
		album = list;
		super.processAfterHydration();
	}
	
	@Override
	public String toString() {
		return super.toString();
	}
}
