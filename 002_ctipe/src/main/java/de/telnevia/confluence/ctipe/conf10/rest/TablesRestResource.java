/*
 * Edits tables inside a Confluence page's stored body through REST calls. Each editing endpoint
 * loads the page, rejects stale requests with 409, parses the body with jsoup, finds rows and
 * cells by zero-based indices, changes the DOM, and saves the result as a new page version.
 * getTableTrs and getClickedCell turn table, row and cell numbers into elements.
 * saveNewPageVersion writes the body back and records the request's uuid in a content property,
 * which the next request's conflict check reads. A GET endpoint reports whether the license and
 * the user's restrictions allow inline editing.
 */
package de.telnevia.confluence.ctipe.conf10.rest;

import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.telnevia.confluence.ctipe.conf10.TableUpdateResponse;
import de.telnevia.confluence.ctipe.shared.component.TelneviaLicenseService;
import de.telnevia.confluence.ctipe.shared.component.RestrictionService;
import de.telnevia.confluence.ctipe.shared.converter.ContentBodyConverter;
import de.telnevia.confluence.ctipe.shared.model.BulkUpdate;
import de.telnevia.confluence.ctipe.shared.model.TableUpdate;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Backend for inline table editing.
 */
@Component
@Path("")
public class TablesRestResource {

    private static final Logger log = LoggerFactory.getLogger(TablesRestResource.class);
    /**
     * Content property key under which saveNewPageVersion stores the client uuid of the most
     * recent save; every editing endpoint compares the incoming uuid against it to decide whether
     * a version mismatch counts as a conflict.
     */
    private static final String LAST_MODIFIED_UUID = "last-modified-uuid";

    private final ContentBodyConverter contentBodyConverter;
    private final TelneviaLicenseService telneviaLicenseService;
    private final RestrictionService restrictionService;
    @ComponentImport
    private final PageManager pageManager;
    @ComponentImport
    private final PermissionManager permissionManager;
    @ComponentImport
    private final ContentPropertyManager contentPropertyManager;

    @Autowired
    public TablesRestResource(PageManager pageManager, PermissionManager permissionManager,
        ContentBodyConverter contentBodyConverter, ContentPropertyManager contentPropertyManager,
        TelneviaLicenseService telneviaLicenseService, RestrictionService restrictionService,
        @ComponentImport CacheManager cacheManager) {
        this.pageManager = pageManager;
        this.permissionManager = permissionManager;
        this.contentBodyConverter = contentBodyConverter;
        this.contentPropertyManager = contentPropertyManager;
        this.telneviaLicenseService = telneviaLicenseService;
        this.restrictionService = restrictionService;
    }

    /**
     * Returns only direct children whose tag name is in tagNames, in document order, so a td
     * inside a nested table is never counted as a cell of the outer row.
     */
    private static List<Element> getChildrenByTags(Element element, Collection<String> tagNames) {
        return element.children().stream().filter(el -> tagNames.contains(el.tagName()))
            .collect(Collectors.toList());
    }

    @DELETE
    @Path("page")
    @Consumes("application/json")
    public Response removeRow(TableUpdate tableUpdate) {

        Page page = pageManager.getPage(tableUpdate.getPageId());

        // The current user must hold EDIT permission on the page; otherwise 403 is returned before
        // the conflict check or any parsing.
        if (!permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT, page)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // Conflict rule shared by every editing endpoint: when the request's uuid equals the one
        // stored by the last save, versions are not compared; otherwise the request is rejected if
        // the page has moved past the version the client saw. Example: stored uuid A, request uuid
        // B, page version 7, client version 6 gives 409, while client version 7 proceeds.
        if (!tableUpdate.getUuidv4().equals(
            contentPropertyManager.getStringProperty(page, LAST_MODIFIED_UUID))) {
            // check is conflict by version update
            if (page.getVersion() > tableUpdate.getPageVersion()) {
                return Response.status(Response.Status.CONFLICT).build();
            }
        }

        // Jsoup wraps the storage body in html/body elements; saveNewPageVersion later writes back
        // only the body's inner HTML.
        Document document = Jsoup.parse(page.getBodyAsString());

        // To not format whole document
        document.outputSettings().prettyPrint(false);

        List<Element> trs = getTableTrs(tableUpdate.getTableNumber(), document);

        int trNumber = tableUpdate.getTrNumber();

        // trNumber indexes the combined header-then-body row list, so 0 is the first thead row
        // when a thead exists; an index outside the list throws IndexOutOfBoundsException.
        Element tr = trs.get(trNumber);
        tr.remove();

        return saveNewPageVersion(page, document, tableUpdate.getUuidv4());
    }

