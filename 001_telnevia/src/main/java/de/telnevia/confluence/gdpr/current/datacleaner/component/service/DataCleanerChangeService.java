/*
 * Rewrites one field value by applying rules in list order, each rule seeing the output of those
 * before it. ruleRelatedToObject first checks, through the field type from
 * DataCleanerFieldObjectTypeManager, whether a rule suits the field. The rule then matches by
 * plain text, regex, a named user or any user, with replacements from getReplaceStringByRule or
 * users found by name in UserAccessor. Each match is recorded under the rule id, and the final
 * value plus that map are returned, or an empty Optional if nothing matched. Compiled regexes
 * persist in patternCompileMap until dropPatternCompileMap.
 */
package de.telnevia.confluence.gdpr.current.datacleaner.component.service;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerReplaceModel;
import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerRuleModel;
import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerRuleReplaceType;
import de.telnevia.confluence.gdpr.common.datacleaner.model.DataCleanerRuleSearchType;
import de.telnevia.confluence.gdpr.current.datacleaner.component.manager.DataCleanerFieldObjectTypeManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataCleanerChangeService {
    private static final Logger log = LoggerFactory.getLogger(DataCleanerChangeService.class);
    private DataCleanerFieldObjectTypeManager dataCleanerFieldObjectTypeManager;
    /**
     * Keyed by rule id only, so a cached pattern keeps serving that id even if the rule's search
     * string changes, until dropPatternCompileMap runs.
     */
    private Map<Integer, Pattern> patternCompileMap = new HashMap<>();

    @ComponentImport
    private UserAccessor userAccessor;

    @Autowired
    public DataCleanerChangeService(UserAccessor userAccessor, DataCleanerFieldObjectTypeManager dataCleanerFieldObjectTypeManager) {
        this.userAccessor = userAccessor;
        this.dataCleanerFieldObjectTypeManager = dataCleanerFieldObjectTypeManager;
    }

    /**
     * Swaps in a new empty map rather than clearing the old one, so every rule's regex is compiled
     * again on next use.
     */
    public void dropPatternCompileMap() {
        this.patternCompileMap = new HashMap<>();
    }

    /**
     * Returns size '#' characters; size 4 gives "####", size 0 an empty string.
     */
    private String returnSymbolRespectString(int size) {
        String result = "";
        for (int i = 0; i < size; i++) {
            result += "#";
        }

        return result;
    }

    /**
     * Picks the replacement by the rule's replace type, compared ignoring case. An unknown type
     * gives null, which the regex path treats as record the match but leave the text.
     */
    private String getReplaceStringByRule(String whatReplace, DataCleanerRuleModel rule) {
        if (StringUtils.equalsIgnoreCase(DataCleanerRuleReplaceType.EMPTY_STRING.getType(), rule.getReplaceType())) {
            return "";
        } else if (StringUtils.equalsIgnoreCase(DataCleanerRuleReplaceType.PLAIN_TEXT.getType(), rule.getReplaceType())) {
            return rule.getReplaceString();
        } else if (StringUtils.equalsIgnoreCase(DataCleanerRuleReplaceType.SYMBOL.getType(), rule.getReplaceType())) {
            return "###";
        } else if (StringUtils.equalsIgnoreCase(DataCleanerRuleReplaceType.SYMBOL_RESPECT_STRING.getType(), rule.getReplaceType())) {
            // Callers pass the text being replaced here, so the count follows its length, e.g. a
            // 5-character match yields 5 symbols.
            return returnSymbolRespectString(whatReplace.length());
        }

        return null;
    }

    public Optional<DataCleanerReplaceModel> changeFieldByRules(String fieldValue, String objectValue, List<DataCleanerRuleModel> rules) {
        HashMap<Integer,String> matchedRulesMap = new HashMap<>();
        // A blank or null value skips every rule and ends in an empty Optional.
        if (StringUtils.isNotBlank(fieldValue)) {
            for (DataCleanerRuleModel rule : rules) {
                if (ruleRelatedToObject(objectValue, rule)) {
                    String searchString = rule.getSearchString();
                    String replaceString = "";
                    // Insertion order keeps matches in the order found, and repeats of the same
                    // text are kept once.
                    HashSet<String> foundMatches = new LinkedHashSet<>();

                    if (StringUtils.equalsIgnoreCase(DataCleanerRuleSearchType.PLAIN.getType(), rule.getSearchType())) {
                        // The presence check is case-sensitive but the replacement ignores case.
                        // So with search "Bob" the value "Bob bob" has both words replaced, while
                        // "bob" alone is left as is.
                        if (StringUtils.contains(fieldValue, searchString)) {
                            replaceString = getReplaceStringByRule(searchString, rule);
                            fieldValue = StringUtils.replaceIgnoreCase(fieldValue, searchString, replaceString);
                            matchedRulesMap.put(rule.getId(),searchString);
                        }
                    } else if (StringUtils.equalsIgnoreCase(DataCleanerRuleSearchType.REGEX.getType(), rule.getSearchType())) {
                        boolean isAnyFound = false;

                        Pattern pattern;
                        if (patternCompileMap.containsKey(rule.getId())) {
                            pattern = patternCompileMap.get(rule.getId());
                        } else {
                            pattern = Pattern.compile(searchString);
                            patternCompileMap.put(rule.getId(), pattern);
                        }

                        Matcher matcher = pattern.matcher(fieldValue);
                        StringBuffer replaced = new StringBuffer();
                        // Collects every distinct matched text. The replacement is built per
                        // match, so symbol counts follow each matched text.
                        while (matcher.find()) {
                            foundMatches.add(matcher.group());

                            replaceString = getReplaceStringByRule(matcher.group(), rule);
                            if (replaceString != null) {
                                matcher.appendReplacement(replaced, Matcher.quoteReplacement(replaceString));
                            }
                            isAnyFound = true;
                        }

                        if (isAnyFound) {
                            if (replaceString != null) {
                                // The rest of the value after the last match is appended here.
                                matcher.appendTail(replaced);
                                fieldValue = replaced.toString();
                            }

                            searchString = convertSetToString(foundMatches);
                            matchedRulesMap.put(rule.getId(), searchString);
                        }
                    } else if (StringUtils.equalsIgnoreCase(DataCleanerRuleSearchType.USER.getType(), rule.getSearchType())) {
                        ConfluenceUser sourceUser = userAccessor.getUserByName(rule.getSearchString());
                        ConfluenceUser targetUser = userAccessor.getUserByName(rule.getReplaceString());

                        // A user rule rewrites the whole value only when it equals the source
                        // user's key or name, ignoring case; a mention inside longer text does not
                        // count here.
                        if  (sourceUser != null && (
                                    fieldValue.equalsIgnoreCase(sourceUser.getKey().toString()) ||
                                    fieldValue.equalsIgnoreCase(sourceUser.getName())
                                )) {
                            if (targetUser != null) {
                                if (fieldValue.equalsIgnoreCase(sourceUser.getKey().toString())) {
                                    fieldValue = targetUser.getKey().toString();
                                }

                                if (fieldValue.equalsIgnoreCase(sourceUser.getName())) {
                                    fieldValue = targetUser.getName();
                                }
                                matchedRulesMap.put(rule.getId(),sourceUser.getKey().toString());
                            } else if (rule.getReplaceString().contains("not specified")) {
                                // With no existing target user, a replace string containing "not
                                // specified" turns the value into that literal text. Otherwise
                                // nothing changes and no match is recorded.
                                fieldValue = "not specified";
                                matchedRulesMap.put(rule.getId(),sourceUser.getKey().toString());
                            }
                        }

                        // In body and comment markup, the source key is swapped inside each
                        // ri:user ri:userkey attribute. $1 and $2 put back the captured prefix and
                        // closing quote, e.g. ri:userkey="k1" becomes ri:userkey="k2".
                        if ((objectValue.equals("body") || objectValue.equals("comment")) && sourceUser != null && targetUser != null) {
                            if (fieldValue.contains(sourceUser.getKey().getStringValue())) {
                                fieldValue = fieldValue.replaceAll("(ri:user ri:userkey=\")" + sourceUser.getKey().getStringValue() + "(\")",
                                        "$1" + targetUser.getKey().getStringValue() + "$2");
                                // This overwrites any key recorded above for the same rule with
                                // the source user's name.
                                matchedRulesMap.put(rule.getId(), sourceUser.getName());
                            }
                        }
                    } else if (StringUtils.equalsIgnoreCase(DataCleanerRuleSearchType.ANY_USER.getType(), rule.getSearchType())) {
                        // For text fields every userkey token is rewritten to the replace user's
                        // key. The check uses contains, so any type whose name includes "text"
                        // qualifies.
                        if (StringUtils.contains(dataCleanerFieldObjectTypeManager.getTypeByField(objectValue), "text")){
                            String tmp = fieldValue;
                            fieldValue = replaceMentionUsers(fieldValue, rule);
                            if(!StringUtils.equals(tmp, fieldValue)){
                                // foundMatches is never filled in this branch, so the recorded
                                // text is empty; the rule id alone marks that a change happened.
                                searchString = convertSetToString(foundMatches);
                                matchedRulesMap.put(rule.getId(), searchString);
                            }
                        }

                        if (StringUtils.contains(dataCleanerFieldObjectTypeManager.getTypeByField(objectValue), "user")) {
                            ConfluenceUser targetUser = userAccessor.getUserByName(rule.getReplaceString());

                            // For user fields the whole value becomes the target key and the old
                            // value is recorded. A value already equal to that key counts as no
                            // match.
                            if (targetUser != null && !StringUtils.equalsIgnoreCase(targetUser.getKey().toString(),fieldValue)) {
                                matchedRulesMap.put(rule.getId(),fieldValue);
                                fieldValue = targetUser.getKey().toString();
                            }
                        }
                    }
                }
            }
        }

        return matchedRulesMap.size() > 0 ? Optional.of(new DataCleanerReplaceModel(fieldValue, matchedRulesMap)) : Optional.empty();
    }

    /**
     * Each "userkey=" followed by a quoted value or a run of non-space characters up to a tag end
     * is replaced with the target user's key in double quotes.
     */
    private String replaceMentionUsers(String targetString, DataCleanerRuleModel rule){
        String searchString = "userkey=(\"[^\"]*\"|[^\\s\"/>]+)";
        ConfluenceUser targetUser = userAccessor.getUserByName(rule.getReplaceString());
        if (targetUser == null) {
            return targetString;
        }

        return targetString.replaceAll(searchString, "userkey=\"" + targetUser.getKey() + "\"" );
    }

    private String convertSetToString(HashSet<String> data){
        StringBuilder result = new StringBuilder();
        // Every element is followed by <br>; an empty set gives an empty string.
        data.forEach(d -> result.append(d).append("<br>"));

        return result.toString();
    }

    /**
     * Handles only two cases. A plain rule whose search string is exactly "[~any-user-name]"
     * replaces bracketed user mentions, and an any-user rule turns the whole value into the target
     * user's key. Other search types match nothing here.
     */
    public Optional<DataCleanerReplaceModel> changeFieldByRulesForAny(String fieldValue, String objectValue, List<DataCleanerRuleModel> rules) {
        HashMap<Integer,String> matchedRulesMap = new HashMap<>();
        if (StringUtils.isNotBlank(fieldValue)) {
            for (DataCleanerRuleModel rule : rules) {
                if (ruleRelatedToObject(objectValue, rule)) {
                    String searchString = rule.getSearchString();
                    String replaceString = "";

                    if (StringUtils.equalsIgnoreCase(DataCleanerRuleSearchType.PLAIN.getType(), rule.getSearchType())) {
                        if (searchString.equals("[~any-user-name]")){
                            boolean isAnyFound = false;
                            // The greedy (.)+ spans from the first "[~" to the last "]" on a line,
                            // so "[~a] and [~b]" is taken as one match.
                            Pattern pattern = Pattern.compile("\\[\\~(.)+\\]");
                            Matcher matcher = pattern.matcher(fieldValue);
                            while (matcher.find()) {
                                searchString = matcher.group();
                                replaceString = getReplaceStringByRule(searchString, rule);

                                if (replaceString != null) {
                                    fieldValue = matcher.replaceAll(replaceString);
                                }
                                isAnyFound = true;
                            }

                            if (isAnyFound) {
                                matchedRulesMap.put(rule.getId(),searchString);
                            }
                        }
                    } else if (StringUtils.equalsIgnoreCase(DataCleanerRuleSearchType.ANY_USER.getType(), rule.getSearchType())) {
                            ConfluenceUser targetUser = userAccessor.getUserByName(rule.getReplaceString());

                            if (targetUser != null && !StringUtils.equalsIgnoreCase(targetUser.getKey().toString(),fieldValue)) {
                                    matchedRulesMap.put(rule.getId(), fieldValue);
                                    fieldValue = targetUser.getKey().toString();
                            }
                    }
                }
            }
        }

        return matchedRulesMap.size() > 0 ? Optional.of(new DataCleanerReplaceModel(fieldValue, matchedRulesMap)) : Optional.empty();
    }

    /**
     * A blank field type rejects every rule. "text" accepts plain, regex, user and any-user rules,
     * "user" accepts only user and any-user rules, and any other type accepts all. E.g. a regex
     * rule on a "user" field returns false.
     */
    public boolean ruleRelatedToObject(final String object, final DataCleanerRuleModel rule) {
        String type = dataCleanerFieldObjectTypeManager.getTypeByField(object);
        if (StringUtils.isBlank(type)){
            return false;
        }
        if (StringUtils.equalsIgnoreCase("text", type)) {
            if (StringUtils.equalsIgnoreCase(rule.getSearchType(), DataCleanerRuleSearchType.PLAIN.getType()) ||
                    StringUtils.equalsIgnoreCase(rule.getSearchType(), DataCleanerRuleSearchType.REGEX.getType()) ||
                    StringUtils.equalsIgnoreCase(rule.getSearchType(), DataCleanerRuleSearchType.ANY_USER.getType()) ||
                    StringUtils.equalsIgnoreCase(rule.getSearchType(), DataCleanerRuleSearchType.USER.getType())){
                return true;
            }
        } else if (StringUtils.equalsIgnoreCase("user", type)) {
            if (StringUtils.equalsIgnoreCase(rule.getSearchType(), DataCleanerRuleSearchType.USER.getType()) ||
                    StringUtils.equalsIgnoreCase(rule.getSearchType(), DataCleanerRuleSearchType.ANY_USER.getType())){
                return true;
            }
        } else {
            return true;
        }

        return false;
    }
}
