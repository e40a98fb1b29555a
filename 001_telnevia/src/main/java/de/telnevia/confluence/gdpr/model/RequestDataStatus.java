package de.telnevia.confluence.gdpr.model;

public enum RequestDataStatus {
    CREATE("create"),	// created
    WORK("work"),		// work is in progress
    CANCEL("cancel"),	// the request has been canceled
    ERROR("error"),		// ends with error
    DONE("done");			// finished

    private final String text;

    RequestDataStatus(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

}
