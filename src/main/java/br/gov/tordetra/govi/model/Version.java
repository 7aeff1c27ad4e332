/*
 * Tracks a Status and the date string it was recorded on. Status maps its int codes 0, 1 and -1
 * through a static map, filled once when the enum loads. The int constructor and setStatus both
 * resolve codes through Status.from. isUpdated compares updatedDate with today, both in dd-MM-yyyy
 * form, so only calendar days count.
 */
package br.gov.tordetra.govi.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Version {

    public enum Status {
        ATUALIZADA(0), DESATUALIZADA(1), BLOQUEADA(-1);

        private static final Map<Integer, Status> map = new HashMap<Integer, Status>();

        static {
            for (Status status : Status.values()) {
                map.put(status.value, status);
            }
        }

        private int value;

        Status(int value) { this.value = value; }

        /**
         * Returns null for any code other than 0, 1 or -1. getStatus can then be null, so callers
         * that switch on it must check for null first.
         */
        public static Status from(int value) {
            return map.get(value);
        }

        public int getValue(){ return value; }
    }

    private Status status;
    private String updatedDate;

    public Version() {
        this.status = Status.ATUALIZADA;
        this.updatedDate = new SimpleDateFormat("dd-MM-yyyy").format(Calendar.getInstance().getTime());
    }

    /**
     * Runs the default constructor first, so updatedDate is still today's date; only the status
     * changes.
     */
    public Version(int v) {
        this();
        this.status = Status.from(v);
    }

    public Status getStatus() {
        return this.status;
    }

    public String getUpdatedDate() {
        return this.updatedDate;
    }

    public void setStatus(int status) {
        this.status = Status.from(status);
    }

    public void setUpdatedDate(String updatedDate) {
        this.updatedDate = updatedDate;
    }

    /**
     * Today is formatted and then parsed back, so it loses its time of day just like updatedDate.
     * The result is true when updatedDate is today or a later day, and false when it is an earlier
     * day.
     */
    public boolean isUpdated() {
        boolean updated = false;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
        String currentDate = simpleDateFormat.format(Calendar.getInstance().getTime());
        Date d1 = null;
        Date d2 = null;
        try {
            d1 = simpleDateFormat.parse(currentDate);
            d2 = simpleDateFormat.parse(this.updatedDate);
            if(d1.compareTo(d2) < 0 || d1.compareTo(d2) == 0) updated = true;
        } catch (ParseException e) {
            // an unparseable date counts as not updated
        }

        return updated;
    }

}
