/*
 * Splits a string on one delimiter character into its fields, kept in order as this Vector's
 * elements; adjacent delimiters yield empty fields.
 */
package unnamed;

import java.util.Vector;

//*******************************************************************************
// Classe SplitVector
//*******************************************************************************
public final class SplitVector extends Vector {

    public SplitVector (String s, char delim) {

        //initialize
        split (s, delim);
    }

    private void split (String s, char delim) {
        int start = 0;
        int delimIndex = 0;

        // Guarantees a closing delimiter: "a,b" becomes "a,b," giving "a","b", while an existing
        // trailing delimiter adds no empty field. An empty s throws here.
        if (s.charAt (s.length() - 1) != delim) {
            s += delim;
        }

        // A delimiter at index 0 gives an empty first field.
        if ((delimIndex = s.indexOf (delim, start)) < 0) {
            return;
        }
        while (true) {
            addElement (s.substring (start, delimIndex));

            start = delimIndex + 1;
            // Since start is at least 1, this stops only when no delimiter remains.
            if ((delimIndex = s.indexOf (delim, start)) <= 0) {
                return;
            }
        }
    }
}
