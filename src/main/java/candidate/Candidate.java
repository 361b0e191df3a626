package candidate;

/**
 * Something a gate accepts or rejects.
 */
public interface Candidate {
}
