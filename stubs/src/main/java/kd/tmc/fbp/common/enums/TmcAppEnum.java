// Replacement for the base library, written from this project's calls.
package kd.tmc.fbp.common.enums;

/** The treasury apps. */
public enum TmcAppEnum {
    FCS("fcs");

    private final String value;

    TmcAppEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
