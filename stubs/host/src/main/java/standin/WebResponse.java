/* Stand-in host core (stubs/): what the host answers to a request for a page it renders itself. */
package standin;

public class WebResponse {
    public final int status;
    public final String contentType;
    public final String body;
    public final String location;

    public WebResponse(int status, String contentType, String body, String location) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
        this.location = location;
    }

    public static WebResponse html(String body) {
        return new WebResponse(200, "text/html;charset=UTF-8", body, null);
    }

    public static WebResponse redirect(String location) {
        return new WebResponse(302, null, "", location);
    }

    public static WebResponse status(int status, String message) {
        return new WebResponse(status, "text/plain;charset=UTF-8", message, null);
    }
}
