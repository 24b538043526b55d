// Replacement for the base library, written from this project's calls.
package kd.tmc.fbp.common.enums;

/** The "enable" combo of settings: "1" in use, "0" disabled. */
public enum BaseEnableEnum {
    ENABLE("1"),
    DISABLE("0");

    private final String value;

    BaseEnableEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
