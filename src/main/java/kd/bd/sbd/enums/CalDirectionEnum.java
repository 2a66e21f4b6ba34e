/*
 * Codes for which shelf-life dates are calculated, stored as the strings "0" to "3".
 */
package kd.bd.sbd.enums;

/**
 * 保质期计算方向
 */
public enum CalDirectionEnum {
    CALNONE("0"),
    CALSTARTDATE("1"),
    CALENDDATE("2"),
    CALBOTH("3");

    private final String value;

    CalDirectionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
