package org.welnevel.loader;

/** Reports install progress to the UI. {@code fraction} is 0.0–1.0, or -1 for indeterminate. */
@FunctionalInterface
public interface Progress {
    void update(String status, double fraction);

    default void status(String status) {
        update(status, -1);
    }

    /**
     * Ignores all updates, for callers that need no reporting.
     */
    Progress NONE = (status, fraction) -> {};
}
