/*
 * Base for parsers that turn response text into data on the Response given by setResponse.
 */
package no.torsadex.com;

public abstract class TextResponseParser {
    protected Response response;

    public void setResponse(Response response) {
        this.response = response;
    }

    public abstract void processResponseText(String text);
}
