/*
 * Business kinds, each saying whether tools are available: COMMERCIAL has them and FREE does not.
 */
package com.raldetia.mcaliper.model.dto;

public enum BusinessType
{
    FREE(false),
    COMMERCIAL(true);

    private boolean hasTools;

    BusinessType(boolean a_hasTools)
    {
        hasTools = a_hasTools;
    }

    public boolean hasTools()
    {
        return hasTools;
    }

    /**
     * Case-sensitive match on the constant name. Null or any other text, such as lowercase free,
     * gives null.
     */
    public static BusinessType fromName(String a_name)
    {
        BusinessType result = null;
        if (BusinessType.COMMERCIAL.name().equals(a_name))
        {
            result = BusinessType.COMMERCIAL;
        } else if (BusinessType.FREE.name().equals(a_name))
        {
            result = BusinessType.FREE;
        }

        return result;
    }
}
