/*
 * Tokenizes SVG path data for a parser that walks it by hand. The caller reads command letters at
 * mIndex and steps over them with advance, then calls nextFloat or nextFlag for the arguments.
 * Each reader skips separators before and after its token, so mIndex always rests on the next
 * meaningful character or at the end.
 */
package com.evvivio.svg;

/**
 * Reads the numbers and arc flags of SVG path data one at a time. mIndex is the position of the
 * next character to read; separators are spaces, tabs, line breaks and commas.
 */
class PathTokenizer {
    private final String mData;
    private final int mLength;
    /**
     * Package-private so the caller can inspect the current character and resume from where
     * reading stopped.
     */
    int mIndex;

    PathTokenizer(String data, int index) {
        mData = data;
        mLength = data.length();
        mIndex = index;
    }

    void skipSeparators() {
        while (mIndex < mLength) {
            final char c = mData.charAt(mIndex);
            if (c == ' ' || c == ',' || c == '\t' || c == '\n' || c == '\r' || c == '\f') {
                mIndex++;
            } else {
                break;
            }
        }
    }

    /**
     * Steps over one character, such as a path command.
     */
    void advance() {
        // At the end it does nothing, so mIndex never exceeds the length.
        if (mIndex < mLength) {
            mIndex++;
        }
    }

    /**
     * Reads an optionally signed decimal number with an optional exponent. A second '.' or a sign
     * ends the number, so "1.5.5" reads as 1.5 and .5, and "1-2" as 1 and -2. Without digits at the
     * read position, 0 is returned and nothing is consumed.
     */
    float nextFloat() {
        skipSeparators();
        // start is taken after the leading separators, so the substring parsed below holds only
        // the number.
        final int start = mIndex;
        int i = mIndex;
        if (i < mLength && (mData.charAt(i) == '-' || mData.charAt(i) == '+')) {
            i++;
        }
        boolean digits = false;
        boolean dot = false;
        while (i < mLength) {
            final char c = mData.charAt(i);
            if (c >= '0' && c <= '9') {
                digits = true;
                i++;
            } else if (c == '.' && !dot) {
                dot = true;
                i++;
            } else {
                break;
            }
        }
        // A lone sign or dot counts as no digits, and mIndex stays where the separators ended.
        if (!digits) {
            return 0;
        }
        // In -1.5e3,2 the mantissa -1.5 ends at e and the exponent digit 3 is taken. The text
        // -1.5e3 parses as -1500, and the trailing skip leaves mIndex on 2.
        if (i < mLength && (mData.charAt(i) == 'e' || mData.charAt(i) == 'E')) {
            int j = i + 1;
            if (j < mLength && (mData.charAt(j) == '-' || mData.charAt(j) == '+')) {
                j++;
            }
            final int expStart = j;
            while (j < mLength && mData.charAt(j) >= '0' && mData.charAt(j) <= '9') {
                j++;
            }
            // An 'e' without exponent digits is left for the caller.
            if (j > expStart) {
                i = j;
            }
        }
        mIndex = i;
        final float value = Float.parseFloat(mData.substring(start, i));
        skipSeparators();
        return value;
    }

    /**
     * Reads an arc flag, which is a single '0' or '1' and may be written without a separator
     * before the next number.
     */
    int nextFlag() {
        skipSeparators();
        int flag = 0;
        if (mIndex < mLength) {
            final char c = mData.charAt(mIndex);
            if (c == '0' || c == '1') {
                // Consuming only one character lets compact data such as 0110 read as flags 0 and
                // 1, then the number 10.
                flag = c - '0';
                mIndex++;
            } else {
                // Any other token is read as a number and truncated, so +1 gives 1 and text with
                // no digits gives 0.
                flag = (int) nextFloat();
            }
        }
        skipSeparators();
        return flag;
    }
}
