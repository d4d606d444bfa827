/*
 * Holds one event's name, date, link and description, sorted by date, with nulls in the date, link
 * and description reported as empty strings.
 */
package selsazo.plugin.widgets_and_notifications.pojo;

public class Festival implements Comparable<Festival> {

    private String eventName;
    private String eventDate;
    private String eventUrl;
    private String description;

    public Festival() {
    }

    public Festival(String eventName, String eventDate, String eventUrl, String description) {
        this.eventName = eventName;
        this.eventDate = eventDate;
        this.eventUrl = eventUrl;
        this.description = description;
    }

    public String getEventName() {
        // Unlike the other getters, this one passes a null name through unchanged.
        return eventName;
    }

    public String getEventDate() {
        if (eventDate == null) {
            return "";
        } else {
            return eventDate;
        }
    }

    public String getDescription() {
        if (description == null) {
            return "";
        } else {
            return description;
        }
    }

    public String getEventUrl() {
        if (eventUrl == null) {
            return "";
        } else {
            return eventUrl;
        }
    }

    @Override
    public int compareTo(Festival festival) {
        // Because a missing date reads as "", an undated festival sorts before every dated one;
        // dated entries order correctly only if their date strings share one year-first,
        // zero-padded layout.
        return this.getEventDate().compareTo(festival.getEventDate());
    }
}
