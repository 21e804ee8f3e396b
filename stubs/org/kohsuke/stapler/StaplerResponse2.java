// Stand-in for the host server's API: a response that keeps its content type and what is written to it.
package org.kohsuke.stapler;

import java.io.StringWriter;
import java.io.Writer;

public class StaplerResponse2 {
    private final StringWriter output = new StringWriter();
    private String contentType;

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }

    public Writer getWriter() {
        return output;
    }

    public String getOutput() {
        return output.toString();
    }
}
