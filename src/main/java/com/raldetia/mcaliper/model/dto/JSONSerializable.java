/*
 * Contract for types that convert themselves into an org.json JSONObject.
 */
package com.raldetia.mcaliper.model.dto;

import org.json.JSONObject;

public interface JSONSerializable {
    JSONObject toJSONObject();
}
