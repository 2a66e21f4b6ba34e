/*
 * Data status codes; only AUDIT, stored as "C", is defined.
 */
package kd.bd.sbd.enums;

/**
 * 数据状态
 */
public enum StatusEnum {
    AUDIT("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
