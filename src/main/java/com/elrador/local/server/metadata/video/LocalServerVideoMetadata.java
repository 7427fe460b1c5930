/*
 * Stores a video file's dimensions, duration, frame rate, format names and stream identifiers as
 * Video-category metadata. copyVideoMetadata takes these from a BasicVideoMetadata and joins each
 * stream id and name list into one ";"-separated string. The index accessors split those strings
 * back and look up one entry by position. A length below zero marks a record that isn't a leaf.
 * For leaf records only, getInfo and toString add size and duration. getInfo also adds the album
 * of the record's file to its map.
 */
package com.elrador.local.server.metadata.video;

import com.elrador.cache.FileCategory;
import com.elrador.configuration.AppSettings;
import com.elrador.local.server.LocalServerFileService;
import com.elrador.local.server.metadata.LocalServerAggregatingMetadata;
import com.elrador.local.server.metadata.photo.LocalServerPhotoAlbum;
import com.elrador.local.server.streaming.video.BasicVideoMetadata;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.sf.zalbetec.annotations.NoColumn;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Metadata for a video file.
 */
public class LocalServerVideoMetadata extends LocalServerAggregatingMetadata {
	private static final Log LOG = LogFactory
			.getLog(LocalServerVideoMetadata.class);

	/**
	 * -1 stands for "not read yet". Because length starts at -1, a freshly constructed record is
	 * not a leaf until a duration is set.
	 */
	private int width = -1;
	private int height = -1;
	private double length = -1;
	private double frameRate = -1;

	// user-friendly names of formats.
	private String formats = "";
	/**
	 * These start as "" rather than null. StringUtils.split turns "" into an empty array, so the
	 * list helpers return empty lists.
	 */
	private String videoStreamId = "";
	private String audioStreamIds = "";
	private String audioStreamNames = "";
	private String subtitleStreamIds = "";
	private String subtitleStreamNames = "";

	public LocalServerVideoMetadata() {
		super(FileCategory.Video);
	}

