/*
 * Converts between Confluence user names and user keys, returning marker strings instead of null
 * when the input is empty or the user cannot be found.
 */
package de.telnevia.confluence.gdpr.component.manager;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserNameConvertManager {
    @ComponentImport
    private UserAccessor userAccessor;

    private static final String UNDEFINED_USER = "[undefined]";
    private static final String ANONYMOUS_USER = "[anonymous]";

    @Autowired
    public UserNameConvertManager(UserAccessor userAccessor){
        this.userAccessor = userAccessor;
    }

    /**
     * A null or empty name gives the anonymous marker, and a name with no matching user gives the
     * undefined marker, so the result is not always a real key.
     */
    public String convertUserNameToUserKey(String userName){
        if(StringUtils.isAnyEmpty(userName)){
            return ANONYMOUS_USER;
        }
        ConfluenceUser user = userAccessor.getUserByName(userName);
        if(user == null){
            return UNDEFINED_USER;
        }else {
            return user.getKey().getStringValue();
        }
    }

    /**
     * Unlike the other direction, an unknown key is returned unchanged rather than replaced by the
     * undefined marker. An empty key still gives the anonymous marker.
     */
    public String convertUserKeyToUserName(String userKey){
        if(StringUtils.isAnyEmpty(userKey)){
            return ANONYMOUS_USER;
        }
        ConfluenceUser user = userAccessor.getUserByKey(new UserKey(userKey));
        if(user == null){
            return userKey;
        }else {
            return user.getName();
        }
    }
}
