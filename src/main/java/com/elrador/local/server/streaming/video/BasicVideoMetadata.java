/*
 * Holds the basic description of a video: pixel size, duration, frame rate, a comma-separated
 * format string, and the ids and display names of its video, audio and subtitle streams. Stream
 * ids are normalised on entry so dots become colons, and audio and subtitle names lose their
 * semicolons. Each id list grows together with its name list, so the same index pairs an id with
 * its name.
 */
package com.elrador.local.server.streaming.video;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class BasicVideoMetadata {
	private int width = 0;
	private int height = 0;
	private double duration = 0;
	private double frameRate = 24;
	private String formats = "";
	
	private String videoStreamId = "0:0";
	private List<String> audioStreamIds = new LinkedList<String>();
	private List<String> audioStreamNames = new LinkedList<String>();
	private List<String> subtitleStreamIds = new LinkedList<String>();
	private List<String> subtitleStreamNames = new LinkedList<String>();
	
	public BasicVideoMetadata() {
	}
	public BasicVideoMetadata(int width, int height) {
		this.width = width;
		this.height = height;
	}
	public BasicVideoMetadata(BasicVideoMetadata metadata) {
		this.width = metadata.getWidth();
		this.height = metadata.getHeight();
		this.duration = metadata.getDuration();
		this.frameRate = metadata.getFrameRate();
		// Only the scalar fields are copied; the new object's stream id and name lists start empty
		// and its video stream id keeps the default.
		this.formats = metadata.getFormats();
	}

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
	
	public double getDuration() {
		return duration;
	}
	public void setDuration(double duration) {
		this.duration = duration;
	}
	
	public double getFrameRate() {
		return frameRate;
	}
	public void setFrameRate(double frameRate) {
		this.frameRate = frameRate;
	}
	
	public void setFormats(String formats) {
		this.formats = formats;
	}
	public String getFormats() {
		return formats;
	}
	/**
	 * Splits on commas, so "mp4,mov" gives [mp4, mov]; an empty format string yields one empty
	 * entry.
	 */
	public List<String> getFormatList() {
		return Arrays.asList(formats.split(","));
	}
	
	public void setVideoStreamId(String id) {
		// An id such as "0.1" is stored as "0:1"; the add methods below apply the same rule.
		this.videoStreamId = StringUtils.replace(id, ".", ":");
	}
	public String getVideoStreamId() {
		return videoStreamId;
	}
	
	public void addAudioStream(String id, String langName) {
		audioStreamIds.add(StringUtils.replace(id, ".", ":"));
		audioStreamNames.add(StringUtils.replace(langName, ";", ""));
	}
	public List<String> getAudioStreamIds() {
		return audioStreamIds;
	}
	public List<String> getAudioStreamNames() {
		return audioStreamNames;
	}

	public void addSubtitleStream(String id, String caption) {
		subtitleStreamIds.add(StringUtils.replace(id, ".", ":"));
		subtitleStreamNames.add(StringUtils.replace(caption, ";", ""));
	}
	public List<String> getSubtitleStreamIds() {
		return subtitleStreamIds;
	}
	public List<String> getSubtitleStreamNames() {
		return subtitleStreamNames;
	}
	
	public boolean isInvalid() {
		// Both conditions must hold: a duration of 0.4 rounds to 0 and counts as missing, while
		// 0.5 rounds to 1 and keeps the record valid.
		return (int)Math.round(getDuration()) == 0 && StringUtils.isEmpty(getFormats());
	}
}
