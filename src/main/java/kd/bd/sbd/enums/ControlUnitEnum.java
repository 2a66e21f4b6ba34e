/*
 * Control unit codes; only the sales unit, stored as "1", is defined.
 */
package kd.bd.sbd.enums;

/**
 * 控制单位
 */
public enum ControlUnitEnum {
    SALESUNIT("1");

    private final String value;

    ControlUnitEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
