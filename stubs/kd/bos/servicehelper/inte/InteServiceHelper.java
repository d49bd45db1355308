// Stand-in for the host platform: a user's regional formats, read from the bos_user record.
package kd.bos.servicehelper.inte;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class InteServiceHelper {

    private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";

    /** The user's formats; the date pattern is the user's dateformat, "yyyy-MM-dd" when unset. */
    public static UserFormat getUserFormat(long userId) {
        String pattern = null;
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
        if (user != null) {
            pattern = user.getString("dateformat");
        }
        if (pattern == null || pattern.isEmpty()) {
            pattern = DEFAULT_DATE_FORMAT;
        }
        return new UserFormat(new DateFormatSetting(pattern));
    }

    /** A user's regional formats. */
    public static class UserFormat {

        private final DateFormatSetting dateFormat;

        UserFormat(DateFormatSetting dateFormat) {
            this.dateFormat = dateFormat;
        }

        public DateFormatSetting getDateFormat() {
            return dateFormat;
        }
    }

    /** A user's date format. */
    public static class DateFormatSetting {

        private final String dateFormat;

        DateFormatSetting(String dateFormat) {
            this.dateFormat = dateFormat;
        }

        /** The SimpleDateFormat pattern. */
        public String getDateFormat() {
            return dateFormat;
        }
    }
}
