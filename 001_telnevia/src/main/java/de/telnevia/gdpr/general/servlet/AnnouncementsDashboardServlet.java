/*
 * Renders the announcements dashboard page for administrators. A GET first checks the current user
 * through the injected user manager, and sends anonymous users and non-admins to the login page.
 * For an admin it fills a default Velocity context with the context path and the plugin's install
 * time, renders the dashboard template and writes it as UTF-8 HTML.
 */
package de.telnevia.gdpr.general.servlet;

import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.telnevia.gdpr.shared.general.manager.IGDPRUserManager;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class AnnouncementsDashboardServlet extends HttpServlet {

    @ComponentImport
    private final PluginAccessor pluginAccessor;
    private final IGDPRUserManager userManager;

    public AnnouncementsDashboardServlet(PluginAccessor pluginAccessor, IGDPRUserManager userManager) {
        this.pluginAccessor = pluginAccessor;
        this.userManager = userManager;
    }

    public void doGet(HttpServletRequest req, HttpServletResponse resp) {
        try {
            String contextPath = req.getContextPath();
            // Anonymous users go to login with a destination back to the dashboard and a
            // permission-violation flag. The returns stop any page body from being written after a
            // redirect.
            if (userManager.getLoggedUser() == null) {
                resp.sendRedirect(contextPath + "/login.action?os_destination=%2Fplugins%2Fservlet%2Factonic-gdpr%2Fannouncer%23%2Fannouncer%2Fdashboard&permissionViolation=true");
                return;
            } else if (!userManager.isAdmin()) {
                resp.sendRedirect(contextPath + "/login.action?os_destination=%2Fadmin%2Fplugins%2Fservlet%2Factonic-gdpr%2Fannouncer");
                return;
            }

            Map<String, Object> data = MacroUtils.defaultVelocityContext();
            data.put("contextPath", req.getContextPath());

            // The install time of the enabled plugin with this fixed key is passed to the template
            // as epoch milliseconds.
            Date installedDate = pluginAccessor.getEnabledPlugin("de.telnevia.confluence.dgpr-tools").getDateInstalled();
            data.put("installedDate", installedDate.getTime());

            String content = VelocityUtils.getRenderedTemplate("/telnevia-gdpr-resources/announcements/announcements-new.vm", data);
            resp.setContentType("text/html;charset=utf-8");
            resp.getWriter().write(content);
            resp.getWriter().close();
        } catch (Exception e) {
            // Any failure is printed to stderr and answered with a 500 whose message is the stack
            // trace. If sendError throws an IOException, only the status is set.
            e.printStackTrace();
            String stacktrace = ExceptionUtils.getStackTrace(e);
            try {
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, stacktrace);
            } catch (IOException ex) {
                ex.printStackTrace();
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }
}
