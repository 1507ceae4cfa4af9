/*
 * Builds an XML request with one action element that holds a param element with an attribute value
 * for each plain entry, then one with CDATA content for each second-map entry, and returns it as
 * bytes in the platform default charset.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public final class XmlRequestBuilder
{
    public static byte[] buildRequestXml(String action, HashMap<String, String> params, HashMap<String, String> cdataParams)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<lgyrequest module=\"CM/HSS\">");
        buffer.append(String.format("\n\t<action name=\"%1$s\">",action));
        if(params != null)
        {
            // HashMap iteration order decides the param order, so it can differ between maps.
            for(Map.Entry<String, String> param : params.entrySet())
            {
                buffer.append(String.format("\n\t\t<param name=\"%1$s\" value=\"%2$s\"/>",param.getKey(), param.getValue()));
            }
        }
        if(cdataParams != null)
        {
            for(Map.Entry<String, String> cdataParam : cdataParams.entrySet())
            {
                buffer.append(String.format("\n\t\t<param name=\"%1$s\"><![CDATA[%2$s]]></param>",cdataParam.getKey(), cdataParam.getValue()));
            }
        }
        buffer.append("\n\t</action>");
        buffer.append("\n</lgyrequest>");
        return buffer.toString().getBytes();
    }
}
