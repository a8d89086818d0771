/*
 * Declares no members; it serves only as a type.
 */
package com.raldetia.mcaliper.model.dto;

public interface IImage {
}
