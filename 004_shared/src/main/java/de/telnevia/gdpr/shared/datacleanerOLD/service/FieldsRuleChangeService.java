/*
 * Rewrites a single field value by running it through a list of rules, and reports which rules
 * matched. changeFieldByRules and changeFieldByRulesForAny walk the rules in list order and pass
 * each rule through ruleRelatedToObject first. Each rule that applies sees the value as already
 * rewritten by the rules before it. The result is the final value together with a map from rule id
 * to the text that rule matched. REGEX rules reuse compiled patterns from a cache keyed by rule
 * id, so callers must call dropPatternCompileMap whenever rule definitions change. User rules
 * resolve names through the injected user manager.
 */
package de.telnevia.gdpr.shared.datacleanerOLD.service;

import com.google.common.base.Strings;

import de.telnevia.gdpr.shared.datacleanerOLD.model.rule.ReplaceModel;
import de.telnevia.gdpr.shared.datacleanerOLD.model.rule.RuleModel;
import de.telnevia.gdpr.shared.datacleanerOLD.model.rule.RuleReplaceType;
import de.telnevia.gdpr.shared.datacleanerOLD.model.rule.RuleSearchType;
import de.telnevia.gdpr.shared.general.manager.IGDPRUserManager;
import de.telnevia.gdpr.shared.general.model.GDPRUserModel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FieldsRuleChangeService {
    private IGDPRUserManager userManager;
    /**
     * Cache of compiled regex patterns keyed by rule id, shared by all calls on this instance; if
     * a rule's search string is edited but its id stays the same, the old pattern keeps being used
     * until the map is dropped.
     */
    private Map<Integer, Pattern> patternCompileMap;
    
    @Autowired
    public FieldsRuleChangeService(IGDPRUserManager userManager) {    
        this.patternCompileMap = new HashMap<Integer, Pattern>();
        this.userManager = userManager;
    }
    
    /**
     * Replaces the cache with a fresh map, so every REGEX rule is compiled again from its current
     * search string on its next use.
     */
    public void dropPatternCompileMap() {
        this.patternCompileMap = new HashMap<Integer, Pattern>();
    }

    /**
     * Each unit is a backslash followed by '#', which Matcher.replaceAll reads as a literal '#';
     * for example, size 3 yields \#\#\# and size 0 yields an empty string.
     */
    private String returnSymbolRespectString(int size) {
        String result = "";

        for (int i = 0; i < size; i++) {
            result += "\\#";
        }
        return result;
    }

    /**
     * Picks the replacement by comparing the rule's replace type case-insensitively. A null result
     * means NONE: the match is recorded and the value is left as it is. An unrecognised type
     * returns whatReplace, so the text is put back unchanged.
     */
    private String getReplaceStringByRule(String whatReplace, RuleModel rule) {
        if (StringUtils.equalsIgnoreCase(RuleReplaceType.EMPTY_STRING.getType(), rule.getReplaceType())) {
            return "";
        } else if (StringUtils.equalsIgnoreCase(RuleReplaceType.PLAIN_TEXT.getType(), rule.getReplaceType())) {
            return rule.getReplaceString();
        } else if (StringUtils.equalsIgnoreCase(RuleReplaceType.SYMBOL.getType(), rule.getReplaceType())) {
            // Always three symbols, whatever the length of the match.
            return "\\#\\#\\#";
        } else if (StringUtils.equalsIgnoreCase(RuleReplaceType.SYMBOL_RESPECT_STRING.getType(), rule.getReplaceType())) {
            return returnSymbolRespectString(whatReplace.length());
        } else if (StringUtils.equalsIgnoreCase(RuleReplaceType.NONE.getType(), rule.getReplaceType())) {
            return null;
        }
        return whatReplace;
    }

    /**
     * Null or empty input skips every rule. Because the map is keyed by rule id, a repeated id
     * keeps only its last entry. Returns empty when no rule matched.
     */
    public Optional<ReplaceModel> changeFieldByRules(String fieldValue, String objectValue, List<RuleModel> rules) {
        HashMap<Integer, String> matchedRulesMap = new HashMap<>();
        
        if (!Strings.isNullOrEmpty(fieldValue)) {
            for (RuleModel rule : rules) {
                if (ruleRelatedToObject(objectValue, rule)) {
                    String searchString = rule.getSearchString();
                    String replaceString = "";
                    HashSet<String> foundMatches = new LinkedHashSet<>();

                    if (StringUtils.equalsIgnoreCase(RuleSearchType.PLAIN.getType(), rule.getSearchType())) {
                        // The presence check is case-sensitive, but the replacement that follows
                        // ignores case. For example, with search "bob", the field "Bob bob"
                        // triggers and both words are replaced, while "BOB" alone does not
                        // trigger.
                        if (StringUtils.contains(fieldValue, searchString)) {
                            replaceString = getReplaceStringByRule(searchString, rule);
                            if(replaceString != null){
                                if (StringUtils.equalsAnyIgnoreCase(rule.getReplaceType(), RuleReplaceType.SYMBOL.getType(),
                                        RuleReplaceType.SYMBOL_RESPECT_STRING.getType())) {
                                    // The symbol strings are escaped for Matcher, but this replacement is literal.
                                    replaceString = StringUtils.remove(replaceString, '\\');
                                }
                                fieldValue = StringUtils.replaceIgnoreCase(fieldValue, searchString, replaceString);
                            }
                            // Recorded even when the replace type is NONE, so a field can be
                            // reported as matched while its value is unchanged.
                            matchedRulesMap.put(rule.getId(), searchString);
                        }
                    } else if (StringUtils.equalsIgnoreCase(RuleSearchType.REGEX.getType(), rule.getSearchType())) {
                        
                        boolean isAnyFound = false;
                        Pattern pattern;
                        if (patternCompileMap.containsKey(rule.getId())) {
                            pattern = patternCompileMap.get(rule.getId());
                        } else {
                            // An invalid regex throws PatternSyntaxException here, and it
                            // propagates out of this method.
                            pattern = Pattern.compile(searchString);
                            patternCompileMap.put(rule.getId(), pattern);
                        }
                        Matcher matcher = pattern.matcher(fieldValue);
                        StringBuffer rewritten = new StringBuffer();

                        // Collects distinct match texts in the order they first appear, using the
                        // LinkedHashSet.
                        while (matcher.find()) {
                            foundMatches.add(matcher.group());
                            replaceString = getReplaceStringByRule(matcher.group(), rule);
                            if (replaceString != null) {
                                matcher.appendReplacement(rewritten, replaceString);
                            }
                            isAnyFound = true;
                        }
                        if (isAnyFound) {
                            if(replaceString != null){
                                // Each match was rewritten in the loop with its own replacement,
                                // which is parsed for $ group references and backslash escapes,
                                // which is why the symbol replacements are escaped.
                                matcher.appendTail(rewritten);
                                fieldValue = rewritten.toString();
                            }

                            // Distinct matches are joined with "<br>" to form the reported text
                            // for this rule.
                            searchString = convertSetToString(foundMatches);
                            matchedRulesMap.put(rule.getId(), searchString);
                        }
                    } else if (StringUtils.equalsIgnoreCase(RuleSearchType.USER.getType(), rule.getSearchType())) {
                        // For USER rules, the search string holds the source user name and the
                        // replace string holds the target user name.
                        GDPRUserModel sourceUser = userManager.getUserByName(rule.getSearchString());
                        GDPRUserModel targetUser = userManager.getUserByName(rule.getReplaceString());

                        // Applies only when the whole field equals the source user's key or name,
                        // ignoring case; substrings never match.
                        if (sourceUser != null && (fieldValue.equalsIgnoreCase(sourceUser.getUserKey())
                                                       || fieldValue.equalsIgnoreCase(sourceUser.getUserName()))) {

                            if (targetUser != null) {
                                // A key is swapped for the target's key, and a name is swapped for
                                // the target's name, so the field keeps the same kind of
                                // identifier.
                                if (fieldValue.equalsIgnoreCase(sourceUser.getUserKey())) {
                                    fieldValue = targetUser.getUserKey();
                                }

                                if (fieldValue.equalsIgnoreCase(sourceUser.getUserName())) {
                                    fieldValue = targetUser.getUserName();
                                }
                            }

                            // The source key is recorded even when the target user does not exist,
                            // which leaves the field unchanged but reported as matched.
                            matchedRulesMap.put(rule.getId(), sourceUser.getUserKey());
                        }
                    } else if (StringUtils.equalsIgnoreCase(RuleSearchType.ANY_USER.getType(), rule.getSearchType())) {
                    }
                }
            }
        }

        return matchedRulesMap.size() > 0
                   ? Optional.of(new ReplaceModel(fieldValue, matchedRulesMap))
                   : Optional.empty();
    }

    // Replaces user mentions of the form [~name] in the text
    private String replaceMentionUsers(String targetString, RuleModel rule) {
        // The reluctant group matches each [~...] mention separately.
        String searchString = "\\[\\~(.+?)\\]";

        if (!StringUtils.isEmpty(rule.getSearchString())) {
            // The rule's search string goes into the regex unescaped, so any regex metacharacters
            // in it take effect.
            searchString = "\\[~" + rule.getSearchString() + "\\]";
        }

        // "\\[" and "\\]" give literal brackets in the replacement; for example, "[~alice]" with
        // search "alice" and replacement "bob" becomes "[~bob]".
        return targetString.replaceAll(searchString, "\\[~" + rule.getReplaceString() + "\\]");
    }

    /**
     * Joins the set in iteration order with "<br>" between entries; an empty set gives an empty
     * string.
     */
    private String convertSetToString(HashSet<String> data) {

        if (data.isEmpty()) {
            return "";
        }

        StringBuilder result = new StringBuilder();
        data.forEach(d ->
        {
            result.append(d).append("<br>");
        });

        // Removes the trailing four-character "<br>"; for example, {"a","b"} becomes "a<br>b<br>"
        // and then "a<br>b".
        return result.substring(0, result.length() - 4);
    }

    /**
     * Handles wildcard user rules. A PLAIN rule whose search string is exactly "[~any-user-name]"
     * rewrites mention markup, and an ANY_USER rule replaces the whole value with a target user's
     * key. All other rule types are ignored here.
     */
    public Optional<ReplaceModel> changeFieldByRulesForAny(String fieldValue, String objectValue, List<RuleModel> rules) { 
        HashMap<Integer, String> matchedRulesMap = new HashMap<>();
        Pattern pattern = null;

        if (!Strings.isNullOrEmpty(fieldValue)) {
            for (RuleModel rule : rules) {
                if (ruleRelatedToObject(objectValue, rule)) {
                    String searchString = rule.getSearchString(); 
                    String replaceString = "";

                    if (StringUtils.equalsIgnoreCase(RuleSearchType.PLAIN.getType(), rule.getSearchType())) {
                        if (searchString.equals("[~any-user-name]")) {

                            boolean isAnyFound = false;
                            Matcher matcher;
                            // The reluctant "(.+?)" matches each mention separately, so
                            // "[~a] and [~b]" counts as two matches.
                            pattern = Pattern.compile("\\[\\~(.+?)\\]");
                            matcher = pattern.matcher(fieldValue);

                            while (matcher.find()) {
                                searchString = matcher.group();
                                replaceString = getReplaceStringByRule(searchString, rule);
                                if(replaceString != null){
                                    fieldValue = matcher.replaceAll(replaceString);
                                }                             
                                isAnyFound = true;
                            }
                            if (isAnyFound) {                               
                                // Records the last matched text seen in the loop.
                                matchedRulesMap.put(rule.getId(), searchString);
                            }
                        }
                    } else if (StringUtils.equalsIgnoreCase(RuleSearchType.ANY_USER.getType(), rule.getSearchType())) {
                        GDPRUserModel targetUser = userManager.getUserByName(rule.getReplaceString());
                        // The rule is skipped without being recorded when the target user is
                        // unknown or the field already holds the target's key.
                        if (targetUser == null || StringUtils.equalsIgnoreCase(targetUser.getUserKey(), fieldValue)) {
                            continue;
                        } else {
                            // The previous value is recorded before it is overwritten with the
                            // target user's key.
                            matchedRulesMap.put(rule.getId(), fieldValue);
                            fieldValue = targetUser.getUserKey();
                        }
                    }
                }
            }
        }

        return matchedRulesMap.size() > 0
                   ? Optional.of(new ReplaceModel(fieldValue, matchedRulesMap))
                   : Optional.empty();
    }

    /**
     * Checks the rule's search type against the field's type. Text types accept PLAIN, REGEX and
     * ANY_USER; user types accept USER and ANY_USER; any other non-blank type accepts every rule;
     * a blank type accepts none.
     */
    public boolean ruleRelatedToObject(String object, RuleModel rule)
    {
        String type = "fieldObjectTypeManager.getTypeByField(object)";
        if (StringUtils.isBlank(type)) {
            return false;
        } else {
            if (StringUtils.equalsIgnoreCase("text", type) || StringUtils.equalsIgnoreCase("custom-text", type)) {
                if (StringUtils.equalsIgnoreCase(rule.getSearchType(), RuleSearchType.PLAIN.getType())
                        || StringUtils.equalsIgnoreCase(rule.getSearchType(), RuleSearchType.REGEX.getType())
                        || StringUtils.equalsIgnoreCase(rule.getSearchType(), RuleSearchType.ANY_USER.getType())) {
                    return true;
                }
            } else if (StringUtils.equalsIgnoreCase("user", type)
                           || StringUtils.equalsIgnoreCase("custom-user", type)) {
                if (StringUtils.equalsIgnoreCase(rule.getSearchType(), RuleSearchType.USER.getType())
                        || StringUtils.equalsIgnoreCase(rule.getSearchType(), RuleSearchType.ANY_USER.getType())) {
                    return true;
                }
            } else {
                return true;
            }
            return false;
        }
    }
}
