package com.taldera.sdk.data;

import com.taldera.sdk.utils.GTConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * Utils class for generating gIDs
 */
public final class GIDUtils {

    //region Constants

    /**
     * Reserved gID for sending message to all goTennas in range
     */
    public static final long SHOUT_GID = 1111111111;

    /**
     * Reserved gID for sending message to all goTennas in range with emergency priority
     */
    public static final long EMERGENCY_GID = 9999999999L;
    //endregion

    //region Private Variables

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddhhmmssSS", Locale.US);

    //endregion

    private GIDUtils() {

        /** Private constructor */
    }

    //region Private methods

    /**
     * Returns a random int within a range
     *
     * @param min Minimum number in range
     * @param max Maximum number in range
     * @return Random int within bound
     */
    private static int randomInt(int min, int max) {

        Random rand = new Random();

        // Both bounds are inclusive. randomInt(10, 99) always gives two digits.
        return rand.nextInt((max - min) + 1) + min;
    }
    //endregion

    //region Public Methods

    /**
     * Returns a default gID based on the current timestamp
     *
     * @return Generate default gID
     */
    static long generateDefaultGID() {

        //Generate using the current date and the max gID length

        return generateGID(GTConfig.maxGIDLength(), new Date());
    }

    /**
     * Generate a gID based on the dates timestamp and the max gID length
     * <ul>
     * <li>Format:
     * <ul>
     * <li>yy: time year
     * <li>MM: time month
     * <li>dd: time day
     * <li>hh: time hour
     * <li>mm: time minute
     * <li>ss: time second
     * <li>SS: time millisecond
     * <li>NN: random 2 digit int
     * </ul>
     * </ul>
     *
     * @param maxGidLength The max length of the gID this should return based on {@link GTConfig#maxGIDLength()}
     * @param date         The timestamp for the gID
     * @return The new gID
     */
    private static long generateGID(int maxGidLength, Date date) {

        // Any length longer than the configured maximum gives 0 instead of a gID.
        if (maxGidLength > GTConfig.maxGIDLength()) {
            return 0;
        }

        // The "SS" field prints milliseconds as 2 or 3 digits, so this string is 14 or 15 digits
        // long. Cropping from the end below handles either length.
        String currentDate = dateFormat.format(date);

        //appends a 2 number random string to the date string. This lowers gID collision odds.
        String gID = String.format(Locale.US, "%s%d", currentDate, randomInt(10, 99));

        //crop from the end of the string to get the numbers we want to use
        gID = gID.substring(((gID.length() - maxGidLength) + 1), gID.length());

        //prefix with 9 to mark it as a randomized gID
        gID = "9" + gID;

        // Keeps the last maxGidLength-1 digits, and the leading 9 restores the full length. For
        // example, with a length of 10, a 16-digit string keeps its last 9 digits, which become
        // "9" plus those 9. The leading 9 means parseLong never drops a leading zero.
        return Long.parseLong(gID);
    }

    /**
     * Generates a randomized gID with the transmitting devices personal latest timestamp
     *
     * @return Randomized gID
     */
    public static long generateRandomizedPersonalGID() {

        return generateGID(GTConfig.maxGIDLength(), new Date());
    }

    /**
     * Checks if a given long is a randomized gID
     *
     * @param gID The number to check if its a randomized gID
     * @return True if the number is a randomized gID and false if its not
     */
    public static boolean isRandomizedGid(long gID) {

        String digits = Long.toString(gID);

        // Both checks are needed. The first digit must be 9 and the digit count must equal the
        // configured maximum. Negative values fail because they start with "-".
        return digits.substring(0, 1).equals("9") && digits.length() == GTConfig.maxGIDLength();
    }
    //endregion
}
