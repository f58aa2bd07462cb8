// Stand-in for the host platform: resource texts; returns the given text, formatted with the arguments.
package kd.bos.dataentity.resource;

public final class ResManager {
    private ResManager() {
    }

    /**
     * The resId and project are ignored here and the given text is returned; the platform uses
     * them to look up the translated text.
     */
    public static String loadKDString(String text, String resId, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
