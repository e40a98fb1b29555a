/*
 * Looks up content changers by class name in four groups (page, space, common and global), with a
 * has method beside each getter so callers can check before fetching.
 */
package de.telnevia.confluence.gdpr.component.manager;

import de.telnevia.confluence.gdpr.component.service.anonymizer.content.BasicContentChanger;
import de.telnevia.confluence.gdpr.component.service.anonymizer.global.GlobalContentChanger;

public interface IChangerManager {
    boolean hasPageChanger(String className);
    BasicContentChanger getPageChanger(String className);

    boolean hasSpaceChanger(String className);
    BasicContentChanger getSpaceChanger(String className);

    boolean hasCommonChanger(String className);
    BasicContentChanger getCommonChanger(String className);

    boolean hasGlobalChanger(String className);
    GlobalContentChanger getGlobalChanger(String className);
}
