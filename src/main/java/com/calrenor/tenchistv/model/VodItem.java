/*
 * Mutable holder for one catalogue item, with stream, subtitle and poster URLs. VodRecentDao
 * writes its id, pid and text fields into vod_recent_list and rebuilds items from those rows.
 * seek, genre, label and position have no column there, so rebuilt items carry their defaults.
 */
package com.calrenor.tenchistv.model;

public class VodItem {

    /**
     * id is the key by which VodRecentDao replaces and deletes rows; pid is the group that
     * getRecent filters on.
     */
    private int id;
    private int pid;
    private String title;
    private String description;
    private String posterUrl;
    /**
     * Text here, while the vod_recent_list column is INTEGER; SQLite stores numeric text as a
     * number in that column.
     */
    private String length;
    private String actor;
    private String subs;
    private String streamUrl;
    /**
     * Stored in the title_url column of vod_recent_list and read back from it.
     */
    private String subtitleUrl;
    private String director;
    private String releaseDate;
    private String rating;
    private String starRating;
    /**
     * Starts at "0" rather than null, so getSeek returns "0" until setSeek changes it.
     */
    private String seek = "0";
    private String genre;
    private String label;
    /**
     * Starts at 0; only setPosition changes it, and VodRecentDao never stores it.
     */
    private int position = 0;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public void setDescription(String description) {
        this.description = description;
    }


    public String getTitle() {
        return this.title;
    }

    public void setPosition(int pos){
        this.position = pos;
    }

    public void setPosterUrl(String url) {
        this.posterUrl = url;
    }

    public String getDescription() {
        return description;
    }

    public void setLength(String length) {
        this.length = length;
    }

    public String getPosterUrl() {
        return posterUrl;
    }

    public void setActor(String actor) {
        this.actor = actor;
    }

    public String getLength() {
        return length;
    }

    public void setSubs(String subs) {
        this.subs = subs;
    }

    public String getActor() {
        return actor;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public String getSubs() {
        return subs;
    }

    public void setSubtitleUrl(String subtitleUrl) {
        this.subtitleUrl = subtitleUrl;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public void setDirector(String director) {
        this.director = director;
    }

    public String getSubtitleUrl() {
        return subtitleUrl;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    public String getDirector() {
        return director;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public void setStarRating(String starRating) {
        this.starRating = starRating;
    }

    public String getRating() {
        return rating;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getStarRating() {
        return starRating;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getGenre() {
        return genre;
    }

    public void setSeek(String seek) {
        this.seek = seek;
    }

    public String getLabel() {
        return label;
    }

    public String getSeek() {
        return this.seek;
    }

    public int getPosition() {
        return position;
    }
}
