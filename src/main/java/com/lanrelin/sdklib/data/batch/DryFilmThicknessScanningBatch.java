/*
 * Adds nothing to DryFilmThicknessBatch, so it inherits its columns, limits and statistics key.
 */
package com.lanrelin.sdklib.data.batch;

public class DryFilmThicknessScanningBatch extends DryFilmThicknessBatch {
}
