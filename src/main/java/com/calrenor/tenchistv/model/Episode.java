/*
 * Plain holder that mixes episode fields (name, url, date, image URL, summary, genre) with account
 * fields (user id, first and last name, email, login uid, password). None of the setters check or
 * convert their input. Several fields can be written but not read back through this class, because
 * date, firstName and lastName have setters and no getters.
 */
package com.calrenor.tenchistv.model;

/**
 * A data holder for one episode. Every field except count and domain starts as null.
 */
public class Episode {

    private String name;
    private String url;
    private String date;
    private String imageUrl;
    private String summary;
    private String genre;
    private String userId;
    private String firstName;
    private String lastName;
    private String email;
    private String loginUid;
    private String password;
    /**
     * Nothing sets domain, so it stays "" for the live channel request.
     */
    private String domain = "";
    /**
     * Public, so it can change without going through setCount; it holds text and starts at "0"
     * rather than null.
     */
    public String count = "0";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * The account name is kept in name, so getName returns it as well.
     */
    public String getUsername() {
        return name;
    }

    /**
     * Writes the same field as setName, so whichever of the two runs last wins.
     */
    public void setUsername(String username) {
        this.name = username;
    }

    /**
     * Reader for the value given to setEmail.
     */
    public String getMail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * The session's login_uid.
     */
    public String getLoginUid() {
        return loginUid;
    }

    public void setLoginUid(String loginUid) {
        this.loginUid = loginUid;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Kept exactly as given and returned unchanged by getPassword.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    public String getDomain() {
        return domain;
    }
}
