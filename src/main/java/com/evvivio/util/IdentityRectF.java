/*
 * Gives a RectF identity-based hashing so it can stay in hash-based collections while its edges
 * change. computeFieldHash offers a value-based hash when one is needed. Parceling goes through
 * CREATOR, which builds a new instance and fills its four edges from the parcel.
 */
package com.evvivio.util;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A RectF whose hash is based on identity, so instances can act as keys that change shape without
 * becoming lost in hash sets.
 */
public class IdentityRectF extends RectF {
    public static final Parcelable.Creator<IdentityRectF> CREATOR = new Parcelable.Creator() {
        public IdentityRectF createFromParcel(Parcel in) {
            // A read instance is a new object, so its identity hash differs from that of the
            // instance that was written.
            return readFromParcelNew(in);
        }

        public IdentityRectF[] newArray(int size) {
            return createArray(size);
        }

        public IdentityRectF readFromParcelNew(Parcel in) {
            IdentityRectF r = new IdentityRectF();
            r.readFromParcel(in);

            return r;
        }

        public IdentityRectF[] createArray(int size) {
            return new IdentityRectF[size];
        }
    };

    public IdentityRectF() {
    }

    public IdentityRectF(float left, float top, float right, float bottom) {
        super(left, top, right, bottom);
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }

    /**
     * A hash of the field values, kept apart from hashCode. Zero maps to 0 so that +0 and -0 hash
     * alike.
     */
    public int computeFieldHash() {
        int hash = 0;

        // Each step multiplies the running hash by 31 and adds the next edge, so rects with the
        // same edges in a different order hash differently; an all-zero rect hashes to 0.
        hash *= 31;
        hash += (left != 0) ? Float.floatToIntBits(left) : 0;
        hash *= 31;
        hash += (top != 0) ? Float.floatToIntBits(top) : 0;
        hash *= 31;
        hash += (right != 0) ? Float.floatToIntBits(right) : 0;
        hash *= 31;
        hash += (bottom != 0) ? Float.floatToIntBits(bottom) : 0;

        return hash;
    }

}
