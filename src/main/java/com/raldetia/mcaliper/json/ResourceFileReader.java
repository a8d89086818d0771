package com.raldetia.mcaliper.json;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RawRes;

/**
 * This interface defines reading of text file to internal map and gives access to get particular fields later.
 */
public interface ResourceFileReader {

    /**
     * This methods reads the textual file and adds lines to internal map.
     * @param context wrapper around application resources.
     * @param textFileResourceId the id of {@see R.raw.*}.
     * @throws Exception if the provided textual file cannot be read.
     */
    void read(@NonNull Context context, @RawRes int textFileResourceId) throws Exception;

    /**
     * This method returns the parameter as String
     * @param parameterKey the name of the wanted parameter.
     * @return String value of the provided parameter.
     */
    @Nullable
    String getString(@NonNull String parameterKey);

    /**
     * This method returns the parameter as int
     * @param parameterKey the name of the wanted parameter.
     * @return int value of the provided parameter.
     */
    int getInt(@NonNull String parameterKey);

    /**
     * This method returns the parameter as int, but can use default value when parameter is not available.
     * @param parameterKey the name of the wanted parameter.
     * @param defaultValue the default int value.
     * @return int value of the provided parameter or default value.
     */
    int getInt(@NonNull String parameterKey, @NonNull int defaultValue);

    /**
     * This method returns the parameter as long, but can use default value when parameter is not available.
     * @param parameterKey the name of the wanted parameter.
     * @param defaultValue the default long value.
     * @return long value of the provided parameter or default value.
     */
    long getLong(@NonNull String parameterKey, @NonNull long defaultValue);

    /**
     * This method returns the parameter as a Boolean.
     * @param parameterKey the name of the wanted parameter.
     * @return Boolean parameterValue.
     */
    @Nullable
    Boolean getBoolean(@NonNull String parameterKey);
}
