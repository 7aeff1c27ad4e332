/*
 * Holds one incident's fields and turns some of them into display values. The time fields become
 * text and a gauge drawable, status becomes an icon, and postedDate becomes relative text through
 * TimeHelper. Drawables come from DrawableHelper using a caller-supplied Context. getStatus
 * rewrites one long status name to its short form and stores it back. toString reads the field
 * directly, so it shows the short form only after getStatus has run once. The no-argument
 * constructor fills placeholder values, with a failure message as classification.
 */
package br.gov.tordetra.govi.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import br.gov.tordetra.govi.R;
import br.gov.tordetra.govi.ui.helper.DrawableHelper;
import br.gov.tordetra.govi.ui.helper.TimeHelper;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class Incident {

    private static final String TAG = Incident.class.getCanonicalName();

    /**
     * Eight status names in a mutable public LinkedList. It uses the short "Aguardando CQ", which
     * is the form getStatus produces, so comparisons against this list should use getStatus rather
     * than the raw field.
     */
    public static final List<String> statusList = new LinkedList<>(Arrays.asList("Cancelado", "Fechado", "Encaminhado", "Em Atendimento", "Aguardando Cliente", "Aguardando CQ", "Aguardando Fornecedor", "Aguardando Usuario"));

    private String riNumber, affectedIc, classification, demand, status;
    /**
     * The formatters and the gauge treat maximumTime and consumedTime as seconds. All five values
     * default to 0 when never set.
     */
    private long maximumTime, consumedTime, postedDate, expiresDate, changedDate;
    private Set<Group> groups;
    private List<IncidentHistory> history;

    /**
     * Only this constructor sets placeholders. riNumber is empty rather than null, and "-" fills
     * the display fields, so a failed fetch still yields printable text.
     */
    public Incident() {
        this.riNumber = new String();
        this.affectedIc = "-";
        this.classification = "Falha ao obter incidente. Favor verificar conexão Internet.";
        this.demand = "-";
        this.status = "-";
    }

    /**
     * Only riNumber is set here; the other strings stay null. getStatusIcon returns null for a
     * null status, and toString prints "null" for those fields.
     */
    public Incident(String riNumber) {
        this.riNumber = riNumber;
    }

    public String getRiNumber() {
        return riNumber;
    }

    public void setRiNumber(String riNumber) {
        this.riNumber = riNumber;
    }

    public String getAffectedIc() {
        return affectedIc;
    }

    public void setAffectedIc(String affectedIc) {
        this.affectedIc = affectedIc;
    }

    public long getPostedDate() {
        return postedDate;
    }

    public void setPostedDate(long postedDate) {
        this.postedDate = postedDate;
    }

    public String getClassification() {
        return classification;
    }

    public void setClassification(String classification) {
        this.classification = classification;
    }

    public String getDemand() {
        return demand;
    }

    public void setDemand(String demand) {
        this.demand = demand;
    }

    public long getExpiresDate() {
        return expiresDate;
    }

    public void setExpiresDate(long expiresDate) {
        this.expiresDate = expiresDate;
    }

    /**
     * The comparison ignores case, and the shortened value is written back into the field. After
     * the first call, the long form is gone for every later reader, including toString.
     */
    public String getStatus() {
        if(this.status != null && this.status.equalsIgnoreCase("Aguardando Controle de Qualidade"))
            this.status = "Aguardando CQ";
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getMaximumTime() {
        return maximumTime;
    }

    /**
     * The cast applies to maximumTime before the division, and the division is integer. So 5400
     * gives "90 minutos", and 59 gives "0 minutos".
     */
    public String getMaximumTimeFormatted() {
        if(maximumTime == 0) {
            return "0 minutos";
        }
        return (int) maximumTime / 60 + " minutos";
    }

    public void setMaximumTime(long maximumTime) {
        this.maximumTime = maximumTime;
    }

    public long getConsumedTime() {
        return consumedTime;
    }

    /**
     * The fields are not zero-padded, so 3725 seconds gives 5 s, 62 % 60 = 2 min and 1 h, printed
     * as "1:2:5". Only zero itself gets the padded form.
     */
    public String getConsumedTimeFormatted() {
        if(consumedTime == 0) {
            return "00:00:00";
        }
        int seconds = (int) getConsumedTime() % 60 ;
        int minutes = (int) getConsumedTime() / 60 % 60 ;
        int hours   = (int) getConsumedTime() / 60 / 60;
        return hours + ":" + minutes + ":" + seconds;
    }

    public void setConsumedTime(long consumedTime) {
        this.consumedTime = consumedTime;
    }

    public Set<Group> getGroups() {
        return groups;
    }

    public void setGroups(Set<Group> groups) {
        this.groups = groups;
    }

    /**
     * Returns null when either time is 0, which also avoids dividing by zero. percent is a whole
     * number from integer division, so the .5 bounds act as 12, 37, 62 and 87. For example, 1800
     * of 5400 seconds gives 33, which picks the 6_8 gauge. 6000 of 5400 gives 111, which picks the
     * red full gauge. A value below 1% truncates to 0 and shows the full green gauge.
     */
    public Drawable getTimeUsageProgressCircle(Context context) {
        if(getConsumedTime() == 0 || getMaximumTime() == 0)
            return null;
        long percent = (getConsumedTime() * 100) / getMaximumTime();
        if(percent <= 12.5) {
            return DrawableHelper.getDrawableGovi(context, R.drawable.ic_gauge_completo_verde);
        } else if (percent > 12.5 && percent <= 25) {
            return DrawableHelper.getDrawableGovi(context, R.drawable.ic_gauge_decrescente_7_8);
        } else if (percent > 25 && percent <= 37.5) {
            return DrawableHelper.getDrawableGovi(context, R.drawable.ic_gauge_decrescente_6_8);
        } else if (percent > 37.5 && percent <= 50) {
            return DrawableHelper.getDrawableGovi(context, R.drawable.ic_gauge_decrescente_5_8);
        } else if (percent > 50 && percent <= 62.5) {
            return DrawableHelper.getDrawableGovi(context, R.drawable.ic_gauge_decrescente_4_8);
        } else if (percent > 62.5 && percent <= 75) {
            return DrawableHelper.getDrawableGovi(context, R.drawable.ic_gauge_decrescente_3_8);
        } else if (percent > 75 && percent <= 87.5) {
            return DrawableHelper.getDrawableGovi(context, R.drawable.ic_gauge_decrescente_2_8);
        } else if (percent > 87.5 && percent <= 100) {
            return DrawableHelper.getDrawableGovi(context, R.drawable.ic_gauge_decrescente_1_8);
        } else if (percent > 100) {
            return DrawableHelper.getDrawableGovi(context, R.drawable.ic_gauge_completo_vermelho);
        } else {
            return null;
        }
    }

    /**
     * Goes through getStatus, so the long status name is normalised first. Only the three waiting
     * statuses, Fechado and Cancelado get an icon. Any other status, such as "Em Atendimento" or
     * "Aguardando CQ", returns null, as do null and empty statuses.
     */
    public Drawable getStatusIcon(Context context) {
        if (getStatus() != null && !getStatus().isEmpty()) {
            if (getStatus().equalsIgnoreCase("Aguardando Cliente") || getStatus().equalsIgnoreCase("Aguardando Fornecedor") || getStatus().equalsIgnoreCase("Aguardando Usuario"))
                return DrawableHelper.getDrawableGovi(context, R.drawable.ic_pause_black_24dp);
            else if (getStatus().equalsIgnoreCase("Fechado"))
                return DrawableHelper.getDrawableGovi(context, R.drawable.ic_done_black_24dp);
            else if (getStatus().equalsIgnoreCase("Cancelado"))
                return DrawableHelper.getDrawableGovi(context, R.drawable.ic_close_black_24dp);
        }
        return null;
    }

    public String getPostedDateAsTimeAgo() {
        return TimeHelper.getTimeAgo(getPostedDate());
    }

    public List<IncidentHistory> getHistory() {
        return history;
    }

    public void setHistory(List<IncidentHistory> history) {
        this.history = history;
    }

    public long getChangedDate() {
        return changedDate;
    }

    public void setChangedDate(long changedDate) {
        this.changedDate = changedDate;
    }

    /**
     * Calls TimeHelper on every call, so the last field changes as time passes even when the
     * object itself does not.
     */
    @Override
    public String toString() {
        return riNumber + ";" + classification + ";" + affectedIc + ";" + status + ";" + getPostedDateAsTimeAgo();
    }

}
