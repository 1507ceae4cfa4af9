/*
 * Gson target holding the manifest string of a reply; Serializable lets it travel through Java
 * serialization.
 */
package com.raltavo.beinsports.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ManifestMessageSuccess  implements Serializable  {

  @SerializedName("manifest")
  private String manifest;

  public String getManifest() {
    return manifest;
  }

  public void setManifest(String manifest) {
    this.manifest = manifest;
  }
}