	/**
	 * Each list is flattened with ";", e.g. audio ids ["1","2"] become "1;2". The ids and names
	 * are joined separately, so an id and its name match only by position.
	 */
	public void copyVideoMetadata(BasicVideoMetadata videoMetadata) {
		width = videoMetadata.getWidth();
		height = videoMetadata.getHeight();
		length = videoMetadata.getDuration();
		frameRate = videoMetadata.getFrameRate();
		formats = videoMetadata.getFormats();
		videoStreamId = videoMetadata.getVideoStreamId();
		audioStreamIds = StringUtils.join(
				videoMetadata.getAudioStreamIds(),
				";");
		audioStreamNames = StringUtils.join(videoMetadata
				.getAudioStreamNames(), ";");
		subtitleStreamIds = StringUtils.join(videoMetadata
				.getSubtitleStreamIds(), ";");
		subtitleStreamNames = StringUtils.join(videoMetadata
				.getSubtitleStreamNames(), ";");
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

	public void setLength(double length) {
		this.length = length;
	}

	public double getLength() {
		return this.length;
	}

	public void setFrameRate(double frameRate) {
		this.frameRate = frameRate;
	}

	public double getFrameRate() {
		return this.frameRate;
	}

	public void setFormats(String formats) {
		this.formats = formats;
	}

	public String getFormats() {
		return this.formats;
	}

	@NoColumn
	public List<String> getFormatList() {
		// Splits on commas, not semicolons, and StringUtils.split collapses adjacent separators,
		// so "mpeg4,,aac" gives ["mpeg4","aac"].
		return Arrays.asList(StringUtils.split(formats, ","));
	}

	public void setVideoStreamId(String videoStreamId) {
		this.videoStreamId = videoStreamId;
	}

	public String getVideoStreamId() {
		return videoStreamId;
	}

	public void setAudioStreamIds(String audioStreamIds) {
		this.audioStreamIds = audioStreamIds;
	}

	public String getAudioStreamIds() {
		return this.audioStreamIds;
	}

	@NoColumn
	private List<String> getAudioStreamIdList() {
		String[] ids = StringUtils.split(audioStreamIds, ";");
		// StringUtils.split returns null for a null string, which can happen through the setter or
		// a null list in copyVideoMetadata. That case is mapped to an empty list.
		return ids != null ? Arrays.asList(ids) : Collections.<String>emptyList();
	}

	@NoColumn
	public String getAudioStreamId(int audioStreamIndex) {
		List<String> ids = getAudioStreamIdList();
		// An index outside the list gives null instead of throwing, e.g. for "1;2", index 2
		// returns null.
		if (audioStreamIndex >= 0 && audioStreamIndex < ids.size()) {
			return ids.get(audioStreamIndex);
		}
		return null;
	}

	public void setAudioStreamNames(String audioStreamNames) {
		this.audioStreamNames = audioStreamNames;
	}

	public String getAudioStreamNames() {
		return this.audioStreamNames;
	}

	@NoColumn
	private List<String> getAudioStreamNameList() {
		String[] names = StringUtils.split(audioStreamNames, ";");
		return names != null ? Arrays.asList(names) : Collections.<String>emptyList();
	}

	public void setSubtitleStreamIds(String subtitleStreamIds) {
		this.subtitleStreamIds = subtitleStreamIds;
	}

	public String getSubtitleStreamIds() {
		return this.subtitleStreamIds;
	}

	@NoColumn
	public String getAudioStreamName(int audioStreamIndex) {
		List<String> names = getAudioStreamNameList();
		if (audioStreamIndex >= 0 && audioStreamIndex < names.size()) {
			return names.get(audioStreamIndex);
		}
		return null;
	}

	@NoColumn
	private List<String> getSubtitleStreamIdList() {
		String[] ids = StringUtils.split(subtitleStreamIds, ";");
		return ids != null ? Arrays.asList(ids) : Collections.<String>emptyList();
	}

	@NoColumn
	public String getSubtitleStreamId(int subtitleStreamIndex) {
		List<String> ids = getSubtitleStreamIdList();
		if (subtitleStreamIndex >= 0 && subtitleStreamIndex < ids.size()) {
			return ids.get(subtitleStreamIndex);
		}
		return null;
	}

	public void setSubtitleStreamNames(String subtitleStreamNames) {
		this.subtitleStreamNames = subtitleStreamNames;
	}

	public String getSubtitleStreamNames() {
		return this.subtitleStreamNames;
	}

	@NoColumn
	private List<String> getSubtitleStreamNameList() {
		String[] names = StringUtils.split(subtitleStreamNames, ";");
		return names != null ? Arrays.asList(names) : Collections.<String>emptyList();
	}

	@Override
	public boolean isLeafNode() {
		// A length of exactly 0 still counts as a leaf; only the -1 default or other negative
		// values do not.
		return getLength() >= 0.0;
	}

	@Override
	public Map<String, Object> getInfo(boolean detailed) {
		Map<String, Object> info = super.getInfo(detailed);

		if (isLeafNode()) {
			info.put("height", height);
			info.put("width", width);
			info.put("length", length);

			if (AppSettings.isRunningDebugger()) {
				List<String> audioStreamIds = getAudioStreamIdList();
				List<String> audioStreamNames = getAudioStreamNameList();

				// Audio names are shown only when there are at least two streams and the id and
				// name counts agree, so list positions line up with getAudioStreamId. Subtitles
				// need only one stream.
				if (audioStreamIds.size() > 1
						&& audioStreamIds.size() == audioStreamNames.size()) {
					info.put("audio_streams", audioStreamNames);
				}
			}

			if (AppSettings.isRunningDebugger()) {
				List<String> subtitleStreamIds = getSubtitleStreamIdList();
				List<String> subtitleStreamNames = getSubtitleStreamNameList();

				if (subtitleStreamIds.size() > 0
						&& subtitleStreamIds.size() == subtitleStreamNames.size()) {
					info.put("subtitle_streams", subtitleStreamNames);
				}
			}
		}

		// Runs for leaf and non-leaf records alike. The file is looked up by this record's file
		// id, and the album lookup passes false.
		LocalServerPhotoAlbum album = LocalServerPhotoAlbum
				.getAlbumForFile(LocalServerFileService.getInstance()
						.findById(getFileId(), false, false), false);

		// Albums flagged as deleted add no album name or id.
		if (album != null && !album.getDeleted()) {
			info.put("album", album.getName());
			info.put("album_id", album.getId());
		}

		return info;
	}

	@Override
	public String toString() {
		// Uses the same length rule as isLeafNode, so records without a duration print only the
		// base description.
		if (length >= 0.0) {
			return super.toString() + " Length=" + length + " Dimensions="
					+ width + "x" + height;
		} else {
			return super.toString();
		}
	}
}