    @Path("move/row")
    @PUT
    public Response moveRow(TableUpdate tableUpdate) {

        Page page = pageManager.getPage(tableUpdate.getPageId());

        if (!tableUpdate.getUuidv4().equals(
            contentPropertyManager.getStringProperty(page, LAST_MODIFIED_UUID))) {
            // check is conflict by version update
            if (page.getVersion() > tableUpdate.getPageVersion()) {
                return Response.status(Response.Status.CONFLICT).build();
            }
        }

        Document document = Jsoup.parse(page.getBodyAsString());

        // To not format whole document
        document.outputSettings().prettyPrint(false);

        List<Element> trs = getTableTrs(tableUpdate.getTableNumber(), document);

        int fromTrNumber = tableUpdate.getFromTrNumber();
        // Both rows are looked up before anything moves, so both indices refer to the original
        // order.
        Element movingTr = trs.get(fromTrNumber);
        int toTrNumber = tableUpdate.getToTrNumber();
        Element targetTr = trs.get(toTrNumber);

        // before() detaches movingTr from its old place and puts it directly above targetTr, even
        // across thead and tbody. Example with five rows: moving row 1 to 3 leaves it at index 2,
        // while moving row 4 to 1 leaves it at index 1.
        targetTr.before(movingTr);

        return saveNewPageVersion(page, document, tableUpdate.getUuidv4());

    }

    @Path("move/column")
    @PUT
    public Response moveColumn(TableUpdate tableUpdate) {

        Page page = pageManager.getPage(tableUpdate.getPageId());

        if (!tableUpdate.getUuidv4().equals(
            contentPropertyManager.getStringProperty(page, LAST_MODIFIED_UUID))) {
            // check is conflict by version update
            if (page.getVersion() > tableUpdate.getPageVersion()) {
                return Response.status(Response.Status.CONFLICT).build();
            }
        }

        Document document = Jsoup.parse(page.getBodyAsString());

        // To not format whole document
        document.outputSettings().prettyPrint(false);

        List<Element> trs = getTableTrs(tableUpdate.getTableNumber(), document);

        int fromColumnNumber = tableUpdate.getFromColumnNumber();
        int toColumnNumber = tableUpdate.getToColumnNumber();

        // Column indices count td/th elements in each row and ignore colspan; every row, header
        // rows included, must contain both indices or get() throws IndexOutOfBoundsException.
        for (Element row : trs) {
            List<Element> cells = getChildrenByTags(row, Arrays.asList("td", "th"));
            Element movingCell = cells.get(fromColumnNumber);
            Element targetCell = cells.get(toColumnNumber);
            targetCell.before(movingCell);
        }

        return saveNewPageVersion(page, document, tableUpdate.getUuidv4());
    }

    @Path("paint/cell")
    @POST
    public Response paintCell(TableUpdate tableUpdate) {

        Page page = pageManager.getPage(tableUpdate.getPageId());

        if (!tableUpdate.getUuidv4().equals(
            contentPropertyManager.getStringProperty(page, LAST_MODIFIED_UUID))) {
            // check is conflict by version update
            if (page.getVersion() > tableUpdate.getPageVersion()) {
                return Response.status(Response.Status.CONFLICT).build();
            }
        }

        Document document = Jsoup.parse(page.getBodyAsString());

        // getClickedCell also turns off pretty-printing on this document before it is serialized.
        Element cell = getClickedCell(tableUpdate, document);

        // Remove previous color
        String prevTdColor = cell.attr("data-highlight-colour");
        // Colour is kept in two places, the data-highlight-colour attribute and a
        // highlight-<colour> class, and both are removed together. Example: previous grey, request
        // red removes highlight-grey and adds highlight-red; an empty tdColor only clears.
        if (!StringUtils.isEmpty(prevTdColor)) {
            cell.removeAttr("data-highlight-colour");
            cell.removeClass("highlight-" + prevTdColor);
        }

        // Set new color if set new
        if (!StringUtils.isEmpty(tableUpdate.getTdColor())) {
            cell.attr("data-highlight-colour", tableUpdate.getTdColor());
            cell.addClass("highlight-" + tableUpdate.getTdColor());
        }

        return saveNewPageVersion(page, document, tableUpdate.getUuidv4());
    }

