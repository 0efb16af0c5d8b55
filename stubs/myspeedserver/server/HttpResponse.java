// Stand-in for the MySpeed Server host: a plug-in's answer to an HTTP request.
package myspeedserver.server;

import java.nio.charset.StandardCharsets;

public class HttpResponse
{
    /** The bytes already written to the client, when the host answered it itself. */
    public int bytesWritten;

    /** The HTTP status. */
    public int status;

    /** The content type, or null when there is no body. */
    public String contentType;

    /** The body, or null when there is none. */
    public byte[] body;

    /**
     * Creates an answer with no body.
     */
    public HttpResponse()
    {
        this(200);
    }

    /**
     * Creates an answer with a status and no body.
     * @param status the HTTP status.
     */
    public HttpResponse(int status)
    {
        this.status = status;
    }

    /**
     * Creates an answer with a body.
     * @param status the HTTP status.
     * @param contentType the body's content type.
     * @param body the body.
     */
    public HttpResponse(int status, String contentType, byte[] body)
    {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    /**
     * Creates an answer with a text body, sent as UTF-8.
     * @param status the HTTP status.
     * @param contentType the body's content type.
     * @param body the text.
     */
    public HttpResponse(int status, String contentType, String body)
    {
        this(status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }
}
