/*
 * Fills a Confluence space with generated pages, blog posts, comments and users for testing.
 * generateTestData checks that the caller is an admin and that the space exists, makes sure the
 * listed users exist through generateUsers, then calls createEntities once for pages and once for
 * blog posts. createEntities builds each entity from a random title and a body joined from
 * getRandomSummary and getRandomDescription, picks random creators from the user list, saves the
 * entity with notifications and events suppressed, and adds a random number of comments. The JSON
 * response is the list of ids of the saved entities.
 */
package de.telnevia.confluence.gdpr.rest;

import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.security.password.Credential;
import com.google.gson.Gson;

import de.telnevia.confluence.gdpr.current.datacleaner.component.manager.DataCleanerBuiltInRuleManager;
import com.google.common.collect.Lists;
import de.telnevia.gdpr.shared.general.exception.GDPRException;
import de.telnevia.gdpr.shared.general.exception.GDPRExceptionHandler;
import de.telnevia.gdpr.shared.general.manager.IGDPRUserManager;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Path("/test-data")
@Produces(MediaType.APPLICATION_JSON)
public class TestDataRest {


    private final PageManager pageManager;
    private final CommentManager commentManager;
    private final SpaceManager spaceManager;
    private final UserAccessor userAccessor;
    private final GroupManager groupManager;
    private final UserManager userManager;
    private final DataCleanerBuiltInRuleManager dataCleanerBuiltInRuleManager;
    private final IGDPRUserManager gdprUserManager;
    @ComponentImport
    private final I18nResolver i18n;

    @Autowired
    public TestDataRest(@ComponentImport final PageManager pageManager,
                        @ComponentImport final CommentManager commentManager,
                        @ComponentImport final SpaceManager spaceManager,
                        @ComponentImport final UserAccessor userAccessor,
                        @ComponentImport final GroupManager groupManager,
                        @ComponentImport @Qualifier("userManager") final UserManager userManager,
                        final DataCleanerBuiltInRuleManager dataCleanerBuiltInRuleManager,
                        final IGDPRUserManager gdprUserManager,
                        final I18nResolver i18n
    ) {
        this.pageManager = pageManager;
        this.commentManager = commentManager;
        this.spaceManager = spaceManager;
        this.userAccessor = userAccessor;
        this.groupManager = groupManager;
        this.userManager = userManager;
        this.dataCleanerBuiltInRuleManager = dataCleanerBuiltInRuleManager;
        this.gdprUserManager = gdprUserManager;
        this.i18n = i18n;
    }

