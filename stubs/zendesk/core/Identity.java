// Stand-in for the Zendesk SDK identity type (zendesk.core); not the real library.
package zendesk.core;

public interface Identity {
}
