/*
 * Turns epoch timestamps into short Portuguese labels: a relative age, an expiry check, formatted
 * dates and an elapsed hours:minutes string. getTimeAgo and isExpired accept seconds or
 * milliseconds, and treat any value under 10^12 as seconds. The other methods expect milliseconds.
 * The methods share only the millisecond constants and each reads the clock on its own.
 */
package br.gov.tordetra.govi.ui.helper;

import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class TimeHelper {

    private static final int SECOND_MILLIS = 1000;
    private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final int DAY_MILLIS = 24 * HOUR_MILLIS;

    /**
     * Retorna uma String de acordo com uma data passada.
     * Ex: "44 minutos atrás", "ontem", "2 dias atrás", etc
     * @param timestamp em millisegundos (ou em segundos)
     */
    public static String getTimeAgo(long timestamp) {
        if (timestamp < 1000000000000L) {
            // se o timestamp está em segundos, converte para millisegundos
            timestamp *= 1000;
        }

        long now = System.currentTimeMillis();
        // A future instant, or zero or negative input, yields null rather than a label, so callers
        // must handle null.
        if (timestamp > now || timestamp <= 0) {
            return null;
        }

        final long diff = now - timestamp;

        if (diff < MINUTE_MILLIS) {
            return "agora";
        } else if (diff < 2 * MINUTE_MILLIS) {
            return "há 1m";
        } else if (diff < 50 * MINUTE_MILLIS) {
            // Covers 2 to 49 minutes and rounds down, so a difference of 49.5 minutes reads "49
            // minutos atrás".
            return diff / MINUTE_MILLIS + " minutos atrás";
        } else if (diff < 90 * MINUTE_MILLIS) {
            return "há uma hora";
        } else if (diff < 24 * HOUR_MILLIS) {
            // Covers 90 minutes up to 24 hours and rounds down, so 150 minutes reads "2 horas
            // atrás".
            return diff / HOUR_MILLIS + " horas atrás";
        } else if (diff < 48 * HOUR_MILLIS) {
            return "ontem";
        } else {
            return diff / DAY_MILLIS + " dias atrás";
        }
    }

     public static boolean isExpired(long timestamp){
        long expire = timestamp;

        if(expire<1000000000000L){
            expire *= 1000;
        }

        long now = System.currentTimeMillis();

        // A timestamp equal to the current time already counts as expired, and so does 0.
        if(now>=expire)
            return true;
        else
            return false;
    }

    public static String dateToString(long timestamp){
        Date today = new Date();
        // Zero stands for the current time, not the epoch.
        Date date = (timestamp != 0) ? new Date(timestamp) : today;
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy' às 'HH:mm");

        return format.format(date);
    }

    public static String dateToStringDayMonth(long timestamp){
        Date today = new Date();
        Date date = (timestamp != 0) ? new Date(timestamp) : today;
        SimpleDateFormat format = new SimpleDateFormat("dd/MM");

        return format.format(date);
    }

    public static String getDurationUntilNow(long timestamp) {
        // The elapsed time is truncated to whole minutes and split into hours and a remainder, so
        // 95 minutes gives "1:35" and the minutes are not zero-padded.
        int minutes = (int) ((System.currentTimeMillis() - timestamp) / MINUTE_MILLIS);
        int hours = minutes/60;
        minutes = minutes%60;

        return new String(hours+":"+minutes);
    }

}
