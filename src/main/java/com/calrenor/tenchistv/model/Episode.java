package com.calrenor.tenchistv.model;

/**
 * A data holder for one episode. Every field except count starts as null.
 */
public class Episode {

    private String name;
    private String url;
    private String date;
    private String imageUrl;
    private String summary;
    private String genre;
    /**
     * count is public and defaults to "0", so code can read or write it directly as well as
     * through the getter and setter.
     */
    public String count = "0";

    public String getName() {
        return name;
    }

    public void setName(String name1) {
        this.name = name1;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getGenre() {
        return genre;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getSummary() {
        return summary;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getCount() {
        return this.count;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setCount(String count) {
        this.count = count;
    }
}
