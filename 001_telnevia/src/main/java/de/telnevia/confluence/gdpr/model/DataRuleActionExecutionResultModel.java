/*
 * Pairs the history details text of one rule action run with its integer result code. Both are
 * fixed at construction.
 */
package de.telnevia.confluence.gdpr.model;

public class DataRuleActionExecutionResultModel {

    private String historyDetails;
    private int resultCode;

    public DataRuleActionExecutionResultModel(String historyDetails, int resultCode) {
        this.historyDetails = historyDetails;
        this.resultCode = resultCode;
    }

    public String getHistoryDetails() {
        return historyDetails;
    }
    public int getResultCode() {
        return resultCode;
    }
}
