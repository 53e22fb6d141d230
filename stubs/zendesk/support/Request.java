// Stand-in for the Zendesk Support SDK request (zendesk.support); not the real library.
package zendesk.support;

public class Request {
    private final String id;
    private final RequestStatus status;

    public Request(String id, RequestStatus status) {
        this.id = id;
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public RequestStatus getStatus() {
        return status;
    }
}
