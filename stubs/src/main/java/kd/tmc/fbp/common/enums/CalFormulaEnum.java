// Replacement for the base library, written from this project's calls.
package kd.tmc.fbp.common.enums;

/** How a card of a balance model counts in its result. */
public enum CalFormulaEnum {
    ADD("add", "+"), SUBTRACT("subtract", "-");

    private final String value;
    private final String symbol;

    CalFormulaEnum(String value, String symbol) {
        this.value = value;
        this.symbol = symbol;
    }

    public String getValue() {
        return value;
    }

    /** The symbol of a formula value, "" for none. */
    public static String getSymbol(String value) {
        for (CalFormulaEnum e : values()) {
            if (e.value.equals(value)) {
                return e.symbol;
            }
        }
        return "";
    }
}
