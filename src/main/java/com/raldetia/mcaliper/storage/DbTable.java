/*
 * Identifies the app's SQLite tables when a table is passed to recreation calls.
 */
package com.raldetia.mcaliper.storage;

enum DbTable {
    CACHED_IMAGES_INFO,
    OFFLINE_MEASUREMENTS_BASE,
    OFFLINE_MEASUREMENTS_ENTRY,
    CURRENT_MEASUREMENTS_BASE,
    CURRENT_MEASUREMENTS_ENTRY
}
