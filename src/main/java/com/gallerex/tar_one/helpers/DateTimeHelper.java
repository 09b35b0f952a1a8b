package com.gallerex.tar_one.helpers;

import android.support.annotation.Nullable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates the server sends, written as yyyy-MM-dd HH:mm:ss.
 */
public class DateTimeHelper {

    public static final String SERVER_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Null when the text is null, empty or not in the server's format.
     */
    @Nullable
    public static Date stringToDate(@Nullable String fecha) {
        if (fecha == null || fecha.isEmpty())
            return null;
        try {
            return new SimpleDateFormat(SERVER_FORMAT, Locale.getDefault()).parse(fecha);
        } catch (ParseException e) {
            return null;
        }
    }
}
