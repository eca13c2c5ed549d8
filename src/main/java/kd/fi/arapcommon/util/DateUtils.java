/*
 * Date helpers of the payables and receivables checks: day bounds for query windows and text
 * forms for results.
 */
package kd.fi.arapcommon.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    /**
     * The same day at 00:00:00.000 when isStart is true, else at 23:59:59.999, the inclusive end of
     * a window.
     */
    public static Date getDataFormat(Date date, boolean isStart) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, isStart ? 0 : 23);
        calendar.set(Calendar.MINUTE, isStart ? 0 : 59);
        calendar.set(Calendar.SECOND, isStart ? 0 : 59);
        calendar.set(Calendar.MILLISECOND, isStart ? 0 : 999);
        return calendar.getTime();
    }

    /**
     * Formats the date with a SimpleDateFormat pattern such as yyyy-MM-dd.
     */
    public static String formatString(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }
}
