package pl.dramelix.atos.utils;

/**
 * Numer wersji aplikacji w postaci "1.0.88", porównywany część po części jako liczby, więc
 * "1.0.88" jest starsza od "1.0.100". Brakujące części liczą się jako 0, więc "1.1" i "1.1.0" są
 * równe.
 */
public class Version implements Comparable<Version> {

    private final int[] parts;

    /**
     * Only digits separated by single dots are accepted. Anything else, including null, an empty
     * string or a suffix such as "1.0.88-debug", throws IllegalArgumentException (a part too large
     * for an int throws its subclass NumberFormatException).
     */
    public Version(String version) {
        if (version == null || !version.matches("[0-9]+(\\.[0-9]+)*"))
            throw new IllegalArgumentException("Invalid version format: " + version);

        String[] strings = version.split("\\.");
        parts = new int[strings.length];
        for (int i = 0; i < strings.length; i++) {
            parts[i] = Integer.parseInt(strings[i]);
        }
    }

    /**
     * Negative, zero or positive as this version is older than, equal to or newer than the other.
     */
    @Override
    public int compareTo(Version other) {
        int length = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < length; i++) {
            int thisPart = i < parts.length ? parts[i] : 0;
            int otherPart = i < other.parts.length ? other.parts[i] : 0;
            if (thisPart != otherPart)
                return Integer.compare(thisPart, otherPart);
        }
        return 0;
    }
}
