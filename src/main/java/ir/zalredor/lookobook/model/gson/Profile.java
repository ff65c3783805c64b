/*
 * Holds one user's profile: personal details, access and privacy values, and lists of related
 * genres, posts, photos, books, novels and friends. Each field is private and has a matching
 * getter and setter. They only return or store the given value, with no checks and no copying, so
 * a list that is passed in or handed out is the same object the profile keeps. Because the class
 * implements Serializable, Java serialization of a profile works only if every field's runtime
 * value can itself be serialized, including the elements of each list.
 */
package ir.zalredor.lookobook.model.gson;

import ir.zalredor.lookobook.model.Book;
import ir.zalredor.lookobook.model.Friend;
import ir.zalredor.lookobook.model.Genre;
import ir.zalredor.lookobook.model.Novel;
import ir.zalredor.lookobook.model.Photo;
import ir.zalredor.lookobook.model.Post;

import java.io.Serializable;
import java.util.List;

public class Profile implements Serializable {

    /**
     * Kept as free text; nothing in this class limits which values it may hold.
     */
    private String user_type;
    /**
     * A boolean field, so it is false until setHas_access is called.
     */
    private boolean has_access;

    /**
     * All of these strings stay null until their setters run, and any may be empty or null when
     * read.
     */
    private String avatar_pic, cover_pic, name, about_me, fk_city, fkcity_name, username,
            instagram_id, telegram_id, mail, job, field, birth;

    /**
     * These are ints, not booleans, and are 0 until set; this class gives no meaning to any
     * particular value.
     */
    private int user_id, is_private, friendship_status;

    /**
     * Every list field is null, not empty, until its setter runs, so a caller must check for null
     * before iterating.
     */
    private List<Genre> genre;
    private List<Post> posts;
    private List<Photo> photos;
    private List<Book> books;
    private List<Novel> novels;
    private List<Friend> friends;

    /**
     * The class does not keep fk_city, fkcity_name and city_name consistent with each other; each
     * changes only through its own setter.
     */
    private String birth_no;
    private String marriage;
    private String education;
    private String gender;
    private String city_name;

    public String getAbout_me() {
        return about_me;
    }

    public String getAvatar_pic() {
        return avatar_pic;
    }

    public String getBirth() {
        return birth;
    }

    public String getBirth_no() {
        return birth_no;
    }

    /**
     * Returns the stored list itself, so adding to or removing from it changes this profile.
     */
    public List<Book> getBooks() {
        return books;
    }

    public String getCity_name() {
        return city_name;
    }

    public String getCover_pic() {
        return cover_pic;
    }

    public String getEducation() {
        return education;
    }

    public String getField() {
        return field;
    }

    public String getFk_city() {
        return fk_city;
    }

    public String getFkcity_name() {
        return fkcity_name;
    }

    public List<Friend> getFriends() {
        return friends;
    }

    public int getFriendship_status() {
        return friendship_status;
    }

    public String getGender() {
        return gender;
    }

    public List<Genre> getGenre() {
        return genre;
    }

    public String getInstagram_id() {
        return instagram_id;
    }

    public int getIs_private() {
        return is_private;
    }

    public String getJob() {
        return job;
    }

    public String getMail() {
        return mail;
    }

    public String getMarriage() {
        return marriage;
    }

    public String getName() {
        return name;
    }

    public List<Novel> getNovels() {
        return novels;
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    public List<Post> getPosts() {
        return posts;
    }

    public String getTelegram_id() {
        return telegram_id;
    }

    public int getUser_id() {
        return user_id;
    }

    public String getUser_type() {
        return user_type;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Returns has_access as stored, or false if it was never set.
     */
    public boolean isHas_access() {
        return has_access;
    }

    public void setAbout_me(String about_me) {
        this.about_me = about_me;
    }

    public void setAvatar_pic(String avatar_pic) {
        this.avatar_pic = avatar_pic;
    }

    public void setBirth(String birth) {
        this.birth = birth;
    }

    public void setBirth_no(String birth_no) {
        this.birth_no = birth_no;
    }

    public void setBooks(List<Book> books) {
        this.books = books;
    }

    public void setCity_name(String city_name) {
        this.city_name = city_name;
    }

    public void setCover_pic(String cover_pic) {
        this.cover_pic = cover_pic;
    }

    public void setEducation(String education) {
        this.education = education;
    }

    public void setField(String field) {
        this.field = field;
    }

    public void setFk_city(String fk_city) {
        this.fk_city = fk_city;
    }

    public void setFkcity_name(String fkcity_name) {
        this.fkcity_name = fkcity_name;
    }

    public void setFriends(List<Friend> friends) {
        this.friends = friends;
    }

    public void setFriendship_status(int friendship_status) {
        this.friendship_status = friendship_status;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setGenre(List<Genre> genre) {
        this.genre = genre;
    }

    public void setHas_access(boolean has_access) {
        this.has_access = has_access;
    }

    public void setInstagram_id(String instagram_id) {
        this.instagram_id = instagram_id;
    }

    public void setIs_private(int is_private) {
        this.is_private = is_private;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public void setMarriage(String marriage) {
        this.marriage = marriage;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNovels(List<Novel> novels) {
        this.novels = novels;
    }

    public void setPhotos(List<Photo> photos) {
        this.photos = photos;
    }

    public void setPosts(List<Post> posts) {
        this.posts = posts;
    }

    public void setTelegram_id(String telegram_id) {
        this.telegram_id = telegram_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public void setUser_type(String user_type) {
        this.user_type = user_type;
    }

    public void setUsername(String username) {
        this.username = username;
    }

}
