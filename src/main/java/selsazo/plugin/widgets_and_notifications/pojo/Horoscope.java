package selsazo.plugin.widgets_and_notifications.pojo;

/**
 * The current horoscope text and the end of its period ("yyyy-MM-dd HH:mm:ss").
 */
public class Horoscope {

    private String horoscope;
    private String endTime;

    public String getHoroscope() {
        return horoscope;
    }

    public void setHoroscope(String horoscope) {
        this.horoscope = horoscope;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
}
