/*
 * Reason why a bank journal download produced nothing; returned by the download service in place
 * of the ids, so the operation can show its description.
 */
package kd.fi.cas.exception;

public class BankJournalDownIException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String description;

    public BankJournalDownIException(String description) {
        super(description);
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
