/*
 * Decides which files are indexed as photos, then fills in their metadata and supplies their
 * thumbnails. shouldIgnore works on the lowercased name: it keeps directories, names without an
 * extension and jpeg/jpg files, and drops the iPhoto thumbnails folder and album cover-art files.
 * process loads the file's metadata record, reads EXIF data through PhotoHelper, sets a MIME type
 * from the file name, calls LocalServerPhotoAlbum.getAlbumForFile with true, and saves the record.
 * One lazily created instance is shared by all callers.
 */
package com.elrador.local.server.metadata.photo;

import com.elrador.cache.FileCategory;
import com.elrador.configuration.AppSettings;
import com.elrador.local.server.LocalServerFile;
import com.elrador.local.server.metadata.FiletypeHandlerInterface;
import com.elrador.local.server.metadata.LocalServerMetadata;
import com.elrador.local.server.metadata.LocalServerMetadataService;
import com.elrador.util.Dimensions;
import com.elrador.util.PhotoHelper;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mortbay.jetty.MimeTypes;

public class PhotoFiletypeHandler implements FiletypeHandlerInterface {
	private static final Log log = LogFactory
			.getLog(PhotoFiletypeHandler.class);

	private static final int DIRECTORY_CRITERIA = 1;

	/** Set of file extensions that we handle */
	private static final Set<String> HANDLED_EXTENSIONS = new HashSet<String>() {
		private static final long serialVersionUID = 8004256787315354386L;
		{
			add("jpeg");
			add("jpg");
		}
	};

	/** Set of file names that equal cover art for an album */
	private static final Set<String> IGNORED_FILES = new HashSet<String>() {
		private static final long serialVersionUID = -640614655601321572L;
		{
			// Pairs each base name with each handled extension, giving entries such as "cover.jpg"
			// and "cover.jpeg". Static initialisers run in textual order, so this set must stay
			// below HANDLED_EXTENSIONS, which would otherwise still be null here.
			for (String filename : new String[] {
					"cover",
					"folder",
					".folder",
					"front",
					"albumart",
					"album_art",
					"albumartsmall",
					"zunealbumart" }) {
				for (String extension : HANDLED_EXTENSIONS) {
					add(filename + "." + extension);
				}
			}
		}
	};

	//
	// PhotoFiletypeHandler singleton.
	//

	private static PhotoFiletypeHandler instance;

	private PhotoFiletypeHandler() {
	}

	/**
	 * The instance is created on the first call and reused afterwards; no lock is taken.
	 */
	public static FiletypeHandlerInterface getInstance() {
		if (instance == null) {
			instance = new PhotoFiletypeHandler();
		}

		return instance;
	}

	public int getDirectoryCriteria() {
		return DIRECTORY_CRITERIA;
	}

	public boolean canAggregate() {
		return false;
	}

	public boolean shouldRefreshOnRename() {
		return true;
	}

	public boolean shouldIgnore(File file) {
		// don't index the iPhoto thumbnails folder
		if (file.equals(AppSettings.getIPhotoThumbnailsFolder())) {
			return true;
		}

		// isFile is false for directories and missing paths, so they are kept here rather than
		// filtered by name.
		if (!file.isFile()) {
			return false;
		}

		if (file.getName() == null) {
			return true;
		}

		String filename = file.getName().toLowerCase();
		// substringAfterLast gives "" when the name has no dot, so "readme" passes the extension
		// test. "img.jpg" gives "jpg" and is kept, while "a.png" is ignored.
		String extension = StringUtils.substringAfterLast(filename, ".");
		if (!StringUtils.isEmpty(extension)
				&& !HANDLED_EXTENSIONS.contains(extension)) {
			return true;
		} else if (IGNORED_FILES.contains(filename)) {
			return true;
		} else if (StringUtils.startsWith(filename, "albumart_{")) {
			return true;
		}

		return false;
	}

	/**
	 * Returns false when there is no metadata record, the record is not a Photo, or EXIF data
	 * can't be read; otherwise it returns the result of saving the record.
	 */
	public boolean process(LocalServerFile localServerFile) {
		LocalServerMetadataService localServerMetadataService = LocalServerMetadataService
				.getInstance();
		LocalServerMetadata metadata = localServerMetadataService.getMetadata(
				localServerFile,
				true);
		if (metadata == null
				|| metadata.getCategory() != FileCategory.Photo) {
			return false;
		}
		// The cast depends on the Photo category check just above.
		LocalServerPhotoMetadata photoMetadata = (LocalServerPhotoMetadata) metadata;

		ExifMetadata exifMetadata = null;

		exifMetadata = getPhotoMetadata(localServerFile);

		if (exifMetadata == null) {
			return false;
		}

		photoMetadata
				.setMimeType(new MimeTypes().getMimeByExtension(
						localServerFile.getName()).toString());

		photoMetadata.copyExifMetadata(exifMetadata);

		LocalServerPhotoAlbum.getAlbumForFile(localServerFile, true);
		return localServerMetadataService.updateMetadata(photoMetadata);
	}

	/**
	 * Returns null both for a file handle that is null and for a read failure, which is logged, so
	 * process treats the two cases alike.
	 */
	private ExifMetadata getPhotoMetadata(LocalServerFile photoLsf) {
		File photoFile = photoLsf.getFile();

		try {
			if (photoFile == null) {
				return null;
			}

			return PhotoHelper.getExifMetadata(photoFile);
		} catch (IOException e) {
			log.warn("Failed to read photo metadata for file " + photoFile);
			return null;
		}
	}

	public BufferedImage getThumbnail(LocalServerFile localServerFile)
			throws IOException {
		File f = localServerFile.getFile();
		if (f == null || !f.exists()) {
			return null;
		}

		// ImageIO.read returns null when no installed reader can decode the file; the full-size
		// image is returned unscaled.
		BufferedImage retval = ImageIO.read(f);
		if (retval != null) {
			retval.flush();
		}

		return retval;
	}

	public boolean canResizeThumbnail() {
		return true;
	}

	public RenderedImage getThumbnail(
			LocalServerFile localServerFile,
			Dimensions dimensions)
			throws IOException {
		return PhotoHelper.getThumbnailImage(
				localServerFile.getFile(),
				dimensions);

	}
}
