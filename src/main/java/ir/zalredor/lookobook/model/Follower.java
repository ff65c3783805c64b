package ir.zalredor.lookobook.model;

/**
 * A user who follows a novel; the same fields as People.
 */
public class Follower extends People {
}
