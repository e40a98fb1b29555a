package de.telnevia.confluence.ctipe.webwork;

import com.atlassian.confluence.user.actions.AbstractUserProfileAction;
import com.atlassian.xwork.HttpMethod;
import com.atlassian.xwork.PermittedMethods;

public class ConfigureAction extends AbstractUserProfileAction
    {

        /**
         * Only GET requests are permitted; the default behaviour is used.
         */
        @Override
        @PermittedMethods(HttpMethod.GET)
        public String execute() throws Exception {
            return super.execute();
        }

    }
