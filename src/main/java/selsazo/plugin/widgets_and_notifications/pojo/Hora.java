package selsazo.plugin.widgets_and_notifications.pojo;

/**
 * The hora in progress, with its start and end as stored (timeFormatWithZone).
 */
public class Hora {

    private String horaName;
    private String startTime;
    private String endTime;

    public String getHoraName() {
        return horaName;
    }

    public void setHoraName(String horaName) {
        this.horaName = horaName;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
}
