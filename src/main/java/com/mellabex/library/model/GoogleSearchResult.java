package com.mellabex.library.model;

import com.mellabex.library.utils.MyHttpResponse;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Status code and body of an answer from a Google web API. The body is read at once, which also
 * frees the client's connection for the next request.
 */
public class GoogleSearchResult extends MyHttpResponse {

    /**
     * The content is null when the answer has no body.
     */
    public GoogleSearchResult(HttpResponse response) throws IOException {
        super(response.getStatusLine().getStatusCode(),
                response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), "UTF-8"));
    }
}
