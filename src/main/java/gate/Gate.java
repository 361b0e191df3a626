/*
 * Declares checks that accept or reject a candidate and resolve requests into responses.
 */
package gate;

import candidate.Candidate;
import request.Request;
import response.Response;

public interface Gate {

    boolean accepts(Candidate c);

    boolean rejects(Candidate c);

    Response resolve(Request request);
}
