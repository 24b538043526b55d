// Replacement for the base library, written from this project's calls.
package kd.tmc.fbp.common.enums;

/** The balance a balance model starts from. */
public enum BalanceTypeEnum {
    BALANCE_BOOK("book");

    private final String value;

    BalanceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
