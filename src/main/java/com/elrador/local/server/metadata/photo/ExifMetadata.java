/*
 * A plain mutable holder: each field keeps its starting value until its setter is called, and
 * getters return exactly what was set, with no conversion or check.
 */
package com.elrador.local.server.metadata.photo;

/**
 * What a photo's EXIF data tells: size, orientation, author, date taken (epoch seconds), GPS
 * position and camera. A size of -1 is unknown.
 */
public class ExifMetadata {

	private int width = -1;
	private int height = -1;
	/**
	 * Starts as Unknown rather than null, so callers can compare or switch on the orientation
	 * without a null check.
	 */
	private ExifOrientation orientation = ExifOrientation.Unknown;
	/**
	 * Text fields stay null until a setter fills them, so a null means the EXIF data gave no such
	 * value.
	 */
	private String author = null;
	private String dateTaken = null;
	/**
	 * The GPS coordinates are kept as the strings they were set with; nothing here parses them or
	 * checks that all three are present together.
	 */
	private String latitude = null;
	private String longitude = null;
	private String altitude = null;
	private String cameraMake = null;
	private String cameraModel = null;

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public ExifOrientation getOrientation() {
		return orientation;
	}

	public void setOrientation(ExifOrientation orientation) {
		this.orientation = orientation;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getDateTaken() {
		return dateTaken;
	}

	public void setDateTaken(String dateTaken) {
		this.dateTaken = dateTaken;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getAltitude() {
		return altitude;
	}

	public void setAltitude(String altitude) {
		this.altitude = altitude;
	}

	public String getCameraMake() {
		return cameraMake;
	}

	public void setCameraMake(String cameraMake) {
		this.cameraMake = cameraMake;
	}

	public String getCameraModel() {
		return cameraModel;
	}

	public void setCameraModel(String cameraModel) {
		this.cameraModel = cameraModel;
	}
}
