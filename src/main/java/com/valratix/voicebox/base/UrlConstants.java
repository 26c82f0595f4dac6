/*
 * Holds the base server URL, read once through MetaDataReader under SERVER_URL_NORMAL_BASE when
 * the class initializes; RetrofitClient uses it as its base URL.
 */
package com.valratix.voicebox.base;

import com.valratix.voicebox.util.MetaDataReader;

public class UrlConstants {

  public static final String SERVER_URL = MetaDataReader.getMetaData("SERVER_URL_NORMAL_BASE");

}
