/*
 * Static predicates test whether an integer code belongs to a fixed set or range, and one helper
 * formats an integer as a prefixed string. No method holds state, so the methods can be called in
 * any order from any thread.
 */
package com.melretia.model;

public class CodeChecks {

    public static boolean isSpecialSet(int last) {
        // Only these five values return true, so for example 23 and 25 both give false.
        return 22 == last ||
                24 == last ||
                30 == last ||
                31 == last ||
                34 == last
                ;
    }

    public static boolean isSpecialTwoToFour(int last) {
        // This accepts the same six values as isSpecialTwoToFourAlt, {2, 3, 4, 12, 14, 16}; the
        // two methods differ only in operand order.
        boolean flex = last == 2 ||
                last == 3 ||
                last == 4 ||
                last == 12 ||
                last == 14 ||
                last == 16;
        return flex;
    }

    public static boolean isSpecialTwoToFourAlt(int last) {
        boolean flex = 2 == last ||
                3 == last ||
                4 == last ||
                12 == last ||
                14 == last ||
                16 == last;
        return flex;
    }

    static boolean isInternalRange(int code) {
        // Both bounds are exclusive and 36 is left out, so 25 to 49 pass except 36. Both 24 and 50
        // fail.
        return code > 24 &&
                code < 50 &&
                code != 36
                ;
    }

    public static boolean isTopRange(int code) {
        // Both bounds are inclusive, so 12 through 16 pass.
        return code <= 16 && code >= 12;
    }

    public static String formatSessionCode(int internalValue) {
        // The result is a fixed prefix followed by the decimal value, so 7 becomes the prefix plus
        // "7".
        return "\u24c8S" + internalValue;
    }

    public static boolean isSpecialThirtySix(int last) {
        boolean v = last == 36 || last == 50;
        return v;
    }

    public static boolean isNotTwoToFour(int last) {
        // Only 2, 3 and 4 give false. Values such as 12 give true even though
        // isSpecialTwoToFour(12) is also true.
        boolean b = last != 2 && last != 3 && last != 4;
        return b;
    }

    public static boolean isSpecialSetTwo(int last) {

        boolean b = last == 38 ||
                last == 40 ||
                last == 41 ||
                last == 44 ||
                last == 46 ||
                last == 47 ||
                last == 49 ||
                last == 52;

        return b;
    }
}
