/*
 * Times one labelled section: start creates and begins a fresh StopWatch, stop ends it and returns
 * its printed summary, so start must come first.
 */
package de.telnevia.gdpr.shared.general.util;

import org.springframework.util.StopWatch;

public class GDPRLogHelper {

    private StopWatch clock;
    private String label;

    public GDPRLogHelper(String label) {
        this.label = label;
    }

    public String start() {
        clock = new StopWatch(label);
        clock.start(label);
        return "StartWatch " + label;
    }

    public String stop() {
        clock.stop();
        return clock.prettyPrint();
    }

}
