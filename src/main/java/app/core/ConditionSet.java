package app.core;

/**
 * Holds the one condition type: a subclass says whether its part is enabled or available.
 */
final class ConditionSet {
    abstract static class Condition {
        /**
         * Both default to false, so a subclass that overrides neither reads as off.
         */
        public boolean isEnabled() {
            return false;
        }

        public boolean isAvailable() {
            return false;
        }
    }
}
