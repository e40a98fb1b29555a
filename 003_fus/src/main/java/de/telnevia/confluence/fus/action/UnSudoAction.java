/*
 * Action that stores the global settings' base URL under "redirect" in the inherited data map,
 * then returns "success".
 */
package de.telnevia.confluence.fus.action;

public class UnSudoAction extends AbstractSudoAction {

    public String execute() {
        String redirect = getGlobalSettings().getBaseUrl();
        this.data.put("redirect", redirect);

        return "success";
    }
}
