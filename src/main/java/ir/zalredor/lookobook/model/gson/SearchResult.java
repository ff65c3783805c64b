/*
 * Collects search hits of five kinds (books, hashtags, novels, pages and people), each in its own
 * list with a plain getter and setter. The lists are independent of each other, and the class
 * checks none of them. Unlike Profile, it does not implement Serializable.
 */
package ir.zalredor.lookobook.model.gson;

import ir.zalredor.lookobook.model.Book;
import ir.zalredor.lookobook.model.Hashtag;
import ir.zalredor.lookobook.model.Novel;
import ir.zalredor.lookobook.model.Page;
import ir.zalredor.lookobook.model.People;

import java.util.List;

public class SearchResult {

    /**
     * Each list is null until set, so a kind with no setter call reads back as null rather than as
     * an empty list.
     */
    private List<Book> books;
    private List<Hashtag> hashtags;
    private List<Novel> novels;
    private List<Page> pages;
    private List<People> people;

    public List<Book> getBooks() {
        return books;
    }

    public List<Hashtag> getHashtags() {
        return hashtags;
    }

    public List<Novel> getNovels() {
        return novels;
    }

    public List<Page> getPages() {
        return pages;
    }

    public List<People> getPeople() {
        return people;
    }

    public void setBooks(List<Book> books) {
        this.books = books;
    }

    public void setHashtags(List<Hashtag> hashtags) {
        this.hashtags = hashtags;
    }

    public void setNovels(List<Novel> novels) {
        this.novels = novels;
    }

    public void setPages(List<Page> pages) {
        this.pages = pages;
    }

    public void setPeople(List<People> people) {
        this.people = people;
    }
}
