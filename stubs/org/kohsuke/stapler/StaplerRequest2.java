// Stand-in for the host server's API: a request that renders views found beside the class of "it" with commons-jelly.
package org.kohsuke.stapler;

import java.io.IOException;
import java.net.URL;

import org.apache.commons.jelly.JellyContext;
import org.apache.commons.jelly.JellyException;
import org.apache.commons.jelly.XMLOutput;

public class StaplerRequest2 {
    /** A view ready to render. */
    public interface View {
        void forward(StaplerRequest2 req, StaplerResponse2 rsp) throws IOException;
    }

    /** The view {@code name} of {@code it}, from the resource folder named after its class; null when missing. */
    public View getView(Object it, String name) {
        URL url = it.getClass().getResource(it.getClass().getSimpleName() + "/" + name);
        if (url == null) {
            return null;
        }
        return (req, rsp) -> {
            JellyContext context = new JellyContext();
            context.setVariable("it", it);
            XMLOutput output = XMLOutput.createXMLOutput(rsp.getWriter(), true);
            try {
                context.runScript(url, output);
                output.flush();
            } catch (JellyException e) {
                throw new IOException(e);
            }
        };
    }
}
