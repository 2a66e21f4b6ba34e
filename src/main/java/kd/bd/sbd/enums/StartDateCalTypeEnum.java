/*
 * Rules for deriving the start date from the expiry date, stored as string codes "1" and "2".
 */
package kd.bd.sbd.enums;

/**
 * 由到期日计算起始日
 */
public enum StartDateCalTypeEnum {
    ENDDATEMINUSSHELFLIFE("1"),
    ENDDATEMINUSSHELFLIFEADDONE("2");

    private final String value;

    StartDateCalTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
