// Stand-in for the Zendesk SDK screen configuration type (zendesk.commonui); not the real library.
package zendesk.commonui;

public interface UiConfig {
}
