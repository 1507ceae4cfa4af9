/*
 * Holds one list entry that Gson fills straight into its fields, using the key named in each
 * @SerializedName or, where there is none, the field's own name. The no-argument constructor
 * leaves every field at zero, false or null, and Gson can use it before it sets fields. The
 * two-argument constructor builds an entry that carries only a name and the header flag.
 * Implementing Serializable lets the whole object go through Java serialization, which works here
 * because every field is a primitive or a String.
 */
package com.raltavo.beinsports.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Vods implements Serializable {

    @SerializedName(value = "id")
    private int id;
    @SerializedName(value = "name")
    private String name;
    @SerializedName(value = "subcat")
    private String subcat;
    private int categroyId;
    @SerializedName(value = "subcatId")
    private int subcatId;
    /**
     * This field is also unannotated, so Gson looks for a key named isHeader; entries parsed
     * without that key keep the default false.
     */
    private boolean isHeader;
    @SerializedName(value = "jornada")
    private String jornada;
    @SerializedName(value = "orden")
    private int orden;
    @SerializedName(value = "team1")
    private String team1;
    @SerializedName(value = "team2")
    private String team2;
    @SerializedName(value = "title")
    private String title;
    @SerializedName(value = "thumbnail")
    private String thumbnail;
    @SerializedName(value = "url")
    private String url;

    public Vods(){}

    /**
     * The name goes through setName rather than a direct assignment, so any logic later added to
     * that setter also applies here; all other fields stay at their defaults.
     */
    public Vods(String name, boolean isHeader) {
        this.setName(name);
        this.isHeader = isHeader;
    }

    public boolean isHeader() {
        return isHeader;
    }

    public void setHeader(boolean header) {
        this.isHeader = header;
    }

    public int getCategroyId() {
        return categroyId;
    }

    public void setCategroyId(int categroyId) {
        this.categroyId = categroyId;
    }

    public int getSubcatId() {
        return subcatId;
    }

    public void setSubcatId(int subcatId) {
        this.subcatId = subcatId;
    }

    public int getOrden() {
        return orden;
    }

    public void setOrden(int orden) {
        this.orden = orden;
    }

    public String getJornada() {
        return jornada;
    }

    public void setJornada(String jornada) {
        this.jornada = jornada;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSubcat() {
        return subcat;
    }

    public void setSubcat(String subcat) {
        this.subcat = subcat;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTeam2() {
        return team2;
    }

    public void setTeam2(String team2) {
        this.team2 = team2;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTeam1() {
        return team1;
    }

    public void setTeam1(String team1) {
        this.team1 = team1;
    }
}
