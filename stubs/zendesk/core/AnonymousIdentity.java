// Stand-in for the Zendesk SDK anonymous identity (zendesk.core); not the real library.
package zendesk.core;

/**
 * Holds only the name identifier given to its builder, which may be null; this stub's builder
 * lacks the email setter the Zendesk SDK's builder has.
 */
public class AnonymousIdentity implements Identity {
    private final String nameIdentifier;

    private AnonymousIdentity(String nameIdentifier) {
        this.nameIdentifier = nameIdentifier;
    }

    public String getNameIdentifier() {
        return nameIdentifier;
    }

    public static class Builder {
        private String nameIdentifier;

        public Builder withNameIdentifier(String nameIdentifier) {
            this.nameIdentifier = nameIdentifier;
            return this;
        }

        public Identity build() {
            return new AnonymousIdentity(nameIdentifier);
        }
    }
}
