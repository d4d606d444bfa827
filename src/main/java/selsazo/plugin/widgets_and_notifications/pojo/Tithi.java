/*
 * Plain holder for the current tithi: its name, moon phase, start and end strings. The start has
 * only a setter, so readers see just the name, the phase and the end.
 */
package selsazo.plugin.widgets_and_notifications.pojo;

/**
 * The tithi in progress, its moon phase and its start and end as stored (timeFormatWithZone).
 */
public class Tithi {

    private String tithiName;
    private String moonPhase;
    private String startTime;
    private String endTime;

    public String getTithiName() {
        return tithiName;
    }

    public void setTithiName(String tithiName) {
        this.tithiName = tithiName;
    }

    public String getMoonPhase() {
        return moonPhase;
    }

    public void setMoonPhase(String moonPhase) {
        this.moonPhase = moonPhase;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    /**
     * Returned as stored text; callers parse it themselves.
     */
    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
}
