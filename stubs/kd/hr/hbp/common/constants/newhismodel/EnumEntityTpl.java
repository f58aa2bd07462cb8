// Stand-in for the host platform: the history-model templates an HR entity can inherit from.
package kd.hr.hbp.common.constants.newhismodel;

public enum EnumEntityTpl {
    /** Time-line sequence history model. */
    LINETIMESEQ_TPL("hbp_linetimeseqtpl");

    private final String number;

    EnumEntityTpl(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
