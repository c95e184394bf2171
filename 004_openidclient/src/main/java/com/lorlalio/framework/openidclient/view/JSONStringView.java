/*
 * Writes a fixed JSON string as the response body with a UTF-8 JSON content type and ignores the
 * model.
 */
package com.lorlalio.framework.openidclient.view;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.View;

/**
 * A view whose response body is the JSON string it was made with.
 */
public class JSONStringView implements View {

    private final String jsonString;

    public JSONStringView(String jsonString) {
        this.jsonString = jsonString;
    }

    @Override
    public String getContentType() {
        return "application/json;charset=UTF-8";
    }

    @Override
    public void render(Map<String, ?> model, HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setContentType(getContentType());
        // A null string still sets the content type but leaves the body empty.
        if (jsonString != null) {
            // Encoded as UTF-8 to match the charset named in the content type.
            response.getOutputStream().write(jsonString.getBytes(StandardCharsets.UTF_8));
        }
    }
}
