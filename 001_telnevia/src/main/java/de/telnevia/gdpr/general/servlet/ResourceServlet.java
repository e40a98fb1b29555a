/*
 * Serves static front-end files from the classpath under a fixed base folder. A GET strips the
 * servlet prefix from the request URI, decodes the rest, maps it under the base and checks it with
 * resolveResourcePath. It answers 404 when the path is rejected or no resource exists. The MIME
 * type comes from the servlet context: PNG images are decoded and re-encoded through ImageIO, and
 * everything else is copied byte for byte.
 */
package de.telnevia.gdpr.general.servlet;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Calendar;

import javax.imageio.ImageIO;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class ResourceServlet extends HttpServlet {

    private static final String RESOURCE_BASE = "/telnevia-gdpr-resources/front";

    public void doGet(HttpServletRequest req, HttpServletResponse resp) {
        try {
            // Responses are marked as cacheable for one calendar month from now.
            Calendar inOneMonth  =  Calendar.getInstance();
            inOneMonth.add(Calendar.MONTH, 1);
            resp.setDateHeader("Expires", inOneMonth.getTimeInMillis());

            String requestURI = req.getRequestURI();
            // Example: with context path /ctx, the URI
            // /ctx/plugins/servlet/telnevia-gdpr/resources/download/js/app.js becomes
            // /telnevia-gdpr-resources/front/js/app.js before resolution.
            String path = resolveResourcePath(RESOURCE_BASE + URLDecoder.decode(requestURI.replaceFirst(req.getContextPath() + "/plugins/servlet/telnevia-gdpr/resources/download", ""), "UTF-8"));
            if (path == null || this.getClass().getResource(path) == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }

            final ServletContext sc = getServletContext();
            String mimeType = sc.getMimeType(path);

            // Unknown types fall back to text/html.
            if (StringUtils.isAnyBlank(mimeType)) {
                mimeType = "text/html";
            }

            resp.setContentType(mimeType);
            if (!StringUtils.containsIgnoreCase(mimeType, "image/png")) {
                writeFile(path, resp.getOutputStream());
            } else {
                // The subtype, png here, is the format name handed to ImageIO.
                String[] parts = mimeType.split("/");
                writeImage(path, parts[1], resp.getOutputStream());
            }

        } catch (Exception e) {
            e.printStackTrace();
            String stacktrace = ExceptionUtils.getStackTrace(e);
            try {
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            } catch (IOException ex) {
                ex.printStackTrace();
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }

    /**
     * Returns the normalized path, or null when the path contains a backslash or when removing dot
     * segments moves it outside the base folder. For instance, /telnevia-gdpr-resources/front/../x
     * normalizes to /telnevia-gdpr-resources/x and is rejected.
     */
    private static String resolveResourcePath(String path) throws Exception {
        if (path.indexOf('\\') >= 0) {
            return null;
        }
        String normalized = new URI(null, null, path, null).normalize().getPath();
        if (normalized == null || !normalized.startsWith(RESOURCE_BASE + "/")) {
            return null;
        }
        return normalized;
    }

    /**
     * Closes both the resource stream and the response stream after copying.
     */
    private void writeFile(String pathToResource, OutputStream out) throws Exception{
        InputStream in = this.getClass().getResourceAsStream(pathToResource);

        IOUtils.copy(in, out);
        in.close();
        out.close();
    }

    private void writeImage(String pathToResource, String imageFormat, OutputStream out) throws Exception {
        try (InputStream in = this.getClass().getResourceAsStream(pathToResource)) {

            BufferedImage image = ImageIO.read(in);
            ImageIO.write(image, imageFormat, out);
        }
    }

}
