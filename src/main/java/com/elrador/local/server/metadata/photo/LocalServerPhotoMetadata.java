/*
 * Holds the photo-specific metadata of one file on top of the generic metadata for the Photo
 * category: size, EXIF orientation, location strings, date taken, author, MIME type and camera.
 * copyExifMetadata fills most of these from an ExifMetadata in one pass. getInfo adds them to the
 * parent's info map, together with the name and id of the folder album that holds the file.
 */
package com.elrador.local.server.metadata.photo;

import com.elrador.cache.FileCategory;
import com.elrador.local.server.LocalServerFileService;
import com.elrador.local.server.metadata.LocalServerMetadata;

import java.util.Map;

import net.sf.zalbetec.annotations.NoColumn;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LocalServerPhotoMetadata extends LocalServerMetadata {
	private static final Log log = LogFactory.getLog(LocalServerPhotoMetadata.class);

	private int orientation = ExifOrientation.Unknown.getValue();
	/**
	 * Width and height are -1 until they are set from the image metadata.
	 */
	private int width = -1;
	private int height = -1;
	private String longitude = null;
	private String latitude = null;
	private String altitude = null;
	private String dateTaken = null;
	private String author = null;
	private String mimeType = null;
	private String cameraMake = null;
	private String cameraModel = null;
	
	public LocalServerPhotoMetadata() {
		super(FileCategory.Photo);
	}
	
	public void setWidth(int width) {
		this.width = width;
	}
	
	public int getWidth() {
		return width;
	}
	
	public void setHeight(int height) {
		this.height = height;
	}
	
	public int getHeight() {
		return height;
	}
	
	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
	
	public String getLongitude() {
		return longitude;
	}
	
	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}
	
	public String getLatitude() {
		return latitude;
	}
	
	public void setAltitude(String altitude) {
		this.altitude = altitude;
	}
	
	public String getAltitude() {
		return altitude;
	}

	public void setDateTaken(String dateTaken) {
		this.dateTaken = dateTaken;
	}
	
	public String getDateTaken() {
		return dateTaken;
	}

	public void setOrientation(int orientation) {
		// Any value outside the MINIMUM..MAXIMUM range is stored as Unknown, so getExifOrientation
		// only ever sees a value from that range or Unknown.
		if (orientation < ExifOrientation.MINIMUM.getValue() || orientation > ExifOrientation.MAXIMUM.getValue()) {
			this.orientation = ExifOrientation.Unknown.getValue();
		} else {
			this.orientation = orientation;
		}
	}
	
	public int getOrientation() {
		return orientation;
	}
	
	@NoColumn
	public void setExifOrientation(ExifOrientation exifOrientation) {
		// A null orientation is stored as Unknown rather than rejected.
		if (exifOrientation == null) exifOrientation = ExifOrientation.Unknown;
		setOrientation(exifOrientation.getValue());
	}
	
	@NoColumn
	public ExifOrientation getExifOrientation() {
		return ExifOrientation.getOrientation(orientation);
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getAuthor() {
		return author;
	}
	
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getCameraMake() {
		return cameraMake;
	}
	
	public void setCameraMake(String make) {
		this.cameraMake = make;
	}
	
	public String getCameraModel() {
		return cameraModel;
	}

	public void setCameraModel(String model) {
		this.cameraModel = model;
	}
	
	public void copyExifMetadata(ExifMetadata metadata) {
		// The MIME type is not copied here and must be set on its own.
		setWidth(metadata.getWidth());
		setHeight(metadata.getHeight());
		setExifOrientation(metadata.getOrientation());
		setAuthor(metadata.getAuthor());
		setDateTaken(metadata.getDateTaken());
		setLatitude(metadata.getLatitude());
		setLongitude(metadata.getLongitude());
		setAltitude(metadata.getAltitude());
		setCameraMake(metadata.getCameraMake());
		setCameraModel(metadata.getCameraModel());
	}
	
	@Override
	public Map<String,Object> getInfo() {
		Map<String,Object> photoInfo = super.getInfo();
		// Size, date taken, orientation and MIME type are always written, even when null or -1;
		// the other fields are added only when set.
		photoInfo.put("height", height);
		photoInfo.put("width", width);
		photoInfo.put("date_taken", dateTaken);
		photoInfo.put("orientation", orientation);
		photoInfo.put("mime_type", mimeType);
		if (author != null) photoInfo.put("author", author);
		if (latitude != null) photoInfo.put("latitude", latitude);
		if (longitude != null) photoInfo.put("longitude", longitude);
		if (altitude != null) photoInfo.put("altitude", altitude);
		if (cameraMake != null) photoInfo.put("camera_make", cameraMake);
		if (cameraModel != null) photoInfo.put("camera_model", cameraModel);
		// The album is looked up without creating one, and a soft-deleted album is left out of the
		// map.
		LocalServerPhotoAlbum photoAlbum = LocalServerPhotoAlbum.getAlbumForFile(LocalServerFileService.getInstance().findById(getFileId(), false, false), false);
		if (photoAlbum != null && !photoAlbum.getDeleted()) {
			photoInfo.put("album", photoAlbum.getName());
			photoInfo.put("album_id", photoAlbum.getId());
		}
		return photoInfo;
	}
	
	@Override
	public String toString() {
		return super.toString();
	}
}
