/*
 * Maps HMS ad load error codes 0 to 5 to short Chinese texts (internal error, invalid request,
 * network error, no ad, still loading, API version too low); any other code gets the unknown-code
 * text with the number appended.
 */
package com.ad.utils;

public class ErrorUtils {

    /**
     * Describes an HMS ad load error code.
     */
    public static String getErrorDescription(int errorCode) {
        switch (errorCode) {
            case 0:
                return "内部错误";
            case 1:
                return "无效请求";
            case 2:
                return "网络错误";
            case 3:
                return "无广告";
            case 4:
                return "广告正在加载中";
            case 5:
                return "API版本过低";
            default:
                return "未知错误码 " + errorCode;
        }
    }
}
