package com.ralrinex.org.notifications;

/**
 * Options of a notification send; Gson writes it as the "options" node of the request.
 */
public class RalrinexNotificationsOptions {
	public String title;
	public String sound;
	/**
	 * Integer rather than int, so a badge that is never set stays null, and Gson leaves null
	 * fields out by default.
	 */
	public Integer badge;
}
