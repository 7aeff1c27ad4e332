/*
 * Pairs a Group with three flags (subscribed, muted and mandatory), which all start false. The
 * no-argument constructor creates an empty Group, so toString can call getName without a null
 * check. The Group-taking constructor and setGroup store whatever reference they get, so toString
 * needs that group to be non-null. toString renders one semicolon-separated line: the group name,
 * then each flag as a Portuguese word.
 */
package br.gov.tordetra.govi.model;

public class GroupSubscription {

    private Group group;

    private boolean subscribed;

    private boolean muted;

    private boolean mandatory;

    public GroupSubscription() {
        this.group = new Group();
    }

    public GroupSubscription(Group group) {
        this.group = group;
    }

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    @Override
    public String toString() {
        String subscribedString = this.subscribed ? "inscrito" : "nao inscrito";
        String muted = isMuted() ? "silenciado" : "nao silenciado";
        String mandatory = isMandatory() ? "obrigatorio" : "nao obrigatorio";

        return this.group.getName() + ";" + subscribedString + ";" + muted + ";" + mandatory;
    }

}
