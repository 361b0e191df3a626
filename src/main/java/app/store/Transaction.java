/*
 * Declares commit, plus checks for the active, committed, read-only and rolled-back states.
 */
package app.store;

public interface Transaction {
    void commit();

    boolean isActive();

    boolean isCommitted();

    boolean isReadOnly();

    boolean isRolledBack();
}
