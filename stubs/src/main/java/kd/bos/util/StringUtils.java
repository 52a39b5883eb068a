// Stand-in for the host platform's StringUtils (kd.bos.util): the same null-safe string checks as the one in
// kd.bos.dataentity.utils.
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
