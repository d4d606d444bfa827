/*
 * Holds one star, moon sign and start/end time record, sorted by start time.
 */
package selsazo.plugin.widgets_and_notifications.pojo;

public class Chandrashtama implements Comparable<Chandrashtama> {

    private String star;
    private String moonSign;
    private String startTime;
    private String endTime;

    public Chandrashtama() {
    }

    public Chandrashtama(String star, String moonSign, String startTime, String endTime) {
        this.star = star;
        this.moonSign = moonSign;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getStar() {
        return star;
    }

    public String getMoonSign() {
        return moonSign;
    }

    @Override
    public int compareTo(Chandrashtama chandrashtama) {
        // The comparison is by string, not by parsed time, so the order is chronological only when
        // every start time uses the same zero-padded, year-first layout; a null start time on
        // either side throws NullPointerException.
        return this.getStartTime().compareTo(chandrashtama.getStartTime());
    }
}
