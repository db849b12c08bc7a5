/*
 * Static helpers for JSP pages that read request parameters and the form errors kept in request
 * scope. "_errors" holds the set of field names with errors and "_error_messages" maps each field
 * name to its message. getParam returns a String or a String[], and inArray accepts either shape
 * to test whether a value was submitted.
 */
package org.sydavia.utils.web.jsp;

import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

public class JspSupport {
    /** Получить параметр из запроса */
    public static Object getParam(PageContext ctx, String key, Object defaultVal) {
        HttpServletRequest req = (HttpServletRequest) ctx.getRequest();
        String[] val = req.getParameterMap().get(key);
        if (val != null) {
            // One value comes back as a plain String and several as the whole array, so ?a=1&a=2
            // gives {"1","2"}.
            return val.length == 1 ? val[0] : val;
        }
        return defaultVal;
    }

    /** Формы имеют ошибки? */
    public static boolean hasErrors(PageContext ctx) {
        Set<String> set = (Set<String>) ctx.getAttribute("_errors", PageContext.REQUEST_SCOPE);
        return set != null && set.size() > 0;
    }

    /** Поле формы имеет ошибки? */
    public static boolean hasError(PageContext ctx, String fieldName) {
        Set<String> set = (Set<String>) ctx.getAttribute("_errors", PageContext.REQUEST_SCOPE);
        return set != null && set.contains(fieldName);
    }

    /** Получить сообщение об ошибке для поля формы */
    public static String getError(PageContext ctx, String fieldName) {
        Map<String, String> map = (Map<String, String>) ctx.getAttribute("_error_messages", PageContext.REQUEST_SCOPE);
        return map != null ? map.get(fieldName) : null;
    }

    /** Поиск значения в массиве */
    public static boolean inArray(Object arr, Object value) {
        if (arr == null || value == null) {
            return false;
        }

        String[] arr2;

        if (arr instanceof String[]) {
            arr2 = (String[]) arr;
        } else {
            // Anything else, such as the single String from getParam, becomes a one-element array
            // of its text.
            arr2 = new String[] {String.valueOf(arr)};
        }

        // Comparison is by string form, so the Integer 5 matches "5".
        String v = String.valueOf(value);

        for (String arrv: arr2) {
            if (arrv.equals(v)) {
                return true;
            }
        }

        return false;
    }
}