    @Path("merge")
    @POST
    public Response mergeTwoCells(TableUpdate tableUpdate) {

        Page page = pageManager.getPage(tableUpdate.getPageId());

        if (!tableUpdate.getUuidv4().equals(
            contentPropertyManager.getStringProperty(page, LAST_MODIFIED_UUID))) {
            // check is conflict by version update
            if (page.getVersion() > tableUpdate.getPageVersion()) {
                return Response.status(Response.Status.CONFLICT).build();
            }
        }

        Document document = Jsoup.parse(page.getBodyAsString());

        // To not format whole document
        document.outputSettings().prettyPrint(false);

        List<Element> trs = getTableTrs(tableUpdate.getTableNumber(), document);

        Element tr = trs.get(tableUpdate.getTrNumber());
        List<Element> cells = getChildrenByTags(tr, Arrays.asList("td", "th"));

        Element firstCell = cells.get(tableUpdate.getTdNumber());
        Element secondCell = cells.get(tableUpdate.getTdNumber() + 1);
        // The colspan is taken from the request as is, not computed from the two cells' spans, so
        // getColspan() must be non-null here.
        firstCell.attr("colspan", tableUpdate.getColspan().toString());

        // The second cell's inner HTML is appended after the first cell's content before the
        // second cell is removed; cell tdNumber + 1 must exist in the row.
        firstCell.append(secondCell.html());
        secondCell.remove();

        return saveNewPageVersion(page, document, tableUpdate.getUuidv4());

    }

    @Path("split")
    @POST
    public Response splitCell(TableUpdate tableUpdate) {

        Page page = pageManager.getPage(tableUpdate.getPageId());

        if (!tableUpdate.getUuidv4().equals(
            contentPropertyManager.getStringProperty(page, LAST_MODIFIED_UUID))) {
            // check is conflict by version update
            if (page.getVersion() > tableUpdate.getPageVersion()) {
                return Response.status(Response.Status.CONFLICT).build();
            }
        }

        Document document = Jsoup.parse(page.getBodyAsString());

        Element cell = getClickedCell(tableUpdate, document);

        // The cell must carry a numeric colspan: attr() yields an empty string when the attribute
        // is absent, and parseInt then throws NumberFormatException.
        int colspan = Integer.parseInt(cell.attr("colspan"));
        // Set before cloning, so each shallow clone copies colspan 1 along with the other
        // attributes, such as highlight classes.
        cell.attr("colspan", NumberUtils.BYTE_ONE.toString());

        // add new empty cells right after the split cell
        for (int i = 1; i < colspan; i++) {
            // Each clone is inserted right after the original. With colspan 3 the loop runs for i
            // = 1 and 2, and the row gains two empty cells next to the original.
            Element cloned = cell.shallowClone().empty();
            cell.after(cloned);
        }

        return saveNewPageVersion(page, document, tableUpdate.getUuidv4());
    }

    /**
     * Turns the request's table, row and cell numbers into one td or th, using the same
     * header-then-body row order as getTableTrs.
     */
    private Element getClickedCell(TableUpdate tableUpdate, Document document) {
        // to not format whole document
        document.outputSettings().prettyPrint(false);

        List<Element> trs = getTableTrs(tableUpdate.getTableNumber(), document);

        Element tr = trs.get(tableUpdate.getTrNumber());
        List<Element> cells = getChildrenByTags(tr, Arrays.asList("td", "th"));
        Element cell = cells.get(tableUpdate.getTdNumber());

        return cell;
    }

    private Response saveNewPageVersion(Page page, Document document, String uuid) {
        // The callback replaces the body with the edited document's body contents, dropping the
        // html/head wrapper that jsoup added.
        pageManager.saveNewVersion(page,
            modificationPage -> modificationPage.setBodyAsString(document.body().html()));
        // Stored after the save, so the next request carrying this uuid skips the version
        // comparison.
        this.contentPropertyManager.setStringProperty(page, LAST_MODIFIED_UUID, uuid);
        // The response carries the version read from the page object after saveNewVersion returns.
        return Response.ok(new TableUpdateResponse(page.getVersion())).build();
    }

    /**
     * Either replaces one cell's content or inserts a row, depending on getNewRow(); new content
     * passes through contentBodyConverter, with the page as context, before it enters the
     * document.
     */
    @Path("page")
    @POST
    @Consumes("application/json")
    public Response getMessage(TableUpdate tableUpdate) throws XhtmlException {

        Page page = pageManager.getPage(tableUpdate.getPageId());

        if (!tableUpdate.getUuidv4().equals(
            contentPropertyManager.getStringProperty(page, LAST_MODIFIED_UUID))) {
            // check is conflict by version update
            if (page.getVersion() > tableUpdate.getPageVersion()) {
                return Response.status(Response.Status.CONFLICT).build();
            }
        }

        // To not format whole document
        Document document = Jsoup.parse(page.getBodyAsString());
        document.outputSettings().prettyPrint(false);

        List<Element> trs = getTableTrs(tableUpdate.getTableNumber(), document);
        int trNumber = tableUpdate.getTrNumber();

        // Edit case: only the first newData entry is used, and it replaces the inner HTML of cell
        // tdNumber.
        if (!tableUpdate.getNewRow()) {
            Element tr = trs.get(trNumber);
            String converted = contentBodyConverter
                .convert(tableUpdate.getNewData().get(0), page);
            List<Element> cells = getChildrenByTags(tr, Arrays.asList("td", "th"));
            cells.get(tableUpdate.getTdNumber()).html(converted);
        } else {
            // find prev row and add new row by its data
            Element tr = trs.get(trNumber - 1);
            // Insert case: all newData entries are joined and converted together, wrapped in a tr
            // and placed after row trNumber - 1, so the new row takes index trNumber. With
            // trNumber 0 the index is -1 and get() throws.
            String trHtml = contentBodyConverter
                .convert(String.join("", tableUpdate.getNewData()), page);
            tr.after("<tr>" + trHtml + "</tr>");
        }

        return saveNewPageVersion(page, document, tableUpdate.getUuidv4());
    }

