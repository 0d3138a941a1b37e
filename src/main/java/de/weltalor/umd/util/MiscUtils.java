package de.weltalor.umd.util;

import android.content.Context;

/**
 * Some miscellaneous utility functions
 */
public class MiscUtils {

    /**
     * This method returns the resource identifier for the provided parameters.
     *
     * @param context the context whose resources are searched
     * @param resourceName the name of the resource
     * @param resourceType the type of the resource
     * @param sourcePackageName the package containing the resource
     * @return the resource identifier, or -1 on failure
     */
    public static int getResourceId(final Context context, final String resourceName, final String resourceType, final String sourcePackageName) {
        // -1 remains only when getIdentifier throws. getIdentifier itself returns 0 for an unknown
        // resource, so callers may see either value.
        int result = -1;
        try {
            result = context.getResources().getIdentifier(resourceName, resourceType, sourcePackageName);
        } catch (Exception ex) {
            // A null exception message is not logged, because Logger.error skips null messages.
            Logger.error("getResourceId", ex.getMessage());
        }
        return result;
    }

    /**
     * Method to increment a mac address by one.
     * @param mac the mac to increment
     * @return the incremented mac address as string
     */
    public static String incrementMacAddress(final String mac) {
        String result;

        // Accepts ':' or '-' separators, even mixed. A null mac throws NullPointerException.
        if (!mac.matches("^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$")) {
            throw new IllegalArgumentException(String.format("The provided mac address \"%s\" is not valid. Needs to be a standard MAC-48 address in the format: XX:XX:XX:XX:XX:XX", mac));
        }

        // 48 bits fit in a long. Example: 00:1A:2B:3C:4D:FF gives 0x1A2B3C4DFF, and adding 1 gives
        // 0x1A2B3C4E00.
        final long decoded = Long.valueOf(mac.replaceAll("[:-]", ""), 16);
        final long resultLong = Long.valueOf((decoded + 1) & 0xFFFFFFFFFFFFL);
        final String resultHex = Long.toHexString(resultLong).toUpperCase();

        // "%0Nd" with 0 writes N zeros, restoring the leading zeros Long.toHexString drops. For
        // example, 10 digits get "00" in front.
        result = resultHex.length() < 12 ? String.format("%0" + (12 - resultHex.length()) + "d%s", 0, resultHex) : resultHex;
        // Inserts ':' after every pair except the last. The output is uppercase with ':' even if
        // the input used '-'.
        return result.replaceAll("(.{2})(?!$)", "$1:");
    }

}
