package org.sydavia.utils.web.jsp;

/**
 * Lets a tag take attribute values by key instead of one setter each.
 */
public interface ParametrizedTag {
    /** Setter for attributes */
    void setParamValue(String key, Object value);
}