    @Path("bulkUpdate")
    @POST
    public Response bulkUpdate(BulkUpdate bulkUpdate) throws XhtmlException {

        Page page = pageManager.getPage(bulkUpdate.getPageId());

        if (!bulkUpdate.getUuidv4().equals(
            contentPropertyManager.getStringProperty(page, LAST_MODIFIED_UUID))) {
            // check is conflict by version update
            if (page.getVersion() > bulkUpdate.getPageVersion()) {
                return Response.status(Response.Status.CONFLICT).build();
            }
        }

        Document document = Jsoup.parse(page.getBodyAsString());

        // To not format whole document
        document.outputSettings().prettyPrint(false);

        // Updates run in list order against the same document, and each one re-reads rows and
        // cells, so indices in a later update refer to the table as already changed by earlier
        // ones.
        for (TableUpdate tableUpdate : bulkUpdate.getUpdates()) {

            List<Element> trs = getTableTrs(tableUpdate.getTableNumber(), document);

            Element tr = trs.get(tableUpdate.getTrNumber());
            Integer colspan = tableUpdate.getColspan();

            List<Element> cells = getChildrenByTags(tr, Arrays.asList("td", "th"));
            // Without colspan the update removes or inserts a cell, otherwise it sets the colspan
            if (Objects.isNull(colspan)) {
                // Remove cell update
                if (tableUpdate.getRemove()) {
                    Element cell = cells.get(tableUpdate.getTdNumber());
                    cell.remove();
                } else {
                    // Insertion puts the converted cell at position tdNumber either way: before
                    // the cell now at tdNumber, or after the cell at tdNumber - 1. Example:
                    // tdNumber 2 without insertBefore goes after cell 1 and becomes cell 2; only
                    // this form can append after the last cell.
                    String newData = contentBodyConverter.convert(tableUpdate.getNewData().get(0), page);
                    if (tableUpdate.getInsertBefore()) {
                        Element cell = cells.get(tableUpdate.getTdNumber());
                        cell.before(newData);
                    } else {
                        Element cell = cells.get(tableUpdate.getTdNumber() - 1);
                        cell.after(newData);
                    }
                }
            } else {
                // With a colspan present, the cell is only resized; newData, remove and
                // insertBefore are not read.
                cells.get(tableUpdate.getTdNumber()).attr("colspan", colspan.toString());
            }
        }

        return saveNewPageVersion(page, document, bulkUpdate.getUuidv4());
    }

    /**
     * Tables are numbered over all table elements in document order, including tables nested
     * inside cells. Rows are the direct tr children of the first thead, then those of the first
     * tbody; rows anywhere else are not counted. Example: one header row and three body rows give
     * indices 0 to 3, with 1 the first body row.
     */
    private List<Element> getTableTrs(Integer tableNumber, Document document) {
        List<Element> trs;

        Element table = document.getElementsByTag("table").get(tableNumber);

        List<Element> thead = getChildrenByTags(table, Collections.singleton("thead"));

        trs = new LinkedList<>();

        if (thead.size() > 0) {
            trs.addAll(getChildrenByTags(thead.get(0), Collections.singleton("tr")));
        }

        List<Element> tbody = getChildrenByTags(table, Collections.singleton("tbody"));

        if (tbody.size() > 0) {
            trs.addAll(getChildrenByTags(tbody.get(0), Collections.singleton("tr")));
        }

        return trs;
    }

    @GET
    @Path("page/{id}")
    @Produces("application/json")
    public Response checkLicense(@PathParam("id") Long pageId) throws Exception {
        // Three outcomes: 200 when the license is valid and the restriction service allows the
        // current user on this page, 403 with a message when the user is not allowed, and 403
        // without a body when the license is invalid.
        if (telneviaLicenseService.isLicenseValid()) {
            ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();

            if (restrictionService.isUserAllowedToUseInlineEditingForPage(confluenceUser, pageId)) {
                return Response.ok().build();
            }

            return Response.status(Response.Status.FORBIDDEN)
                .entity("You don't have permissions to edit table inline").build();
        }

        return Response.status(Response.Status.FORBIDDEN).build();
    }

}