    /**
     * An absent withBuiltInRules parameter binds as false, as JAX-RS does for a missing primitive
     * boolean.
     */
    @GET
    @Path("/")
    public Response generateTestData(
            @QueryParam("spaceKey") String spaceKey,
            @QueryParam("users") String users,
            @QueryParam("pageCount") Integer pageCount,
            @QueryParam("blogCount") Integer blogCount,
            @QueryParam("withBuiltInRules") boolean withBuiltInRules
    ) {
        // Admin or system admin is required, and this check runs before any parameter is looked
        // at, so a non-admin gets 403 even with bad parameters.
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (!userManager.isAdmin(user.getKey()) && !userManager.isSystemAdmin(user.getKey())) {
            return Response.status(Response.Status.FORBIDDEN).entity(new Gson().toJson("You do not have permissions to create test data")).build();
        }
        // Creators are drawn from the resulting name list, so an empty one makes getRandomUser
        // throw; an input such as "," passes this check but splits into no names and ends in the
        // 500 branch.
        if (users == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new Gson().toJson("The users parameter is required")).build();
        }
        if (spaceKey == null || spaceManager.getSpace(spaceKey) == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new Gson().toJson("The space key is missing or unknown")).build();
        }

        // User creation runs outside the try, so a failure here is not turned into the 500
        // response below.
        List<String> userNames = generateUsers(users);

        try {
            // A null or 0 count becomes 100; a negative count makes the creation loop run zero
            // times.
            if (pageCount == null || pageCount == 0) {
                pageCount = 100;
            }
            if (blogCount == null || blogCount == 0) {
                blogCount = 100;
            }
            // Create pages and blog posts
            List<String> issueCollection = Lists.newArrayList();
            // Page ids come first, then blog post ids; an entity whose title already exists or
            // whose save fails adds no id, so the list can be shorter than pageCount plus
            // blogCount.
            issueCollection.addAll(createEntities(spaceKey, userNames, pageCount, "page", withBuiltInRules));
            issueCollection.addAll(createEntities(spaceKey, userNames, blogCount, "blogpost", withBuiltInRules));

            return Response.ok(
                    new Gson().toJson(issueCollection)
            ).build();
        } catch (Exception e) {
            // Any failure gives 500 with the raw exception message, not JSON-encoded like the
            // other errors in this method.
            e.printStackTrace();
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
        }
    }

    @GET
    @Path("/create-users")
    public Response createUsers(
            @QueryParam("users") String users
    ) {
        try {
            // Access here is decided by the shared user manager, which throws GDPRException with
            // the localized forbidden message when it refuses.
            gdprUserManager.ifNotAdminAndNotInAllowedGroupThrowException(i18n.getText("java-forbidden-exception-message"));
            return Response.ok(
                    new Gson().toJson(generateUsers(users))
            ).build();
        } catch (final GDPRException e) {
            return GDPRExceptionHandler.handler(e);
        }
    }

    private List<String> generateUsers(String users) {
        List<String> result = Lists.newArrayList();
        if (users == null) {
            return result;
        }
        // Names are split on commas without trimming, so "a, b" yields a and " b", and
        // String.split drops trailing empty parts.
        String[] userNames = users.split(",");
        for (String userName : userNames) {
            ConfluenceUser applicationUser = userAccessor.getUserByName(userName);
            // A missing user is created with its name as both name and full name, an email made
            // from the name, and a random password, then looked up again so the group step gets
            // the stored user.
            if (applicationUser == null) {
                ConfluenceUserImpl impl = new ConfluenceUserImpl(userName, userName, userName + "@autogenerate");
                Credential creds = Credential.unencrypted(generatePassword());
                userAccessor.createUser(impl, creds);
                applicationUser = userAccessor.getUserByName(userName);
            }

            // Adding to confluence-users is tried for every name, existing or new; a failure is
            // printed and the name is still returned.
            try {
                Group group = groupManager.getGroup("confluence-users");
                if (group != null && applicationUser != null) {
                    groupManager.addMembership(group, applicationUser);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            result.add(userName);
        }
        return result;
    }

    private static String generatePassword() {
        // 24 random bytes encode to exactly 32 URL-safe Base64 characters, since 24 bytes hold 192
        // bits and each character carries 6, so no padding is needed.
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private ConfluenceUser getRandomUser(List<String> userNames) {
        Random rand = new Random();

        // Each call picks one name uniformly and looks the user up again; an empty list makes
        // nextInt throw IllegalArgumentException, and a name with no stored user gives null.
        return userAccessor.getUserByName(userNames.get(rand.nextInt(userNames.size())));
    }

    private String getRandomSummary(List<String> userNames) {
        List<String> textPlaceholders = Lists.newArrayList("Get", "Set", "user", "task", "details", "after", "before", "new", "empty", "test@test.com");
        // The second list holds fixed sample strings, and a [~name] mention is added for each
        // given user so the generated text can refer to them.
        List<String> affectedTextSamples = Lists.newArrayList("[~admin]", "[~user]", "test@test.com", "+1-541-754-3010 International", "Visa 4111 1111 1111 1111", "457-55-5462 testing SSN");
        for (String userName : userNames) {
            affectedTextSamples.add("[~" + userName + "]");
        }

        Random rand = new Random();

        // Create random-size summary
        int count = rand.nextInt(10) + 10;
        String result = "";
        // The summary has 10 to 19 words; each word comes from the sample list with a chance of 1
        // in 10 and otherwise from the placeholders, and every word is followed by a space.
        for (int i = 0; i < count; i++) {
            if (rand.nextInt(10) == 0) {
                result += affectedTextSamples.get(rand.nextInt(affectedTextSamples.size())) + " ";
            } else {
                result += textPlaceholders.get(rand.nextInt(textPlaceholders.size())) + " ";
            }
        }

        return result;
    }

    private String getRandomDescription(List<String> userNames, boolean withBuiltInRules) {
        List<String> textPlaceholders = Lists.newArrayList(
                "Lorem ipsum dolor sit amet, pro suas voluptaria ne, autem altera mei ei. Quem hinc probo sed ei, vis in vidit soleat voluptatum, eu dicat efficiendi quo. Eam tibique vivendum ei, vim facilis detraxit ea. Sit cu tale possit. Utroque molestie ex vel, mea et errem elaboraret complectitur. Ex delenit intellegebat mea. ",
                "The text has been generated. ", "text", "blank", "space", "demo", "some", "description"
        );
        List<String> builtInRulesPlaceholders = new ArrayList<>();
        // The descriptions of all built-in rules are collected on every call, even when
        // withBuiltInRules is false.
        dataCleanerBuiltInRuleManager.getAllBuiltInRulesAsText().forEach(rule -> builtInRulesPlaceholders.add(rule.getDescription()));

        List<String> affectedTextSamples = Lists.newArrayList("[~admin]", "[~user]", "test@test.com", "+1-541-754-3010 International", "Visa 4111 1111 1111 1111", "457-55-5462 testing SSN");
        for (String userName : userNames) {
            affectedTextSamples.add("[~" + userName + "]");
        }

        Random rand = new Random();

        // Create random-size description
        int cycles = rand.nextInt(10) + 1;
        String result = "";
        // The description has 1 to 10 parts: a draw of 0 picks a sample (1 in 10), a draw of 1
        // picks a built-in rule description when withBuiltInRules is set (1 in 10), and every
        // other draw, including 1 without the flag, picks a placeholder.
        for (int i = 0; i < cycles; i++) {
            int randNum = rand.nextInt(10);
            if (randNum == 0) {
                result += affectedTextSamples.get(rand.nextInt(affectedTextSamples.size())) + " ";
            } else if (withBuiltInRules && randNum == 1) {
                // With the flag set and no built-in rules, the empty list makes nextInt throw
                // here.
                result += builtInRulesPlaceholders.get(rand.nextInt(builtInRulesPlaceholders.size())) + " ";
            } else {
                result += textPlaceholders.get(rand.nextInt(textPlaceholders.size())) + " ";
            }
        }

        return result;
    }

    private String getRandomTitle() {
        List<String> titleWords = Lists.newArrayList("Get", "Set", "user", "task", "details", "after", "before", "new", "empty", "text", "blank", "space", "demo", "some", "description");

        Random rand = new Random();

        // Create random-size title
        int cycles = rand.nextInt(5) + 1;
        String result = "";
        // Titles are 1 to 5 words from a 15-word list, each followed by a space, so repeated
        // titles are common.
        for (int i = 0; i < cycles; i++) {
            result += titleWords.get(rand.nextInt(titleWords.size())) + " ";
        }

        return result;
    }

    private List<String> createEntities(String spaceKey, List<String> userNames, int issueCount, String clazz, boolean withBuiltInRules) {
        AbstractPage pageTmp;
        List<String> issueCollection = Lists.newArrayList();
        // Every entity goes into the same space, whose existence generateTestData has already
        // checked.
        Space testSpace = spaceManager.getSpace(spaceKey);

        for (int i = 0; i < issueCount; i++) {
            String title = getRandomTitle();
            if ("page".equalsIgnoreCase(clazz)) {
                // An existing page with the same title, or a blog post with that title for today's
                // date, is left untouched and adds no id.
                pageTmp = pageManager.getPage(spaceKey, title);
            } else {
                pageTmp = pageManager.getBlogPost(spaceKey, title, Calendar.getInstance());
            }
            if (pageTmp == null) {
                pageTmp = "page".equalsIgnoreCase(clazz) ? new Page() : new BlogPost();
                pageTmp.setSpace(testSpace);

                // New pages are placed under the space home page; blog posts get no parent.
                if ("page".equalsIgnoreCase(clazz)) {
                    ((Page) pageTmp).setParentPage(testSpace.getHomePage());
                }

                pageTmp.setCreator(getRandomUser(userNames));

                pageTmp.setTitle(title);
                // The body is a summary and a description joined by a newline; it is built outside
                // the try, so a failure here ends the whole request with a 500 rather than
                // skipping the entity.
                pageTmp.setBodyAsString(getRandomSummary(userNames) + "\n" + getRandomDescription(userNames, withBuiltInRules));

                try {
                    // Notifications and events are suppressed for the save, while the last
                    // modifier is still updated.
                    pageManager.saveContentEntity(pageTmp, DefaultSaveContext.builder()
                            .suppressNotifications(true)
                            .updateLastModifier(true)
                            .suppressEvents(true)
                            .build());

                    if ("page".equalsIgnoreCase(clazz)) {
                        // The child link from the home page is added only after the page has been
                        // saved.
                        testSpace.getHomePage().addChild((Page) pageTmp);
                    }

                    // The id is recorded right after the entity's own save, so a later failure
                    // while adding comments leaves the entity in the result with fewer comments.
                    issueCollection.add(pageTmp.getIdAsString());

                    // Add some comments
                    Random rand = new Random();

                    // rand.nextInt(10) is drawn again each time the loop condition is checked, so
                    // the number of comments varies and is at most 9.
                    for (int j = 0; j < rand.nextInt(10); j++) {
                        Comment comment = new Comment();
                        comment.setCreator(getRandomUser(userNames));
                        comment.setBodyAsString(getRandomSummary(userNames) + "\n" + getRandomDescription(userNames, withBuiltInRules));
                        comment.setContainer(pageTmp);

                        // Each comment is saved through the comment manager with the same
                        // suppressed save context and then attached to its page.
                        commentManager.saveContentEntity(comment, DefaultSaveContext.builder()
                                .suppressNotifications(true)
                                .updateLastModifier(true)
                                .suppressEvents(true)
                                .build());

                        pageTmp.addComment(comment);
                    }

                } catch (Exception e) {
                    // entities that fail to save are skipped
                }
            }
        }
        return issueCollection;
    }

}
