package ir.zalredor.lookobook.model;

/**
 * A user who marked a book as a favourite; the same fields as People.
 */
public class Favorite extends People {
}
