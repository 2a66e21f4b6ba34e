package kd.bd.sbd.utils;

/**
 * isBlank and isEmpty of the platform's StringUtils, under this module's package.
 */
public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
