/*
 * Rules for deriving the expiry date from the start date, each stored as a string code from "1" to
 * "3".
 */
package kd.bd.sbd.enums;

/**
 * 由起始日计算到期日
 */
public enum EndDateCalTypeEnum {
    STARTDATEADDSHELFLIFE("1"),
    STARTDATEADDSHELFLIFEMINUSONE("2"),
    STARTDATEADDLASTDAY("3");

    private final String value;

    EndDateCalTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
