/*
 * Carries one event's data: an index, plus an optional count, string or byte array. Each
 * constructor fills a different subset of these, and every constructor sets eventIndex. Fields
 * that a constructor does not set keep their defaults, so the count stays 0 and the string and
 * array stay null. There are no setters, so the values stay as they were at construction.
 */
package com.quavidex.cchipamaota.bean;

public class EventBusReportItem {
	private int eventIndex;

	private long eventCount;

	private String eventString;

	/**
	 * The array reference is stored and returned as it is, so the sender and the receivers share
	 * the same byte array.
	 */
	private byte[] array;

	public EventBusReportItem(int eventIndex, long eventCount,
			String eventString) {
		super();
		this.eventIndex = eventIndex;
		this.eventCount = eventCount;
		this.eventString = eventString;
	}

	public EventBusReportItem(int eventIndex, long eventCount) {
		super();
		this.eventIndex = eventIndex;
		this.eventCount = eventCount;
	}

	public EventBusReportItem(int eventIndex, byte[] array) {
		super();
		this.eventIndex = eventIndex;
		this.array = array;
	}

	public EventBusReportItem(int eventIndex) {
		super();
		this.eventIndex = eventIndex;
	}

	public int getEventIndex() {
		return eventIndex;
	}

	public long getEventCount() {
		return eventCount;
	}

	public String getEventString() {
		return eventString;
	}

	public byte[] getArray() {
		return array;
	}
}
