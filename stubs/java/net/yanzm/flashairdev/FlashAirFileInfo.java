// Stand-in for the FlashAir helper library's FlashAirFileInfo (net.yanzm.flashairdev): one entry of
// the card's command.cgi op=100 listing, with its FAT date and time as a Calendar.
package net.yanzm.flashairdev;

import java.util.Calendar;

public class FlashAirFileInfo {
    private static final int ATTRIBUTE_DIRECTORY = 0x10;

    public final String mDir;
    public final String mFileName;
    public final String mSize;
    public final Calendar mCalendar;
    private final int mAttribute;

    /** date is ((year - 1980) << 9) | (month << 5) | day, time is (hour << 11) | (minute << 5) | (second / 2). */
    public FlashAirFileInfo(String dir, String fileName, String size, int attribute, int date, int time) {
        mDir = dir;
        mFileName = fileName;
        mSize = size;
        mAttribute = attribute;
        mCalendar = Calendar.getInstance();
        mCalendar.clear();
        mCalendar.set(1980 + (date >> 9), ((date >> 5) & 0x0f) - 1, date & 0x1f,
                time >> 11, (time >> 5) & 0x3f, (time & 0x1f) * 2);
    }

    public boolean isDirectory() {
        return (mAttribute & ATTRIBUTE_DIRECTORY) != 0;
    }
}
