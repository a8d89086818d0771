/*
 * Pairs a column id with a type key. The one-argument constructor, used by the batch classes'
 * default arrays, sets both to the same string; the setters can later make them differ.
 */
package com.lanrelin.sdklib.data.batch;

public class DataColumnInfo {

  private String mId;

  private String mTypeKey;

  public DataColumnInfo(String id, String typeKey) {
    mId = id;
    mTypeKey = typeKey;
  }

  public DataColumnInfo(String defaultTypeAndKey) {
    mId = defaultTypeAndKey;
    mTypeKey = defaultTypeAndKey;
  }

  public String getId() {
    return mId;
  }

  public void setId(String id) {
    this.mId = id;
  }


  public String getTypeKey() {
    return mTypeKey;
  }

  public void setTypeKey(String type) {
    this.mTypeKey = type;
  }

}
