package com.selderex.mobibac2.model;

/**
 * An item of a training block, read from a training plist item
 * [imcdocId, contentId, contentType, duration in seconds, title].
 */
public class TrainingItem {
	private String imcdocId;
	/** May be "" for the first content. */
	private String contentId;
	/** "page", "sound", "lexicon" or "test". */
	private String contentType;
	/** Duration in seconds. */
	private int duration;
	private String title;

	public TrainingItem(String imcdocId, String contentId, String contentType, int duration, String title) {
		this.imcdocId = imcdocId;
		this.contentId = contentId;
		this.contentType = contentType;
		this.duration = duration;
		this.title = title;
	}

	public String getImcdocId() {
		return imcdocId;
	}

	public String getContentId() {
		return contentId;
	}

	public String getContentType() {
		return contentType;
	}

	public int getDuration() {
		return duration;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public String toString() {
		return "TrainingItem{imcdocId: " + imcdocId + ", contentId: " + contentId + ", contentType: " + contentType
				+ ", duration: " + duration + ", title: " + title + "}";
	}
}
