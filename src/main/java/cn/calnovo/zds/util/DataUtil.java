package cn.calnovo.zds.util;

public class DataUtil {

    /**
     * 获取String类型，不为null。
     *
     * @param obj target
     * @return String
     */
    public static String getString(Object obj) {
        // Never returns null, so callers can switch on the result safely.
        return obj == null ? "" : obj.toString();
    }

}
