/*
 * Stand-in for the host platform's ResManager: there are no translated resources here, so every
 * text is its given default.
 */
package kd.bos.dataentity.resource;

public class ResManager {
    /**
     * Returns the default text.
     */
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return text;
    }
}
