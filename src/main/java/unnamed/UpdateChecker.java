/*
 * Posts a form-encoded description of the installed application to a fixed check URL and parses
 * the reply. The payload includes the version, locale, language, platform, registration and
 * license codes, and the days-left count. The reply must contain ";", with the latest version
 * number before it. checkForUpdate returns true when that number is not newer than the installed
 * version, and false when it is. The trimmed reply, possibly shortened, is kept in latestVersion
 * and returned by toString. Any failure is rethrown unchecked.
 */
package unnamed;

import timecard.midlet.TimeCardMIDlet;

public final class UpdateChecker {
    private static String checkUrl = "http://www.vendor.example/CheckForUpdate.php";
    
    /**
     * Null until checkForUpdate has received a reply, so toString returns null before then.
     */
    private String latestVersion;
    private TimeCardMIDlet midlet;
    
    public UpdateChecker(TimeCardMIDlet midlet) {
        this.midlet = midlet;
    }
    
    public final String toString() {
        return this.latestVersion;
    }
    
    public final boolean checkForUpdate() {
        try {
            String payload = null;
            
            payload = "ApplicationName=TimeCardGold";
            // Each value except the language name goes through TextUtil.encode; the language is
            // read from Parameters.languages at the saved index.
            payload += "&ApplicationVersion=" + TextUtil.encode(midlet.getVersion());
            payload += "&Locale=" + TextUtil.encode(System.getProperty("microedition.locale"));
            payload += "&Language=" + Parameters.languages[midlet.parameters.languageIndex];
            payload += "&Platform=" + TextUtil.encode(System.getProperty("microedition.platform"));
            payload += "&RegistrationKey=" + TextUtil.encode(midlet.parameters.registerCode);
            payload += "&LicenseKey=" + TextUtil.encode(midlet.parameters.license);
            payload += "&TimeBombMissingDay=" + TextUtil.encode(String.valueOf(midlet.parameters.getTimeBombDaysLeft()));
            
            this.latestVersion = TextUtil.post(UpdateChecker.checkUrl, payload);
            this.latestVersion = this.latestVersion.trim();
            
            // A reply without ";" is treated as a connection failure, and the exception leaves
            // through sneakyThrow.
            if (this.latestVersion.indexOf(";") == -1) {
                throw new Exception("Impossible to connect to www.vendor.example");
            }
            
            String latestVersionNumber = this.latestVersion.substring(0, this.latestVersion.indexOf(";"));
            
            // Versions are compared part by part as numbers, so a reply of "1.10" is newer than an
            // installed "1.9".
            if (compareVersions(latestVersionNumber, midlet.getVersion()) <= 0) {
                // For example, the reply "1.2;..." with installed version "1.2" compares equal and
                // returns true.
                return true;
            }
            
            if (this.latestVersion.indexOf(midlet.getVersion()) != -1) {
                // Keeps only the reply text before the first occurrence of the installed version
                // string.
                this.latestVersion = this.latestVersion.substring(0, this.latestVersion.indexOf(midlet.getVersion()));
            }
            
            new SplitVector(this.latestVersion, '#');
            
            return false;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    // Compares dotted versions such as "2.10" and "2.9" part by part; a missing part counts as 0.
    private static int compareVersions(String version1, String version2) {
        SplitVector parts1 = new SplitVector(version1, '.');
        SplitVector parts2 = new SplitVector(version2, '.');
        for (int i = 0; i < parts1.size() || i < parts2.size(); i++) {
            // Each part must parse as an integer, so a part such as "0b" throws
            // NumberFormatException. For example, "2.10" against "2.9": the first parts are both
            // 2, then 10 > 9 gives 1.
            int part1 = i < parts1.size() ? Integer.parseInt(((String) parts1.elementAt(i)).trim()) : 0;
            int part2 = i < parts2.size() ? Integer.parseInt(((String) parts2.elementAt(i)).trim()) : 0;
            if (part1 != part2) {
                return part1 < part2 ? -1 : 1;
            }
        }
        return 0;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
