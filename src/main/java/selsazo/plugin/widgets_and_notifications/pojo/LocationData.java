/*
 * Plain holder for the stored device location. Every field is a String, latitude and longitude
 * included, so callers parse numbers themselves. Only latitude, longitude and the two time zone
 * forms can be read back; the other place fields are write-only here.
 */
package selsazo.plugin.widgets_and_notifications.pojo;

/**
 * The device location as the web app stores it. The time zone is kept twice: Base64 for URL path
 * segments (getTimeZone) and as plain text (getTimeZoneString).
 */
public class LocationData {

    private String geoNameId;
    private String countryId;
    private String country;
    private String state;
    private String city;
    private String region;
    private String latitude;
    private String longitude;
    /**
     * Nothing in this class converts between the two time zone forms; whoever fills the object
     * must set both.
     */
    private String timeZone;
    private String timeZoneString;

    public void setGeoNameId(String geoNameId) {
        this.geoNameId = geoNameId;
    }

    public void setCountryId(String countryId) {
        this.countryId = countryId;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    /**
     * Returned as the text it was stored with, not as a number.
     */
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

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getTimeZoneString() {
        return timeZoneString;
    }

    public void setTimeZoneString(String timeZoneString) {
        this.timeZoneString = timeZoneString;
    }
}
