// Stand-in for the Zendesk Support SDK request status (zendesk.support); not the real library.
package zendesk.support;

public enum RequestStatus {
    New, Open, Pending, Hold, Solved, Closed
}
