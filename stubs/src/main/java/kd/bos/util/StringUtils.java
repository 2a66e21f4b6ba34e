// Stand-in for the form platform's kd.bos.util.StringUtils: the same checks as kd.bos.dataentity.utils.
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
