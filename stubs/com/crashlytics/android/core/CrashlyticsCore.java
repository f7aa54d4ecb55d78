// Stand-in for the Crashlytics core kit, which is not served to this build. It only carries the
// "disabled" flag the app sets when it starts crash reporting (CrashlyticsWrapper.initCrashlytics).
package com.crashlytics.android.core;

public class CrashlyticsCore {

    /**
     * The flag has no effect in this stub; in the real kit, disabled(true) turns crash reporting
     * off.
     */
    private final boolean disabled;

    CrashlyticsCore(boolean disabled) {
        this.disabled = disabled;
    }

    @Override
    public String toString() {
        return "CrashlyticsCore(disabled=" + disabled + ")";
    }

    public static class Builder {

        private boolean disabled;

        public Builder disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(disabled);
        }
    }
}
