/*
 * Sorts the available content changers into lookup tables by the group each reports, and lets
 * callers fetch one by name. Spring injects every BasicContentChanger and GlobalContentChanger
 * bean as sets. The constructor splits the basic ones into page, space and common maps keyed by
 * changer name, and puts the global ones in their own map. The has methods let a caller test a
 * name first, because the get methods return null for an unknown name.
 */
package de.telnevia.confluence.gdpr.component.manager;

import de.telnevia.confluence.gdpr.component.service.anonymizer.content.BasicContentChanger;
import de.telnevia.confluence.gdpr.component.service.anonymizer.global.GlobalContentChanger;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserAnonymizerChangerManager implements IChangerManager {

    private final Map<String, BasicContentChanger> pageChangers;
    private final Map<String, BasicContentChanger> spaceChangers;
    private final Map<String, BasicContentChanger> commonChanger;
    private final Map<String, GlobalContentChanger> globalContentChangers;

    @Autowired
    public UserAnonymizerChangerManager(Set<BasicContentChanger> changers, Set<GlobalContentChanger> globalContentChangers){
        // Page and space require an exact group match, while common takes any group that contains
        // that text, so a group named page-common lands in common only. Changers whose group fits
        // none of the three are left out. Collectors.toMap throws IllegalStateException when two
        // changers in one map share a name, so construction fails on duplicate names.
        this.pageChangers = changers.stream().filter(changer -> changer.getChangerGroup().equals("page")).collect(Collectors.toMap(BasicContentChanger::getChangerName, Function.identity()));
        this.spaceChangers = changers.stream().filter(changer -> changer.getChangerGroup().equals("space")).collect(Collectors.toMap(BasicContentChanger::getChangerName, Function.identity()));
        this.commonChanger = changers.stream().filter(changer -> changer.getChangerGroup().contains("common")).collect(Collectors.toMap(BasicContentChanger::getChangerName, Function.identity()));
        this.globalContentChangers = globalContentChangers.stream().collect(Collectors.toMap(GlobalContentChanger::getChangerName, Function.identity()));
    }

    @Override
    public boolean hasPageChanger(String value) {
        return pageChangers.containsKey(value);
    }

    @Override
    public BasicContentChanger getPageChanger(String value) {
        return pageChangers.get(value);
    }

    @Override
    public boolean hasSpaceChanger(String value) {
        return spaceChangers.containsKey(value);
    }

    @Override
    public BasicContentChanger getSpaceChanger(String value) {
        return spaceChangers.get(value);
    }

    @Override
    public boolean hasCommonChanger(String value) {
        return commonChanger.containsKey(value);
    }

    @Override
    public BasicContentChanger getCommonChanger(String value) {
        return commonChanger.get(value);
    }

    @Override
    public boolean hasGlobalChanger(String value) {
        return globalContentChangers.containsKey(value);
    }

    @Override
    public GlobalContentChanger getGlobalChanger(String value) {
        return globalContentChangers.get(value);
    }
}
